/*
 * Wraps a meeting moderator's id, display name and cloud username in an Android Parcelable so it
 * can be written to a Parcel and rebuilt from one.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

class ChimeMeetingModerator @JNI constructor(
    @field:JNI val id: String,
    @field:JNI val displayName: String,
    @field:JNI val cloudUsername: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in createFromParcel, because Parcel values
     * carry no names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(displayName)
        parcel.writeString(cloudUsername)
    }

    companion object CREATOR : Parcelable.Creator<ChimeMeetingModerator> {
        /**
         * Each !! throws if the parcel yields a null string.
         */
        override fun createFromParcel(parcel: Parcel) = ChimeMeetingModerator(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<ChimeMeetingModerator>(size)
    }
}
