/*
 * Carries out moderator actions for a meeting. Mute, camera and kick requests go out as data
 * messages through the controller's DataMessageHandler, and a kick also calls the meeting service.
 * Assigning or removing a moderator rebuilds the room's moderator id list and submits it as a
 * field change along with the room version. On success the room and role are updated locally and a
 * permission-changed message is broadcast. progressDialog(true) is shown before the update and
 * cleared in the success callback.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.Json
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.utils.convertModeratorsToJson

/**
 * Takes the current moderator ids and a target user id and returns the new moderator list.
 */
typealias assignModeratorAction = (Array<String>, String) -> Json.Array

class ModeratorControlsHandler(
    private val meetingController: MeetingController,
    private val onError: (StatusInfo) -> Unit,
    private val progressDialog: (Boolean) -> Unit
) {

    fun assignModerator(meetingRoom: ChimeMeetingRoom?, attendeeId: String) {
        updateModerators(meetingRoom, attendeeId, ::addModerator)
    }

    fun unAssignModerator(meetingRoom: ChimeMeetingRoom?, attendeeId: String) {
        updateModerators(meetingRoom, attendeeId, ::removeModerator)
    }

    fun muteAll() {
        meetingController.dataMessageHandler.sendToggleMicMessage()
    }

    fun mute(attendeeId: String) {
        meetingController.dataMessageHandler.sendToggleMicMessage(attendeeId)
    }

    fun disableCamera(attendeeId: String) {
        meetingController.dataMessageHandler.sendToggleVideoMessage(attendeeId)
    }

    fun kickAttendee(attendeeId: String) {
        meetingController.dataMessageHandler.sendKickAttendeeMessage(attendeeId)
        // The kick is both announced to clients and requested from the service; the service
        // callback does nothing.
        ChimeMeetingHandler.getInstance().kickAttendee(attendeeId, meetingController.meetingId) { }
    }

    private fun updateModerators(
        meetingRoom: ChimeMeetingRoom?,
        attendeeId: String,
        getModeratorsJsonArray: assignModeratorAction
    ) {
        // Nothing happens if the attendee id is not known to the controller or if meetingRoom is
        // null.
        meetingController.getAttendeeById(attendeeId)?.let { attendee ->
            meetingRoom?.run {
                val moderatorIds = moderators.map { t -> t.id }.toTypedArray()
                val moderatorJson = getModeratorsJsonArray(moderatorIds, attendee.userId)
                val changes = arrayOf(FieldChange("moderators", Json(moderatorJson)))
                updateMeeting(attendeeId, this, changes)
            }
        }
    }

    private fun addModerator(moderators: Array<String>, userId: String): Json.Array {
        return Json.Array().apply {
            moderators.forEach {
                add(it)
            }
            // Appends without checking for duplicates: ["u1"] with "u1" yields ["u1","u1"].
            add(userId)
        }
    }

    private fun removeModerator(moderators: Array<String>, userId: String): Json.Array {
        return Json.Array().apply {
            // Drops every occurrence of userId: [u1,u2,u1] without u1 gives [u2].
            moderators.filter { it != userId }.forEach {
                add(it)
            }
        }
    }


    private fun updateMeeting(
        attendeeId: String,
        meetingRoom: ChimeMeetingRoom,
        fieldChanges: Array<FieldChange>
    ) {
        progressDialog(true)
        // Sends the room's id, current version and the changes. onError receives failures, and the
        // trailing lambda runs with the updated meeting.
        ChimeMeetingHandler.getInstance().updateMeeting(
            meetingRoom.id,
            fieldChanges,
            meetingRoom.version,
            -1,
            onError
        ) { meeting ->
            progressDialog(false)
            // The updated room is stored first, then the attendee's role is toggled, then the new
            // moderator list is broadcast to other clients.
            meetingController.updateMeetingRoom(meeting)
            meetingController.toggleModeratorRole(attendeeId)
            meetingController.dataMessageHandler
                .sendPermissionChangedMessage(convertModeratorsToJson(meeting.moderators))
        }
    }
}
