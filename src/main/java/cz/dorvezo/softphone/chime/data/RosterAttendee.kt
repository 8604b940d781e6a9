/*
 * Builds an immutable roster entry for a meeting attendee from the SDK's AttendeeInfo. create
 * strips the content-share marker from the attendee ID and derives the user ID and role from the
 * external user ID. It also decorates the display name for content shares and phone-dialed roles,
 * while volume, signal, speaker, mute, pin and web flags keep their defaults.
 */
package cz.dorvezo.softphone.chime.data

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.role.UserRole

data class RosterAttendee(
    val attendeeId: String,
    val attendeeName: String = "",
    val userId: String,
    val role: UserRole,
    val volumeLevel: VolumeLevel = VolumeLevel.NotSpeaking,
    val signalStrength: SignalStrength = SignalStrength.High,
    val isActiveSpeaker: Boolean = false,
    val isMuted: Boolean = false,
    val isSelf: Boolean,
    val isPinned: Boolean = false,
    val isWeb: Boolean = false
) {
    companion object {
        private const val CONTENT_DELIMITER = "#content"
        private const val CONTENT_NAME_SUFFIX = "<<Content>>"
        private const val USERID_DELIMITER = "-"

        fun create(displayName: String, isSelf: Boolean, info: AttendeeInfo): RosterAttendee {
            return RosterAttendee(
                attendeeId = getAttendeeId(info.attendeeId),
                attendeeName = parseAttendeeName(displayName, info),
                userId = getUserIdFromExternalUserId(info.externalUserId),
                role = UserRole.from(info.externalUserId),
                isSelf = isSelf
            )
        }

        fun getUserIdFromExternalUserId(externalUserId: String): String {
            // Keeps the part before the first "-", so "42-guest" gives "42"; an ID with no "-"
            // comes back whole.
            return externalUserId.substringBefore(USERID_DELIMITER)
        }

        // Content-share attendees carry CONTENT_DELIMITER at the end of their ID
        fun getAttendeeId(attendeeId: String): String {
            return if (attendeeId.endsWith(CONTENT_DELIMITER)) {
                // substringBefore cuts at the first occurrence, so "abc#content" becomes "abc".
                attendeeId.substringBefore(CONTENT_DELIMITER)
            } else {
                attendeeId
            }
        }

        private fun parseAttendeeName(displayName: String, attendeeInfo: AttendeeInfo): String {
            var attendeeName = displayName
            // Tests the raw SDK ID, not the normalized one, because the marker is what identifies
            // a content share.
            if (attendeeInfo.attendeeId.endsWith(CONTENT_DELIMITER)) {
                // "Jan" becomes "Jan <<Content>>"; content shares skip the role-based formatting
                // below.
                attendeeName += " $CONTENT_NAME_SUFFIX"
            } else {
                val attendeeRole = UserRole.from(attendeeInfo.externalUserId)
                when (attendeeRole) {
                    UserRole.PSTN_OWNER, UserRole.PSTN_MODERATOR, UserRole.PSTN_AUTHORIZED_USER, UserRole.PSTN_GUEST -> {
                        // The display name is passed as the format argument to the string
                        // resource; every other role keeps the display name unchanged.
                        attendeeName = AndroidUtil.getResources()
                            .getString(R.string.chime_meeting_pstn_attendee_name, attendeeName)
                    }

                    else -> {}
                }
            }
            return attendeeName
        }
    }
}
