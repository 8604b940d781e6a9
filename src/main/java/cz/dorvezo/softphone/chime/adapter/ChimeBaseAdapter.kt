package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * A paged list: its [getSize] items and, while the next page is available, one progress row
 * (view type 0; items are view type 1). [itemViewCondition] tells which position the progress row is.
 */
abstract class ChimeBaseAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    interface Listener {
        fun isNextPageAvailable(): Boolean
    }

    abstract fun getSize(): Int

    /** Whether [position] is the progress row. */
    abstract fun itemViewCondition(position: Int): Boolean

    /**
     * Decides whether the extra progress row counts in getItemCount.
     */
    abstract fun isNextPageAvailable(): Boolean

    /** Whether the next page comes at the end of the list (else at its start). */
    open fun loadOnScrollingDown() = true

    /**
     * With 20 items and a next page the count is 21; the last extra row is the progress row.
     */
    override fun getItemCount(): Int = getSize() + if (isNextPageAvailable()) 1 else 0

    override fun getItemViewType(position: Int): Int = if (itemViewCondition(position)) 0 else 1
}
