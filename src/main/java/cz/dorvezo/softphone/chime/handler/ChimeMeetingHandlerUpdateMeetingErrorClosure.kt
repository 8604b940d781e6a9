package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FailureReason
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo

/**
 * A room update failed with [info]: when the room had changed meanwhile it is fetched again and
 * the update retried from its new version, otherwise the error callback hears the failure.
 */
internal class ChimeMeetingHandlerUpdateMeetingErrorClosure(
    private val handler: ChimeMeetingHandler,
    private val meetingId: Long,
    private val error: ((StatusInfo) -> Unit)?,
    private val info: StatusInfo,
    private val fieldChanges: Array<out FieldChange>,
    private val errorResId: Int,
    private val function: (ChimeMeetingRoom) -> Unit
) : (StatusInfo) -> Unit {
    override fun invoke(status: StatusInfo) {
        // The choice rests on the captured info, while the status passed on comes from the status
        // argument.
        if (info.reason == FailureReason.VersionConflict) {
            // The retry closure repeats the update from the fetched room's version.
            handler.getMeeting(
                meetingId,
                false,
                ChimeMeetingHandlerUpdateMeetingRetryClosure(handler, meetingId, fieldChanges, errorResId, error, function)
            )
        } else if (errorResId != -1) {
            error?.invoke(status.copy(message = AndroidUtil.getResources().getString(errorResId)))
        } else {
            error?.invoke(status)
        }
    }
}
