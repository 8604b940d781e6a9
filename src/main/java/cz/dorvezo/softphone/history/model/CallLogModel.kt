package cz.dorvezo.softphone.history.model

import cz.dorvezo.softphone.history.data.CallLogInfo

/**
 * The entries a call log list shows, newest first.
 */
interface CallLogModel {
    /**
     * The count of rows shown now. getItem takes positions 0 until count.
     */
    val count: Int

    fun getItem(position: Int): CallLogInfo

    interface Listener {
        /**
         * @param reload whether the whole list was loaded anew (so it shows from its start)
         */
        fun onEventListChanged(reload: Boolean)
    }
}
