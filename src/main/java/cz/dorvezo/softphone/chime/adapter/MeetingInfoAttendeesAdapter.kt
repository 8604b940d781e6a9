/*
 * Shows the email of each calendar attendee in a list. refreshList replaces the whole contents and
 * redraws every row.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingInfoAttendeeItemBinding
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarAttendee

class MeetingInfoAttendeesAdapter(private val context: Context) :
    RecyclerView.Adapter<MeetingInfoAttendeesAdapter.AttendeesHolder>() {

    /**
     * The adapter keeps its own copy, so later changes to a collection passed to refreshList do
     * not show until refreshList is called again.
     */
    private val attendees: MutableList<ChimeCalendarAttendee> = mutableListOf()

    fun refreshList(attendees: Collection<ChimeCalendarAttendee>) {
        // Clearing first makes a refresh replace the contents rather than append to them; an empty
        // collection leaves the list empty.
        this.attendees.clear()
        this.attendees.addAll(attendees)
        // Every row is redrawn because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeesHolder {
        val viewBinding = ChimeMeetingInfoAttendeeItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return AttendeesHolder(viewBinding)
    }

    override fun onBindViewHolder(holder: AttendeesHolder, position: Int) {
        val binding = holder.itemBinding as ChimeMeetingInfoAttendeeItemBinding
        binding.apply {
            attendeeEmail.text = attendees[position].email
        }
    }

    override fun getItemCount(): Int {
        return attendees.size
    }

    inner class AttendeesHolder(val itemBinding: ViewBinding) : RecyclerView.ViewHolder(itemBinding.root)
}
