/*
 * Callback for an update-meeting request. On success it passes the updated room to the caller's
 * function. On failure it hands the status to an error closure built from the same request
 * arguments.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerUpdateMeetingClosure internal constructor(
    private val function: (ChimeMeetingRoom) -> Unit,
    private val handler: ChimeMeetingHandler,
    private val meetingId: Long,
    private val error: ((statusInfo: StatusInfo) -> Unit)?,
    private val fieldChanges: Array<out FieldChange>,
    private val errorResId: Int
) : MeetingHandlerCallback {
    override fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        // Only the success flag decides the branch; the room argument is used only on success.
        if (info.success) {
            function.invoke(meetingRoom)
        } else {
            // Replaces whatever the handler's updateMeetingError field held, then invokes that
            // closure with this failure's info.
            handler.updateMeetingError = ChimeMeetingHandlerUpdateMeetingErrorClosure(
                handler, meetingId, error, info, fieldChanges, errorResId, function
            )
            handler.updateMeetingError.invoke(info)
        }
    }
}
