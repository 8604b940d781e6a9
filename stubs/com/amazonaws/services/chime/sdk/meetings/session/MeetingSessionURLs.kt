// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.session

/** Where the media servers of the meeting are. */
data class MeetingSessionURLs(
    val audioFallbackURL: String,
    val audioHostURL: String,
    val turnControlURL: String,
    val signalingURL: String
)
