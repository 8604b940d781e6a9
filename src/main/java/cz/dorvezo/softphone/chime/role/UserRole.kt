package cz.dorvezo.softphone.chime.role

import cz.dorvezo.ali.JNI

/**
 * The role of an attendee in a meeting. The backend puts it into the attendee's external user id
 * after the user id: "<userId>-<role>".
 */
@JNI
enum class UserRole(val value: String) {
    /**
     * These strings must match the suffix the backend writes exactly, or the attendee is read as a
     * guest.
     */
    OWNER("owner"),
    MODERATOR("moderator"),
    AUTHORIZED_USER("authorized_user"),
    GUEST("guest"),
    RECORDER("recorder"),
    PSTN_OWNER("pstn_owner"),
    PSTN_MODERATOR("pstn_moderator"),
    PSTN_AUTHORIZED_USER("pstn_authorized_user"),
    PSTN_GUEST("pstn_guest");

    companion object {
        fun from(externalUserId: String): UserRole {
            // Splits at the first dash, so "u1-pstn_owner" gives "pstn_owner".
            val role = externalUserId.substringAfter("-", "")
            // No dash, or a role not listed, counts as a guest.
            return values().firstOrNull { it.value == role } ?: GUEST
        }
    }
}
