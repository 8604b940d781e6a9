/*
 * Forwards onGetMeeting results to a lambda. When the request was for the personal room, a
 * successful result is first stored on the owning ChimeMeetingHandler.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetMeetingClosure internal constructor(
    private val fetchPersonal: Boolean,
    private val handler: ChimeMeetingHandler,
    private val function: (ChimeMeetingRoom, StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        // Remember the personal room once it was fetched successfully
        if (info.success && fetchPersonal) {
            handler.myPersonalRoom = meetingRoom
        }

        // The lambda runs after the store, so it can read handler.myPersonalRoom and see the new
        // room. On failure, the earlier value stays.
        function(meetingRoom, info)
    }

}
