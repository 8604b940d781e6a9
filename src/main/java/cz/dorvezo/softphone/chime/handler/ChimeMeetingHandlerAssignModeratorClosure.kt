/*
 * Adapts a lambda to MeetingHandlerCallback by overriding onAssignModerator and handing its room
 * and status straight to the stored function, unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerAssignModeratorClosure internal constructor(
    private val function: (meetingRoom: ChimeMeetingRoom, info: StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onAssignModerator(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        function(meetingRoom, info)
    }

}
