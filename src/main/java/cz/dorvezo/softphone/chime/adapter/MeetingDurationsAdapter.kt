/*
 * Shows a fixed set of meeting durations and highlights the one equal to selectedDuration. A tap
 * only reports the tapped duration through callback; the owner must call updateSelectedDuration to
 * move the highlight, and that call rebinds every row so the old selection loses its highlight.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MeetingDurationItemBinding

class MeetingDurationsAdapter(val context: Context, val callback: (Int) -> Unit) :
    RecyclerView.Adapter<MeetingDurationsAdapter.DurationsHolder>() {

    private val durations: MutableList<Int> = mutableListOf(15, 30, 45, 60, 90)
    /**
     * Starts at 30, so that entry is highlighted until updateSelectedDuration is called; a value
     * not in durations leaves every row unhighlighted.
     */
    private var selectedDuration = 30

    fun updateSelectedDuration(duration: Int) {
        selectedDuration = duration
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationsHolder {
        val binding = MeetingDurationItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return DurationsHolder(binding)
    }

    override fun onBindViewHolder(holder: DurationsHolder, position: Int) {
        val binding = holder.itemBinding as MeetingDurationItemBinding
        val duration = durations[position]
        binding.apply {
            // The duration number is passed as the format argument of the minutes string.
            durationValue.text = AndroidUtil.getResources().getString(R.string.chime_meeting_time_mins, duration)
            root.background = if (duration == selectedDuration)
                AndroidUtil.getDrawable(R.drawable.chime_meeting_duration_item_selected_bg) else
                AndroidUtil.getDrawable(R.drawable.chime_meeting_duration_item_bg)
        }
    }

    override fun getItemCount(): Int {
        return durations.size
    }

    inner class DurationsHolder(val itemBinding: ViewBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is read at tap time, so a recycled holder reports the duration
                // it currently shows.
                callback(durations[adapterPosition])
            }
        }
    }
}
