/*
 * Event history screen filtered by EventHistoryFilter. Its init runs initialize(), registers
 * itself as the HistoryListView listener and turns off swipe refresh. The filter label opens a
 * popup with ALL and MISSED, plus RECORDED only when recording is not disabled; the chosen id is
 * passed to the listeners. Scroll callbacks from the list show or hide the back-to-start button.
 * Item and visible-range queries are answered by the adapter and the list, and loadStreams is
 * forwarded to every listener as onLoadStreams.
 */
package cz.dorvezo.softphone.history.mvxview

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.FragmentHistoryBinding
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.history.HistoryAdapter
import cz.dorvezo.softphone.history.HistoryListView
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.data.EventHistoryFilter
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.util.ViewUtil

internal class HistoryFragmentViewMvxImpl(
    private val inflater: LayoutInflater,
    container: ViewGroup?,
    filterTextView: TextView?,
    private val callLogModel: CallLogModel
) : BaseHistoryFragmentViewMvxImpl<HistoryFragmentViewMvx.Listener>(
    FragmentHistoryBinding.inflate(inflater, container, false),
    filterTextView
), HistoryFragmentViewMvx, HistoryListView.HistoryViewListener {

    /**
     * initialize() must come first so historyList has its adapter before this view is set as its
     * listener.
     */
    init {
        initialize()

        // set the listener
        historyFragmentBinding.historyList.setHistoryViewListener(this);
        // disable swipe refresh
        historyFragmentBinding.swipeRefreshLayout.setEnabled(false);
        // Clears any spinner state, since this screen never refreshes by swipe.
        historyFragmentBinding.swipeRefreshLayout.isRefreshing = false;

        filterTextView?.let {
            // The label text is not set here, so the description uses whatever text the view
            // already holds.
            it.contentDescription = AndroidUtil.getResources().getString(R.string.histroy_filter_tb, it.text)
            it.setOnClickListener { view ->
                // do not show popups if in select mode
                if (mHistoryAdapter.isEditMode) {
                    return@setOnClickListener
                }
                val menu = PopupMenu(context, view)
                val historySources = HistoryUtil.getHistorySources()
                // Each comma-separated entry must contain a ':'; the text after the first colon is
                // looked up as the filter.
                for (stringFilter in historySources.split(",")) {
                    when (EventHistoryFilter.from(stringFilter.split(":")[1])) {
                        // The menu titles come from string resources, not from the filter strings.
                        EventHistoryFilter.ALL -> menu.menu.add(
                            0, EventHistoryFilter.getId(EventHistoryFilter.ALL), 0,
                            R.string.all_calls
                        )

                        EventHistoryFilter.MISSED -> menu.menu.add(
                            0, EventHistoryFilter.getId(EventHistoryFilter.MISSED), 0,
                            R.string.missed_calls
                        )

                        // The recording flag is read on each click, so a change to it shows the
                        // next time the menu opens.
                        EventHistoryFilter.RECORDED -> if (!SoftphoneGuiContext.instance()
                                .recordingDisabled.get()
                        ) menu.menu.add(
                            0, EventHistoryFilter.getId(EventHistoryFilter.RECORDED), 0,
                            R.string.recorded_only
                        )

                        else -> {}
                    }
                }
                // Listeners get the id assigned through getId, and the description is rebuilt from
                // the new title.
                menu.setOnMenuItemClickListener { menuItem: MenuItem ->
                    it.text = menuItem.title
                    listeners.forEach {
                        it.onFilterChanged(
                            menuItem.itemId
                        )
                    }
                    it.contentDescription = AndroidUtil.getResources()
                        .getString(R.string.histroy_filter_tb, it.text)
                    true
                }
                ViewUtil.API.applyFontToMenu(menu.menu, true)
                menu.show()
            }

        }
    }

    override fun getAdapterItem(position: Int): Any? {
        // Bounds are checked against callLogModel.count. With a count of 10, positions -1 and 10
        // return null and 0 to 9 go to the adapter.
        if (position < 0 || position >= callLogModel.count) {
            return null
        }

        return mHistoryAdapter.getItem(position)
    }

    override fun loadStreams() {
        listeners.forEach {
            it.onLoadStreams()
        }
    }

    override fun getFirstVisibleItem(): Int {
        return historyFragmentBinding.historyList.getFirstVisibleItem()
    }

    override fun getVisibleItemCount(): Int {
        return historyFragmentBinding.historyList.getVisibleItemCount()
    }

    /**
     * Built with the opposite pair of boolean flags from the Broadsoft variant.
     */
    override fun createAdapter(): HistoryAdapter {
        return HistoryAdapter(
            context,
            inflater,
            callLogModel,
            this, false, true
        )
    }

    /**
     * Reverse scrolling shows the back-to-start button and any other scrolling hides it. isShown
     * is checked so show() or hide() is called only when the state actually changes.
     */
    override fun onHistoryScrolling(reverse: Boolean) {
        if (reverse) {
            if (!historyFragmentBinding.fabToStartHistory.isShown) {
                historyFragmentBinding.fabToStartHistory.show()
            }
        } else {
            if (historyFragmentBinding.fabToStartHistory.isShown) {
                historyFragmentBinding.fabToStartHistory.hide()
            }
        }
    }


}
