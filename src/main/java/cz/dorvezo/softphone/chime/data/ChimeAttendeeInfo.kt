/*
 * Holds an attendee's ids and join token, built through the JNI-annotated constructor and carried
 * in Parcels as three strings in a fixed order.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable

import cz.dorvezo.ali.JNI

class ChimeAttendeeInfo @JNI constructor(
    val attendeeId: String,
    val externalUserId: String,
    val joinToken: String,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads the strings back in this same order, so the two methods must change
     * together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attendeeId)
        parcel.writeString(externalUserId)
        parcel.writeString(joinToken)
    }

    companion object CREATOR : Parcelable.Creator<ChimeAttendeeInfo> {
        /**
         * The !! assertions throw if the Parcel holds a null where a string is expected.
         */
        override fun createFromParcel(parcel: Parcel): ChimeAttendeeInfo {
            return ChimeAttendeeInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<ChimeAttendeeInfo?> {
            return arrayOfNulls(size)
        }
    }
}
