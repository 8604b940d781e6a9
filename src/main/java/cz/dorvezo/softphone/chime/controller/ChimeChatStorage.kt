/*
 * Holds one meeting's chat messages sorted by creation time and exposes them as LiveData. Incoming
 * data messages, paged history responses and sent-message updates all go through the same list.
 * Messages that arrive while nothing observes the list go into the unread list and raise a
 * notification. The paging cursor from history responses tells callers where the next page starts
 * and whether one exists.
 */
package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData

import cz.dorvezo.ali.Json
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.MessageStatus
import cz.dorvezo.softphone.chime.handler.DataMessageHandler
import cz.dorvezo.softphone.chime.notification.ChimeNotificationService
import cz.dorvezo.softphone.chime.utils.getParsedDate
import cz.dorvezo.softphone.chime.utils.getStringDateServer
import cz.dorvezo.softphone.notification.NotificationType
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.InternalLiveData

class ChimeChatStorage(private val meetingId: Long) : DataMessageHandler.Listener {
    /**
     * Number of messages added by the most recent addChatMessages call, or the whole list size
     * once shouldLoadMessages reports enough are loaded.
     */
    var newlyAddedMessagesCount = 0
        private set(value) {
            field = value
        }
    /**
     * Accumulates messages for the notification; it is emptied on receipt while the chat list is
     * observed, or by clearUnreadMessages.
     */
    private val unreadMessages = mutableListOf<ChimeChatMessage>()
    private val chatMessages = InternalLiveData(ChatMessages())

    private var nextMessagesPageAvailable: Boolean = true
    private var nextMessagesPageStart: String? = ""
    fun getNextPageStart(): String = nextMessagesPageStart ?: ""
    fun isNextPageAvailable(): Boolean = nextMessagesPageAvailable

    fun addMessage(message: ChimeChatMessage) {
        addChatMessages(listOf(message))
    }

    fun clearUnreadMessages() {
        unreadMessages.clear()
    }

    fun getChatMessages(): LiveData<ChatMessages> {
        return chatMessages
    }

    private fun showMessageNotification(messages: List<ChimeChatMessage>) {
        Embryo.getService(ChimeNotificationService::class.java)
            .showChimeChatMessageNotification(
                messages,
                meetingId.toString(),
                NotificationType.Chime
            )
    }


    /**
     * Appends and then sorts by createdAt, so ties keep insertion order. For example, 5 stored
     * plus 2 new sets the count to 2.
     */
    private fun addChatMessages(newMessages: List<ChimeChatMessage>) {
        chatMessages.updateValue { state ->
            val oldSize = state.internal.size
            state.internal.addAll(newMessages)
            if (state.internal.size > 1) {
                state.internal.sortBy { it.createdAt.value }
            }
            newlyAddedMessagesCount = state.internal.size - oldSize
        }
    }

    fun shouldLoadMessages(threshold: Int): Boolean {
        return if (chatMessages.value?.states!!.size >= threshold) {
            newlyAddedMessagesCount = chatMessages.value?.internal?.size ?: 0
            false
        } else true
    }

    fun updateMessage(
        messageId: String,
        localMessageId: String,
        onUpdateMessage: (ChimeChatMessage) -> Unit
    ) {
        // Swaps the local placeholder id for the server id and marks the message SENT; every entry
        // matching localMessageId is replaced and passed to the callback.
        fun ChimeChatMessage.toMessageSent() = this.copy(
            id = messageId,
            status = MessageStatus.SENT.value
        )
        chatMessages.updateValue { state ->
            state.internal.forEachIndexed { index, it ->
                if (it.id == localMessageId) {
                    val messageSent = it.toMessageSent()
                    state.internal[index] = messageSent
                    onUpdateMessage.invoke(messageSent)
                }
            }
        }
    }

    fun updateMessageFailed(localMessageId: String) {
        fun ChimeChatMessage.toMessageFailed() = this.copy(status = MessageStatus.FAILED.value)
        chatMessages.updateValue { state ->
            state.internal.forEachIndexed { index, it ->
                if (it.id == localMessageId) {
                    state.internal[index] = it.toMessageFailed()
                }
            }
        }
    }

    /**
     * Each field is unwrapped with !!, so the body must carry chatMessageId, displayName, content
     * and createdAt, and a sender id must be given.
     */
    override fun onMessageReceived(senderUserId: String?, body: Json.Dict?) {
        body?.let { body ->
            val messageId = body["chatMessageId"]?.asString()!!
            val senderId = senderUserId!!
            val displayName = body["displayName"]?.asString()!!
            val content = body["content"]?.asString()!!
            val createdAt = body["createdAt"]?.asString()!!

            val date = getParsedDate(createdAt)
            val message = ChimeChatMessage(
                messageId,
                senderId,
                displayName,
                content,
                createdAt = Timestamp.fromDate(date)
            )
            unreadMessages.add(message)
            addChatMessages(listOf(message))
            // With no observer the notification lists every unread message so far, not only this
            // one.
            if (!chatMessages.hasObservers()) {
                showMessageNotification(unreadMessages)
            } else {
                unreadMessages.clear()
            }
        }
    }

    fun onGetMessagesResponse(
        messages: Array<ChimeChatMessage>,
        pageStart: String,
        notBefore: String,
        recent: Boolean
    ) {
        // Messages whose id is already stored are dropped; ids are not compared within the batch
        // itself.
        val storedState = mutableListOf<ChimeChatMessage>()
        messages.forEach { message ->
            if (chatMessages.value?.internal!!.none { it.id == message.id }) {
                if (recent) {
                    unreadMessages.add(message)
                }
                storedState.add(message)
            }
        }

        // Only a response without a notBefore bound moves the paging cursor, and an empty
        // pageStart means there is no further page.
        if (notBefore.isEmpty()) {
            this.nextMessagesPageStart = pageStart
            this.nextMessagesPageAvailable = pageStart.isNotEmpty()
        }
        addChatMessages(storedState)
    }

    fun getRecentMessageDate(): String {
        var stringDate = ""
        // After sorting the last element is the newest, so its time is returned in the server
        // format; the result is an empty string when nothing is stored.
        if (chatMessages.value?.internal!!.size > 0) {
            val date =
                chatMessages.value?.internal!![(chatMessages.value?.internal!!.size - 1)].createdAt.toDate()
            stringDate = getStringDateServer(date)
        }
        return stringDate
    }

    fun notifyUpdate() {
        if (chatMessages.hasObservers()) {
            chatMessages.notifyObservers()
        }
    }

    fun clearStorage() {
        chatMessages.value?.internal?.clear()
        clearMessageData()
    }

    /**
     * Resets paging to its initial state and cancels all chat notifications as well as emptying
     * both lists.
     */
    private fun clearMessageData() {
        chatMessages.value?.internal?.clear()
        unreadMessages.clear()
        nextMessagesPageAvailable = true
        nextMessagesPageStart = ""
        Embryo.getService(ChimeNotificationService::class.java)
            .cancelAllChimeMessageNotifications()
    }
}
