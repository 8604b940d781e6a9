package cz.dorvezo.softphone.message.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.MessageEvent

/**
 * Required data to delete a given message or a part of it.
 *
 * @param eventToDelete The message to be updated or deleted.
 * @param attachmentId The attachment to be deleted, -1 if unspecified.
 * @param deleteLocally Whether the message is deleted locally.
 */
data class MsgDeleteData @JNI constructor(
    @JNI val eventToDelete: MessageEvent,
    @JNI val attachmentId: Long = -1,
    @JNI val deleteLocally: Boolean = true
)
