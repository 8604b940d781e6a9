/*
 * Relays a page of meeting rooms to a lambda together with a personal room captured at
 * construction, so the receiver gets the page and that room in one call.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetMeetingsClosure internal constructor(
    private val function: (meetingRooms: Array<ChimeMeetingRoom>,
                           personalRoom: ChimeMeetingRoom,
                           pageInfo: PageInfo,
                           info: StatusInfo) -> Unit,
    private val personalRoom: ChimeMeetingRoom
) : MeetingHandlerCallback{

    override fun onGetMeetings(
        meetingRooms: Array<ChimeMeetingRoom>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
        // personalRoom is fixed when this object is built and is not re-read here, so a change to
        // the personal room made while the request is pending does not reach the lambda.
        function(meetingRooms, personalRoom, pageInfo, info)
    }

}
