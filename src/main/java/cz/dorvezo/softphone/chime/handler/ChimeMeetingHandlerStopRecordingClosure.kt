/*
 * Wraps a function as a MeetingHandlerCallback that passes the stop-recording status info on
 * unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerStopRecordingClosure internal constructor(private val function: (info : StatusInfo) -> Unit) : MeetingHandlerCallback {
    override fun onStopRecording(info : StatusInfo) {
        function.invoke(info)
    }
}
