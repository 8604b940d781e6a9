package cz.dorvezo.softphone.history.mvxview

import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.softphone.app.EditModeFragment

/**
 * The view of a call log screen: the list, its filter and its edit mode.
 */
interface BaseHistoryFragmentViewMvx {
    interface Listener {
        fun onInitiateCall(position: Int, das: DialActionSet)

        fun onCheckedChanged(checked: Boolean)

        fun onInfoClicked(position: Int)

        fun onReloadHistoryClicked()

        fun onFilterChanged(filter: Int)
    }

    fun refreshData()

    fun getSelectedEventPositions(): List<Int>

    /**
     * The fragment scrolls to 0 after a full reload.
     */
    fun smoothScrollToPosition(position: Int)

    fun updateFilterViewVisibility(visible: Boolean)

    /**
     * The fragment casts this to HistoryAdapter, so implementations must return one.
     */
    fun getHistoryAdapter(): EditModeFragment.EditModeAdapter

    /**
     * Shows that the log is being fetched; a log the app keeps itself is there at once.
     */
    fun showLoadInProgress(inProgress: Boolean) {
    }
}
