// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo

/** Hears which attendees speak, and (every [scoreCallbackIntervalMs], when set) their scores. */
interface ActiveSpeakerObserver {
    val scoreCallbackIntervalMs: Int?

    fun onActiveSpeakerDetected(attendeeInfo: Array<AttendeeInfo>)

    fun onActiveSpeakerScoreChanged(scores: Map<AttendeeInfo, Double>)
}
