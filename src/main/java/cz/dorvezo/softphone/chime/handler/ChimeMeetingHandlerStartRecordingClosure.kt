/*
 * Adapts a three-argument function to MeetingHandlerCallback so that the start-recording status,
 * recording state and creator reach it in the same order they arrive.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerStartRecordingClosure internal constructor(private val function: (info : StatusInfo, recordingStatus: RecordingStatus, createdBy : String) -> Unit) : MeetingHandlerCallback {
    override fun onStartRecording(info : StatusInfo, recordingStatus: RecordingStatus, createdBy : String) {
        function.invoke(info, recordingStatus, createdBy)
    }
}
