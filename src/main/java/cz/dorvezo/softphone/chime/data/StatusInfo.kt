package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** How a backend request ended: on failure the backend's [message] and the [reason]. */
data class StatusInfo @JNI constructor(
    val success: Boolean,
    val message: String = "",
    val reason: FailureReason = FailureReason.None,
)
