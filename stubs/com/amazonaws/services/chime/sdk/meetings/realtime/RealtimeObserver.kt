// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.realtime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate

/** Hears the attendees of the meeting come, go and (un)mute, and their signal. */
interface RealtimeObserver {
    fun onAttendeesJoined(attendeeInfo: Array<AttendeeInfo>)

    fun onAttendeesLeft(attendeeInfo: Array<AttendeeInfo>)

    fun onAttendeesDropped(attendeeInfo: Array<AttendeeInfo>)

    fun onAttendeesMuted(attendeeInfo: Array<AttendeeInfo>)

    fun onAttendeesUnmuted(attendeeInfo: Array<AttendeeInfo>)

    fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>)
}
