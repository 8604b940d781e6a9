/*
 * Keeps the generated binding of a meeting participant row so that an adapter can fill in its
 * views.
 */
package cz.dorvezo.softphone.chime.adapter

import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.databinding.MeetingParticipantItemBinding

class MeetingParticipantItemHolder(val participantBinding: MeetingParticipantItemBinding) :
    RecyclerView.ViewHolder(participantBinding.root)
