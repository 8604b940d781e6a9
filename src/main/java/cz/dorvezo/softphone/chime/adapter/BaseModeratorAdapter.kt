/*
 * Keeps a plain list of rows for a RecyclerView and leaves creating and binding each row to a
 * subclass, which reads the protected list by position. The row count always follows the list, and
 * refreshData swaps in a whole new list at once.
 */
package cz.dorvezo.softphone.chime.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class BaseModeratorViewHolder(val viewBinding: ViewBinding) : RecyclerView.ViewHolder(viewBinding.root)

/** A plain list of [items] that subclasses create and bind the rows of. */
abstract class BaseModeratorAdapter<T> : RecyclerView.Adapter<BaseModeratorViewHolder>() {
    protected val items = mutableListOf<T>()

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseModeratorViewHolder

    abstract fun bindItemViewHolder(holder: BaseModeratorViewHolder, position: Int)

    fun refreshData(items: Collection<T>) {
        this.items.clear()
        this.items.addAll(items)
        // No per-row difference is worked out, so every visible row is bound again.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createItemViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: BaseModeratorViewHolder, position: Int) = bindItemViewHolder(holder, position)
}
