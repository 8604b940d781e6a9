/*
 * Gives conversation rows one shared holder type, so a single adapter can hold both message rows,
 * which keep their generated binding, and the progress row, which has only a plain view.
 */
package cz.dorvezo.softphone.chime.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.databinding.ChimeConversationItemBinding

abstract class ChimeConversationHolder(view: View) : RecyclerView.ViewHolder(view)

class ChimeConversationItemHolder(val conversationItemBinding: ChimeConversationItemBinding) :
    ChimeConversationHolder(conversationItemBinding.root)

/** The row shown while older messages load. */
class ConversationProgressViewHolder(view: View) : ChimeConversationHolder(view)
