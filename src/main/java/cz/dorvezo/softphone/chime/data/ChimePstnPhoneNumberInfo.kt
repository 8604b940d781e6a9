/*
 * Wraps a phone number and its description in an Android Parcelable so the pair can be written to
 * a Parcel and rebuilt from one.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

class ChimePstnPhoneNumberInfo @JNI constructor(@field:JNI val phoneNumber: String, @field:JNI val description: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(phoneNumber)
        parcel.writeString(description)
    }

    companion object CREATOR : Parcelable.Creator<ChimePstnPhoneNumberInfo> {
        /**
         * Reads phoneNumber then description, mirroring writeToParcel; a null string throws
         * through !!.
         */
        override fun createFromParcel(parcel: Parcel) = ChimePstnPhoneNumberInfo(parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<ChimePstnPhoneNumberInfo>(size)
    }
}
