/*
 * Sends and receives meeting control and chat messages over the realtime data channel on one
 * topic. Each outgoing send method builds a JSON string with the utility builders and stamps it
 * with the local attendee's user id from the roster. A message is sent only when the roster has an
 * entry flagged isSelf. Incoming messages reach onDataMessageReceived once subscribeToDataMessage
 * has registered this observer. They are parsed, matched against roster attendees, and routed to
 * the registered Listeners for chat or to the handleAction callback for every other type. The
 * roster collection is read at each call, so its current contents decide the sender and the
 * receivers.
 */
package cz.dorvezo.softphone.chime.handler

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessage
import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessageObserver
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.utils.MessageType
import cz.dorvezo.softphone.chime.utils.convertMeetingLockedToJson
import cz.dorvezo.softphone.chime.utils.convertScreenSharingLockedToJson
import cz.dorvezo.softphone.chime.utils.getInternalMessage
import cz.dorvezo.softphone.chime.utils.getInternalPermissionChangedMessage

/**
 * Lifetime handed to realtimeSendDataMessage with every message: 20 * 1000 = 20000 ms.
 */
private const val DATA_MESSAGE_LIFETIME_MS = 20 * 1000

class DataMessageHandler(
    private val currentRoster: Collection<RosterAttendee>,
    private val audioVideo: AudioVideoFacade,
    private val meetingTopic: String,
    private val handleAction: (MessageType, RosterAttendee?, RosterAttendee?, Json.Array?, Json.Dict?) -> Unit
) : DataMessageObserver {

    companion object {
        val LOG = Log(DataMessageHandler::class.java)
    }

    /**
     * Listeners are kept in a HashSet, so registering the same listener twice stores it once. The
     * register and unregister results report whether the set changed.
     */
    private val mListeners = HashSet<Listener>()

    //region Listeners handling.
    fun registerListener(listener: Listener): Boolean = mListeners.add(listener)
    fun unregisterListener(listener: Listener): Boolean = mListeners.remove(listener)
    //endregion

    fun sendToggleMicMessage(attendeeId: String? = null) {
        // With no attendeeId the list is null, and getReceiverIds returns an empty list. The
        // receive path handles a missing or empty receivers array once, for the local attendee, on
        // each client that gets the message.
        sendInternalMessage(MessageType.DISABLE_MIC, (attendeeId)?.let { mutableListOf(it) })
    }

    fun sendToggleVideoMessage(attendeeId: String) {
        sendInternalMessage(MessageType.DISABLE_CAMERA, mutableListOf(attendeeId))
    }

    fun sendKickAttendeeMessage(attendeeId: String) {
        sendInternalMessage(MessageType.KICK_OUT, mutableListOf(attendeeId))
    }

    fun sendPermissionChangedMessage(moderators: Json.Array) {
        sendPermissionChangedMessage(MessageType.MEETING_PERMISSIONS_CHANGED, moderators)
    }

    fun sendChatMessage(chatMessage: Json.Dict) {
        sendChatMessage(MessageType.NEW_CHAT_MESSAGE, chatMessage)
    }

    fun sendTerminateMeetingMessage() {
        sendInternalMessage(MessageType.TERMINATE_MEETING)
    }

    fun sendPlayRecordingStarted(attendeeId: String) {
        sendInternalMessage(MessageType.PLAY_RECORDING_STARTED, mutableListOf(attendeeId))
    }

    fun sendPlayRecordingStartedLocally() {
        sendInternalMessage(MessageType.PLAY_RECORDING_STARTED_LOCALLY)
    }

    fun sendStartRecordingMessage() {
        sendInternalMessage(MessageType.START_REC)
    }

    fun sendStopRecordingMessage() {
        sendInternalMessage(MessageType.STOP_REC)
    }

    fun sendMeetingLockedMessage(locked: Boolean) {
        sendMeetingLockedMessage(MessageType.LOCK_MEETING, convertMeetingLockedToJson(locked))
    }

    fun sendScreenSharingLockedMessage(locked: Boolean) {
        sendScreenSharingSessionLockedMessage(
            MessageType.LOCK_SCREEN_SHARING_SESSION,
            convertScreenSharingLockedToJson(locked)
        )
    }

    /**
     * Must be called before onDataMessageReceived gets anything; unsubscribeFromDataMessage
     * removes the observer for the same topic.
     */
    fun subscribeToDataMessage() {
        audioVideo.addRealtimeDataMessageObserver(meetingTopic, this)
    }

    fun unsubscribeFromDataMessage() {
        audioVideo.removeRealtimeDataMessageObserverFromTopic(meetingTopic)
    }

    private fun sendInternalMessage(messageType: MessageType, attendeeIds: List<String>? = null) {
        // The sender id comes from the self entry, so nothing is sent when the roster has none.
        currentRoster.firstOrNull { it.isSelf }?.let { self ->
            getInternalMessage(messageType, self.userId, getReceiverIds(attendeeIds))
                .apply { sendInternalMessage(this) }
        }
    }

    private fun sendInternalMessage(message: String) {
        // Blank strings from the builders are dropped instead of being sent.
        if (message.isNotBlank()) {
            audioVideo.realtimeSendDataMessage(
                meetingTopic,
                message,
                DATA_MESSAGE_LIFETIME_MS
            )
        }
    }

    /**
     * Maps attendee ids to user ids by roster lookup and skips ids with no match. Example:
     * ["a1","zz"], where only a1 is in the roster with user u1, gives ["u1"]. Null input gives an
     * empty list.
     */
    private fun getReceiverIds(attendeeIds: List<String>? = null) = mutableListOf<String>().let { receiverIds ->
        attendeeIds?.forEach { attendeeId ->
            currentRoster.find { it.attendeeId == attendeeId }?.userId?.let {
                receiverIds.add(it)
            }
        }
        receiverIds
    }

    private fun sendPermissionChangedMessage(
        messageType: MessageType,
        moderators: Json.Array? = null,
    ) {
        // Permission changes carry an empty receiver list plus the moderators array, so they take
        // the no-receivers path on arrival.
        currentRoster.firstOrNull { it.isSelf }?.let { self ->
            sendInternalMessage(
                getInternalPermissionChangedMessage(
                    messageType,
                    self.userId,
                    ArrayList(),
                    moderators
                )
            )
        }
    }

    private fun sendMeetingLockedMessage(messageType: MessageType, lockedMeeting: Json.Dict) {
        sendLockedSessionMessage(messageType, lockedMeeting)
    }

    private fun sendScreenSharingSessionLockedMessage(
        messageType: MessageType,
        lockedScreenSharingSession: Json.Dict
    ) {
        sendLockedSessionMessage(messageType, lockedScreenSharingSession)
    }

    private fun sendLockedSessionMessage(messageType: MessageType, lockedSession: Json.Dict) {
        currentRoster.firstOrNull { it.isSelf }?.let { self ->
            sendInternalMessage(
                getInternalMessage(
                    messageType,
                    self.userId,
                    ArrayList(),
                    lockedSession
                )
            )
        }
    }

    private fun sendChatMessage(
        messageType: MessageType,
        chatMessage: Json.Dict? = null,
    ) {
        currentRoster.firstOrNull { it.isSelf }?.let { self ->
            sendInternalMessage(
                getInternalMessage(
                    messageType,
                    self.userId,
                    ArrayList(),
                    chatMessage
                )
            )
        }
    }


    /**
     * Chat bodies go to every listener with the sender's user id. All other types go to
     * handleAction, whose parameter order puts moderators before body, the reverse of this
     * method's.
     */
    private fun handleMessage(
        messageType: MessageType,
        attendee: RosterAttendee?,
        senderAttendee: RosterAttendee?,
        body: Json.Dict?,
        moderators: Json.Array?
    ) {
        when (messageType) {
            MessageType.NEW_CHAT_MESSAGE -> {
                mListeners.forEach { l ->
                    l.onMessageReceived(senderAttendee?.userId, body)
                }
            }
            else -> handleAction(messageType, attendee, senderAttendee, moderators, body)
        }
    }

    override fun onDataMessageReceived(dataMessage: DataMessage) {
        val self = currentRoster.firstOrNull { it.isSelf }
        // The payload is the message text parsed as a JSON object. Its "messageType" string
        // selects the MessageType.
        val json = Json.parse(dataMessage.text())?.asDict()
        val messageType =
            MessageType.from(json?.get("messageType")?.asString()!!)
        // Types that MessageType.from maps to NONE are ignored.
        if (messageType == MessageType.NONE) {
            return
        }
        // The sender is found by matching senderAccountId against roster user ids. It stays null
        // when the sender is not in the roster.
        val senderAttendee = currentRoster.find { it.userId == json["senderAccountId"]?.asString()!! }
        val body = json["body"]?.asDict()
        val receiversJson = json["receivers"]?.asArray()
        val moderators = json["moderators"]?.asArray()

        // Each listed receiver user id is looked up in the roster, and unknown ids are dropped.
        // Only the local attendee's entry is handled, except for MEETING_PERMISSIONS_CHANGED,
        // which is handled once per matched receiver. Example: with receivers [u1,u2] and self u1,
        // DISABLE_MIC is handled once, for u1, and a permission change is handled twice.
        if (receiversJson != null && receiversJson.size() > 0) {
            receiversJson
                .mapNotNull { id -> currentRoster.find { id.asString() == it.userId } }
                .filter { attendee -> attendee.attendeeId == self?.attendeeId || messageType == MessageType.MEETING_PERMISSIONS_CHANGED }
                .forEach { attendee -> handleMessage(messageType, attendee, senderAttendee, body, moderators) }
        } else {
            // With no receivers, the message is handled once with the self entry as target, which
            // is null if the roster has no self entry.
            handleMessage(
                messageType,
                currentRoster.find { it.isSelf },
                senderAttendee,
                body,
                moderators
            )
        }
    }

    /**
     * Receives chat bodies. senderUserId is null when the sender is not in the roster.
     */
    interface Listener {
        fun onMessageReceived(senderUserId: String?, body: Json.Dict?)
    }
}
