/*
 * Adapts a lambda to MeetingHandlerCallback so that onJoinMeeting delivers the join details, the
 * room, its attendee array and the status in a single call.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerJoinMeetingClosure internal constructor(
    private val function: (meetingInfo: ChimeJoinMeetingInfo,
                           meetingRoom: ChimeMeetingRoom,
                           meetingAttendees: Array<ChimeMeetingAttendee>,
                           statusInfo: StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onJoinMeeting(
        meetingInfo: ChimeJoinMeetingInfo,
        meetingRoom: ChimeMeetingRoom,
        meetingAttendees: Array<ChimeMeetingAttendee>,
        statusInfo: StatusInfo
    ) {
        // All four values pass through in their original order without a success check. A failed
        // join still reaches the lambda, which must look at statusInfo before using the room or
        // attendees.
        function(meetingInfo, meetingRoom, meetingAttendees, statusInfo)
    }

}
