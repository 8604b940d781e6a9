/*
 * Applies a batch of signal strength updates. It passes each attendee's new strength to the
 * controller and sends one notification listing only the attendees whose stored strength changed.
 */
package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import kotlinx.coroutines.CoroutineScope

internal class MeetingControllerOnSignalStrengthChangedClosure(
    private val signalUpdates: Array<SignalUpdate>,
    private val controller: MeetingController,
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var attendees = mutableSetOf<String>()
        signalUpdates.forEach {
            // Each update is destructured into its attendee info and its new signal strength.
            val (info, signalStrength) = it
            // The controller reports whether the stored value actually changed, so an update that
            // repeats the current strength is left out of the notification.
            val changed = controller.setSignalStrength(info.attendeeId, signalStrength)
            if (changed) {
                attendees.add(info.attendeeId)
            }
        }
        // With no real changes, nothing is triggered.
        if (attendees.size > 0) {
            controller.triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply {
                changed = attendees
            })
        }
    }
}
