package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** The user's account on the conferencing backend. */
data class ChimeAccount @JNI constructor(
    val id: String,
    val version: Long,
    val displayName: String,
    val cloudUsername: String,
    val joinAsMuted: Boolean,
    val personalMeetingId: Long,
)
