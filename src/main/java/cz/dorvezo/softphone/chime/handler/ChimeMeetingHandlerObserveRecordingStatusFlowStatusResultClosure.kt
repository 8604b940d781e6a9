/*
 * Turns the recording-status callback into a coroutine result: the continuation resumes with the
 * status, the creator's id and whether that id is the current user's, paired with the call's
 * StatusInfo.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.controller.RecordingInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import cz.dorvezo.softphone.chime.utils.getUserId
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Resumes with the recording status, who records and whether that is the user. */
internal class ChimeMeetingHandlerObserveRecordingStatusFlowStatusResultClosure(
    private val cont: Continuation<ChimeMeetingHandler.Result<RecordingInfo>>
) : MeetingHandlerCallback {
    override fun onGetRecordingStatus(info: StatusInfo, recordingStatus: RecordingStatus, createdBy: String) {
        // The ownership flag is plain string equality with getUserId(), so any difference in case
        // or spacing counts as another user.
        cont.resume(ChimeMeetingHandler.Result(RecordingInfo(recordingStatus, createdBy, createdBy == getUserId()), info))
    }
}
