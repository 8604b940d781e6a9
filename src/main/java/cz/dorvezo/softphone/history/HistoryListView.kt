package cz.dorvezo.softphone.history

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView

/**
 * The list of a call log that asks for the next page before its end shows, and tells whether it is
 * being scrolled back towards its start.
 */
class HistoryListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs), AbsListView.OnScrollListener {

    interface HistoryViewListener {
        /**
         * @param reverse whether the list is scrolled back towards its start (and is not there yet)
         */
        fun onHistoryScrolling(reverse: Boolean)

        /**
         * Asks for the next page of the log.
         */
        fun loadStreams()
    }

    private var listener: HistoryViewListener? = null
    private var pagingCount = 0
    private var loading = false
    /** the item count when the last page was asked for: no more is asked for until it grows */
    private var requestedAtCount = -1
    private var lastFirstVisibleItem = 0

    init {
        // The list listens to its own scrolling. Another scroll listener set on it replaces this
        // one, and paging stops.
        setOnScrollListener(this)
    }

    /**
     * @param pagingCount how many items a page brings; the next page is asked for when fewer than
     * half a page remain below the shown items
     */
    fun setPagingCount(pagingCount: Int) {
        this.pagingCount = pagingCount
    }

    fun setHistoryViewListener(listener: HistoryViewListener?) {
        this.listener = listener
    }

    /**
     * The page asked for is in.
     */
    fun finishLoading() {
        loading = false
        // If the list shrank below the count at which the page was asked for, that count is
        // forgotten. Otherwise the list could not ask again when it grows back to the same count.
        if (adapter != null && adapter.count < requestedAtCount) requestedAtCount = -1
    }

    fun getFirstVisibleItem() = firstVisiblePosition

    fun getVisibleItemCount() = if (childCount == 0) 0 else lastVisiblePosition - firstVisiblePosition + 1

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (firstVisibleItem != lastFirstVisibleItem) {
            // True only when the first visible row moved up but not to the top. For example, 5 to
            // 3 is true, 5 to 0 is false and 3 to 5 is false.
            listener?.onHistoryScrolling(firstVisibleItem in 1 until lastFirstVisibleItem)
            lastFirstVisibleItem = firstVisibleItem
        }
        // An empty list asks for nothing. Nothing more is asked while a page is loading or until
        // the item count changes from the count at the last request.
        if (totalItemCount == 0 || loading || totalItemCount == requestedAtCount) return
        // Example: 20 items, first visible 10, 6 shown and pagingCount 10 leaves 4 below, which is
        // under 5, so the next page is asked for. With pagingCount below 2 the half is 0, and no
        // page is ever asked for.
        if (totalItemCount - firstVisibleItem - visibleItemCount < pagingCount / 2) {
            loading = true
            requestedAtCount = totalItemCount
            listener?.loadStreams()
        }
    }
}
