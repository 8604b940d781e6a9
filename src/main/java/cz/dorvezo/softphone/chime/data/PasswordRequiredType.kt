package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** Whether guests must give the room's password to join it. */
@JNI
enum class PasswordRequiredType {
    /**
     * These constant names are written to parcels, and ChimeMeetingRoom reads them back with
     * valueOf.
     */
    NotRequired,
    Required
}
