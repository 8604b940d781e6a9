package cz.dorvezo.softphone.history.model

import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.StreamParty

/**
 * A call log that the history screens search, filter, call back from and delete from.
 */
interface BaseHistoryModel : CallLogModel {
    fun reloadAllEvents()

    fun updateQueryString(query: String)

    /**
     * Null when the row has no number. Callers then place no call.
     */
    fun getNumber(position: Int): String?

    fun getStreamParty(position: Int): StreamParty?

    fun getLastDialAccount(position: Int): String?

    fun getRemoteUserAtPosition(position: Int): RemoteUser?

    fun deleteSelectedItems(selectedPositions: MutableList<Int>)

    /**
     * @param filter the id of the filter chosen in the filter menu
     */
    fun onFilterChanged(filter: Int)
}
