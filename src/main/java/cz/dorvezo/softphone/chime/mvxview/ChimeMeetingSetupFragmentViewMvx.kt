/*
 * Contract between the room settings screen and its controller. The listener hears each action:
 * moderator and PIN requests carry only their own value, while join and cancel carry the edited
 * fields as FieldChange entries. The controller answers through onRegionSelected, onDateSelected
 * and onRoomUpdate once a picker closes or the room changes.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import java.util.Date

/** The settings of a meeting room. */
interface ChimeMeetingSetupFragmentViewMvx : ObservableViewMvx<ChimeMeetingSetupFragmentViewMvx.Listener> {
    interface Listener {
        fun onAddModerator(cloudUsername: String): Unit?
        fun onAssignPstnPin(meetingId: Long): Unit?
        fun onDeletePstnPin(meetingId: Long): Unit?
        /** Join the room after saving the [fieldChanges]. */
        fun onJoinClicked(meetingId: Long, fieldChanges: List<FieldChange>)
        fun onDeleteClicked(meetingId: Long): Unit?
        /** Leave the setup, saving the [fieldChanges]. */
        fun onCancelClicked(fieldChanges: List<FieldChange>)
        fun onCopyTextClicked(text: String)
        fun onDatePickerClicked()
        fun onRegionPickerClicked()
        fun onShareMeetingClicked(): Unit?
        fun onRemoveModerator(userId: String)
    }

    fun onRegionSelected(name: String, mediaRegionId: String)
    fun onDateSelected(date: Date)
    fun onRoomUpdate(meetingRoom: ChimeMeetingRoom)
}
