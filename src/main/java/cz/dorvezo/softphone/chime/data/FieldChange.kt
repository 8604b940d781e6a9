package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.Json

/** A new value for one field of a room or an account. */
data class FieldChange @JNI constructor(val name: String, val value: Json)
