/*
 * Wraps a lambda as a MeetingHandlerCallback whose onKickAttendee passes the StatusInfo on
 * unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerKickAttendeeClosure internal constructor(
    private val function: (info: StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onKickAttendee(info: StatusInfo) {
        function(info)
    }

}
