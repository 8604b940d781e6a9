/*
 * Holds one calendar event shared with native code and parceled between Android components, and
 * derives meeting data from its description. The meeting link, id and running state are recomputed
 * on each call from the description and the two dates. writeToParcel and Creator must keep the
 * same field order.
 */
package cz.dorvezo.softphone.chime.calendar.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI
import java.util.Calendar
import java.util.Date

/**
 * Chime representation of an event,
 * data fields identical to android.provider.calendar.Events
 */
data class ChimeCalendarEvent @JNI constructor(
        @JNI var id: String = "",
        @JNI var calendarId: String = "",
        @JNI val ownerAccount: String = "",
        @JNI val title: String?,
        @JNI val description: String?,
        @JNI val eventStartDate: Date,
        @JNI val eventEndDate: Date,
        @JNI var attendees: List<ChimeCalendarAttendee>? = null
) : Parcelable {

    /**
     * Returns the first part of the description that matches MEETING_FILTER, or "" if none does. A
     * null description becomes the text "null", which never matches.
     */
    fun getMeetingLink(): String {
        return MEETING_FILTER.find(description.toString())?.value ?: ""
    }

    fun isMeetingEvent(): Boolean = getMeetingLink().isNotEmpty()

    /**
     * Takes the first run of ten digits in the meeting link, and returns null when there is no
     * link.
     */
    fun getMeetingId(): String? {
        return if (isMeetingEvent()) {
            MEETING_ID.find(getMeetingLink())?.value
        } else null
    }

    /**
     * Both bounds are strict, so at exactly eventStartDate or eventEndDate the meeting does not
     * count as running.
     */
    fun isMeetingRunning(): Boolean {
        if (!isMeetingEvent()) return false
        val currentDate = Calendar.getInstance().time
        return currentDate.after(eventStartDate) && currentDate.before(eventEndDate)
    }

    /**
     * Keeps the trimmed text before the first DESCRIPTION_DELIMITER, so "Weekly sync\nId: 42"
     * gives "Weekly sync". Without the delimiter, the whole trimmed description is returned.
     */
    fun getUserDescription(): String {
        return if (description.isNullOrEmpty()) { "" }
               else { description.substringBefore(DESCRIPTION_DELIMITER).trim() }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(calendarId)
        out.writeString(ownerAccount)
        out.writeString(title)
        out.writeString(description)
        out.writeSerializable(eventStartDate)
        out.writeSerializable(eventEndDate)

        // A 0/1 marker before the list keeps null and empty apart after a round trip: null writes
        // 0, and an empty list writes 1 and then a count of 0.
        if (attendees == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            attendees?.let {
                out.writeInt(it.size)
                for (attendee in it) {
                    attendee.writeToParcel(out, flags)
                }
            }
        }
    }

    class Creator : Parcelable.Creator<ChimeCalendarEvent> {
        override fun createFromParcel(parcel: Parcel): ChimeCalendarEvent {
            // id, calendarId and ownerAccount are non-null when written, and the !! below relies
            // on that.
            val id = parcel.readString()
            val calendarId = parcel.readString()
            val ownerAccount = parcel.readString()
            val title = parcel.readString()
            val description = parcel.readString()
            val startDate = parcel.readSerializable() as Date
            val endDate = parcel.readSerializable() as Date

            var attendees: MutableList<ChimeCalendarAttendee>? = null

            if (parcel.readInt() != 0) {
                attendees = mutableListOf()
                val count = parcel.readInt()

                for (i in 0 until count) {
                    attendees.add(ChimeCalendarAttendee.CREATOR.createFromParcel(parcel))
                }
            }

            return ChimeCalendarEvent(
                id!!, calendarId!!, ownerAccount!!, title, description, startDate, endDate,
                    attendees)
        }

        override fun newArray(size: Int): Array<ChimeCalendarEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ChimeCalendarEvent> = Creator()

        private const val DESCRIPTION_DELIMITER = "Id:"

        private val MEETING_ID = Regex("[0-9]{10}")
        private val MEETING_FILTER = Regex("https://[^\\s/]*-get-together\\.biz/${MEETING_ID}")
    }
}
