/*
 * Shared base for the history list screens: it wraps an inflated history layout, forwards adapter
 * callbacks to every registered listener, and switches between the list and the empty placeholder.
 * Subclasses must call initialize() from their own init block, because that is where the root view
 * is set and the adapter is created through createAdapter(). mHistoryAdapter is lateinit, so any
 * method that touches it before initialize() throws. refreshData() re-checks whether the list is
 * empty and then notifies the adapter.
 */
package cz.dorvezo.softphone.history.mvxview

import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.FragmentHistoryBinding
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.softphone.app.EditModeFragment
import cz.dorvezo.softphone.history.HistoryAdapter

/**
 * This class is re-usable base used by multiple history view implementations
 */
internal abstract class BaseHistoryFragmentViewMvxImpl<ListenerType : BaseHistoryFragmentViewMvx.Listener>(
    viewBinding: ViewBinding,
    private val filterTextView: TextView?
) : BaseObservableViewMvx<ListenerType>(), BaseHistoryFragmentViewMvx,
    HistoryAdapter.Listener {
    /**
     * Construction fails with ClassCastException unless the binding is a FragmentHistoryBinding;
     * both subclasses pass FragmentHistoryBinding.inflate(...).
     */
    protected val historyFragmentBinding = viewBinding as FragmentHistoryBinding
    /**
     * Assigned only in initialize().
     */
    protected lateinit var mHistoryAdapter: HistoryAdapter


    override fun onInitiateCall(position: Int, das: DialActionSet) {
        listeners.forEach {
            it.onInitiateCall(position, das)
        }
    }

    override fun onCheckedChanged(checked: Boolean) {
        listeners.forEach {
            it.onCheckedChanged(checked)
        }
    }

    override fun onInfoClicked(position: Int) {
        listeners.forEach {
            it.onInfoClicked(position)
        }
    }

    /**
     * Steps run in this order: set the root view, set paging to 50, make the floating button
     * report onReloadHistoryClicked, then create and attach the adapter and pick list or empty
     * view from its count.
     */
    protected fun initialize() {
        val rootView = historyFragmentBinding.root
        rootView.let {
            setRootView(it)
        }
        historyFragmentBinding.historyList.setPagingCount(50)
        historyFragmentBinding.fabToStartHistory.setOnClickListener {
            listeners.forEach {
                it.onReloadHistoryClicked()
            }
        }

        // This runs inside the subclass init block, after the subclass's constructor properties
        // are assigned, so createAdapter can use them.
        mHistoryAdapter = createAdapter()
        historyFragmentBinding.historyList.setAdapter(mHistoryAdapter)
        // With 0 items the empty view shows instead of the list.
        showHistory(mHistoryAdapter.getCount() > 0)
    }

    abstract fun createAdapter(): HistoryAdapter


    /**
     * The list and the empty view are always shown one at a time.
     */
    private fun showHistory(show: Boolean) {
        historyFragmentBinding.historyList.visibility = if (show) View.VISIBLE else View.GONE
        historyFragmentBinding.empty.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * The list visibility is re-decided before finishLoading() and before the adapter is told its
     * data changed.
     */
    override fun refreshData() {
        showHistory(mHistoryAdapter.count > 0)
        historyFragmentBinding.historyList.finishLoading()
        mHistoryAdapter.notifyDataSetChanged()
    }

    /**
     * toList() returns a new list, so callers never hold the adapter's live selection set.
     */
    override fun getSelectedEventPositions(): List<Int> {
        return mHistoryAdapter.selectedEvents.toList()
    }

    override fun smoothScrollToPosition(position: Int) {
        historyFragmentBinding.historyList.smoothScrollToPosition(position)
    }

    override fun updateFilterViewVisibility(visible: Boolean) {
        // Does nothing when no filter view was supplied.
        filterTextView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun getHistoryAdapter(): EditModeFragment.EditModeAdapter {
        return mHistoryAdapter
    }

}
