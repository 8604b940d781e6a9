/*
 * Splits the onGetMessages result into success and error lambdas. The notBefore and recent values
 * captured at construction are passed back with the page of messages, so the receiver gets the
 * request parameters alongside it.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetMessagesClosure internal constructor(
    private val onSuccess: (messages: Array<ChimeChatMessage>,
                            pageStart: String,
                            notBefore: String,
                            recent: Boolean) -> Unit,
    private val notBefore: String,
    private val recent: Boolean,
    private val onError: (info: StatusInfo) -> Unit
) : MeetingHandlerCallback {

    override fun onGetMessages(messages: Array<ChimeChatMessage>,
                               pageStart: String,
                               info: StatusInfo) {
        // On failure, the messages and pageStart are dropped and only the StatusInfo reaches
        // onError. On success, onSuccess never sees the StatusInfo.
        if (info.success)
            onSuccess(messages, pageStart, notBefore, recent)
        else
            onError(info)
    }

}
