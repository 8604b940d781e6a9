// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

/** The video an attendee sends. */
class RemoteVideoSource(val attendeeId: String)
