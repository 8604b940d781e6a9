/*
 * Holds the editable details of a meeting to schedule, with every field starting empty or null,
 * checks their completeness, and carries them through a Parcel with the room written after a
 * presence flag.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class ChimeScheduleMeetingData(
    var room: ChimeMeetingRoom? = null,
    var eventTitle: String = "",
    var userDescription: String = "",
    var eventStartDate: Date? = null,
    var eventEndDate: Date? = null
) : Parcelable {
    /**
     * True only when the room and both dates are set, the title is non-empty and the start is
     * strictly before the end, so equal dates fail; the description may stay empty.
     */
    fun isValid(): Boolean {
        return room != null && eventTitle.isNotEmpty() &&
                    eventStartDate != null && eventEndDate != null &&
                    eventStartDate!!.before(eventEndDate!!)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Presence flag precedes the optional room
        if(room == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // room is a var, so ?. is used instead of a smart cast; its fields follow the flag
            // directly, so the reader must consume exactly what ChimeMeetingRoom writes.
            room?.writeToParcel(parcel, flags)
        }
        parcel.writeString(eventTitle)
        parcel.writeString(userDescription)
        // Dates use Java serialization, so a null date is written as null and read back as null
        // through the cast to Date?.
        parcel.writeSerializable(eventStartDate)
        parcel.writeSerializable(eventEndDate)
    }

    companion object CREATOR : Parcelable.Creator<ChimeScheduleMeetingData> {
        override fun createFromParcel(parcel: Parcel): ChimeScheduleMeetingData {
            // A flag of 0 means no room fields follow, so nothing more is read for the room.
            val room = if(parcel.readInt() == 0) null else ChimeMeetingRoom.CREATOR.createFromParcel(parcel)
            // Arguments are evaluated left to right, so the title, description and dates are read
            // in the order they were written.
            return ChimeScheduleMeetingData(room, parcel.readString()!!, parcel.readString()!!, parcel.readSerializable() as Date?, parcel.readSerializable() as Date?)

        }

        override fun newArray(size: Int) = arrayOfNulls<ChimeScheduleMeetingData>(size)
    }
}
