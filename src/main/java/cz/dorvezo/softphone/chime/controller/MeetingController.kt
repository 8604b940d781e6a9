/*
 * Runs one Chime meeting at a time from a process-wide instance. initSession builds the SDK
 * session from the join info, registers this object and its helpers as observers, and starts audio
 * and remote video; endMeeting removes the observers, stops the session and resets every LiveData.
 * SDK observer callbacks are posted to a main-dispatcher scope before they touch LiveData or the
 * shared MeetingModel, which holds the roster, video tiles and audio devices; many of them are
 * handed to separate closure classes. Control messages from other attendees reach
 * handleDataMessage through DataMessageHandler, while recording, chat storage, attendee names and
 * room data come from ChimeMeetingHandler.
 */
package cz.dorvezo.softphone.chime.controller

import android.media.AudioManager
import android.media.ToneGenerator
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerpolicy.DefaultActiveSpeakerPolicy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.RemoteVideoSource
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionURLs
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.controller.logger.MeetingLogger
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp
import cz.dorvezo.softphone.chime.data.MessageStatus
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.data.VideoStreamBroadcaster
import cz.dorvezo.softphone.chime.data.VideoStreamView
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.handler.DataMessageHandler
import cz.dorvezo.softphone.chime.model.MeetingModel
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.MessageType
import cz.dorvezo.softphone.chime.utils.getStringDateServer
import cz.dorvezo.util.ToastUtil
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The meeting the user is in: its Chime session, the roster of attendees, their videos, the chat,
 * the recording and the audio route. One meeting at a time.
 */
