/*
 * Builds a paged meetings list on a ChimeMeetingsBinding: a titled vertical RecyclerView fed by an
 * adapter the subclass supplies, plus swipe-to-refresh. Scrolling calls onLoadNextPage, a swipe
 * calls onSwipeRefresh and adapter join clicks call onJoinMeetingClicked, each on every registered
 * listener. Results come back through onRefreshed, which replaces the adapter data and stores
 * whether another page exists. Subclasses must call initialize before any other member touches the
 * adapter or scroll listener, since both are lateinit.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingsBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseMeetingAdapter
import cz.dorvezo.softphone.chime.utils.ListItemDecoration
import cz.dorvezo.softphone.chime.utils.RecyclerViewScrollListener
import cz.dorvezo.softphone.chime.utils.getLayoutManager

/**
 * Base implementation of a meetings list view.
 * It takes care of the swipe refresh, list clicks and the paging scroll listener.
 */
abstract class BaseMeetingsFragmentViewMvxImpl<T, ListenerType : BaseMeetingsFragmentViewMvx.Listener>(
     viewBinding: ViewBinding,
     nextPageAvailable: Boolean,
     topMargin: Int,
     titleResId:Int
): BaseObservableViewMvx<ListenerType>(),
     BaseMeetingsFragmentViewMvx<T>,
     ChimeBaseMeetingAdapter.Listener {

    /**
     * Cast from the constructor's viewBinding, so callers must pass a ChimeMeetingsBinding or
     * construction throws ClassCastException.
     */
    private val chimeMeetingBinding: ChimeMeetingsBinding
    private val screenTitleResId:Int
    private val itemTopMargin:Int
    /**
     * Reported through isNextPageAvailable; set from the constructor, replaced by each onRefreshed
     * and forced to false while a swipe refresh runs.
     */
    private var isNextPageAvailable = false
    private lateinit var baseAdapter: ChimeBaseMeetingAdapter<T>
    private lateinit var scrollListener: RecyclerViewScrollListener

    init {
        chimeMeetingBinding = viewBinding as ChimeMeetingsBinding
        screenTitleResId = titleResId
        itemTopMargin = topMargin
        isNextPageAvailable = nextPageAvailable
    }

    override fun isNextPageAvailable() = isNextPageAvailable
    abstract fun createAdapter(): ChimeBaseMeetingAdapter<T>

    /**
     * createAdapter is called in here, so any subclass state it needs must be set before
     * initialize is called.
     */
    protected fun initialize() {
        setRootView(chimeMeetingBinding.root)
        scrollListener = RecyclerViewScrollListener {
            loadNextPage()
        }

        chimeMeetingBinding.titleView.text = getString(screenTitleResId)

        chimeMeetingBinding.meetingsView.addOnScrollListener(scrollListener)
        chimeMeetingBinding.meetingsView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
        chimeMeetingBinding.meetingsView.setNestedScrollingEnabled(false)
        chimeMeetingBinding.meetingsView.addItemDecoration(ListItemDecoration(0, itemTopMargin, 0, 0))
        baseAdapter = createAdapter()
        chimeMeetingBinding.meetingsView.adapter = baseAdapter

        chimeMeetingBinding.swipeRefreshLayout.setOnRefreshListener {
            onSwipeRefresh()
        }
    }

    override fun onRefreshed(items: Collection<T>, nextPageAvailable: Boolean) {
        if (chimeMeetingBinding.swipeRefreshLayout.isRefreshing) {
            chimeMeetingBinding.swipeRefreshLayout.isRefreshing = false
        }
        isNextPageAvailable = nextPageAvailable

        // Tells the scroll listener the pending load has finished before the new items are handed
        // to the adapter.
        scrollListener.loadingComplete()
        baseAdapter.refreshData(items)
    }

    private fun onSwipeRefresh() {
        // Data is cleared and paging turned off before listeners are told, so until onRefreshed
        // arrives the list is empty and reports no next page.
        isNextPageAvailable = false
        baseAdapter.clearData()
        for (listener in listeners) {
            listener.onSwipeRefresh()
        }
    }

    protected fun notifyDataSetChanged(){
        baseAdapter.notifyDataSetChanged()
    }

    override fun onJoinMeetingClicked(meetingId: Long) {
        for (listener in listeners) {
            listener.onJoinMeetingClicked(meetingId)
        }
    }

    private fun loadNextPage() {
        for (listener in listeners) {
            listener.onLoadNextPage()
        }
    }
}
