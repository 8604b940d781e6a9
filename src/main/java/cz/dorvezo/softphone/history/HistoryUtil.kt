package cz.dorvezo.softphone.history

import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.libsoftphone.event.history.StreamQuery
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment
import cz.dorvezo.softphone.history.fragment.HistoryFragment

object HistoryUtil {
    /** the source of the call history that the engine keeps */
    private const val SOURCE_EVENTS = "events"

    /**
     * @return the fragment of the history tab
     */
    @JvmStatic
    fun getHistoryFragment(): BaseHistoryFragment = HistoryFragment()

    /**
     * @return the filters the history offers, each as "source:filter", separated by commas
     */
    @JvmStatic
    fun getHistorySources(): String =
        listOf(EventHistoryFilter.ALL, EventHistoryFilter.MISSED, EventHistoryFilter.RECORDED)
            .joinToString(",") { "$SOURCE_EVENTS:${it.filter}" }

    /**
     * @return how many of the calls have a recording that is protected from deletion
     */
    @JvmStatic
    fun getProtectedRecordingCount(events: List<CallEvent>): Int = events.count { isRecordingProtected(it) }

    @JvmStatic
    fun getCallEvents(groups: List<HistoryGroup>): List<CallEvent> = groups.flatten()

    /**
     * @return how many calls of the whole call history have a protected recording
     */
    @JvmStatic
    fun getProtectedRecordingsInHistoryCount(): Int =
        Instance.Events.fetch(CallEventQuery().apply {
            streamKey = StreamQuery.legacyCallHistoryStreamKey()
            withRecordingProtected = true
        }).totalCount

    private fun isRecordingProtected(event: CallEvent) =
        event.getAttribute("recording") != null && event.getAttribute("recordingProtected") == "1"
}
