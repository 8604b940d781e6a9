/*
 * Lists upcoming calendar events in ascending start order. Each meeting row shows the title, start
 * time and date, plus either an info control or a join control depending on whether the meeting is
 * running. Positions at or beyond the last event belong to a progress row. Click listeners are
 * attached once per holder and look up the event by the holder's current adapter position, so a
 * recycled holder always reports the event it currently shows.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import cz.dorvezo.gui.softphone.databinding.ChimeItemProgressBinding
import cz.dorvezo.gui.softphone.databinding.ChimeScheduleMeetingItemBinding
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.utils.getStringDateClient

class UpcomingMeetingsAdapter(
    private val context: Context,
    private val listener: Listener
) : ChimeBaseAdapter<UpcomingMeetingsAdapter.UpcomingMeetingsHolder>() {

    private val events = mutableListOf<ChimeCalendarEvent>()
    /**
     * Twenty-four-hour hours and minutes, passed to getStringDateClient.
     */
    private val timeFormat = "HH:mm"
    /**
     * Day of month without padding, followed by the abbreviated month name.
     */
    private val dateFormat = "d MMM"

    fun refreshList(events: Collection<ChimeCalendarEvent>) {
        this.events.clear()
        this.events.addAll(events)
        // Sorting is skipped for zero or one event, since there is nothing to reorder.
        if (this.events.size > 1) this.events.sortBy { it.eventStartDate }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpcomingMeetingsHolder {
        // view type 1 is a meeting row, any other type the progress row
        return if (viewType == 1)
            UpcomingMeetingsHolder(
                ChimeScheduleMeetingItemBinding.inflate(
                    LayoutInflater.from(context), parent, false
                )
            )
        else UpcomingMeetingsHolder(
            ChimeItemProgressBinding.inflate(
                LayoutInflater.from(context), parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: UpcomingMeetingsHolder, position: Int) {
        val binding = holder.itemBinding
        // Progress rows have nothing to bind, and their position can lie past the end of events,
        // so indexing events there would throw.
        if (binding is ChimeScheduleMeetingItemBinding) {
            val event = events[position]
            val eventTime = getStringDateClient(event.eventStartDate, timeFormat)
            val eventDate = getStringDateClient(event.eventStartDate, dateFormat)
            val isMeetingRunning = event.isMeetingRunning()
            binding.titleView.text = event.title
            binding.timeView.text = eventTime
            binding.dateView.text = eventDate
            // Exactly one of the info and join controls is visible.
            binding.infoView.isVisible = !isMeetingRunning
            binding.meetingRunningView.isVisible = isMeetingRunning
        }
    }

    override fun getSize() = events.size

    /**
     * True for positions at or past the event count; for example, with 3 events, position 3 gives
     * true.
     */
    override fun itemViewCondition(position: Int) = position >= getSize()

    /**
     * Returns true only while no events are held.
     */
    override fun isNextPageAvailable() = events.isEmpty()

    interface Listener {
        fun onUpcomingEventClicked(event: ChimeCalendarEvent)
        fun onUpcomingEventJoinClicked(event: ChimeCalendarEvent)
        fun onUpcomingEventInfoClicked(event: ChimeCalendarEvent)
    }

    inner class UpcomingMeetingsHolder(val itemBinding: ViewBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        init {
            itemView.setOnClickListener {
                // getOrNull yields null for NO_POSITION (-1) and for the progress row's
                // out-of-range position, so taps there are ignored.
                events.getOrNull(adapterPosition)?.let { listener.onUpcomingEventClicked(it) }
            }

            // Only meeting rows have info and join controls; progress rows get just the row-level
            // listener.
            if (itemBinding is ChimeScheduleMeetingItemBinding) {
                itemBinding.infoView.setOnClickListener {
                    events.getOrNull(adapterPosition)?.let { listener.onUpcomingEventInfoClicked(it) }
                }

                itemBinding.meetingRunningView.setOnClickListener {
                    events.getOrNull(adapterPosition)?.let { listener.onUpcomingEventJoinClicked(it) }
                }
            }
        }
    }
}
