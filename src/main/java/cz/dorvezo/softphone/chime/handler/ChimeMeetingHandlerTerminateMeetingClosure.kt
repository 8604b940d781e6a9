/*
 * Wraps a function as a MeetingHandlerCallback that forwards the meeting-termination status info
 * unchanged to that function.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerTerminateMeetingClosure internal constructor(private val function : (info: StatusInfo) -> Unit) :
    MeetingHandlerCallback {
    override fun onTerminateMeeting(info: StatusInfo) {
        function.invoke(info)
    }
}
