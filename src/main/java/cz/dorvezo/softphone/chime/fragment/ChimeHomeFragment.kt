/*
 * Runs the chime home screen by linking a view object and a presenter to a parent that implements
 * MeetingActionInterface. Clicks on the view become presenter requests, and the presenter's
 * results are passed to the parent to join, create, share or schedule meetings. onCreateView must
 * run first, because it sets the lateinit view and registers this fragment as a listener on both
 * objects. onViewCreated then keeps the upcoming-meeting list and the schedule button in step with
 * the presenter's observable data. Before a meeting is joined, a typed or pasted meeting ID or
 * link is reduced to a numeric ID.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.data.ProviderState
import cz.dorvezo.softphone.chime.calendar.providers.CalendarsStateInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ChimeHomeFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeHomeFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.mvxview.ChimeHomePresenter
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fragment which handles actions for chime home screen View
 */
class ChimeHomeFragment : HomeFragment(), ChimeHomeFragmentViewMvx.Listener,
    ChimeHomePresenter.Listener, WithParentInterfaceMixin<MeetingActionInterface>,
    UpcomingMeetingInfoFragment.FragmentInterface {

    private lateinit var chimeHomeFragmentViewMvx: ChimeHomeFragmentViewMvx
    private lateinit var preferences: SharedPreferences

    override val parentType = MeetingActionInterface::class
    /**
     * Blocks launched in this scope run on the main thread, so calls to the view inside them
     * happen on the UI thread.
     */
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)

    /**
     * The presenter is built when the fragment is constructed, but it gets its lifecycle owner and
     * listener only in onCreateView.
     */
    private val chimeHomePresenter = ChimeHomePresenter(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // These are the hosting activity's private preferences, so the fragment must be attached
        // to an activity at this point.
        preferences = requireActivity().getPreferences(Context.MODE_PRIVATE)
        chimeHomeFragmentViewMvx = ChimeHomeFragmentViewMvxImpl(inflater, container)
        chimeHomeFragmentViewMvx.registerListener(this)
        chimeHomePresenter.apply {
            updateLifecycleOwner(this@ChimeHomeFragment)
            registerListener(this@ChimeHomeFragment)
        }
        return chimeHomeFragmentViewMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and start again if the view is recreated.
        chimeHomePresenter.getUpcomingEvents().observe(viewLifecycleOwner) {
            chimeHomeFragmentViewMvx.showUpcomingMeetings(it)
        }
        chimeHomePresenter.getCalendarsInfo().observe(viewLifecycleOwner) {
            updateScheduleMetingDisplay(it)
        }
    }

    override fun onJoinMeetingClicked(meetingId: String) {
        // An empty or whitespace-only input gets the "enter meeting ID" toast; an ID that cannot
        // be parsed gets the separate "enter valid" toast below.
        if (meetingId.isBlank()) {
            ToastUtil.longToast(R.string.chime_alert_enter_meeting_id)
            return
        }

        processMeetingId(meetingId)
            ?.takeIf { it.isNotBlank() }
            ?.let {
                // Spaces are removed before parsing, so "123 456 789" joins meeting 123456789,
                // while "12a" fails toLongOrNull and shows the invalid-ID toast.
                it.replace(" ","").toLongOrNull()?.let { id ->
                    parentInterface?.onJoinMeeting(id)
                    // The let block returns Unit so that its result is never null; otherwise a
                    // null parentInterface would fall through to the invalid-ID toast.
                    Unit
                } ?: ToastUtil.longToast(R.string.chime_alert_enter_valid_meeting_id)
            } ?: ToastUtil.longToast(R.string.chime_alert_enter_valid_meeting_id)
    }

    private fun processMeetingId(meetingId: String): String? {
        return if (meetingId.startsWith("http")) {
            val uri = Uri.parse(meetingId)
            return extractMeetingId(uri?.lastPathSegment)
        } else if (meetingId.contains("-")) {
            return extractMeetingId(meetingId)
        } else {
            meetingId
        }
    }

    internal fun updateScheduleMetingDisplay(calendarsStateInfo: CalendarsStateInfo) {
        mainDispatcher.launch {
            val storedCalendar = chimeHomePresenter.getStoredCalendar()
            // The button is enabled only when a calendar is stored, its type has an entry in the
            // reported states, and that state is not LoggedOut.
            val shouldEnableScheduleMeeting =
                storedCalendar != null && calendarsStateInfo.states.containsKey(storedCalendar.calendarType) &&
                        calendarsStateInfo.states[storedCalendar.calendarType] != ProviderState.LoggedOut
            chimeHomeFragmentViewMvx.enableScheduleMeeting(shouldEnableScheduleMeeting)
        }
    }

    override fun onPersonalMeetingClicked() {
        parentInterface?.onShowProgressDialog(true)
        // On failure the progress dialog is hidden here; on success it is left showing while the
        // parent joins the personal meeting.
        chimeHomePresenter.getAccount { account, info ->
            if (info.success) {
                parentInterface?.onJoinMeeting(account.personalMeetingId)
            } else {
                parentInterface?.onShowProgressDialog(false)
            }
        }
    }

    override fun onSharePersonalMeetingClicked() {
        parentInterface?.onShowProgressDialog(true)
        chimeHomePresenter.getPersonalMeeting(::onGetMeetingResponse)
    }

    override fun onCreateMeetingSetupClicked() {
        parentInterface?.onShowProgressDialog(true)
        createAndSetupMeeting()
    }

    override fun onMeetingScheduleClicked() {
        mainDispatcher.launch {
            chimeHomeFragmentViewMvx.enableScheduleMeeting(false)
            val storedCalendar = chimeHomePresenter.getStoredCalendar()
            storedCalendar?.let {
                // If the provider offers its own UI, the parent opens scheduling with no event;
                // otherwise a dialog about the missing UI support is shown.
                val isUISupportProvided = chimeHomePresenter.getCalendarUI()
                    .isUIAvailable(storedCalendar.calendarType)
                if (isUISupportProvided) {
                    parentInterface?.onMeetingSchedule(null)
                } else {
                    if (!isUISupportProvided) {
                        showCalendarUISupportDialog(storedCalendar.calendarType)
                    }
                }
            } ?: return@launch
            chimeHomeFragmentViewMvx.enableScheduleMeeting(true)
        }

    }

    override fun onUpcomingMeetingInfoClicked(event: ChimeCalendarEvent) {
        showUpcomingMeetingInfo(event)
    }

    private fun showCalendarUISupportDialog(calendarType: CalendarType?) {
        val dialog = CalendarUISupportDialog()
        val args = Bundle().apply {
            // A null calendar type puts a null value under "calendar_type".
            putString("calendar_type", calendarType?.value)
        }
        dialog.arguments = args
        dialog.show(childFragmentManager, "CalendarUISupportDialog")
    }

    fun onMeetingJoined() {
        chimeHomeFragmentViewMvx.onMeetingJoined()
    }

    private fun onGetMeetingResponse(meetingRoom: ChimeMeetingRoom?, status: StatusInfo) {
        // The progress dialog call comes first, and the parent is asked to share only if the call
        // succeeded and returned a room.
        parentInterface?.onShowProgressDialog()
        if (status.success && meetingRoom != null) {
            parentInterface?.onShareMeetingClicked(meetingRoom)
        }
    }

    private fun createMeeting() {
        chimeHomePresenter.createMeeting { meetingRoom, status ->
            parentInterface?.onShowProgressDialog()
            // On success the parent is told that the meeting was created and then asked to set it
            // up, in that order.
            if (status.success) {
                parentInterface?.onMeetingCreated(meetingRoom)
                parentInterface?.onMeetingSetup(meetingRoom)
            }
        }
    }

    private fun createAndSetupMeeting() {
        createMeeting()
    }

    // Keeps only the part before the first "-"
    private fun extractMeetingId(meetingId: String?): String? {
        // split always returns at least one element, so index 0 exists; a null input gives null,
        // and an empty result is rejected later by the isNotBlank check.
        return meetingId?.split("-")?.let {
            it[0]
        }
    }

    private fun showUpcomingMeetingInfo(calendarEvent: ChimeCalendarEvent?) {
        val fragment = UpcomingMeetingInfoFragment()
        val args = Bundle()
        // The event, which may be null, is passed to the info dialog under "calendar_event".
        args.putParcelable("calendar_event", calendarEvent)
        fragment.arguments = args
        fragment.show(childFragmentManager, "UpcomingEventInfoFragment")
    }

    override fun onShareMeetingInfoClicked(meetingId: Long) {
        parentInterface?.onShowProgressDialog(true)
        chimeHomePresenter.getMeeting(meetingId) { meetingRoom, info ->
            parentInterface?.onShowProgressDialog(false)
            if (info.success && meetingRoom != null) {
                parentInterface?.onShareMeetingClicked(meetingRoom)
            }
        }
    }

    companion object {
        val LOG = cz.dorvezo.ali.Log(ChimeHomeFragment::class.java)
    }

    override fun getSoftInputMode(): Int {
        // The soft keyboard neither resizes nor pans this screen's layout.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

}
