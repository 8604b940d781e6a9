/*
 * Shows and edits one meeting room passed in through the fragment arguments, forwarding each user
 * action from the view to the parent MeetingActionInterface. Every forward goes through
 * parentInterface with a safe call, so actions do nothing when no parent is available. The stored
 * meetingRoom provides the id and version for update requests; updateRoom replaces it and
 * refreshes the view. The region picker and date picker report their selections back to the view.
 * onCreateView must read the room first, because both the picker and the view are built from it.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingSetupFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeMeetingSetupFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.utils.copyText
import cz.dorvezo.softphone.chime.utils.hideSoftKeyboard
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

class ChimeMeetingSetupFragment : HomeFragment(), ChimeMeetingSetupFragmentViewMvx.Listener,
    WithParentInterfaceMixin<MeetingActionInterface> {

    companion object {
        const val MEETING_DATA_KEY = "MEETING_DATA_KEY"
        const val CLOUD_USER_NAME = "CLOUD_USER_NAME"

        val LOG = Log(ChimeMeetingSetupFragment::class.java)
    }

    private lateinit var chimeMeetingSetupFragmentViewMvx: ChimeMeetingSetupFragmentViewMvx
    private lateinit var dateTimePicker: DateTimePicker
    private lateinit var regionPickerFragment: RegionPickerFragment
    private lateinit var meetingRoom: ChimeMeetingRoom

    override val parentType: KClass<MeetingActionInterface> = MeetingActionInterface::class

    override fun getSoftInputMode() = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before anything else and tints the navigation bar, so the fragment must already be
        // attached to an activity.
        onSelected()
        // The non-null assertion throws if the arguments lack a ChimeMeetingRoom under
        // MEETING_DATA_KEY; there is no fallback.
        meetingRoom = arguments?.getParcelable<ChimeMeetingRoom>(MEETING_DATA_KEY)!!
        // Built before the view because the view's constructor takes the current region name from
        // it. The callback refers to the view field, which is assigned before the picker can be
        // shown.
        regionPickerFragment =
            RegionPickerFragment(meetingRoom.mediaRegion) { name: String, mediaRegionId: String ->
                chimeMeetingSetupFragmentViewMvx.onRegionSelected(
                    name,
                    mediaRegionId
                )
            }
        chimeMeetingSetupFragmentViewMvx = ChimeMeetingSetupFragmentViewMvxImpl(
            inflater,
            container,
            meetingRoom,
            regionPickerFragment.getRegionName(),
            arguments?.getString(CLOUD_USER_NAME)
        )
        chimeMeetingSetupFragmentViewMvx.registerListener(this)
        dateTimePicker = DateTimePicker(requireActivity())
        return chimeMeetingSetupFragmentViewMvx.rootView
    }

    override fun onDestroyView() {
        // Hides the keyboard while the activity is still reachable, before the base class tears
        // the view down.
        hideSoftKeyboard(activity)
        super.onDestroyView()
    }

    /**
     * Sends the stored room's id instead of an id from the view.
     */
    override fun onAddModerator(cloudUsername: String) =
        parentInterface?.onAddModeratorRequest(meetingRoom.id, cloudUsername)

    override fun onAssignPstnPin(meetingId: Long) =
        parentInterface?.onAssignPstnPinRequest(meetingId)

    override fun onDeletePstnPin(meetingId: Long) =
        parentInterface?.onDeletePstnPinRequest(meetingId)

    /**
     * Pending field changes are sent as an update for the current room version before the join
     * request, so unsaved edits are not lost on joining.
     */
    override fun onJoinClicked(meetingId: Long, fieldChanges: List<FieldChange>) {
        parentInterface?.onMeetingUpdateRequest(meetingRoom.id, meetingRoom.version, fieldChanges)
        parentInterface?.onJoinMeeting(meetingId)
    }

    override fun onDeleteClicked(meetingId: Long) =
        parentInterface?.onDeleteMeetingRequest(meetingId)

    /**
     * Cancel also submits the pending field changes before leaving.
     */
    override fun onCancelClicked(fieldChanges: List<FieldChange>) {
        parentInterface?.onMeetingUpdateRequest(meetingRoom.id, meetingRoom.version, fieldChanges)
        goBack()
    }

    override fun onCopyTextClicked(text: String) {
        copyText(text)
        ToastUtil.shortToast(R.string.chime_meeting_password_copied)
    }

    override fun onDatePickerClicked() {
        dateTimePicker.showPickDate {
            chimeMeetingSetupFragmentViewMvx.onDateSelected(it)
        }
    }

    override fun onSelected() {
        super.onSelected()
        requireActivity().window.navigationBarColor = AndroidUtil.getColor(R.color.chime_meeting_setup_bg)
    }

    override fun onRegionPickerClicked() {
        regionPickerFragment.show(
            childFragmentManager,
            "RegionPickerFragment"
        )
    }

    override fun onShareMeetingClicked() =
        parentInterface?.onShareMeetingClicked(meetingRoom)

    /**
     * Rebuilds the full moderator id list without userId. For example, moderators a, b, c with
     * userId b send [a, c]. An unknown userId still sends the unchanged list.
     */
    override fun onRemoveModerator(userId: String) {
        val moderators = Json.Array()
        meetingRoom.moderators.map { it.id }.filter { it != userId }.forEach {
            moderators.add(it)
        }

        parentInterface?.onMeetingUpdateRequest(
            meetingRoom.id,
            meetingRoom.version,
            mutableListOf(FieldChange("moderators", Json(moderators))),
            true
        )
    }

    /**
     * Later update requests use this room's id and version, so callers should pass the latest room
     * after each server change.
     */
    fun updateRoom(room: ChimeMeetingRoom) {
        meetingRoom = room
        chimeMeetingSetupFragmentViewMvx.onRoomUpdate(meetingRoom = meetingRoom)
    }

    private fun goBack() {
        // Deselects this fragment before the parent handles navigation away.
        onDeselected()
        parentInterface?.onCancelClicked()
    }
}
