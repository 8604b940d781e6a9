/*
 * A bottom sheet that lists meeting participants and offers moderator actions. The view receives
 * MeetingController's video tile states and whether the room is personal. It is then refreshed
 * from the controller's participantList whenever changedAttendees or changedVideoTiles emits. Each
 * per-attendee click is passed to a ModeratorControlsHandler, and moderator assignment also takes
 * the latest meetingRoom. Whenever the view is destroyed, including after Cancel calls dismiss,
 * the parent's OnDismissListener is notified.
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
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.handler.ModeratorControlsHandler
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.MeetingParticipantsFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingParticipantsFragmentViewMvxImpl
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class MeetingParticipantsFragment: BottomSheetDialogFragment(), MeetingParticipantsFragmentViewMvx.Listener, WithParentInterfaceMixin<OnDismissListener> {

    companion object {
        const val TAG = "MeetingParticipantsFragment"
    }
    private lateinit var meetingParticipantsFragmentViewMvx: MeetingParticipantsFragmentViewMvx
    private lateinit var moderatorControlsHandler: ModeratorControlsHandler

    override val parentType: KClass<OnDismissListener> = OnDismissListener::class

    private val meetingController = MeetingController.instance
    /**
     * Read once when the fragment is constructed and later replaced by the observer. It may be
     * null if the controller has no room yet.
     */
    private var meetingRoom: ChimeMeetingRoom? = meetingController.meetingRoom.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both function arguments are empty lambdas, so they do nothing here.
        moderatorControlsHandler = ModeratorControlsHandler(meetingController, {}, {})
        // Sets portrait orientation on the host activity itself, not just on this sheet.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStyle(STYLE_NORMAL, R.style.ChimeBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        meetingParticipantsFragmentViewMvx = MeetingParticipantsFragmentViewMvxImpl(
            inflater,
            container,
            meetingController.videoTilesStates,
            meetingRoom?.personal ?: false
        )
        meetingParticipantsFragmentViewMvx.registerListener(this)
        // Both signals trigger a full refresh. The emitted value is ignored, and participantList
        // is read again.
        meetingController.changedAttendees.observe(viewLifecycleOwner) {
            refreshData()
        }
        meetingController.changedVideoTiles.observe(viewLifecycleOwner) {
            refreshData()
        }
        meetingController.meetingRoom.observe(viewLifecycleOwner) {
            meetingRoom = it
        }
        return meetingParticipantsFragmentViewMvx.getRootView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every destruction of the view, which also covers dismiss() from Cancel.
        parentInterface?.onDismiss()
    }

    private fun refreshData() {
        meetingParticipantsFragmentViewMvx.refreshData(meetingController.participantList)
    }

    override fun onCancelClicked() {
        dismiss()
    }

    override fun onMuteAllClicked() {
        moderatorControlsHandler.muteAll()
    }

    override fun onMicClicked(attendeeId: String) {
        moderatorControlsHandler.mute(attendeeId)
    }

    override fun onVideoClicked(attendeeId: String) {
        moderatorControlsHandler.disableCamera(attendeeId)
    }

    override fun onKickAttendeeClicked(attendeeId: String) {
        moderatorControlsHandler.kickAttendee(attendeeId)
    }

    override fun onMakeModeratorClicked(attendeeId: String) {
        // Uses the most recently observed room, which may be null.
        moderatorControlsHandler.assignModerator(meetingRoom, attendeeId)
    }

    override fun onRevokeModeratorClicked(attendeeId: String) {
        moderatorControlsHandler.unAssignModerator(meetingRoom, attendeeId)
    }
}
