/*
 * Adapts a lambda to MeetingHandlerCallback so that onGetJoinAttempts delivers the page of join
 * attempts, its PageInfo and the status in one call.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetHistoryClosure internal constructor(
    private val function: (joinAttempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) -> Unit
) : MeetingHandlerCallback {

    /**
     * Nothing is checked here, so a failed status still reaches the lambda together with whatever
     * array and page info came with it.
     */
    override fun onGetJoinAttempts(joinAttempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) {
        function(joinAttempts, pageInfo, info)
    }

}
