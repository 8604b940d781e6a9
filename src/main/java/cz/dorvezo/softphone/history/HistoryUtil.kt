package cz.dorvezo.softphone.history

import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.libsoftphone.event.history.StreamQuery
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment
import cz.dorvezo.softphone.history.fragment.BroadsoftHistoryFragment
import cz.dorvezo.softphone.history.fragment.HistoryFragment

/**
 * Only the first provisioned source picks the history tab: when the list starts with "broadsoft:",
 * the whole tab shows the server's log.
 */
object HistoryUtil {
    /** the source of the call history that the engine keeps */
    private const val SOURCE_EVENTS = "events"
    /** the source of the call log that the account's BroadSoft server keeps */
    private const val SOURCE_BROADSOFT = "broadsoft"

    /**
     * @return the fragment of the history tab
     */
    @JvmStatic
    fun getHistoryFragment(): BaseHistoryFragment =
        if (getHistorySources().startsWith("$SOURCE_BROADSOFT:")) BroadsoftHistoryFragment() else HistoryFragment()

    /**
     * @return the filters the history offers, each as "source:filter", separated by commas: those the
     * provisioning names, else those of the call history the engine keeps
     */
    @JvmStatic
    fun getHistorySources(): String =
        SoftphoneGuiContext.instance().historySources.get().ifEmpty {
            // With no provisioned sources there are three filters of the engine's history, in this
            // order, each written as "events:" followed by its filter.
            listOf(EventHistoryFilter.ALL, EventHistoryFilter.MISSED, EventHistoryFilter.RECORDED)
                .joinToString(",") { "$SOURCE_EVENTS:${it.filter}" }
        }

    /**
     * @return how many of the calls have a recording that is protected from deletion
     */
    @JvmStatic
    fun getProtectedRecordingCount(events: List<CallEvent>): Int = events.count { isRecordingProtected(it) }

    /**
     * Each group holds calls, and they come out group after group, so the calls keep the order of
     * the rows.
     */
    @JvmStatic
    fun getCallEvents(groups: List<HistoryGroup>): List<CallEvent> = groups.flatten()

    /**
     * @return how many calls of the whole call history have a protected recording
     */
    @JvmStatic
    fun getProtectedRecordingsInHistoryCount(): Int =
        Instance.Events.fetch(CallEventQuery().apply {
            // This counts over the whole call history stream, not only what a list has loaded.
            // Only the total count is read.
            streamKey = StreamQuery.legacyCallHistoryStreamKey()
            withRecordingProtected = true
        }).totalCount

    /**
     * A protected flag on a call that has no recording does not count. The flag must be exactly
     * "1".
     */
    private fun isRecordingProtected(event: CallEvent) =
        event.getAttribute("recording") != null && event.getAttribute("recordingProtected") == "1"
}
