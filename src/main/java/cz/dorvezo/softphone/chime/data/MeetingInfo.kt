/*
 * Lets Gson map a JSON object's Meeting and Attendee keys onto the two response objects.
 */
package cz.dorvezo.softphone.chime.data

import com.google.gson.annotations.SerializedName

data class MeetingInfo(
    @SerializedName("Meeting") val meetingResponse: MeetingResponse,
    @SerializedName("Attendee") val attendeeResponse: AttendeeResponse
)
