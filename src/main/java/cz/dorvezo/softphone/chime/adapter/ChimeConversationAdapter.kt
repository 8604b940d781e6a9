/*
 * Shows a chat conversation as message rows, with an extra progress row at position 0 while
 * listener.isNextPageAvailable() is true. refreshData replaces the whole message list.
 * onBindViewHolder shifts each adapter position down by one while that progress row is present, so
 * row positions and message indices differ by that offset. Each message row shows the sender name
 * and avatar, the text, and either the time or a sending or failed indicator. A date header
 * appears only over the first message or a message on another day than the one before it.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeConversationItemBinding
import cz.dorvezo.gui.softphone.databinding.ChimeItemProgressBinding
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.MessageStatus
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable
import cz.dorvezo.util.DateTimeFormatter

class ChimeConversationAdapter(
    private val context: Context,
    private val getAttendeeName: (String) -> String?,
    private val listener: ChimeBaseAdapter.Listener
) : ChimeBaseAdapter<ChimeConversationHolder>() {
    /**
     * Text size for the sender's initials drawn in the avatar, read once when the adapter is
     * built.
     */
    private val iconNameInitialTextSize =
        AndroidUtil.getDimension(R.dimen.chime_meeting_chat_icon_name_initial_text_size)
    private val messages = mutableListOf<ChimeChatMessage>()

    /**
     * Creation time of the message just above the one being bound; every bind of a message row
     * sets it again, so it only holds for the current onBindViewHolder call.
     */
    private var previousTimestamp: Timestamp? = null

    override fun getSize(): Int = messages.size

    /**
     * View type 1 gets a message row; every other type gets the progress row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChimeConversationHolder {
        return when (viewType) {
            1 -> {
                val binding = ChimeConversationItemBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )
                ChimeConversationItemHolder(binding)
            }
            else -> {
                val progressBinding = ChimeItemProgressBinding.inflate(
                    LayoutInflater.from(context),
                    parent,
                    false
                )
                ConversationProgressViewHolder(progressBinding.root)
            }
        }
    }

    override fun onBindViewHolder(holder: ChimeConversationHolder, position: Int) {
        if (holder is ChimeConversationItemHolder) {
            // Uses a 24-hour pattern when the device is set to 24-hour time, else a 12-hour
            // pattern with an AM/PM marker.
            val timeFormat = if (DateFormat.is24HourFormat(context)) "kk:mm" else "hh:mm a"
            // While more pages can be loaded, the first row is the progress item
            val index = if (isNextPageAvailable()) position - 1 else position
            val chatMessage = messages[index]
            // Prefers the name the lookup returns for the sender account and falls back to the
            // name stored on the message; the same text also seeds the avatar.
            val text = getAttendeeName(chatMessage.senderAccountId)
                ?: chatMessage.displayName
            val attendeeAvatar = AvatarDrawable.getDefaultImage(
                text, text, iconNameInitialTextSize, true
            )
            holder.conversationItemBinding.attendeeAvatar.setImageDrawable(attendeeAvatar)
            holder.conversationItemBinding.messageView.text = chatMessage.content
            holder.conversationItemBinding.nameView.text = text
            holder.conversationItemBinding.timeView.text =
                DateFormat.format(timeFormat, chatMessage.createdAt.toDate())
            val status = chatMessage.status
            updateViewsVisibility(holder, MessageStatus.from(status))
            // Reads the message at index - 1. With a progress row, position 3 maps to messages[2]
            // and reads messages[1]; without one, position 2 reads messages[1]. The first message
            // has no predecessor, so previousTimestamp is cleared.
            if (position > if (isNextPageAvailable()) 1 else 0) {
                previousTimestamp =
                    messages[position - if (isNextPageAvailable()) 2 else 1].createdAt
            } else if (position == if (isNextPageAvailable()) 1 else 0) {
                previousTimestamp = null
            }
            // The date header is hidden only when the previous message falls on the same calendar
            // day, so the first message always gets one.
            if (previousTimestamp != null &&
                DateTimeFormatter.isSameDay(chatMessage.createdAt.toDate(), previousTimestamp!!.toDate())
            ) {
                holder.conversationItemBinding.chatDateView.visibility = View.GONE
            } else {
                holder.conversationItemBinding.chatDateView.visibility = View.VISIBLE
                holder.conversationItemBinding.chatDateView.setDate(
                    DateTimeFormatter.getShortenedFormattedDate(context, chatMessage.createdAt.toDate())
                )
            }
        }
    }

    override fun itemViewCondition(position: Int): Boolean {
        return isNextPageAvailable() && position == 0
    }

    override fun isNextPageAvailable(): Boolean = listener.isNextPageAvailable()

    override fun loadOnScrollingDown() = false

    /**
     * A sending message shows the progress bar, a failed one shows the failure view, and any other
     * status shows the time instead.
     */
    private fun updateViewsVisibility(holder: ChimeConversationItemHolder, status: MessageStatus) {
        updateViewsVisibility(holder.conversationItemBinding.progressbar, status == MessageStatus.SENDING)
        updateViewsVisibility(holder.conversationItemBinding.failedView, status == MessageStatus.FAILED)
        updateViewsVisibility(
            holder.conversationItemBinding.timeView,
            status != MessageStatus.SENDING && status != MessageStatus.FAILED
        )
    }

    private fun updateViewsVisibility(view: View, visible: Boolean) {
        if (visible) {
            view.visibility = View.VISIBLE
        } else if (!visible) {
            view.visibility = View.GONE
        }
    }

    /**
     * Replaces all messages and redraws every row, so callers must pass the complete conversation
     * each time, not just new messages.
     */
    fun refreshData(chatMessages: Collection<ChimeChatMessage>) {
        messages.clear()
        messages.addAll(chatMessages)
        notifyDataSetChanged()
    }
}
