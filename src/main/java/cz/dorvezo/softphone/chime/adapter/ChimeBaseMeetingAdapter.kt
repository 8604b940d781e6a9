/*
 * Serves as a base for list adapters of meetings, holding the items, a shared date-time formatter
 * and a loading row. Subclasses create and bind the ordinary rows, while this class inflates the
 * progress row for VIEW_TYPE_LOADING and skips binding it. refreshData replaces the items and
 * notifies the adapter, and whether a next page exists is asked of the Listener.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup

import cz.dorvezo.gui.softphone.databinding.ChimeItemProgressBinding

import java.text.SimpleDateFormat
import java.util.Locale

abstract class ChimeBaseMeetingAdapter<T>(
    private val context: Context,
    private val listener: Listener,
    dateFormat: String = "dd MMM - %s"
) : ChimeBaseAdapter<ChimeBaseMeetingViewHolder>() {

    companion object {
        const val VIEW_TYPE_LOADING = 0
        const val VIEW_TYPE_COMMON_ITEM = 1
    }
    interface Listener : ChimeBaseAdapter.Listener {
        fun onJoinMeetingClicked(meetingId: Long)
    }

    protected val items = mutableListOf<T>()
    /**
     * The %s in dateFormat receives the time pattern: with the default and a 24-hour device
     * setting this gives "dd MMM - kk:mm", where kk counts hours 1 to 24, otherwise "dd MMM -
     * hh:mm a".
     */
    protected val dateTimeFormat = SimpleDateFormat(
            String.format(dateFormat,
                          if (DateFormat.is24HourFormat(context)) "kk:mm" else "hh:mm a"),
            Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder {
        return when(viewType == VIEW_TYPE_LOADING) {
            true -> createLoadingViewHolder(parent)
            false -> createItemViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
        when(holder) {
            is ProgressViewHolder -> return
            else -> bindItemViewHolder(holder, position)
        }
    }

    fun refreshData(items: Collection<T>) {
        with(this.items) {
            clear()
            addAll(items)
        }
        notifyDataSetChanged()
    }

    override fun getSize(): Int {
        return items.size
    }

    fun clearData() {
        // Unlike refreshData, this does not call notifyDataSetChanged.
        items.clear()
    }

    private fun createLoadingViewHolder(parent: ViewGroup): ProgressViewHolder {
        return ChimeItemProgressBinding.inflate(
                LayoutInflater.from(context), parent, false).run {
            ProgressViewHolder(this)
        }
    }

    /**
     * True for positions at or past the end of items: with 5 items, position 5 gives true and
     * position 4 gives false.
     */
    override fun itemViewCondition(position: Int): Boolean {
        return position >= getSize()
    }

    override fun isNextPageAvailable(): Boolean {
        return listener.isNextPageAvailable()
    }

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder
    abstract fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int)
}
