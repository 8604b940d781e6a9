/*
 * Shows a paged history of meeting attempts by connecting a presenter to a history view on top of
 * the shared meetings base class. Presenter results and errors go to the base class's onRefreshed
 * and handleFailure. Swipe-refresh and paging requests go back to the presenter.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.mvxview.ChimeHistoryFragmentPresenter
import cz.dorvezo.softphone.chime.mvxview.ChimeHistoryFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeHistoryFragmentViewMvxImpl

/**This fragment manages the sub-views of the chime meetings history view*/
class ChimeHistoryFragment : BaseMeetingsFragment<ChimeMeetingAttempt>(),
    ChimeHistoryFragmentViewMvx.Listener,
    ChimeHistoryFragmentPresenter.Listener {

    private val historyPresenter = ChimeHistoryFragmentPresenter()

    /**
     * Subscribing at construction comes before onCreateView calls loadHistory, so the first
     * response has a listener.
     */
    init {
        historyPresenter.registerListener(this)
    }

    private lateinit var chimeHistoryFragmentViewMvx: ChimeHistoryFragmentViewMvx

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view starts from the presenter's current next-page flag rather than a fixed value.
        val chimeHistoryListFragmentViewMvx =
            ChimeHistoryFragmentViewMvxImpl(
                inflater,
                container,
                historyPresenter.isNextPageAvailable
            )
        this.chimeHistoryFragmentViewMvx = chimeHistoryListFragmentViewMvx
        setBaseView(chimeHistoryListFragmentViewMvx)
        chimeHistoryFragmentViewMvx.registerListener(this)
        // Every view creation calls loadHistory again.
        historyPresenter.loadHistory()
        return chimeHistoryFragmentViewMvx.rootView
    }

    /**
     * toList returns a new list each time, so later presenter changes don't alter a list already
     * handed out.
     */
    override val items get() = historyPresenter.meetingAttempts.toList()
    override val errorRes get() = R.string.chime_meeting_cant_fetch_history

    override fun onSwipeRefresh() {
        historyPresenter.refreshHistory()
    }

    override fun loadNextPage() {
        historyPresenter.loadNextPage()
    }

    override fun onGetHistoryResponse(
        meetingAttempts: Collection<ChimeMeetingAttempt>,
        nextPageAvailable: Boolean
    ) {
        onRefreshed(meetingAttempts, nextPageAvailable)
    }

    override fun onError(error: String) {
        handleFailure(error)
    }
}
