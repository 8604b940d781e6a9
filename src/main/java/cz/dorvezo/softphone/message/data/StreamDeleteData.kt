/*
 * Pairs the event stream to delete with a local-deletion flag that defaults to true.
 */
package cz.dorvezo.softphone.message.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.EventStream

data class StreamDeleteData @JNI constructor(
    @JNI val streamToDelete: EventStream,
    @JNI val deleteLocally: Boolean = true
)
