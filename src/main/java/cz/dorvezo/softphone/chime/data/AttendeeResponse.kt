package cz.dorvezo.softphone.chime.data

import com.google.gson.annotations.SerializedName

/** The attendee of a Chime CreateAttendee answer. */
data class AttendeeResponse(
    @SerializedName("AttendeeId") val attendeeId: String,
    @SerializedName("ExternalUserId") val externalUserId: String,
    @SerializedName("JoinToken") val joinToken: String,
)
