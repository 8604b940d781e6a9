/*
 * Holds the seven media and signaling URLs a meeting uses, built through the JNI-annotated
 * constructor and written to a Parcel as strings. writeToParcel and createFromParcel must list the
 * fields in the same order, since a Parcel keeps only the order of values and not their names.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable

import cz.dorvezo.ali.JNI

class ChimeMediaPlacementInfo
@JNI constructor(
    val audioHostUrl: String,
    val audioFallbackUrl: String,
    val screenDataUrl: String,
    val screenSharingUrl: String,
    val screenViewingUrl: String,
    val signalingUrl: String,
    val turnControlUrl: String,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(audioHostUrl)
        parcel.writeString(audioFallbackUrl)
        parcel.writeString(screenDataUrl)
        parcel.writeString(screenSharingUrl)
        parcel.writeString(screenViewingUrl)
        parcel.writeString(signalingUrl)
        parcel.writeString(turnControlUrl)
    }

    companion object CREATOR : Parcelable.Creator<ChimeMediaPlacementInfo> {
        /**
         * Any string that reads back as null makes the matching !! throw.
         */
        override fun createFromParcel(parcel: Parcel): ChimeMediaPlacementInfo {
            return ChimeMediaPlacementInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<ChimeMediaPlacementInfo?> {
            return arrayOfNulls(size)
        }
    }
}
