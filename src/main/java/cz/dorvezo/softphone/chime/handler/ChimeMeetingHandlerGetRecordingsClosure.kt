/*
 * Adapts a lambda to MeetingHandlerCallback so that onGetRecordings delivers a page of recordings,
 * its PageInfo and the status together.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetRecordingsClosure internal constructor(
    private val function: (recordings: Array<ChimeRecording>,
                           pageInfo: PageInfo,
                           info: StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onGetRecordings(recordings: Array<ChimeRecording>,
                                 pageInfo: PageInfo,
                                 info: StatusInfo) {
        // The lambda gets the PageInfo exactly as received and makes any follow-up page request
        // itself, since nothing here asks for the next page.
        function(recordings, pageInfo, info)
    }

}
