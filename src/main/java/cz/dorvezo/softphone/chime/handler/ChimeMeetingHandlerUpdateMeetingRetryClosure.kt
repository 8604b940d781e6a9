/*
 * Runs after the room has been read again. On success it reissues the update, otherwise it reports
 * the failure to the optional error callback.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo

internal class ChimeMeetingHandlerUpdateMeetingRetryClosure(
    private val handler: ChimeMeetingHandler,
    private val meetingId: Long,
    private val fieldChanges: Array<out FieldChange>,
    private val errorResId: Int,
    private val error: ((StatusInfo) -> Unit)?,
    private val function: (ChimeMeetingRoom) -> Unit
) : (ChimeMeetingRoom, StatusInfo) -> Unit {
    /**
     * If onUpdate was successful, proceed to updateMeeting,
     * otherwise trigger the error callback with given statusInfo,
     * carrying the message of errorResId when one is set.
     */
    override fun invoke(room: ChimeMeetingRoom, info: StatusInfo) {
        if (info.success) {
            // Keeps the same field changes, errorResId and callbacks, and takes only the version
            // from the refreshed room.
            handler.updateMeeting(
                meetingId,
                fieldChanges,
                room.version,
                errorResId,
                error,
                function
            )
        } else {
            // -1 means no message resource was supplied, so the backend's info is passed through
            // as is.
            if (errorResId != -1) {
                // When error is null, the safe call skips both reporting and the resource lookup;
                // otherwise only the message of the copied info changes.
                error?.invoke(info.copy(message = AndroidUtil.getResources().getString(errorResId)))
            } else {
                error?.invoke(info)
            }
        }
    }
}
