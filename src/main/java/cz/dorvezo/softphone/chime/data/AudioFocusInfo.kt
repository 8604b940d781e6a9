package cz.dorvezo.softphone.chime.data

/** The attendee who speaks now and the one who spoke before. */
data class AudioFocusInfo(val focusedId: String?, val previousFocusedId: String?)
