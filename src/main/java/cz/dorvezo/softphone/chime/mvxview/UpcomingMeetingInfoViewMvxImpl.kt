/*
 * Shows the details of one calendar event: its title, the text from getUserDescription, and a list
 * of attendees. The attendee adapter and layout manager are attached once at construction, and
 * showEventInfo later refreshes that same adapter for each event it is given. Share and cancel
 * taps are forwarded to every registered listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeUpcomingMeetingInfoBinding
import cz.dorvezo.softphone.chime.adapter.MeetingInfoAttendeesAdapter
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent

internal class UpcomingMeetingInfoViewMvxImpl(
    inflater: LayoutInflater, container: ViewGroup?
) : BaseObservableViewMvx<UpcomingMeetingInfoViewMvx.Listener>(), UpcomingMeetingInfoViewMvx {

    private val binding = ChimeUpcomingMeetingInfoBinding.inflate(inflater, container, false)

    init {
        rootView = binding.root

        binding.upcomingMeetingAttendeesView.adapter = MeetingInfoAttendeesAdapter(rootView.context)
        binding.upcomingMeetingAttendeesView.layoutManager = LinearLayoutManager(rootView.context)

        binding.shareView.setOnClickListener {
            listeners.forEach { it.onShareMeetingInfoClicked() }
        }

        binding.cancelView.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }
    }

    override fun showEventInfo(event: ChimeCalendarEvent) {
        with(binding) {
            upcomingMeetingInfoTitle.text = event.title
            upcomingMeetingInfoText.text = event.getUserDescription()

            val attendees = event.attendees

            // A null or empty attendee list hides the whole attendees section. Otherwise the list
            // is refreshed first and the section is then made visible again, so a section hidden
            // for an earlier event reappears.
            if (attendees.isNullOrEmpty()) {
                upcomingMeetingInfoAttendeesLayout.visibility = View.GONE
            } else {
                // The cast holds because init installs this adapter type and nothing here replaces
                // it.
                val adapter = upcomingMeetingAttendeesView.adapter as MeetingInfoAttendeesAdapter
                adapter.refreshList(attendees)
                upcomingMeetingInfoAttendeesLayout.visibility = View.VISIBLE
            }
        }
    }
}
