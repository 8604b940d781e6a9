/*
 * Adapts a plain function to MeetingHandlerCallback, forwarding the message-save result's message
 * id and status info to it unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerSaveMessageOnBackendClosure internal constructor(private val function: (messageId: String, info: StatusInfo) -> Unit) :
    MeetingHandlerCallback {
    override fun onMessageSaveResult(messageId: String, info: StatusInfo) {
        function.invoke(messageId,info)
    }
}
