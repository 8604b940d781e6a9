/*
 * Shows a list of participant names as strings in a moderator list. Each row inflates the
 * authorized-participant layout and puts the name at its position into the row's text view.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import cz.dorvezo.gui.softphone.databinding.MeetingAuthorizedParticipantBinding

class AuthorizedParticipantAdapter(private val context: Context) :
    BaseModeratorAdapter<String>() {

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseModeratorViewHolder {
        val viewBinding = MeetingAuthorizedParticipantBinding.inflate(
            LayoutInflater.from(context),
            parent,
            false
        )
        return BaseModeratorViewHolder(viewBinding)
    }

    override fun bindItemViewHolder(holder: BaseModeratorViewHolder, position: Int) {
        // The cast holds because createItemViewHolder always builds the holder from this binding
        // type.
        val viewBinding = holder.viewBinding as MeetingAuthorizedParticipantBinding
        viewBinding.participantView.text = items[position]
    }
}
