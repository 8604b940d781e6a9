/*
 * Applies a mute or unmute event. It copies each matching roster entry with the new muted flag and
 * notifies listeners only if at least one entry was updated.
 */
package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import kotlinx.coroutines.CoroutineScope

internal class MeetingControllerOnMuteClosure(
    private val attendeeInfo: Array<AttendeeInfo>,
    private val controller: MeetingController,
    private val muted: Boolean
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var changed = false
        // Converting to a set removes duplicate ids before the roster lookups.
        val attendeeIds = attendeeInfo.map { it.attendeeId }.toSet()
        attendeeIds.forEach { id ->
            controller.meetingModel.currentRoster[id]?.let { tile ->
                controller.meetingModel.currentRoster[id] = tile.copy(isMuted = muted)
                // Ids with no roster entry are skipped. For example, with ids a, a and b where
                // only a is in the roster, only a is updated, but the notification carries the set
                // {a, b}.
                changed = true
            }
        }
        if (changed) {
            controller.triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply {
                this.changed = attendeeIds
            })
        }
    }
}