class MeetingController private constructor() : MeetingViewBinder, AudioRouteController,
    RealtimeObserver, VideoTileObserver, AudioVideoObserver, DeviceChangeObserver {

    /**
     * Only one listener is kept: initSession and resumeSession replace it, and endMeeting drops
     * it, so events after leaving reach nobody.
     */
    interface Listener {
        fun onMicMutedByModerator()
        fun onCameraDisabledByModerator()
        fun onSelfRoleChanged(role: UserRole)
        fun onEndMeetingRequestReceived(byName: String, role: String, byModerator: Boolean, messageResId: Int)
        fun onAudioSessionStarted()
        fun onAudioSessionStopped()
        fun onError()
        fun onMeetingLocked(role: UserRole, lock: Boolean)
        fun onScreenSharingSessionLocked(role: UserRole, lock: Boolean)
    }

    /** Short sounds of the meeting, by name. */
    class MeetingSFX {
        /**
         * Only two names have a tone; any other name returns without sound.
         */
        fun play(name: String) {
            val tone = when (name) {
                "attendee_joins" -> ToneGenerator.TONE_PROP_ACK
                "recording_started" -> ToneGenerator.TONE_PROP_BEEP2
                else -> return
            }
            try {
                // Plays a 200 ms tone on the voice-call stream at volume 50 of 100 with a new
                // generator; the constructor can throw when audio is unavailable, which is only
                // logged.
                ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50).startTone(tone, 200)
            } catch (e: RuntimeException) {
                LOG.warning("Cannot play %s: %s", name, e.message)
            }
        }
    }

    /**
     * Also runs backend calls and the no-moderator timer; endMeeting does not cancel this scope.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val meetingHandler = ChimeMeetingHandler.getInstance()
    private var listener: Listener? = null
    /**
     * Null means no no-moderator timer is pending; endMeetingIfNoModeratorExists starts one only
     * while this is null.
     */
    private var noModeratorJob: Job? = null
    /**
     * Views that currently have a sink on a tile's broadcaster, kept in step with each view's
     * boundTile so that removeAllViews can detach them all.
     */
    private val boundViews = mutableSetOf<VideoStreamView>()

    /**
     * Set by initSession; every getter that reads the model, such as meetingId or the roster,
     * throws UninitializedPropertyAccessException before the first initSession.
     */
    lateinit var meetingModel: MeetingModel
        private set
    lateinit var dataMessageHandler: DataMessageHandler
        private set
    /**
     * audioFocus reads this handler, so it also needs initSession first.
     */
    private lateinit var activeSpeakerHandler: ActiveSpeakerHandler

    /**
     * Meeting id 0 until initSession makes a storage for the real meeting.
     */
    var chimeChatStorage = ChimeChatStorage(0)
        private set
    val meetingSFX = MeetingSFX()

    /**
     * Gates most work: pause, resume and end, recording updates, video queries, and backend
     * answers that arrive after leaving.
     */
    private val inMeeting = MutableLiveData(false)
    private val micMuted = MutableLiveData(false)
    private val voiceFocusEnabled = MutableLiveData(false)
    val isCameraOnData = MutableLiveData(false)
    /**
     * Declared read-only but created mutable; triggerChangedAttendees casts it to publish ATTENDEE
     * updates.
     */
    val changedAttendees: LiveData<AttendeesUpdateInfo> = MutableLiveData()
    /**
     * Receives every update type other than ATTENDEE.
     */
    val changedVideoTiles: LiveData<AttendeesUpdateInfo> = MutableLiveData()
    val recordingStatus = MutableLiveData(RecordingInfo(RecordingStatus.NotRecording))
    val meetingRoom = MutableLiveData<ChimeMeetingRoom?>()
    override val mediaDeviceType = MutableLiveData<MediaDeviceType?>()

    val audioFocus: LiveData<AudioFocusInfo>
        get() = activeSpeakerHandler.getAudioFocusData()

    fun isInMeeting(): LiveData<Boolean> = inMeeting

    fun isMicMuted(): LiveData<Boolean> = micMuted

    fun isVideoOn(): LiveData<Boolean> = isCameraOnData

    fun isVoiceFocusEnabled(): LiveData<Boolean> = voiceFocusEnabled

    val meetingId: Long
        get() = meetingModel.meetingId

    val currentRosterMap: Map<String, RosterAttendee>
        get() = meetingModel.currentRoster

    /**
     * A fresh list of the roster's values in map order.
     */
    val currentRosterList: List<RosterAttendee>
        get() = meetingModel.currentRoster.values.toList()

    /** The attendees for the participants list: the user first, then the moderators, then by name. */
    val participantList: List<RosterAttendee>
        get() = currentRosterList.sortedWith(
            compareBy<RosterAttendee>({ !it.isSelf }, { !isModerator(it) }, { it.attendeeName.lowercase() })
        )

    val videoTilesStates: Collection<VideoCollectionTile>
        get() = meetingModel.videoTileStates

    /**
     * Null until the roster holds the user's own attendee id.
     */
    val selfAttendee: RosterAttendee?
        get() = meetingModel.currentRoster[meetingModel.selfAttendeeId]

    // region session

    /** Joins the meeting that [setUp] describes and reports to [listener]. */
    fun initSession(setUp: MeetingSessionSetUp, listener: Listener) {
        this.listener = listener
        // Each call makes a fresh model; only endMeeting removes the previous session's observers,
        // so it has to run before a new initSession.
        meetingModel = MeetingModel(setUp)
        meetingModel.selfAttendeeId = setUp.joinInfo.attendeeInfo.attendeeId
        meetingRoom.value = setUp.meetingRoom
        // Chat storage is per meeting; it is registered with the data message handler below and
        // unregistered in endMeeting.
        chimeChatStorage = ChimeChatStorage(meetingModel.meetingId)
        val joinInfo = setUp.joinInfo
        val placement = joinInfo.mediaPlacementInfo
        val configuration = MeetingSessionConfiguration(
            joinInfo.chimeMeetingId,
            joinInfo.externalMeetingId.toString(),
            MeetingSessionCredentials(joinInfo.attendeeInfo.attendeeId, joinInfo.attendeeInfo.externalUserId, joinInfo.attendeeInfo.joinToken),
            MeetingSessionURLs(placement.audioFallbackUrl, placement.audioHostUrl, placement.turnControlUrl, placement.signalingUrl)
        )
        // getLogger is called with MeetingLogger as receiver. The logger goes to the session and
        // also observes event analytics below.
        val logger = MeetingLogger.run { setUp.getLogger() }
        meetingModel.setMeetingSession(DefaultMeetingSession(configuration, logger, AndroidUtil.getApplicationContext()))
        val audioVideo = meetingModel.audioVideo
        activeSpeakerHandler = ActiveSpeakerHandler(uiScope, meetingModel.currentRoster)
        // handleDataMessage is the callback for control messages.
        dataMessageHandler = DataMessageHandler(
            meetingModel.currentRoster.values, audioVideo, meetingModel.meetingTopic, ::handleDataMessage
        )
        dataMessageHandler.registerListener(chimeChatStorage)
        // All observers and the data-message subscription are set up before start, so callbacks
        // fired while the session starts find them in place.
        audioVideo.addAudioVideoObserver(this)
        audioVideo.addRealtimeObserver(this)
        audioVideo.addVideoTileObserver(this)
        audioVideo.addDeviceChangeObserver(this)
        audioVideo.addActiveSpeakerObserver(DefaultActiveSpeakerPolicy(), activeSpeakerHandler)
        audioVideo.addEventAnalyticsObserver(logger)
        dataMessageHandler.subscribeToDataMessage()
        audioVideo.start()
        // Remote video is later stopped and restarted by pauseSession and resumeSession.
        audioVideo.startRemoteVideo()
        // micMuted is not set here; it follows once onAttendeesMuted reports the user's own id.
        if (setUp.joinAsMuted) {
            audioVideo.realtimeLocalMute()
        }
        // A snapshot of the audio devices, replaced in onAudioDeviceChanged.
        meetingModel.currentMediaDevices = audioVideo.listAudioDevices()
        mediaDeviceType.value = audioVideo.getActiveAudioDevice()?.type
        // Set before updateRecordingStatus because that call returns at once while inMeeting is
        // false.
        inMeeting.value = true
        updateRecordingStatus()
    }

    fun resumeSession(listener: Listener) {
        this.listener = listener
        if (inMeeting.value == true) {
            // The listener is replaced even outside a meeting, but remote video restarts only
            // inside one.
            meetingModel.audioVideo.startRemoteVideo()
        }
    }

    /** The meeting screen is out of sight: the others' videos stop until it is back. */
    fun pauseSession() {
        if (inMeeting.value == true) {
            meetingModel.audioVideo.stopRemoteVideo()
        }
    }

    /** Leaves the meeting, stopping the user's own recording. */
    fun endMeeting() {
        // A second call returns at once, so the teardown runs once per meeting.
        if (inMeeting.value != true) return
        val recording = recordingStatus.value
        // Only a running recording started by this user is stopped, and the backend's answer is
        // ignored.
        if (recording != null && recording.isRecordingActive && recording.isCurrentUser) {
            meetingHandler.stopRecording(meetingId) { }
        }
        val audioVideo = meetingModel.audioVideo
        // Removes every registration made in initSession before the session stops.
        dataMessageHandler.unsubscribeFromDataMessage()
        dataMessageHandler.unregisterListener(chimeChatStorage)
        audioVideo.removeAudioVideoObserver(this)
        audioVideo.removeRealtimeObserver(this)
        audioVideo.removeVideoTileObserver(this)
        audioVideo.removeDeviceChangeObserver(this)
        audioVideo.removeActiveSpeakerObserver(activeSpeakerHandler)
        audioVideo.removeEventAnalyticsObserver(meetingModel.logger)
        audioVideo.stopLocalVideo()
        audioVideo.stopRemoteVideo()
        audioVideo.stop()
        noModeratorJob?.cancel()
        // Sinks are detached from views while the tiles still exist, before the tile list is
        // cleared.
        removeAllViews()
        meetingModel.videoTileStates.clear()
        meetingModel.currentRoster.clear()
        chimeChatStorage.clearStorage()
        // Callbacks still queued on the scope find no listener after this.
        listener = null
        // Every LiveData goes back to its initial value so the next meeting starts clean;
        // meetingModel itself stays until the next initSession.
        inMeeting.value = false
        micMuted.value = false
        isCameraOnData.value = false
        voiceFocusEnabled.value = false
        recordingStatus.value = RecordingInfo(RecordingStatus.NotRecording)
        meetingRoom.value = null
    }

    fun updateMeetingRoom(room: ChimeMeetingRoom) {
        meetingRoom.value = room
    }

    // endregion

    // region the user's media

    fun toggleMute() {
        // Only asks the SDK; micMuted changes when the mute callback reports the user's own id.
        if (micMuted.value == true) {
            meetingModel.audioVideo.realtimeLocalUnmute()
        } else {
            meetingModel.audioVideo.realtimeLocalMute()
        }
    }

    fun toggleVideo() {
        // isCameraOnData turns true in onVideoTileAdded when the local tile appears, not here.
        if (isCameraOnData.value == true) {
            meetingModel.audioVideo.stopLocalVideo()
        } else {
            meetingModel.audioVideo.startLocalVideo()
        }
    }

    fun switchCamera() = meetingModel.audioVideo.switchCamera()

    fun toggleVoiceFocus() {
        // Reads the SDK's own state rather than voiceFocusEnabled, and the LiveData changes only
        // when the SDK accepts the new value.
        val enable = !meetingModel.audioVideo.realtimeIsVoiceFocusEnabled()
        if (meetingModel.audioVideo.realtimeSetVoiceFocusEnabled(enable)) {
            voiceFocusEnabled.value = enable
        }
    }

    // endregion

    // region recording

    /** Starts recording the meeting, or stops the recording when the user may. */
    fun toggleRecording() {
        // With no status, nothing happens.
        val recording = recordingStatus.value ?: return
        if (recording.isRecordingActive) {
            // A recording started by someone else may be stopped only by an owner or moderator;
            // the user's own recording may always be stopped.
            if (!recording.isCurrentUser && !isCurrentUserOwnerOrModerator()) return
            // On success, the status resets and the others are told; on failure, the status stays
            // and an error is shown.
            meetingHandler.stopRecording(meetingId) { info ->
                if (info.success) {
                    recordingStatus.value = RecordingInfo(RecordingStatus.NotRecording)
                    dataMessageHandler.sendStopRecordingMessage()
                } else {
                    showError(info.message)
                }
            }
        } else {
            // Shows Starting at once, credited to this user, while the backend is asked.
            recordingStatus.value = RecordingInfo(RecordingStatus.Starting, selfUserId(), true)
            meetingHandler.startRecording(meetingId) { info, status, createdBy ->
                when {
                    !info.success -> {
                        recordingStatus.value = RecordingInfo(RecordingStatus.NotRecording)
                        showError(info.message)
                    }
                    status == RecordingStatus.Running -> onRecordingStarted(createdBy)
                    else -> awaitRecordingStart()
                }
            }
        }
    }

    private fun awaitRecordingStart() {
        // Each wait gets its own scope, handed to the collector closure together with
        // onRecordingStarted; the status is observed with 10 attempts spaced 3000 ms apart.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            meetingHandler.observeRecordingStatus(meetingId, RECORDING_STATUS_ATTEMPTS, RECORDING_STATUS_INTERVAL_MS)
                .collect(MeetingControllerAwaitRecordingStartClosure(::onRecordingStarted, scope))
        }
    }

    private fun onRecordingStarted(userId: String) {
        // The recording counts as the user's own when its creator id equals selfUserId; the others
        // are told and the start sound plays.
        recordingStatus.value = RecordingInfo(RecordingStatus.Running, userId, userId == selfUserId())
        dataMessageHandler.sendStartRecordingMessage()
        meetingSFX.play("recording_started")
    }

    /** Asks the backend whether and by whom the meeting is recorded. */
    fun updateRecordingStatus() {
        if (inMeeting.value != true) return
        meetingHandler.getRecordingStatus(meetingId) { info, status, createdBy ->
            if (info.success && inMeeting.value == true) {
                recordingStatus.value = RecordingInfo(status, createdBy, createdBy == selfUserId())
            }
        }
    }

    // endregion

    // region chat

    /** The user's name for their own messages; null for the others'. */
    fun isSelf(userId: String): String? =
        if (userId == selfUserId()) AndroidUtil.getResources().getString(R.string.you) else null

    /** Shows the message as being sent, keeps it on the backend and then tells the attendees. */
    fun sendChatMessage(content: String) {
        // Without the user's own attendee in the roster, the message is dropped silently.
        val self = selfAttendee ?: return
        // A random local id finds the pending message again once the backend assigns the real id.
        val localId = UUID.randomUUID().toString()
        val createdAt = Timestamp.now()
        // The message shows as SENDING before the backend is asked.
        chimeChatStorage.addMessage(
            ChimeChatMessage(localId, self.userId, self.attendeeName, content, createdAt, MessageStatus.SENDING.value)
        )
        meetingHandler.saveMessageOnBackend(meetingId, content) { messageId, info ->
            if (info.success) {
                // On success, storage swaps the local id for the backend id and passes the stored
                // message on; it is then sent to the attendees with its id, name, content and a
                // server-format timestamp. On failure, the message is marked failed by its local
                // id.
                chimeChatStorage.updateMessage(messageId, localId) { sent ->
                    dataMessageHandler.sendChatMessage(Json.Dict().apply {
                        put("chatMessageId", sent.id)
                        put("displayName", sent.displayName)
                        put("content", sent.content)
                        put("createdAt", getStringDateServer(sent.createdAt.toDate()))
                    })
                }
            } else {
                chimeChatStorage.updateMessageFailed(localId)
            }
        }
    }

    // endregion

    // region attendees

    fun isCurrentUserOwnerOrModerator(): Boolean = selfAttendee?.let { isModerator(it) } ?: false

    /**
     * Owners count as moderators here, as in isModerator.
     */
    fun getModerators(): List<RosterAttendee> = currentRosterList.filter { isModerator(it) }

    fun getNotModerators(): List<RosterAttendee> = currentRosterList.filterNot { isModerator(it) }

    fun getAttendeeById(attendeeId: String): RosterAttendee? = meetingModel.currentRoster[attendeeId]

    /** The attendee becomes a moderator, or stops being one. */
    fun toggleModeratorRole(attendeeId: String) {
        // An unknown id does nothing. MODERATOR becomes GUEST, and any other role becomes
        // MODERATOR.
        val attendee = meetingModel.currentRoster[attendeeId] ?: return
        val role = if (attendee.role == UserRole.MODERATOR) UserRole.GUEST else UserRole.MODERATOR
        // Only the local roster changes; nothing is sent to the others from here.
        meetingModel.currentRoster[attendeeId] = attendee.copy(role = role)
        triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply {
            changed = setOf(attendeeId)
        })
    }

    /** Pins the attendee to the speaker view (only one is pinned), or unpins them. */
    fun pinAttendee(attendeeId: String, pin: Boolean) {
        val roster = meetingModel.currentRoster
        val updated = mutableSetOf<String>()
        // Every other pinned attendee is unpinned first, so at most one stays pinned. For example,
        // with A pinned, pinning B unpins A, pins B and reports {A, B}; an unknown id still unpins
        // the others.
        roster.values.filter { it.isPinned && it.attendeeId != attendeeId }.forEach {
            roster[it.attendeeId] = it.copy(isPinned = false)
            updated.add(it.attendeeId)
        }
        roster[attendeeId]?.let {
            roster[attendeeId] = it.copy(isPinned = pin)
            updated.add(attendeeId)
        }
        // Touched ids are published in pinned rather than changed.
        triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply { pinned = updated })
    }

    /**
     * Returns true only when the stored value actually changed, so callers publish only real
     * changes; an unknown attendee gives false.
     */
    fun setSignalStrength(attendeeId: String, signalStrength: SignalStrength): Boolean {
        val attendee = meetingModel.currentRoster[attendeeId] ?: return false
        if (attendee.signalStrength == signalStrength) return false
        meetingModel.currentRoster[attendeeId] = attendee.copy(signalStrength = signalStrength)
        return true
    }

    fun triggerChangedAttendees(info: AttendeesUpdateInfo) {
        // ATTENDEE updates go to changedAttendees and all others to changedVideoTiles. The value
        // is set directly, so this must run on the main thread.
        val data = if (info.updateType == AttendeesUpdateInfo.Update.ATTENDEE) changedAttendees else changedVideoTiles
        (data as MutableLiveData).value = info
    }

    /** Names the attendees that joined after the user, from the backend. */
    fun refreshAttendeesInfo() {
        // Returns at once when every attendee already has a name.
        if (meetingModel.currentRoster.values.none { it.attendeeName.isEmpty() }) return
        // The id is captured so that an answer for an earlier meeting is dropped if a new meeting
        // began meanwhile.
        val id = meetingId
        uiScope.launch {
            val result = meetingHandler.getAttendees(id)
            if (!result.info.success || inMeeting.value != true || id != meetingId) return@launch
            val named = mutableSetOf<String>()
            result.data.forEach { attendee ->
                val rosterId = RosterAttendee.getAttendeeId(attendee.attendeeId)
                val known = meetingModel.currentRoster[rosterId]
                if (known != null && known.attendeeName.isEmpty()) {
                    val info = AttendeeInfo(attendee.attendeeId, attendee.externalUserId)
                    // Rebuilt with the backend's display name, keeping the known mute, signal and
                    // pin state; only entries that still have no name are replaced.
                    meetingModel.currentRoster[rosterId] = RosterAttendee.create(attendee.displayName, known.isSelf, info)
                        .copy(isMuted = known.isMuted, signalStrength = known.signalStrength, isPinned = known.isPinned)
                    named.add(rosterId)
                }
            }
            if (named.isNotEmpty()) {
                triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply { changed = named })
            }
        }
    }

    /** A moderator joined: the meeting goes on. */
    fun checkIfModeratorJoined() {
        // Any owner or moderator in the roster cancels the pending end.
        if (getModerators().isNotEmpty()) {
            noModeratorJob?.cancel()
            noModeratorJob = null
        }
    }

    /** When no owner or moderator is left, the meeting ends for the others unless one comes back soon. */
    fun endMeetingIfNoModeratorExists() {
        // No timer starts while a moderator is present or one is already pending.
        if (getModerators().isNotEmpty() || noModeratorJob != null) return
        noModeratorJob = uiScope.launch {
            // After 60 s, the end is requested only if the user is still in the meeting and no
            // moderator came back; it carries no sender, and byModerator is false.
            delay(NO_MODERATOR_TIMEOUT_MS)
            // Cleared before the check, so a later call can start a new timer.
            noModeratorJob = null
            if (inMeeting.value == true && getModerators().isEmpty()) {
                listener?.onEndMeetingRequestReceived("", "", false, R.string.chime_meeting_ended_no_moderator)
            }
        }
    }

    private fun isModerator(attendee: RosterAttendee) =
        attendee.role == UserRole.OWNER || attendee.role == UserRole.MODERATOR

    /**
     * Falls back to the user id from the setup while the user's own attendee is not yet in the
     * roster.
     */
    private fun selfUserId(): String = selfAttendee?.userId ?: meetingModel.initialSetUp.userId

    /**
     * OWNER gets the owner label; any other role, null included, gets the moderator label.
     */
    private fun roleName(role: UserRole?): String = AndroidUtil.getResources().getString(
        if (role == UserRole.OWNER) R.string.owner else R.string.chime_meeting_participant_moderator
    )

    // endregion

    // region control messages

    private fun handleDataMessage(
        type: MessageType,
        attendee: RosterAttendee?,
        sender: RosterAttendee?,
        moderators: Json.Array?,
        body: Json.Dict?
    ) {
        // A sender counts only if found in the roster and is an owner or moderator; toSelf means
        // the message targets this user.
        val fromModerator = sender != null && isModerator(sender)
        val toSelf = attendee != null && attendee.isSelf
        when (type) {
            // Mutes only when not already muted, so a repeated message does not tell the listener
            // again.
            MessageType.DISABLE_MIC -> if (toSelf && fromModerator && micMuted.value != true) {
                meetingModel.audioVideo.realtimeLocalMute()
                listener?.onMicMutedByModerator()
            }
            // Stops the camera only while it is on.
            MessageType.DISABLE_CAMERA -> if (toSelf && fromModerator && isCameraOnData.value == true) {
                meetingModel.audioVideo.stopLocalVideo()
                listener?.onCameraDisabledByModerator()
            }
            MessageType.KICK_OUT -> if (toSelf && fromModerator) {
                // fromModerator already ensures the sender is not null.
                listener?.onEndMeetingRequestReceived(
                    sender!!.attendeeName, roleName(sender.role), true, R.string.chime_meeting_kicked_out_by
                )
            }
            // Terminate applies to everyone, whatever the target.
            MessageType.TERMINATE_MEETING -> if (fromModerator) {
                listener?.onEndMeetingRequestReceived(
                    sender!!.attendeeName, roleName(sender.role), true, R.string.chime_meeting_terminated_by
                )
            }
            // A message without a moderator list is ignored.
            MessageType.MEETING_PERMISSIONS_CHANGED -> moderators?.let { onModeratorsChanged(it) }
            // Either message only triggers a fresh backend query, whose answer sets the status.
            MessageType.START_REC, MessageType.STOP_REC -> updateRecordingStatus()
            // The sound plays only when the message targets this user.
            MessageType.PLAY_RECORDING_STARTED, MessageType.PLAY_RECORDING_STARTED_LOCALLY ->
                if (toSelf) meetingSFX.play("recording_started")
            // Both lock messages reload the room from the backend and report the user's role and
            // the lock flag from it.
            MessageType.LOCK_MEETING -> refreshRoom { room -> listener?.onMeetingLocked(room.myRole, room.lockedMeetingSession) }
            MessageType.LOCK_SCREEN_SHARING_SESSION ->
                refreshRoom { room -> listener?.onScreenSharingSessionLocked(room.myRole, room.lockedScreenSharing) }
            else -> {}
        }
    }

    /** The room's moderators changed: the roles of the attendees follow. */
    private fun onModeratorsChanged(moderators: Json.Array) {
        // The list holds user ids, matched against each attendee's userId. Owners are never
        // changed.
        val ids = moderators.map { it.asString() }.toSet()
        val changed = mutableSetOf<String>()
        meetingModel.currentRoster.values.filter { it.role != UserRole.OWNER }.forEach { attendee ->
            val role = when {
                // With ids {u1}: a guest u1 becomes MODERATOR, a moderator u2 becomes GUEST, and a
                // guest u3 stays GUEST.
                attendee.userId in ids -> UserRole.MODERATOR
                attendee.role == UserRole.MODERATOR -> UserRole.GUEST
                else -> attendee.role
            }
            if (role != attendee.role) {
                meetingModel.currentRoster[attendee.attendeeId] = attendee.copy(role = role)
                changed.add(attendee.attendeeId)
                // The listener hears only about the user's own role change.
                if (attendee.isSelf) listener?.onSelfRoleChanged(role)
            }
        }
        if (changed.isNotEmpty()) {
            triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.ATTENDEE).apply { this.changed = changed })
        }
        // Reloads the room with no follow-up, so meetingRoom stays current.
        refreshRoom { }
    }

    private fun refreshRoom(then: (ChimeMeetingRoom) -> Unit) {
        meetingHandler.getMeeting(meetingId, false) { room, info ->
            if (info.success && inMeeting.value == true) {
                updateMeetingRoom(room)
                then(room)
            }
        }
    }

    private fun showError(message: String) {
        // An empty message gets a generic text.
        if (message.isNotEmpty()) ToastUtil.longToast(message) else ToastUtil.longToast(R.string.chime_unable_to_process)
    }

    // endregion

    // region videos

    private fun tiles(priority: MeetingViewBinder.VideoPriority): List<VideoCollectionTile> =
        meetingModel.videoTileStates.filter {
            // DEFAULT keeps all tiles, ATTENDEE only camera tiles and CONTENT only content-share
            // tiles.
            when (priority) {
                MeetingViewBinder.VideoPriority.DEFAULT -> true
                MeetingViewBinder.VideoPriority.ATTENDEE -> !it.isContent
                MeetingViewBinder.VideoPriority.CONTENT -> it.isContent
            }
        }

    /**
     * This and the next three queries return null, 0 or an empty list outside a meeting.
     */
    override fun findActiveVideo(attendeeId: String, priority: MeetingViewBinder.VideoPriority): VideoCollectionTile? =
        if (inMeeting.value != true) null else tiles(priority).firstOrNull { it.attendeeId == attendeeId && it.isActive }

    override fun findPausedVideo(attendeeId: String, priority: MeetingViewBinder.VideoPriority): VideoCollectionTile? =
        if (inMeeting.value != true) null else tiles(priority).firstOrNull { it.attendeeId == attendeeId && !it.isActive }

    override fun getActiveVideoCount(priority: MeetingViewBinder.VideoPriority): Int =
        if (inMeeting.value != true) 0 else tiles(priority).count { it.isActive }

    override fun getVideoTiles(priority: MeetingViewBinder.VideoPriority): List<VideoCollectionTile> =
        if (inMeeting.value != true) emptyList() else tiles(priority)

    override fun bindView(view: VideoStreamView, videoTile: VideoCollectionTile) {
        // The same tile again does nothing, so no second sink is added; otherwise the old tile is
        // detached first, so a view shows one tile only.
        if (view.boundTile == videoTile) return
        removeView(view, false)
        videoTile.videoStreamBroadcaster.addSink(view.renderView)
        view.boundTile = videoTile
        boundViews.add(view)
    }

    override fun removeView(view: VideoStreamView, hide: Boolean) {
        // A view with no tile skips the sink removal; hide also makes it GONE.
        view.boundTile?.videoStreamBroadcaster?.removeSink(view.renderView)
        view.boundTile = null
        boundViews.remove(view)
        if (hide) view.visibility = View.GONE
    }

    override fun removeAllViews() {
        // Loops over a copy because removeView removes from boundViews.
        boundViews.toList().forEach { removeView(it, false) }
    }

    fun unbindVideo(tileId: Int) {
        meetingModel.audioVideo.unbindVideoView(tileId)
        // Views showing the tile are detached after the SDK unbinds it.
        boundViews.filter { it.boundTile?.tileId == tileId }.forEach { removeView(it, false) }
    }

    fun onVideoRemovedUpdate(attendeeId: String) {
        triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.VIDEO_STATE).apply { removed = setOf(attendeeId) })
    }

    override fun onVideoTileAdded(tileState: VideoTileState) {
        uiScope.launch {
            // The tile's attendee id is turned into the roster key; the name is empty while the
            // attendee is not yet in the roster.
            val attendeeId = RosterAttendee.getAttendeeId(tileState.attendeeId)
            val name = meetingModel.currentRoster[attendeeId]?.attendeeName ?: ""
            val tile = VideoCollectionTile(attendeeId, name, tileState, VideoStreamBroadcaster())
            // The SDK renders into the broadcaster, which bindView later connects to views as
            // sinks.
            meetingModel.audioVideo.bindVideoView(tile.videoStreamBroadcaster, tileState.tileId)
            meetingModel.videoTileStates.add(tile)
            if (tileState.isLocalTile) isCameraOnData.value = true
            triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.VIDEO_STATE).apply { added = setOf(attendeeId) })
        }
    }

    override fun onVideoTileRemoved(tileState: VideoTileState) {
        uiScope.launch(block = MeetingControllerOnVideoTileRemovedClosure(tileState, this))
    }

    override fun onVideoTilePaused(tileState: VideoTileState) = replaceTileState(tileState)

    override fun onVideoTileResumed(tileState: VideoTileState) = replaceTileState(tileState)

    private fun replaceTileState(tileState: VideoTileState) {
        uiScope.launch {
            // An unknown tile id does nothing; otherwise the tile is replaced by a copy with the
            // new state and its attendee is published as changed.
            val tile = meetingModel.videoTileStates.firstOrNull { it.tileId == tileState.tileId } ?: return@launch
            meetingModel.videoTileStates.remove(tile)
            meetingModel.videoTileStates.add(tile.copy(videoTileState = tileState))
            triggerChangedAttendees(AttendeesUpdateInfo(AttendeesUpdateInfo.Update.VIDEO_STATE).apply { changed = setOf(tile.attendeeId) })
        }
    }

    // endregion

    // region realtime

    override fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>) {
        uiScope.launch(block = MeetingControllerOnAttendeesJoinedClosure(attendeeInfo, this))
    }

    override fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>) {
        uiScope.launch(block = MeetingControllerOnAttendeesLeftClosure(attendeeInfo, this))
    }

    override fun onAttendeesDropped(attendeeInfo: Array<AttendeeInfo>) {
        uiScope.launch(block = MeetingControllerOnAttendeesDroppedClosure(attendeeInfo, this))
    }

    override fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>) = onMute(attendeeInfo, true)

    override fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>) = onMute(attendeeInfo, false)

    private fun onMute(attendeeInfo: Array<AttendeeInfo>, muted: Boolean) {
        // Raw SDK ids are compared with the user's own id; micMuted is set first, then the closure
        // updates the roster, both on the main scope in that order.
        if (attendeeInfo.any { it.attendeeId == meetingModel.selfAttendeeId }) {
            uiScope.launch { micMuted.value = muted }
        }
        uiScope.launch(block = MeetingControllerOnMuteClosure(attendeeInfo, this, muted))
    }

    override fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>) {
        uiScope.launch(block = MeetingControllerOnSignalStrengthChangedClosure(signalUpdates, this))
    }

    // endregion

    // region audio and video sessions

    override fun onAudioSessionStarted(reconnecting: Boolean) {
        // The reconnecting flag is not passed on.
        uiScope.launch { listener?.onAudioSessionStarted() }
    }

    override fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus) {
        LOG.info("Audio session stopped: %s", sessionStatus.statusCode)
        // A stop with status Left is only logged; any other status is reported to the listener.
        if (sessionStatus.statusCode != MeetingSessionStatusCode.Left) {
            uiScope.launch { listener?.onAudioSessionStopped() }
        }
    }

    override fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus) {
        LOG.info("Video session started: %s", sessionStatus.statusCode)
    }

    override fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus) {
        LOG.info("Video session stopped: %s", sessionStatus.statusCode)
    }

    override fun onRemoteVideoSourceAvailable(sources: List<RemoteVideoSource>) {
        LOG.debug("Remote videos available: %d", sources.size)
    }

    override fun onRemoteVideoSourceUnavailable(sources: List<RemoteVideoSource>) {
        LOG.debug("Remote videos unavailable: %d", sources.size)
    }

    // endregion

    // region audio routes

    override val audioRoutes: List<MediaDeviceType>
        get() = meetingModel.currentMediaDevices.map { it.type }

    override val activeAudioRouteIndex: Int
        get() = audioRoutes.indexOf(meetingModel.audioVideo.getActiveAudioDevice()?.type)

    /** The route [switchAudio] goes to. */
    val inactiveAudioRoute: MediaDeviceType?
        get() {
            val active = meetingModel.audioVideo.getActiveAudioDevice()?.type
            // The first route whose type differs from the active one. For example, with routes
            // [speaker, wired, bluetooth] and wired active, this gives speaker; with no active
            // device, it gives the first route.
            return audioRoutes.firstOrNull { it != active }
        }

    /** Goes to the other route. */
    fun switchAudio() {
        val route = inactiveAudioRoute ?: return
        // indexOf finds the first device of that type, so when two devices share a type, the first
        // one is chosen.
        switchAudio(audioRoutes.indexOf(route))
    }

    fun switchAudio(index: Int) {
        // An index out of range is ignored.
        val device: MediaDevice = meetingModel.currentMediaDevices.getOrNull(index) ?: return
        meetingModel.audioVideo.chooseAudioDevice(device)
        // Set at once, without waiting for a device-change callback.
        mediaDeviceType.value = device.type
    }

    /**
     * Passed straight to the SDK, so meetingModel must be set.
     */
    override fun addDeviceChangeObserver(observer: DeviceChangeObserver) =
        meetingModel.audioVideo.addDeviceChangeObserver(observer)

    override fun removeDeviceChangeObserver(observer: DeviceChangeObserver) =
        meetingModel.audioVideo.removeDeviceChangeObserver(observer)

    override fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>) {
        uiScope.launch {
            // Both the list and the active type are replaced together on the main scope.
            meetingModel.currentMediaDevices = freshAudioDeviceList
            mediaDeviceType.value = meetingModel.audioVideo.getActiveAudioDevice()?.type
        }
    }

    // endregion

    companion object {
        private val LOG = Log(MeetingController::class.java)
        private const val RECORDING_STATUS_ATTEMPTS = 10
        private const val RECORDING_STATUS_INTERVAL_MS = 3000L
        private const val NO_MODERATOR_TIMEOUT_MS = 60_000L

        /**
         * The property's getter would also be named getInstance on the JVM and clash with
         * getInstance() below, so it gets another JVM name.
         */
        @get:JvmName("instanceValue")
        val instance: MeetingController by lazy { MeetingController() }

        fun getInstance(): MeetingController = instance
    }
}
