/*
 * Wraps a lambda as a MeetingHandlerCallback whose onDeleteMeeting passes the StatusInfo on
 * unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerDeleteMeetingClosure internal constructor(
    private val function: (StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onDeleteMeeting(info: StatusInfo) {
        function(info)
    }

}
