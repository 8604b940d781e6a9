/*
 * Keeps the user's recordings from the meeting handler in one list that grows a page at a time.
 * loadRecordings requests page 0 only when nothing is held, loadNextPage requests lastPage + 1
 * unless a request is pending or no page remains, and refreshRecordings resets and restarts. All
 * replies pass through onGetRecordingsResponse.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

/** The user's recordings, page by page. */
class ChimeRecordingsFragmentPresenter : BaseObservablePresenterMvx<ChimeRecordingsFragmentPresenter.Listener>() {
    interface Listener {
        fun onGetRecordingsResponse(recordings: Collection<ChimeRecording>, nextPageAvailable: Boolean)
        fun onError(error: String)
    }

    private val meetingHandler = ChimeMeetingHandler.getInstance()
    /**
     * Starts at -1 so that the first page requested is 0.
     */
    private var lastPage = -1L
    private var nextPageAvailable = true
    private var isLoadingNextPage = false

    val recordings = mutableListOf<ChimeRecording>()

    fun isNextPageAvailable() = nextPageAvailable

    /** The first page, unless it is loaded already. */
    fun loadRecordings() {
        // Recordings already held are handed back to listeners at once, with no request.
        if (recordings.isEmpty()) {
            meetingHandler.getRecordings(0, ::onGetRecordingsResponse)
        } else {
            listeners.forEach { it.onGetRecordingsResponse(recordings, nextPageAvailable) }
        }
    }

    fun refreshRecordings() {
        recordings.clear()
        lastPage = -1L
        nextPageAvailable = true
        meetingHandler.getRecordings(0, ::onGetRecordingsResponse)
    }

    fun loadNextPage() {
        if (nextPageAvailable && !isLoadingNextPage) {
            isLoadingNextPage = true
            meetingHandler.getRecordings(lastPage + 1, ::onGetRecordingsResponse)
        }
    }

    private fun onGetRecordingsResponse(page: Array<ChimeRecording>, pageInfo: PageInfo, info: StatusInfo) {
        // Cleared before the outcome is checked, so a failed page does not block the next request.
        isLoadingNextPage = false
        if (info.success) {
            recordings.addAll(page)
            lastPage = pageInfo.number
            // Zero-based: page 0 of a single page gives 0 < 0, false, so loading stops there.
            nextPageAvailable = pageInfo.number < pageInfo.totalPages - 1
            listeners.forEach { it.onGetRecordingsResponse(recordings, nextPageAvailable) }
        } else {
            listeners.forEach { it.onError(info.message) }
        }
    }
}
