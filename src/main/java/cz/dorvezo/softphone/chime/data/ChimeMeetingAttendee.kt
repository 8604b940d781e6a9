/*
 * Wraps a meeting attendee's id, external user id and display name in an Android Parcelable so it
 * can be written to a Parcel and rebuilt from one.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

class ChimeMeetingAttendee @JNI constructor(
    val attendeeId: String,
    val externalUserId: String,
    val displayName: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Strings are written in constructor order, and createFromParcel reads them back in that same
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attendeeId)
        parcel.writeString(externalUserId)
        parcel.writeString(displayName)
    }

    companion object CREATOR : Parcelable.Creator<ChimeMeetingAttendee> {
        /**
         * Each !! throws if the parcel yields a null string.
         */
        override fun createFromParcel(parcel: Parcel) = ChimeMeetingAttendee(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<ChimeMeetingAttendee>(size)
    }
}
