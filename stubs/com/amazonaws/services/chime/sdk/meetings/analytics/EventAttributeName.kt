// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.analytics

/** Keys of the attributes that come with an event. */
enum class EventAttributeName {
    timestampMs,
    meetingId,
    attendeeId
}
