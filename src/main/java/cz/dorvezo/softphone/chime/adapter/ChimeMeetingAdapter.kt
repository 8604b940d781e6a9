/*
 * Lists meeting rooms, using a personal layout for rooms flagged personal and the regular meeting
 * item layout for the rest. getItemViewType picks the layout, and createItemViewHolder inflates
 * the matching binding. bindItemViewHolder then fills the holder by checking which binding it
 * carries. Join clicks pass the room id to the listener, while setup, schedule and share clicks
 * pass the row position instead of the room.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.gui.softphone.databinding.ChimeMeetingItemBinding
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingPersonalItemBinding
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

class ChimeMeetingAdapter(
    private val context: Context,
    private val listener: Listener,
) : ChimeBaseMeetingAdapter<ChimeMeetingRoom>(context, listener) {

    /**
     * Adds the per-room actions offered by both layouts; each one receives the position of the row
     * that was clicked.
     */
    interface Listener : ChimeBaseMeetingAdapter.Listener {
        fun onMeetingSetupClicked(position: Int)
        fun onMeetingScheduleClicked(position: Int)
        fun onShareMeetingClicked(position: Int)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder {
        // VIEW_TYPE_PERSONAL_ITEM comes only from getItemViewType for personal rooms; every other
        // view type gets the regular item layout.
        val binding = if (viewType == VIEW_TYPE_PERSONAL_ITEM){
            ChimeMeetingPersonalItemBinding.inflate(
                LayoutInflater.from(context),
                parent,
                false
            )
        } else {
            ChimeMeetingItemBinding.inflate(
                LayoutInflater.from(context),
                parent,
                false
            )
        }
        return ChimeBaseMeetingViewHolder(binding)
    }

    override fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
        val meetingRoom = items[position]
        // An empty room name falls back to the room id as text.
        val mainText = meetingRoom.name.ifEmpty { meetingRoom.id.toString() }

        when (val binding = holder.viewBinding) {
            is ChimeMeetingItemBinding -> {
                binding.apply {
                    mainTextView.text = mainText
                    // Each click handler captures the position and room from this bind, so a
                    // recycled holder reports whatever it was last bound to.
                    joinMeetingView.setOnClickListener {
                        listener.onJoinMeetingClicked(meetingRoom.id)
                    }
                    setupMeetingView.setOnClickListener {
                        listener.onMeetingSetupClicked(position)
                    }
                    scheduleMeetingView.setOnClickListener {
                        listener.onMeetingScheduleClicked(position)
                    }
                    shareMeetingView.setOnClickListener {
                        listener.onShareMeetingClicked(position)
                    }
                    // The regular layout hides its secondary text, which the history adapter fills
                    // with a date, and shows its right-hand container.
                    secondaryTextView.visibility = View.GONE
                    rightContainerView.visibility = View.VISIBLE
                }
            }
            is ChimeMeetingPersonalItemBinding -> {
                binding.apply {
                    titleTextView.text = mainText
                    joinMeetingView.setOnClickListener {
                        listener.onJoinMeetingClicked(meetingRoom.id)
                    }
                    setupMeetingView.setOnClickListener {
                        listener.onMeetingSetupClicked(position)
                    }
                    scheduleMeetingView.setOnClickListener {
                        listener.onMeetingScheduleClicked(position)
                    }
                    shareMeetingView.setOnClickListener {
                        listener.onShareMeetingClicked(position)
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Positions at or past getSize() never index items and take the base class type. A
        // personal room at position 0 returns 2.
        return if (position < getSize() && items[position].personal) {
            VIEW_TYPE_PERSONAL_ITEM
        } else {
            super.getItemViewType(position)
        }
    }

    companion object {
        const val VIEW_TYPE_PERSONAL_ITEM = 2
    }
}
