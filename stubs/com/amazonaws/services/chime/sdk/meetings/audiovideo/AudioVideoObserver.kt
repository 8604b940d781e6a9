// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.RemoteVideoSource
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus

/** Hears the audio and video sessions start and stop. */
interface AudioVideoObserver {
    fun onAudioSessionStarted(reconnecting: Boolean)

    fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus)

    fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus)

    fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus)

    fun onRemoteVideoSourceAvailable(sources: List<RemoteVideoSource>)

    fun onRemoteVideoSourceUnavailable(sources: List<RemoteVideoSource>)
}
