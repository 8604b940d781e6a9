// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerpolicy

/** Scores an attendee by its volume: silent and muted attendees score 0, the loudest 1. */
class DefaultActiveSpeakerPolicy : ActiveSpeakerPolicy {
    override fun calculateScore(attendeeId: String, volume: Int): Double =
        if (volume <= 0) 0.0 else volume / 3.0
}
