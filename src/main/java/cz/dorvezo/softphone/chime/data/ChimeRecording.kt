package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp

/** A recording of a meeting, downloadable from [url] until [expiresAt]. */
data class ChimeRecording @JNI constructor(
    val meetingName: String,
    val meetingId: Long,
    val createdAt: Timestamp,
    val expiresAt: Timestamp,
    val url: String,
    val fileName: String,
    val state: RecordingState,
)
