/*
 * Handles attendees dropped from the meeting. It removes their ids from the controller's roster,
 * reports them as removed, refreshes the recording status and then ends the meeting if no
 * moderator remains.
 */
package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import kotlinx.coroutines.CoroutineScope

internal class MeetingControllerOnAttendeesDroppedClosure(
    private val attendeeInfo: Array<AttendeeInfo>,
    private val controller: MeetingController,
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var changed = mutableSetOf<String>()
        attendeeInfo.forEach{ attendee ->
            val id = attendee.attendeeId
            changed.add(id)
            // The roster is updated before the notification and the checks below, so they all see
            // the attendees as already gone.
            controller.meetingModel.currentRoster.remove(id)
        }
        controller.triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply {
            removed = changed
        })
        controller.updateRecordingStatus()
        // This runs after the removals, so a dropped moderator no longer counts as present.
        controller.endMeetingIfNoModeratorExists()
    }
}
