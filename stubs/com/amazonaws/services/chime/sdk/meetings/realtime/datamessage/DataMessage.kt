// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.realtime.datamessage

/** A message one attendee sent to the others on a topic. */
data class DataMessage(
    val timestampMs: Long,
    val topic: String,
    val data: ByteArray,
    val senderAttendeeId: String,
    val senderExternalUserId: String,
    val throttled: Boolean = false
) {
    fun text(): String = String(data, Charsets.UTF_8)
}
