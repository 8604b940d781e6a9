/*
 * Asks ChimeMeetingHandler for a meeting's chat messages and hands every response to
 * ChimeChatStorage, which holds the messages, paging position and unread count that this class
 * reads back. Errors from any request reach each listener as their message text. It also measures
 * how far typed text goes over the UTF-8 byte limit for one message.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.controller.ChatMessages
import cz.dorvezo.softphone.chime.controller.ChimeChatStorage
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

class ChimeConversationFragmentPresenter(lifecycleOwner: LifecycleOwner, private val storage: ChimeChatStorage) : BaseObservablePresenterMvx<ChimeConversationFragmentPresenter.Listener>(lifecycleOwner){
    private val meetingHandler = ChimeMeetingHandler.getInstance()
    private val messageContentMaxSizeBytes = 1536

    interface Listener {
        fun onError(error: String)
    }

    /**
     * Only fetches when storage.shouldLoadMessages(10) returns true; loadPreviousPage makes the
     * same request without that check.
     */
    fun loadMessages(meetingId: Long) {
        if (storage.shouldLoadMessages(10)) {
            meetingHandler.getMessages(
                    meetingId,
                    storage.getNextPageStart(),
                    storage::onGetMessagesResponse,
                    this::onError)
        }
    }

    fun loadPreviousPage(meetingId: Long) {
        meetingHandler.getMessages(
                meetingId,
                storage.getNextPageStart(),
                storage::onGetMessagesResponse,
                this::onError)
    }

    /**
     * Passes the storage's recent message date where the other requests pass the next page start.
     */
    fun getRecentMessages(meetingId: Long) {
        meetingHandler.getMessages(
                meetingId,
                storage.getRecentMessageDate(),
                storage::onGetMessagesResponse,
                this::onError)
    }

    fun onError(info: StatusInfo) {
        listeners.forEach {
            it.onError(info.message)
        }
    }

    fun getChatMessages(): LiveData<ChatMessages> {
        return storage.getChatMessages()
    }

    fun clearUnreadMessages() = storage.clearUnreadMessages()
    fun isNextPageAvailable(): Boolean {
        return storage.isNextPageAvailable()
    }

    fun getNewlyAddedMessagesCount(): Int {
        return storage.newlyAddedMessagesCount
    }

    /**
     * Returns the number of characters past the limit, or 0 when the UTF-8 bytes fit: 1600 ASCII
     * characters give 1600 bytes, the first 1536 bytes decode to 1536 characters, so 64 is
     * returned.
     */
    fun checkInputOverlong(input: String): Int {
        val byteStream = input.toByteArray()
        var lengthExceeded = 0
        if (byteStream.size > messageContentMaxSizeBytes) {
            lengthExceeded = input.length - byteStream.copyOf(messageContentMaxSizeBytes).toString(Charsets.UTF_8).length
        }
        return lengthExceeded
    }
}
