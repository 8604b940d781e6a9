/*
 * Bottom sheet listing items of type T with paging, where the parent supplies each item's binding,
 * binds its data, receives the selection and loads further pages. requestData runs on scrolling or
 * when the view is created with no items. It sets isDataRequested, which adds a trailing progress
 * row, and asks the parent for a page. The parent answers through refreshList or addItems. Both
 * clear the flag and tell the scroll listener loading finished, which removes the progress row and
 * lets the next request happen.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeItemProgressBinding
import cz.dorvezo.gui.softphone.databinding.ListItemPickerBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseAdapter
import cz.dorvezo.softphone.chime.utils.ListItemDecoration
import cz.dorvezo.softphone.chime.utils.RecyclerViewScrollListener
import cz.dorvezo.softphone.chime.utils.getLayoutManager
import cz.dorvezo.softphone.chime.utils.isDialogFragmentShowing
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class ListItemPickerDialog<T : Any> : BottomSheetDialogFragment(),
    WithParentInterfaceMixin<ListItemPickerDialog.DialogInterface<T>> {

    /**
     * A class literal cannot carry T, so the cast is unchecked and the parent's type argument is
     * not verified.
     */
    override val parentType: KClass<DialogInterface<T>> =
        DialogInterface::class as KClass<DialogInterface<T>>

    companion object {
        const val TAG = "ListItemPickerDialog"
    }

    interface DialogInterface<T : Any> : ChimeBaseAdapter.Listener {
        fun onItemSelected(item: T)
        fun onRequestNextPage()
        fun onBindItemHolder(itemHolder: ListItemPickerHolder, item: T)
        fun getItemBinding(context: Context, parent: ViewGroup): ViewBinding
    }

    class ListItemPickerHolder(viewBinding: ViewBinding) : RecyclerView.ViewHolder(viewBinding.root) {
        val itemBinding = viewBinding
    }

    /**
     * Replaced by refreshList and extended by addItems; adapter positions index into it directly.
     */
    private val items = mutableListOf<T>()
    private lateinit var binding: ListItemPickerBinding
    private var adapter: ListItemPickerAdapter? = null
    private var scrollListener: RecyclerViewScrollListener? = null
    /**
     * True from requestData until the parent delivers items; it blocks repeat requests and adds
     * the progress row.
     */
    private var isDataRequested = false
    /**
     * Kept so a title set before the view exists is applied in onCreateView.
     */
    private var title = ""

    private inner class ListItemPickerAdapter : ChimeBaseAdapter<ListItemPickerHolder>() {
        override fun getSize(): Int =
            items.size

        override fun getItemCount(): Int {
            // For example, 10 items with a request pending and more pages available give 11 rows,
            // the last being the progress row.
            return getSize() + if (isDataRequested && isNextPageAvailable()) 1 else 0
        }

        /**
         * Holds only for the trailing row that getItemCount adds while a request is pending.
         */
        override fun itemViewCondition(position: Int): Boolean {
            return isDataRequested && isNextPageAvailable() && position >= getSize()
        }

        override fun isNextPageAvailable(): Boolean =
            parentInterface!!.isNextPageAvailable()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemPickerHolder {
            // Any view type other than 1 gets the progress layout; type 1 gets the parent's item
            // binding.
            if (viewType != 1) {
                val inflater = LayoutInflater.from(requireContext())
                val binding = ChimeItemProgressBinding.inflate(inflater, parent, false)
                return ListItemPickerHolder(binding)
            }
            val binding = parentInterface!!.getItemBinding(context!!, parent)
            val holder = ListItemPickerHolder(binding)
            holder.itemView.setOnClickListener {
                // Reads the position at click time, so the item reported matches the holder's
                // current place after list changes.
                parentInterface!!.onItemSelected(items[holder.adapterPosition])
                dismiss()
            }
            return holder
        }

        override fun onBindViewHolder(holder: ListItemPickerHolder, position: Int) {
            // Progress rows carry no item, so there is nothing to bind.
            if (holder.itemBinding is ChimeItemProgressBinding) {
                return
            }
            parentInterface!!.onBindItemHolder(holder, items[position])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ChimeBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ListItemPickerBinding.inflate(inflater, container, false)

        scrollListener = RecyclerViewScrollListener {
            requestData()
        }
        adapter = ListItemPickerAdapter()
        binding.selectionTitle.setText(title)
        binding.selectionContentListView.addOnScrollListener(scrollListener!!)
        binding.selectionContentListView.layoutManager = getLayoutManager(requireContext(), LinearLayoutManager.VERTICAL)
        binding.selectionContentListView.addItemDecoration(
            ListItemDecoration(
                top = AndroidUtil.getDimension(R.dimen.chime_selection_picker_item_top_margin)
            )
        )
        binding.selectionContentListView.adapter = adapter
        binding.cancelView.setOnClickListener { dismiss() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Skips the first request when items were supplied before the view was created.
        if (items.isEmpty()) {
            requestData()
        }
    }

    private fun requestData() {
        // Stops repeat requests while one is pending and stops paging when the parent reports no
        // more pages.
        if (isDataRequested || !parentInterface!!.isNextPageAvailable()) {
            return
        }
        isDataRequested = true
        // With the flag now set, itemCount already includes the progress row, so its index is
        // itemCount - 1; for 10 items that is 10.
        adapter!!.notifyItemInserted(adapter!!.itemCount - 1)
        parentInterface?.onRequestNextPage()
    }

    fun setTitle(title: String) {
        this.title = title
        // Only touches the view while the dialog is showing; otherwise the stored title is applied
        // later in onCreateView.
        if (isDialogFragmentShowing(this)) {
            binding.selectionTitle.text = title
        }
    }

    fun refreshList(items: Collection<T>) {
        // Ending the pending request before notifying removes the progress row and lets the scroll
        // listener trigger the next page.
        isDataRequested = false
        scrollListener?.loadingComplete()
        this.items.clear()
        this.items.addAll(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Appends to the current list instead of replacing it, but otherwise does the same as
     * refreshList.
     */
    fun addItems(items: Collection<T>) {
        isDataRequested = false
        scrollListener?.loadingComplete()
        this.items.addAll(items)
        adapter?.notifyDataSetChanged()
    }

    fun hasItems() = !items.isEmpty()
}
