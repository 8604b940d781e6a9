/*
 * Keeps the user's meeting attempts from the meeting handler in one growing list. loadHistory asks
 * for page 0 when empty, loadNextPage asks for the page after the last received, and
 * refreshHistory clears state and restarts. Every reply passes through onGetHistoryResponse, which
 * appends and notifies listeners.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

/** The meetings the user joined, page by page. */
class ChimeHistoryFragmentPresenter : BaseObservablePresenterMvx<ChimeHistoryFragmentPresenter.Listener>() {
    interface Listener {
        fun onGetHistoryResponse(meetingAttempts: Collection<ChimeMeetingAttempt>, nextPageAvailable: Boolean)
        fun onError(error: String)
    }

    private val meetingHandler = ChimeMeetingHandler.getInstance()
    /**
     * -1 means no page has arrived yet, so the next page requested is 0.
     */
    private var lastPage = -1L
    private var isLoadingNextPage = false

    val meetingAttempts = mutableListOf<ChimeMeetingAttempt>()

    var isNextPageAvailable = true
        private set

    /** The first page, unless it is loaded already. */
    fun loadHistory() {
        // A non-empty list is replayed to listeners as it is, with no request.
        if (meetingAttempts.isEmpty()) {
            meetingHandler.getHistory(0, ::onGetHistoryResponse)
        } else {
            listeners.forEach { it.onGetHistoryResponse(meetingAttempts, isNextPageAvailable) }
        }
    }

    fun refreshHistory() {
        meetingAttempts.clear()
        lastPage = -1L
        isNextPageAvailable = true
        meetingHandler.getHistory(0, ::onGetHistoryResponse)
    }

    fun loadNextPage() {
        if (isNextPageAvailable && !isLoadingNextPage) {
            isLoadingNextPage = true
            meetingHandler.getHistory(lastPage + 1, ::onGetHistoryResponse)
        }
    }

    private fun onGetHistoryResponse(attempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) {
        // Reset on failure too, so a later loadNextPage can try again.
        isLoadingNextPage = false
        if (info.success) {
            meetingAttempts.addAll(attempts)
            lastPage = pageInfo.number
            // Pages count from zero: page 2 of 3 gives 2 < 2, false, so no further page is
            // offered.
            isNextPageAvailable = pageInfo.number < pageInfo.totalPages - 1
            listeners.forEach { it.onGetHistoryResponse(meetingAttempts, isNextPageAvailable) }
        } else {
            listeners.forEach { it.onError(info.message) }
        }
    }
}
