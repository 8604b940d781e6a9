package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** Why the backend refused a request. */
@JNI
enum class FailureReason {
    /**
     * Goes with successful results, being StatusInfo's default reason.
     */
    None,
    PasswordRequired,
    ModeratorPresenceRequired,
    MeetingSessionLocked,
    CidOrNetworkMismatch,
    Blacklist,
    VersionConflict,
}
