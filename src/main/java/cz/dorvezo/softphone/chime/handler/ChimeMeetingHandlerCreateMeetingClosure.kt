/*
 * Adapts a lambda to MeetingHandlerCallback by overriding onCreateMeeting and handing its room and
 * status to the stored function without any check.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerCreateMeetingClosure internal constructor(
    private val function: (ChimeMeetingRoom, StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        function(meetingRoom, info)
    }

}
