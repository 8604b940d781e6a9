package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp

/** One time the user joined a meeting. */
data class ChimeMeetingAttempt @JNI constructor(
    val meetingName: String,
    val meetingId: Long,
    val createdAt: Timestamp,
)
