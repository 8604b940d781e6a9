package cz.dorvezo.softphone.history.data

import cz.dorvezo.libsoftphone.event.Timestamp

/**
 * What a row of the call log shows: the latest call of a group of calls.
 *
 * @param items the count of calls in the group
 * @param connectResult the label of the party the call was transferred to, if it was
 * @param forwardResult the label of the party the call was forwarded to, if it was
 */
data class CallLogInfo(
    val name: String,
    val date: Timestamp,
    val transportUri: String,
    val direction: Int,
    val result: Int,
    val contactLabel: String?,
    val items: Int,
    val hasRecording: Boolean,
    val connectResult: String?,
    val forwardResult: String?
)
