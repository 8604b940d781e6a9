/*
 * Contract between the conversation view and its controller: the controller pushes messages,
 * send-button state, sizing and length warnings in, and listeners receive typing, send, cancel and
 * load-earlier-page events.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeChatMessage

interface ChimeConversationFragmentViewMvx : ObservableViewMvx<ChimeConversationFragmentViewMvx.Listener> {
    fun updateDataChanged(messages: List<ChimeChatMessage>, nextPageAvailable: Boolean = false, newAddedItemSize: Int = 0)
    fun enableSendMessageView(enable: Boolean)
    fun updateSize()
    fun showMessageLengthWarning(overlong: Int)

    interface Listener {
        fun onMessageInput(input: String)
        fun onBottomSheetCollapsed()
        fun onLoadPreviousPage()
        fun onSendMessageClicked(message: String)
    }
}
