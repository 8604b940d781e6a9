/*
 * Holds the call log fetched from the account's server as a list of JSON dictionaries, and exposes
 * a filtered and searched view of it to a call log list. reloadAllEvents replaces the whole list.
 * Every change of data, filter or search text recomputes shownEntries from entries and notifies
 * the listener with reload set, so the list returns to its top. Positions given to the getters
 * index shownEntries, never entries. Each row maps one server record, so grouping, recordings and
 * deletion do not apply.
 */
package cz.dorvezo.softphone.history.model

import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.StreamParty
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.history.data.BroadsoftHistoryFilter
import cz.dorvezo.softphone.history.data.CallLogInfo

/**
 * The call log that the account's BroadSoft server keeps: fetched from the server as a whole, shown
 * filtered by its kind of call (placed, received, missed) and searched by name or number.
 */
class BroadsoftHistoryModel(private val listener: CallLogModel.Listener) : BaseHistoryModel {

    /**
     * The last successful fetch; a failed fetch keeps the previous list.
     */
    private var entries = emptyList<Json.Dict>()
    private var shownEntries = emptyList<Json.Dict>()
    private var currentFilter = BroadsoftHistoryFilter.ALL
    private var queryString = ""

    override fun reloadAllEvents() {
        // On success or failure alike the shown list is recomputed and the listener notified, so
        // every fetch gets an answer.
        Instance.Broadsoft.fetchCallLogs { fetched ->
            if (fetched != null) entries = fetched.toList() else LOG.warning("The BroadSoft call log could not be fetched")
            showEntries(true)
        }
    }

    private fun showEntries(reload: Boolean) {
        // An entry passes when the filter is ALL or its type equals the filter's value, and when
        // its name or number contains the query, ignoring case. An empty query matches any entry
        // with a name or a number. An entry with neither is dropped even then, because the list
        // given to any is empty.
        shownEntries = entries.filter { entry ->
            (currentFilter == BroadsoftHistoryFilter.ALL || entry.type() == currentFilter.filter) &&
                listOfNotNull(entry.name(), entry.number()).any { it.contains(queryString, true) }
        }
        listener.onEventListChanged(reload)
    }

    override fun updateQueryString(query: String) {
        // Unchanged text does nothing, so repeated identical updates do not scroll the list back
        // to its top.
        if (queryString == query) return
        queryString = query
        showEntries(true)
    }

    override fun onFilterChanged(filter: Int) {
        // Every filter change recomputes the list, even when the same filter is chosen again.
        currentFilter = BroadsoftHistoryFilter.from(filter)
        showEntries(true)
    }

    override val count: Int
        get() = shownEntries.size

    override fun getItem(position: Int): CallLogInfo {
        // Throws for a position outside shownEntries, unlike getNumber. A missing or empty name
        // shows the number instead. The time field is required (!!) and is read as a double, then
        // truncated to a Long. Type "placed" gives an outgoing call; every other type gives an
        // incoming one.
        val entry = shownEntries[position]
        val number = entry.number() ?: ""
        return CallLogInfo(
            name = entry.name()?.takeIf { it.isNotEmpty() } ?: number,
            date = Timestamp(entry["time"]!!.asDouble().toLong()),
            transportUri = number,
            direction = if (entry.type() == BroadsoftHistoryFilter.PLACED.filter) Event.DIRECTION_OUTGOING else Event.DIRECTION_INCOMING,
            result = when (entry.type()) {
                // Missed becomes RESULT_MISSED and received becomes RESULT_ANSWERED; placed and
                // unknown types get 0.
                BroadsoftHistoryFilter.MISSED.filter -> CallEvent.RESULT_MISSED
                BroadsoftHistoryFilter.RECEIVED.filter -> CallEvent.RESULT_ANSWERED
                else -> 0
            },
            contactLabel = null,
            items = 1,
            hasRecording = false,
            connectResult = null,
            forwardResult = null
        )
    }

    /**
     * Returns null for an out-of-range position or for a record without a number.
     */
    override fun getNumber(position: Int): String? = shownEntries.getOrNull(position)?.number()

    override fun getStreamParty(position: Int): StreamParty? = getNumber(position)?.let { StreamParty(it) }

    /** the server keeps the log of the default account, which calls back */
    override fun getLastDialAccount(position: Int): String? = null

    /**
     * Null whenever getNumber is null for that position.
     */
    override fun getRemoteUserAtPosition(position: Int): RemoteUser? = getStreamParty(position)?.toRemoteUser()

    /** the server's log is not deleted from the app: its rows are not selectable */
    override fun deleteSelectedItems(selectedPositions: MutableList<Int>) {
    }

    /**
     * Each helper returns null when its key is missing from the record.
     */
    private fun Json.Dict.type() = get("type")?.asString()
    private fun Json.Dict.name() = get("name")?.asString()
    private fun Json.Dict.number() = get("number")?.asString()

    companion object {
        private val LOG = Log(BroadsoftHistoryModel::class.java)
    }
}
