package cz.dorvezo.softphone.chime.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.softphone.chime.adapter.ChimeBaseAdapter

/**
 * Asks for the next page once the list is scrolled to its end (to its start for a list that
 * loads older items on top, see [ChimeBaseAdapter.loadOnScrollingDown]), and not again until
 * [loadingComplete].
 */
class RecyclerViewScrollListener(private val loadNextPage: () -> Unit) : RecyclerView.OnScrollListener() {
    /**
     * Set here and cleared only by loadingComplete; a failed load must call it too, or paging
     * stops.
     */
    private var loading = false

    fun loadingComplete() {
        loading = false
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val adapter = recyclerView.adapter as? ChimeBaseAdapter<*> ?: return
        if (loading || !adapter.isNextPageAvailable()) return
        val atEnd = if (adapter.loadOnScrollingDown()) {
            // dy > 0 means only a scroll toward the end triggers; a layout pass reports dy = 0.
            dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1
        } else {
            // Lists that load older items ask when the top row shows while scrolling up.
            dy < 0 && layoutManager.findFirstVisibleItemPosition() <= 0
        }
        if (atEnd) {
            loading = true
            loadNextPage()
        }
    }
}
