/*
 * History screen driven by BroadsoftHistoryFilter values. It adds pull-to-refresh, which reports
 * onSwipeRefresh, and a filter label that opens a popup built from HistoryUtil's source list,
 * offering only the PLACED, ALL, RECEIVED and MISSED filters. Picking an entry updates the label
 * text and its accessibility description, then passes the item id to the listeners. The refresh
 * spinner is turned on by showLoadInProgress and cleared in refreshData once data has loaded.
 */
package cz.dorvezo.softphone.history.mvxview

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentHistoryBinding
import cz.dorvezo.softphone.history.HistoryAdapter
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.data.BroadsoftHistoryFilter
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.util.ViewUtil

internal class BroadsoftHistoryFragmentViewMvxImpl(
    private val inflater: LayoutInflater,
    container: ViewGroup?,
    filterTextView: TextView?,
    private val callLogModel: CallLogModel
) : BaseHistoryFragmentViewMvxImpl<BroadsoftHistoryFragmentViewMvx.Listener>(
    FragmentHistoryBinding.inflate(inflater, container, false),
    filterTextView
), BroadsoftHistoryFragmentViewMvx {

    init {
        // Must run before the code below so the root view and the adapter exist.
        initialize()
        historyFragmentBinding.swipeRefreshLayout.setOnRefreshListener {
            listeners.forEach {
                it.onSwipeRefresh()
            }
        }

        filterTextView?.let {
            // The label starts at ALL's filter string with its first character title-cased; a
            // string "abc" would show as "Abc".
            val title = BroadsoftHistoryFilter.ALL.filter.replaceFirstChar { c -> c.titlecase() }
            it.text = title
            // The description is formatted from the current label text and is rebuilt each time
            // the filter changes.
            it.contentDescription = AndroidUtil.getResources().getString(R.string.histroy_filter_tb, it.text)
            it.setOnClickListener { view ->
                // do not show popups if in select mode
                if (mHistoryAdapter.isEditMode) {
                    return@setOnClickListener
                }
                // A new menu is built on every click, so the current source list is read each
                // time.
                val menu = PopupMenu(context, view)
                val historySources = HistoryUtil.getHistorySources()
                // Each comma-separated entry must contain a ':'. The text after the first colon is
                // the filter name, so an entry "a:b" looks up "b".
                for (stringFilter in historySources.split(",")) {
                    when (val filter = BroadsoftHistoryFilter.from(stringFilter.split(":")[1])) {
                        // Other filter values get no menu entry. The item id comes from getId, so
                        // onFilterChanged receives that same id.
                        BroadsoftHistoryFilter.PLACED, BroadsoftHistoryFilter.ALL, BroadsoftHistoryFilter.RECEIVED, BroadsoftHistoryFilter.MISSED -> {
                            val filterTitle = filter.filter
                            menu.menu.add(
                                0, BroadsoftHistoryFilter.getId(filter), 0,
                                filterTitle.replaceFirstChar { c -> c.titlecase() }
                            )
                        }

                        else -> {}
                    }
                }
                menu.setOnMenuItemClickListener { menuItem: MenuItem ->
                    it.text = menuItem.title
                    listeners.forEach {
                        it.onFilterChanged(menuItem.itemId)
                    }
                    it.contentDescription = AndroidUtil.getResources()
                        .getString(R.string.histroy_filter_tb, it.text)
                    true
                }
                // The font is applied before the menu is shown.
                ViewUtil.API.applyFontToMenu(menu.menu, true)
                menu.show()

            }
        }

    }

    override fun refreshData() {
        // Stops the spinner whether it was started by a swipe or by showLoadInProgress.
        if (historyFragmentBinding.swipeRefreshLayout.isRefreshing) {
            // stop refreshing after data loaded
            historyFragmentBinding.swipeRefreshLayout.isRefreshing = false
        }

        super.refreshData()
    }


    /**
     * Passing this as the listener routes adapter callbacks through the base class forwarding
     * methods.
     */
    override fun createAdapter(): HistoryAdapter {
        return HistoryAdapter(
            context,
            inflater,
            callLogModel,
            this, true, false
        )
    }

    override fun showLoadInProgress(inProgress: Boolean) {
        super.showLoadInProgress(inProgress)
        historyFragmentBinding.swipeRefreshLayout.isRefreshing = inProgress
        // INVISIBLE keeps the list's layout space while loading. When loading ends the list is set
        // VISIBLE even if it is empty, until refreshData picks list or empty view again.
        historyFragmentBinding.historyList.visibility = if (inProgress) View.INVISIBLE else View.VISIBLE
    }

}
