/*
 * Builds the chime home screen from the home layout. It joins by a typed meeting ID, opens the
 * personal meeting or shares it, creates or schedules a meeting, and shows a horizontal strip of
 * upcoming calendar events. Each button handler and each adapter callback notifies every
 * registered listener. The presenter pushes state back through showUpcomingMeetings,
 * enableScheduleMeeting and onMeetingJoined.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.graphics.Rect
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeHomeBinding
import cz.dorvezo.softphone.chime.adapter.UpcomingMeetingsAdapter
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.utils.getLayoutManager
import cz.dorvezo.softphone.chime.widget.ChimeDualButton
import cz.dorvezo.theme.Theme

class ChimeHomeFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseObservableViewMvx<ChimeHomeFragmentViewMvx.Listener>(), ChimeHomeFragmentViewMvx, UpcomingMeetingsAdapter.Listener {

    private val chimeHomeBinding = ChimeHomeBinding.inflate(inflater, container, false)
    private val upcomingMeetingsAdapter: UpcomingMeetingsAdapter

    init {
        // The base class's rootView is set before anything else, so the rest of the init and later
        // transitions work on the inflated layout.
        rootView = chimeHomeBinding.root
        chimeHomeBinding.chimeJoinButton.setOnClickListener { onJoinBtnClicked() }
        chimeHomeBinding.dualButtonView.setListener(object : ChimeDualButton.Listener {
            override fun onLeftButtonClicked() {
                onPersonalMeetingClicked()
            }
            override fun onRightButtonClicked() {
                onSharePersonalMeetingClicked()
            }
        })
        with(chimeHomeBinding.meetingIdView) {
            // When the theme has no such color, the tint falls back to 0, which as an ARGB value
            // is fully transparent.
            setBackgroundTint(Theme.getColor("@input_background_a") ?: 0)
        }
        // The adapter reports row, info and join clicks back to this class through
        // UpcomingMeetingsAdapter.Listener.
        upcomingMeetingsAdapter = UpcomingMeetingsAdapter(context, this)
        with(chimeHomeBinding.upcomingMeetingsView) {
            layoutManager = getLayoutManager(this@ChimeHomeFragmentViewMvxImpl.context, LinearLayoutManager.HORIZONTAL)
            // Keeps this horizontal list from taking part in the enclosing layout's nested
            // scrolling.
            chimeHomeBinding.upcomingMeetingsView.isNestedScrollingEnabled = false
            addItemDecoration(MeetingScheduleItemDecoration(AndroidUtil.getDimension(R.dimen.chime_schedule_meeting_lr_margin)))
            adapter = upcomingMeetingsAdapter
        }
        chimeHomeBinding.createMeetingSetupButton.setOnClickListener { onCreateMeetingSetupClicked() }
        chimeHomeBinding.scheduleMeetingButton.setOnClickListener { onMeetingScheduleClicked() }
        chimeHomeBinding.meetingIdView.setFormatter(::meetingIdFormatter)
        chimeHomeBinding.meetingIdView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
    }

    // Horizontal spacing between upcoming meetings, none before the first one
    class MeetingScheduleItemDecoration(private val margin: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            rect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Position 0 keeps the default zero offsets. For example, with a margin of 16 px, the
            // items at positions 1 and 2 each get a 16 px gap on their left.
            if (parent.getChildAdapterPosition(view) != 0) {
                rect.left = margin
                rect.top = 0
                rect.bottom = 0
                rect.right = 0
            }
        }
    }

    override fun showUpcomingMeetings(meetings: List<ChimeCalendarEvent>) {
        try {
            // Animates the bounds changes caused by the refresh and visibility toggles below over
            // 250 ms. Any failure, such as rootView not being a ViewGroup, is swallowed so the
            // list still updates.
            TransitionManager.beginDelayedTransition(
                rootView as ViewGroup, ChangeBounds().setDuration(250)
            )
        } catch (ignored: Exception) {
        }
        upcomingMeetingsAdapter.refreshList(meetings)
        // The strip and the actions title are mutually exclusive: an empty list hides the strip
        // and shows the title.
        chimeHomeBinding.upcomingMeetingsViewLayout.isVisible = meetings.isNotEmpty()
        chimeHomeBinding.meetingActionsTitle.isVisible = meetings.isEmpty()
    }

    override fun enableScheduleMeeting(enable: Boolean) {
        chimeHomeBinding.scheduleMeetingButton.isEnabled = enable
        // Besides being disabled, the button is dimmed to 30% opacity so the state is visible.
        chimeHomeBinding.scheduleMeetingButton.alpha = if (enable) 1.0f else 0.3f
    }

    override fun onMeetingJoined() {
        // Clears the typed ID after a successful join so it is not reused.
        chimeHomeBinding.meetingIdView.clear()
    }

    private fun onJoinBtnClicked() {
        // The text is forwarded as typed, with no check here, so an empty ID also reaches the
        // listeners.
        val text = chimeHomeBinding.meetingIdView.getText()
        listeners.forEach { listener: ChimeHomeFragmentViewMvx.Listener ->
            listener.onJoinMeetingClicked(text)
        }
    }

    private fun onCreateMeetingSetupClicked() {
        listeners.forEach { listener: ChimeHomeFragmentViewMvx.Listener ->
            listener.onCreateMeetingSetupClicked()
        }
    }

    private fun onMeetingScheduleClicked() {
        listeners.forEach { listener: ChimeHomeFragmentViewMvx.Listener ->
            listener.onMeetingScheduleClicked()
        }
    }

    private fun onPersonalMeetingClicked() {
        listeners.forEach { listener: ChimeHomeFragmentViewMvx.Listener ->
            listener.onPersonalMeetingClicked()
        }
    }

    private fun onSharePersonalMeetingClicked() {
        listeners.forEach { listener: ChimeHomeFragmentViewMvx.Listener ->
            listener.onSharePersonalMeetingClicked()
        }
    }

    /**
     * Tapping an event and tapping its info both call onUpcomingMeetingInfoClicked.
     */
    override fun onUpcomingEventClicked(event: ChimeCalendarEvent) {
        listeners.forEach { listener: ChimeHomeFragmentViewMvx.Listener ->
            listener.onUpcomingMeetingInfoClicked(event)
        }
    }

    override fun onUpcomingEventInfoClicked(event: ChimeCalendarEvent) {
        listeners.forEach { listener: ChimeHomeFragmentViewMvx.Listener ->
            listener.onUpcomingMeetingInfoClicked(event)
        }
    }

    override fun onUpcomingEventJoinClicked(event: ChimeCalendarEvent) {
        val meetingId = event.getMeetingId()
        // An event without a meeting ID, null or empty, triggers no callback. A present ID goes
        // the same join path as a typed one.
        if (!meetingId.isNullOrEmpty()) {
            listeners.forEach { listener: ChimeHomeFragmentViewMvx.Listener ->
                listener.onJoinMeetingClicked(meetingId)
            }
        }
    }
}
