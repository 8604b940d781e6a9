/*
 * Handles attendees joining the meeting. It skips recorder accounts, adds a roster entry for each
 * new id and collects every processed id. If any id was collected, it reports them as added,
 * checks for a moderator, refreshes the recording status, plays a join sound when someone other
 * than the local user joined, and refreshes attendee info.
 */
package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.role.UserRole
import kotlinx.coroutines.CoroutineScope

internal class MeetingControllerOnAttendeesJoinedClosure(
    private val attendeeInfo: Array<AttendeeInfo>,
    private val controller: MeetingController,
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val changed = mutableSetOf<String>()
        attendeeInfo
            .filterNot {
                // Recorder accounts never enter the roster or the change set.
                UserRole.from(it.externalUserId) == UserRole.RECORDER
            }
            .forEach { attendee ->
                val id = RosterAttendee.getAttendeeId(attendee.attendeeId)
                // The display name comes from the meeting's initial attendee list and falls back
                // to an empty string when the attendee isn't listed there.
                val fullName = controller.meetingModel.initialSetUp.attendees.find {
                    it.attendeeId == attendee.attendeeId
                }?.displayName ?: ""
                val isSelf = id == controller.meetingModel.selfAttendeeId
                changed.add(id)
                val existingTile = controller.meetingModel.currentRoster[id]
                // An existing roster entry is kept as it is, but its id is still reported in the
                // change set.
                if (null == existingTile) {
                    controller.meetingModel.currentRoster[id] = RosterAttendee.create(
                        fullName,
                        isSelf,
                        attendee
                    )
                }
            }
        // When every joining attendee was a recorder, the set is empty and nothing is triggered.
        if (changed.size > 0) {
            controller.triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply {
                added = changed
            })
            controller.checkIfModeratorJoined()
            controller.updateRecordingStatus()
            // If only the local user joined, no sound plays.
            val someoneElseJoined = changed.any { it != controller.meetingModel.selfAttendeeId }
            if (someoneElseJoined) {
                controller.meetingSFX.play("attendee_joins")
            }
            controller.refreshAttendeesInfo()
        }
    }
}
