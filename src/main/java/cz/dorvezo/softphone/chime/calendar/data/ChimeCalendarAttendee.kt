/*
 * Holds attendee data linked to an event by eventId and made Parcelable so it can be written into
 * a Parcel. The fields are written and read back in the fixed order eventId, name, email.
 */
package cz.dorvezo.softphone.chime.calendar.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

data class ChimeCalendarAttendee @JNI constructor(@JNI val eventId: String,
                                                  @JNI val name: String,
                                                  @JNI val email: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(eventId)
        dest.writeString(name)
        dest.writeString(email)
    }

    class Creator : Parcelable.Creator<ChimeCalendarAttendee> {
        override fun createFromParcel(parcel: Parcel): ChimeCalendarAttendee {
            // Every field is non-null, so each read uses !!, and a parcel holding a null string in
            // any of these positions throws NullPointerException.
            return ChimeCalendarAttendee(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ChimeCalendarAttendee?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChimeCalendarAttendee> = Creator()
    }
}
