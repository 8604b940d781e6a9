// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.analytics

/** The meeting events the session reports to [EventAnalyticsObserver]s. */
enum class EventName {
    videoInputFailed,
    meetingStartRequested,
    meetingStartSucceeded,
    meetingStartFailed,
    meetingEnded,
    meetingFailed
}
