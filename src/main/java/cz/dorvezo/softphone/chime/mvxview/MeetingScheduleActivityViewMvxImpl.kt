/*
 * Drives the screen for scheduling a meeting. The schedule step and the confirmation step are
 * swapped into one container through the given FragmentManager, and each receives the meeting data
 * as a parcelable argument. A modal progress dialog covers loading, a separate layout replaces the
 * container on success, and conflicts open a dialog fragment. The confirm and review buttons are
 * broadcast to the listeners.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ActivityMeetingScheduleBinding
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData
import cz.dorvezo.softphone.chime.fragment.ChimeScheduleConflictsDialog
import cz.dorvezo.softphone.chime.fragment.MeetingConfirmFragment
import cz.dorvezo.softphone.chime.fragment.MeetingScheduleFragment

class MeetingScheduleActivityViewMvxImpl(
    inflater: LayoutInflater,
    savedState: Bundle?,
    container: ViewGroup?,
    private val fragmentManager: FragmentManager
) : BaseObservableViewMvx<MeetingScheduleActivityViewMvx.Listener>(), MeetingScheduleActivityViewMvx {

    private val viewBinding: ActivityMeetingScheduleBinding = ActivityMeetingScheduleBinding.inflate(inflater, container, false)
    private val progressDialog: ProgressDialog

    init {
        rootView = viewBinding.root
        // Not cancelable, so the user cannot dismiss it; only showLoading(false) closes it.
        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(getString(R.string.please_wait))
        progressDialog.setCancelable(false)
        progressDialog.isIndeterminate = true

        viewBinding.confirmButton.setOnClickListener { listeners.forEach(MeetingScheduleActivityViewMvx.Listener::onCompleteClicked) }
        viewBinding.reviewButton.setOnClickListener { listeners.forEach(MeetingScheduleActivityViewMvx.Listener::onShowEventInCalendarClicked) }
    }

    override fun showMeetingSchedule(data: ChimeScheduleMeetingData) {
        showFragment(MeetingScheduleFragment(), data)
    }

    override fun showMeetingConfirmation(data: ChimeScheduleMeetingData) {
        showFragment(MeetingConfirmFragment(), data)
    }

    override fun showSuccess() {
        // Hides the whole fragment container, including whichever step fragment is in it.
        viewBinding.meetingScheduleContainer.visibility = View.GONE
        viewBinding.chimeScheduleMeetingCompleteLayout.visibility = View.VISIBLE
    }

    override fun showLoading(loading: Boolean) {
        // Both branches check isShowing, so repeated calls with the same flag do nothing and never
        // show a second dialog.
        if (loading && !progressDialog.isShowing) {
            progressDialog.show()
        } else if (!loading && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    override fun showConflicts(
        conflicts: List<ChimeCalendarEvent>,
        closeTogether: List<ChimeCalendarEvent>
    ) {
        val fragment = ChimeScheduleConflictsDialog()
        val args = Bundle()
        // The two lists are stored as parcelable arrays under separate keys in the dialog's
        // arguments.
        args.putParcelableArray("conflict_events", conflicts.toTypedArray())
        args.putParcelableArray("close_together_events", closeTogether.toTypedArray())
        fragment.arguments = args
        fragment.show(fragmentManager, "ChimeScheduleConflictsDialog")
    }

    /**
     * replace removes whatever step fragment is in the container, so at most one step is hosted at
     * a time. commit() schedules the change rather than running it at once, and it throws if
     * called after the host's state is saved.
     */
    private fun showFragment(fragment: Fragment, data: ChimeScheduleMeetingData) {
        val args = Bundle()
        args.putParcelable("meeting_schedule_data", data)
        fragment.arguments = args
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(viewBinding.meetingScheduleContainer.id, fragment)
        transaction.commit()
    }
}
