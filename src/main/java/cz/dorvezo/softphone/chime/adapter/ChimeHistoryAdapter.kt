/*
 * Lists past meeting join attempts. Each row shows the meeting name or id and the attempt's
 * creation time, formatted with the base adapter's dateTimeFormat. Its join button reports the
 * meeting id to the listener.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import cz.dorvezo.gui.softphone.databinding.ChimeMeetingItemBinding
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt

class ChimeHistoryAdapter(
    private val context: Context,
    private val listener: ChimeBaseMeetingAdapter.Listener,
) : ChimeBaseMeetingAdapter<ChimeMeetingAttempt>(context, listener) {

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ChimeBaseMeetingViewHolder {
        val binding = ChimeMeetingItemBinding.inflate(
            LayoutInflater.from(context),
            parent,
            false
        )
        return ChimeBaseMeetingViewHolder(binding)
    }

    override fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
        val meetingAttempt = items[position]
        // An empty name falls back to the meeting id as text. The cast below holds because
        // createItemViewHolder only builds ChimeMeetingItemBinding.
        val mainText = meetingAttempt.meetingName.ifEmpty { meetingAttempt.meetingId.toString() }
        (holder.viewBinding as ChimeMeetingItemBinding).let { binding ->
            binding.mainTextView.text = mainText
            binding.secondaryTextView.text = dateTimeFormat.format(meetingAttempt.createdAt.toDate())
            binding.joinMeetingView.setOnClickListener {
                listener.onJoinMeetingClicked(meetingAttempt.meetingId)
            }
        }
    }
}
