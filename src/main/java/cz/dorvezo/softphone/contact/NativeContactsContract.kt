/*
 * Holds contact picker options that pass through JNI: multiple selection, result form, initial
 * selection, allowed source names and the pick limit.
 */
package cz.dorvezo.softphone.contact

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.StreamParty

/**
 * The private constructor and private setters mean Kotlin code outside the class can only read
 * these fields.
 */
class NativeContactsContract @JNI private constructor() {
    @field:JNI
    var allowMultipleSelection: Boolean = false
        private set

    @field:JNI
    var shouldReturnCloudUsername: Boolean = false
        private set

    @field:JNI
    var shouldReturnUri: Boolean = false
        private set

    @field:JNI
    val defaultSelection: Array<StreamParty> = emptyArray()

    @field:JNI
    val allowedContactSourcesArray: Array<String> = emptyArray()

    @field:JNI
    val maxNumberOfContactsToPick: Int = 1
}
