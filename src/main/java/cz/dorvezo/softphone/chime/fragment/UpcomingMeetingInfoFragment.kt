/*
 * Shows a calendar event's details in a bottom sheet and lets the user share its meeting or close
 * the sheet. The event comes from the fragment arguments in onCreate. onCreateView builds the view
 * object and registers this fragment as its listener. onViewCreated then fills the view with the
 * event. A share click turns the event's meeting id into a Long and forwards it to the parent
 * interface reached through the mixin. Cancel dismisses the sheet.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.mvxview.UpcomingMeetingInfoViewMvx
import cz.dorvezo.softphone.chime.mvxview.UpcomingMeetingInfoViewMvxImpl
import cz.dorvezo.util.WithParentInterfaceMixin

class UpcomingMeetingInfoFragment : BottomSheetDialogFragment(),
    UpcomingMeetingInfoViewMvx.Listener,
    WithParentInterfaceMixin<UpcomingMeetingInfoFragment.FragmentInterface> {
    private lateinit var viewMvx: UpcomingMeetingInfoViewMvx
    /**
     * Stays null when the arguments lack the event, and every later use checks for that.
     */
    private var event: ChimeCalendarEvent? = null

    interface FragmentInterface {
        fun onShareMeetingInfoClicked(meetingId: Long)
    }

    override val parentType = FragmentInterface::class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        event = arguments?.getParcelable(CALENDAR_EVENT)
        // Nothing to show without an event
        if (event == null) {
            dismiss()
        }
        // This runs in onCreate, before the dialog is built, so the bottom sheet theme takes
        // effect.
        setStyle(STYLE_NORMAL, R.style.ChimeBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewMvx = UpcomingMeetingInfoViewMvxImpl(inflater,container)
        viewMvx.registerListener(this)
        return viewMvx.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an event the view is left unfilled while the dismiss started in onCreate goes
        // through.
        event?.let { viewMvx.showEventInfo(it) }
    }

    override fun onShareMeetingInfoClicked() {
        // An id of "12345" becomes 12345L. A non-numeric id or a missing event returns here
        // without telling the parent.
        val meetingId = event?.getMeetingId()?.toLongOrNull() ?: return
        // If no parent interface is available, the click is silently dropped.
        parentInterface?.onShareMeetingInfoClicked(meetingId)
    }

    override fun onCancelClicked() {
        dismiss()
    }

    companion object {
        const val TAG = "UpcomingEventInfoFragment"
        /**
         * Argument key under which the event parcelable is read in onCreate.
         */
        const val CALENDAR_EVENT = "calendar_event"
    }
}
