/*
 * Turns the onGetAttendees callback into a coroutine result by packing the attendees and status
 * into a ChimeMeetingHandler.Result and resuming the stored continuation.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ChimeMeetingHandlerGetAttendeesSuspendClosure internal constructor(
    private val cont: Continuation<ChimeMeetingHandler.Result<Array<ChimeMeetingAttendee>>>
) : MeetingHandlerCallback {

    override fun onGetAttendees(attendees: Array<ChimeMeetingAttendee>, info: StatusInfo) {
        // A failed status is still resumed as a normal value, so the suspended caller must check
        // info itself.
        cont.resume(ChimeMeetingHandler.Result(attendees, info))
    }

}
