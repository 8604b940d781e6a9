// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerpolicy

/** Scores how much an attendee speaks, from its volume level (-1 muted ... 3 loud). */
interface ActiveSpeakerPolicy {
    fun calculateScore(attendeeId: String, volume: Int): Double
}
