/*
 * Holds calendar data that can be written to and rebuilt from a Parcel. writeToParcel writes id,
 * name, ownerAccount and then the calendarType enum name, and Creator reads them back in that same
 * order, so the two must always change together.
 */
package cz.dorvezo.softphone.chime.calendar.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

data class ChimeCalendar @JNI constructor(@JNI var id: String = "",
                                          @JNI var name: String?,
                                          @JNI var ownerAccount: String?) : Parcelable {
    /**
     * This is not a constructor parameter, so it is left out of the data class equals, hashCode,
     * copy and toString.
     */
    var calendarType: CalendarType = CalendarType.NONE

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(ownerAccount)
        dest.writeString(calendarType.name)
    }

    class Creator : Parcelable.Creator<ChimeCalendar> {
        override fun createFromParcel(parcel: Parcel): ChimeCalendar {
            return ChimeCalendar(parcel.readString()!!, parcel.readString(), parcel.readString()).apply {
                // valueOf needs the exact enum name written by writeToParcel and throws for any
                // other string.
                calendarType = CalendarType.valueOf(parcel.readString()!!)
            }
        }

        override fun newArray(size: Int): Array<ChimeCalendar?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChimeCalendar> = Creator()
    }
}
