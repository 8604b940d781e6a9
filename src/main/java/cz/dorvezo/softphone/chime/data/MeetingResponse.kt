package cz.dorvezo.softphone.chime.data

import com.google.gson.annotations.SerializedName

/** The meeting of a Chime CreateMeeting answer. */
data class MeetingResponse(
    @SerializedName("MeetingId") val meetingId: String,
    @SerializedName("ExternalMeetingId") val externalMeetingId: String?,
    @SerializedName("MediaRegion") val mediaRegion: String,
)
