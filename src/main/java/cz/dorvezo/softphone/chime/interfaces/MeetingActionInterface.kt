/*
 * Receives requests to update accounts and meetings, along with other meeting actions. Only the
 * two update methods are abstract, and the rest default to empty bodies. It also inherits
 * onCancelClicked from OnCancelListener, which returns false unless overridden.
 */
package cz.dorvezo.softphone.chime.interfaces

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange

interface MeetingActionInterface : OnCancelListener {
    fun onAccountUpdateRequest(
        accountId: String,
        version: Long,
        fieldChanges: List<FieldChange>
    )

    /**
     * An update request carries the version together with the FieldChange list. If show is
     * omitted, it is false.
     */
    fun onMeetingUpdateRequest(
        roomId: Long,
        version: Long,
        fieldChanges: List<FieldChange>,
        show: Boolean = false
    )
    fun onJoinMeeting(meetingId: Long) {}
    fun onShowProgressDialog(show: Boolean = false) {}
    fun onDeleteMeetingRequest(meetingId: Long) {}
    fun onAssignPstnPinRequest(meetingId: Long) {}
    fun onDeletePstnPinRequest(meetingId: Long) {}
    fun onAddModeratorRequest(meetingId: Long, cloudUsername: String) {}
    fun onShareMeetingClicked(room: ChimeMeetingRoom) {}
    fun onMeetingSetup(room: ChimeMeetingRoom) {}
    fun onMeetingSchedule(room: ChimeMeetingRoom?) {}
    fun onMeetingCreated(room: ChimeMeetingRoom) {}
}
