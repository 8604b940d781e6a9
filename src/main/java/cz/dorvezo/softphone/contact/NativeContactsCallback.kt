package cz.dorvezo.softphone.contact

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.StreamParty

/**
 * The native side's answer to the web app that asked for contacts
 * ([NativeContactsContract]); closing it lets it go.
 */
@JNI
interface NativeContactsCallback : AutoCloseable {
    /**
     * The contacts picked, as the engine's stream parties.
     */
    fun onContactsSelected(contacts: Array<StreamParty>)
    fun onSelectionCanceled()
    override fun close()
}
