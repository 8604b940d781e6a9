package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

/** Whether a calendar provider is signed in, and whether it is still syncing. */
@JNI
enum class ProviderState {
    LoggedOut,
    /**
     * Counts as signed in: ChimeCalendarProviders.isSignedIn rejects only LoggedOut.
     */
    Sync,
    LoggedIn
}
