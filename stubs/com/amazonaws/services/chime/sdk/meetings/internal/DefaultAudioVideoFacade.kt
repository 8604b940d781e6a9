// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.internal

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.amazonaws.services.chime.sdk.meetings.analytics.EventAnalyticsObserver
import com.amazonaws.services.chime.sdk.meetings.analytics.EventAttributeName
import com.amazonaws.services.chime.sdk.meetings.analytics.EventName
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector.ActiveSpeakerObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerpolicy.ActiveSpeakerPolicy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoPauseState
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessage
import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessageObserver
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode
import com.amazonaws.services.chime.sdk.meetings.utils.logger.Logger

/** One attendee's connection to the meeting in [MediaService]; observers hear it on the calling thread. */
internal class DefaultAudioVideoFacade(
    private val configuration: MeetingSessionConfiguration,
    private val logger: Logger,
    context: Context
) : AudioVideoFacade {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val meetingId = configuration.meetingId
    val attendeeId = configuration.credentials.attendeeId
    private val self = AttendeeInfo(attendeeId, configuration.credentials.externalUserId)

    private val audioVideoObservers = mutableSetOf<AudioVideoObserver>()
    private val realtimeObservers = mutableSetOf<RealtimeObserver>()
    private val videoTileObservers = mutableSetOf<VideoTileObserver>()
    private val deviceObservers = mutableSetOf<DeviceChangeObserver>()
    private val speakerObservers = mutableMapOf<ActiveSpeakerObserver, ActiveSpeakerPolicy>()
    private val eventObservers = mutableSetOf<EventAnalyticsObserver>()
    private val dataObservers = mutableMapOf<String, MutableSet<DataMessageObserver>>()

    private var started = false
    private var remoteVideo = false
    private var voiceFocus = false
    private var activeDevice: MediaDevice? = null
    private val tiles = LinkedHashMap<String, VideoTileState>()
    private val boundViews = mutableMapOf<Int, VideoRenderView>()
    private val remoteVideos = mutableSetOf<String>()
    private val volumes = mutableMapOf<AttendeeInfo, Int>()
    private var nextTileId = 1

    override fun start() {
        if (started) return
        started = true
        event(EventName.meetingStartRequested)
        logger.info(TAG, "Joining meeting $meetingId as $attendeeId at ${configuration.urls.signalingURL}")
        MediaService.connect(meetingId, this, self)
        audioVideoObservers.toList().forEach { it.onAudioSessionStarted(false) }
        audioVideoObservers.toList().forEach { it.onVideoSessionStarted(MeetingSessionStatus(MeetingSessionStatusCode.OK)) }
        event(EventName.meetingStartSucceeded)
    }

    override fun stop() {
        if (!started) return
        MediaService.disconnect(meetingId, this)
        disconnected(MeetingSessionStatusCode.Left)
    }

    override fun addAudioVideoObserver(observer: AudioVideoObserver) { audioVideoObservers.add(observer) }
    override fun removeAudioVideoObserver(observer: AudioVideoObserver) { audioVideoObservers.remove(observer) }
    override fun addRealtimeObserver(observer: RealtimeObserver) { realtimeObservers.add(observer) }
    override fun removeRealtimeObserver(observer: RealtimeObserver) { realtimeObservers.remove(observer) }
    override fun addVideoTileObserver(observer: VideoTileObserver) { videoTileObservers.add(observer) }
    override fun removeVideoTileObserver(observer: VideoTileObserver) { videoTileObservers.remove(observer) }
    override fun addDeviceChangeObserver(observer: DeviceChangeObserver) { deviceObservers.add(observer) }
    override fun removeDeviceChangeObserver(observer: DeviceChangeObserver) { deviceObservers.remove(observer) }
    override fun addActiveSpeakerObserver(policy: ActiveSpeakerPolicy, observer: ActiveSpeakerObserver) { speakerObservers[observer] = policy }
    override fun removeActiveSpeakerObserver(observer: ActiveSpeakerObserver) { speakerObservers.remove(observer) }
    override fun addEventAnalyticsObserver(observer: EventAnalyticsObserver) { eventObservers.add(observer) }
    override fun removeEventAnalyticsObserver(observer: EventAnalyticsObserver) { eventObservers.remove(observer) }

    override fun addRealtimeDataMessageObserver(topic: String, observer: DataMessageObserver) {
        dataObservers.getOrPut(topic) { mutableSetOf() }.add(observer)
    }

    override fun removeRealtimeDataMessageObserverFromTopic(topic: String) {
        dataObservers.remove(topic)
    }

    override fun realtimeSendDataMessage(topic: String, data: Any, lifetimeMs: Int) {
        val bytes = when (data) {
            is ByteArray -> data
            else -> data.toString().toByteArray(Charsets.UTF_8)
        }
        if (started) MediaService.sendDataMessage(meetingId, topic, attendeeId, bytes)
    }

    override fun realtimeLocalMute(): Boolean {
        if (!started) return false
        MediaService.setMuted(meetingId, attendeeId, true)
        return true
    }

    override fun realtimeLocalUnmute(): Boolean {
        if (!started) return false
        MediaService.setMuted(meetingId, attendeeId, false)
        return true
    }

    /**
     * Only records the flag: no noise reduction touches the audio here, while the SDK turns its
     * noise reduction on or off.
     */
    override fun realtimeSetVoiceFocusEnabled(enabled: Boolean): Boolean {
        if (!started) return false
        voiceFocus = enabled
        return true
    }

    override fun realtimeIsVoiceFocusEnabled(): Boolean = voiceFocus

    /**
     * No camera is opened here, unlike the SDK, which starts capturing local video from the
     * camera.
     */
    override fun startLocalVideo() {
        if (started) MediaService.setVideo(meetingId, attendeeId, true)
    }

    override fun stopLocalVideo() {
        if (started) MediaService.setVideo(meetingId, attendeeId, false)
    }

    override fun startRemoteVideo() {
        remoteVideo = true
        remoteVideos.toList().forEach { addTile(it) }
    }

    override fun stopRemoteVideo() {
        remoteVideo = false
        tiles.keys.filter { it != attendeeId }.forEach { removeTile(it) }
    }

    /**
     * Only records the view: no frame is ever passed to it here, while the SDK renders the tile's
     * video into it.
     */
    override fun bindVideoView(videoView: VideoRenderView, tileId: Int) {
        boundViews[tileId] = videoView
    }

    override fun unbindVideoView(tileId: Int) {
        boundViews.remove(tileId)
    }

    /**
     * Only logs here; the SDK's switchCamera swaps between the front and back cameras.
     */
    override fun switchCamera() {
        tiles[attendeeId]?.let { tile ->
            logger.info(TAG, "Switched the camera of tile ${tile.tileId}")
        }
    }

    override fun listAudioDevices(): List<MediaDevice> =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { info ->
            when (info.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> MediaDeviceType.AUDIO_HANDSET
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> MediaDeviceType.AUDIO_BUILTIN_SPEAKER
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> MediaDeviceType.AUDIO_WIRED_HEADSET
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> MediaDeviceType.AUDIO_BLUETOOTH
                else -> null
            }?.let { MediaDevice(info.productName?.toString() ?: it.name, it) }
        }.distinctBy { it.type }

    override fun chooseAudioDevice(mediaDevice: MediaDevice) {
        audioManager.isSpeakerphoneOn = mediaDevice.type == MediaDeviceType.AUDIO_BUILTIN_SPEAKER
        if (mediaDevice.type == MediaDeviceType.AUDIO_BLUETOOTH) audioManager.startBluetoothSco()
        else audioManager.stopBluetoothSco()
        activeDevice = mediaDevice
    }

    override fun getActiveAudioDevice(): MediaDevice? = activeDevice

    // region what MediaService reports

    fun attendeesJoined(attendees: Array<AttendeeInfo>) {
        realtimeObservers.toList().forEach { it.onAttendeesJoined(attendees) }
    }

    fun attendeesLeft(attendees: Array<AttendeeInfo>, dropped: Boolean) {
        attendees.forEach { volumes.remove(it) }
        realtimeObservers.toList().forEach {
            if (dropped) it.onAttendeesDropped(attendees) else it.onAttendeesLeft(attendees)
        }
    }

    fun attendeesMuted(attendees: Array<AttendeeInfo>, muted: Boolean) {
        realtimeObservers.toList().forEach {
            if (muted) it.onAttendeesMuted(attendees) else it.onAttendeesUnmuted(attendees)
        }
    }

    fun volumeChanged(attendee: AttendeeInfo, volume: VolumeLevel) {
        volumes[attendee] = volume.value
        speakerObservers.toList().forEach { (observer, policy) ->
            val scores = volumes.mapValues { (info, level) -> policy.calculateScore(info.attendeeId, level) }
            observer.onActiveSpeakerDetected(
                scores.filter { it.value > 0 }.entries.sortedByDescending { it.value }.map { it.key }.toTypedArray()
            )
            if (observer.scoreCallbackIntervalMs != null) observer.onActiveSpeakerScoreChanged(scores)
        }
    }

    fun videoStarted(videoAttendeeId: String) {
        if (videoAttendeeId == attendeeId) {
            addTile(videoAttendeeId)
        } else {
            remoteVideos.add(videoAttendeeId)
            if (remoteVideo) addTile(videoAttendeeId)
        }
    }

    fun videoStopped(videoAttendeeId: String) {
        remoteVideos.remove(videoAttendeeId)
        removeTile(videoAttendeeId)
    }

    fun dataMessage(message: DataMessage) {
        dataObservers[message.topic]?.toList()?.forEach { it.onDataMessageReceived(message) }
    }

    fun disconnected(code: MeetingSessionStatusCode) {
        if (!started) return
        started = false
        tiles.keys.toList().forEach { removeTile(it) }
        val status = MeetingSessionStatus(code)
        audioVideoObservers.toList().forEach { it.onVideoSessionStopped(status) }
        audioVideoObservers.toList().forEach { it.onAudioSessionStopped(status) }
        event(EventName.meetingEnded)
    }

    // endregion

    private fun addTile(tileAttendeeId: String) {
        if (tiles.containsKey(tileAttendeeId)) return
        // Every tile gets a fixed 640x480 content size and starts unpaused; the SDK reports the
        // stream's real size.
        val tile = VideoTileState(nextTileId++, tileAttendeeId, 640, 480, VideoPauseState.Unpaused, tileAttendeeId == attendeeId)
        tiles[tileAttendeeId] = tile
        videoTileObservers.toList().forEach { it.onVideoTileAdded(tile) }
    }

    private fun removeTile(tileAttendeeId: String) {
        val tile = tiles.remove(tileAttendeeId) ?: return
        boundViews.remove(tile.tileId)
        videoTileObservers.toList().forEach { it.onVideoTileRemoved(tile) }
    }

    private fun event(name: EventName) {
        val attributes: MutableMap<EventAttributeName, Any> = mutableMapOf(
            EventAttributeName.timestampMs to System.currentTimeMillis(),
            EventAttributeName.meetingId to meetingId,
            EventAttributeName.attendeeId to attendeeId
        )
        eventObservers.toList().forEach { it.onEventReceived(name, attributes) }
    }

    private companion object {
        const val TAG = "AudioVideo"
    }
}
