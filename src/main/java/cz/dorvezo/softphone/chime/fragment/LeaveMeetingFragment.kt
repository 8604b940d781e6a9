/*
 * Bottom sheet that lets the user leave the meeting, end it for everyone, or cancel, and forwards
 * each choice to a parent implementing Listener through WithParentInterfaceMixin. onCreateView
 * builds the view layer and re-renders it whenever the meeting controller reports changed
 * attendees. updateView enables ending for all only for a moderator or owner when the meeting
 * holds someone besides a lone moderator. The parent receives onDismiss each time the view is torn
 * down, which also follows every button.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.LeaveMeetingFragmentMvx
import cz.dorvezo.softphone.chime.mvxview.LeaveMeetingFragmentMvxImpl
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class LeaveMeetingFragment :
    BottomSheetDialogFragment(),
    LeaveMeetingFragmentMvx.Listener,
    WithParentInterfaceMixin<LeaveMeetingFragment.Listener> {

    interface Listener : OnDismissListener {
        fun onLeaveMeetingClicked()
        fun onEndMeetingForAllClicked()
    }

    companion object {
        const val TAG = "LeaveMeetingFragment"
    }

    override val parentType: KClass<Listener> = Listener::class

    private val meetingController: MeetingController = MeetingController.getInstance()
    private lateinit var leaveMeetingFragmentMvx: LeaveMeetingFragmentMvx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Switches the hosting activity to portrait when the sheet is created.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStyle(STYLE_NORMAL, R.style.ChimeLeaveMeetingBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        leaveMeetingFragmentMvx = LeaveMeetingFragmentMvxImpl(inflater, container)
        leaveMeetingFragmentMvx.registerListener(this)

        // Observed with viewLifecycleOwner, so these updates follow the view's lifetime rather
        // than the fragment's.
        meetingController.changedAttendees.observe(viewLifecycleOwner) {
            updateView()
        }

        return leaveMeetingFragmentMvx.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Button handlers call dismiss after forwarding their choice, so the parent gets the
        // choice first and onDismiss afterwards.
        parentInterface?.onDismiss()
    }

    override fun onLeaveMeetingClicked() {
        parentInterface?.onLeaveMeetingClicked()
        dismiss()
    }

    override fun onEndMeetingForAllClicked() {
        parentInterface?.onEndMeetingForAllClicked()
        dismiss()
    }

    override fun onCancelClicked() {
        dismiss()
    }

    /**
     * The option is on only with the moderator or owner role and either any non-moderator or more
     * than one moderator. For example, a moderator with one moderator counted and no others gets
     * it disabled. With two moderators it is enabled.
     */
    fun updateView() {
        val selfAttendee = meetingController.selfAttendee
        val hasEndMeetingPermission = (UserRole.MODERATOR == selfAttendee?.role ||
                UserRole.OWNER == selfAttendee?.role)
        val moderatorCount = meetingController.getModerators().size
        val isEndMeetingPossible = meetingController.getNotModerators().isNotEmpty()
                || moderatorCount > 1
        val isEndMeetingEnabled = hasEndMeetingPermission && isEndMeetingPossible
        leaveMeetingFragmentMvx.updateView(
            isEndMeetingEnabled,
            moderatorCount,
        )
    }
}
