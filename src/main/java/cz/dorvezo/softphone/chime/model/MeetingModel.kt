/*
 * Holds the state of one meeting: ids derived from the setup's join info, the roster, media
 * devices and video tiles. The session is lateinit, so setMeetingSession must run before
 * credentials, sessionId, audioVideo or logger is read, or Kotlin throws
 * UninitializedPropertyAccessException. These getters read the session each time, so a later
 * setMeetingSession changes what they return.
 */
package cz.dorvezo.softphone.chime.model

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.capture.CameraCaptureSource
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials

import cz.dorvezo.softphone.chime.controller.logger.MeetingLogger
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile

class MeetingModel(
    val initialSetUp: MeetingSessionSetUp
) {
    private lateinit var meetingSession: MeetingSession
    lateinit var cameraCaptureSource: CameraCaptureSource
    var localTileId: Int = 0
        private set

    val meetingId: Long = initialSetUp.joinInfo.externalMeetingId
    /**
     * With an externalMeetingId of 42, this yields "meeting-topic-42".
     */
    val meetingTopic: String = String.format("meeting-topic-%s", initialSetUp.joinInfo.externalMeetingId)

    var selfAttendeeId: String? = null
    val currentRoster: MutableMap<String, RosterAttendee> = mutableMapOf()
    var currentMediaDevices: List<MediaDevice> = listOf()
    var isUsingCameraCaptureSource: Boolean = true
    val videoTileStates = mutableSetOf<VideoCollectionTile>()

    fun setMeetingSession(meetingSession: MeetingSession) {
        this.meetingSession = meetingSession
    }

    val credentials: MeetingSessionCredentials
        get() = meetingSession.configuration.credentials
    /**
     * This is the meeting id string from the session configuration, separate from the numeric
     * meetingId above.
     */
    val sessionId: String
        get() = meetingSession.configuration.meetingId

    val audioVideo: AudioVideoFacade
        get() = meetingSession.audioVideo

    val logger: MeetingLogger
        get() = meetingSession.logger as MeetingLogger
}
