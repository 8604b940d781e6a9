package cz.dorvezo.softphone.history.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.softphone.history.mvxview.BroadsoftHistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.BroadsoftHistoryFragmentViewMvxImpl
import cz.dorvezo.softphone.history.mvxview.BroadsoftHistoryFragmentViewPresenter

/**
 * The history tab when the provisioned history is the call log of the account's BroadSoft server.
 */
class BroadsoftHistoryFragment : BaseHistoryFragment(), BroadsoftHistoryFragmentViewMvx.Listener {
    private lateinit var broadsoftHistoryFragmentViewMvx: BroadsoftHistoryFragmentViewMvxImpl
    private lateinit var broadsoftHistoryFragmentViewPresenter: BroadsoftHistoryFragmentViewPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A new presenter is made for each view, and its init starts fetching the log at once. The
        // fragment is the presenter's lifecycle owner.
        broadsoftHistoryFragmentViewPresenter = BroadsoftHistoryFragmentViewPresenter(this)
        broadsoftHistoryFragmentViewPresenter.registerListener(this)
        broadsoftHistoryFragmentViewMvx = BroadsoftHistoryFragmentViewMvxImpl(
            inflater,
            container,
            homeActionBarAdapter.historyFilterTextView,
            broadsoftHistoryFragmentViewPresenter.getModel())

        // Set before anything reaches the base class's adapter, menu or delete, since those read
        // the view and presenter set here.
        setBaseView(broadsoftHistoryFragmentViewMvx)
        setBaseViewPresenter(broadsoftHistoryFragmentViewPresenter)

        broadsoftHistoryFragmentViewMvx.registerListener(this)
        // the log comes from the server a while later
        broadsoftHistoryFragmentViewMvx.showLoadInProgress(true)

        return broadsoftHistoryFragmentViewMvx.getRootView()
    }

    override fun onSwipeRefresh() {
        // A swipe fetches the whole log again, and the list then shows from its start.
        broadsoftHistoryFragmentViewPresenter.reloadAllEvents()
    }

    /** the server's calls have no detail to show: the rows hide their info button */
    override fun onInfoClicked(position: Int) {
    }
}
