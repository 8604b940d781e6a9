/*
 * Bundles a meeting's ids, media region, media placement and attendee info. writeToParcel writes
 * its own fields and then has both nested objects append theirs to the same Parcel, and
 * createFromParcel reads them back in that order.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable

import cz.dorvezo.ali.JNI

class ChimeJoinMeetingInfo
@JNI constructor(
    val chimeMeetingId: String,
    val externalMeetingId: Long,
    val mediaRegion: String,
    val mediaPlacementInfo: ChimeMediaPlacementInfo,
    val attendeeInfo: ChimeAttendeeInfo,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(chimeMeetingId)
        parcel.writeLong(externalMeetingId)
        parcel.writeString(mediaRegion)
        // Nested objects write their fields inline with no class name, so reading must call their
        // creators directly and in this same order.
        mediaPlacementInfo.writeToParcel(parcel, flags)
        attendeeInfo.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<ChimeJoinMeetingInfo> {
        override fun createFromParcel(parcel: Parcel): ChimeJoinMeetingInfo {
            return ChimeJoinMeetingInfo(
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                ChimeMediaPlacementInfo.createFromParcel(parcel),
                ChimeAttendeeInfo.createFromParcel(parcel),
            )
        }

        override fun newArray(size: Int): Array<ChimeJoinMeetingInfo?> {
            return arrayOfNulls(size)
        }
    }
}
