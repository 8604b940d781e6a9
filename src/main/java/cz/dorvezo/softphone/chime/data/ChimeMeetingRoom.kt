/*
 * Holds a meeting room and moves it between Android components as a Parcelable. writeToParcel puts
 * the fields into the parcel in one fixed order, and createFromParcel in the CREATOR reads them
 * back in that same order, so the two must change together. Booleans travel as 1 or 0 and enums by
 * their name. Each nested collection travels as its size followed by its items, and moderators and
 * phone numbers write and read themselves.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.role.UserRole

/**
 * A meeting room of the conferencing backend: the personal room of a user or one they created.
 * A room that is still to be created carries only its [mediaRegion] (given as meetingRegion).
 */
class ChimeMeetingRoom @JNI constructor(
    val id: Long = 0L,
    val name: String = "",
    val personal: Boolean = false,
    val myRole: UserRole = UserRole.OWNER,
    val lockedMeetingSession: Boolean = false,
    val lockedScreenSharing: Boolean = false,
    val version: Long = 0L,
    meetingRegion: String = "",
    val moderators: List<ChimeMeetingModerator> = emptyList(),
    val password: String = "",
    val passwordRequired: PasswordRequiredType = PasswordRequiredType.NotRequired,
    val pstnPin: Long = 0L,
    val pstnPassword: String = "",
    val pstnPhoneNumbers: Array<ChimePstnPhoneNumberInfo> = emptyArray(),
    val authorizedParticipants: List<String> = emptyList(),
    val validUntil: Long = 0L,
) : Parcelable {
    /**
     * Kept from the meetingRegion parameter; the parcel stores it and hands it back as
     * meetingRegion, so it survives a round trip.
     */
    val mediaRegion: String = meetingRegion

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel keeps no field names, so each write here must match a read at the same position in
     * createFromParcel, or every later field is read as the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        // Stored as 1 or 0 and read back as != 0.
        parcel.writeInt(if (personal) 1 else 0)
        // Written by name; UserRole.valueOf throws IllegalArgumentException when it reads a name
        // that no constant has.
        parcel.writeString(myRole.name)
        parcel.writeInt(if (lockedMeetingSession) 1 else 0)
        parcel.writeInt(if (lockedScreenSharing) 1 else 0)
        parcel.writeLong(version)
        parcel.writeString(mediaRegion)
        // The count goes first so the reader knows how many items follow: with two moderators, 2
        // is written, then each moderator's own fields.
        parcel.writeInt(moderators.size)
        moderators.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(password)
        parcel.writeString(passwordRequired.name)
        parcel.writeLong(pstnPin)
        parcel.writeString(pstnPassword)
        parcel.writeInt(pstnPhoneNumbers.size)
        pstnPhoneNumbers.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeStringList(authorizedParticipants)
        parcel.writeLong(validUntil)
    }

    companion object CREATOR : Parcelable.Creator<ChimeMeetingRoom> {
        override fun createFromParcel(parcel: Parcel): ChimeMeetingRoom {
            return ChimeMeetingRoom(
                id = parcel.readLong(),
                name = parcel.readString()!!,
                personal = parcel.readInt() != 0,
                myRole = UserRole.valueOf(parcel.readString()!!),
                lockedMeetingSession = parcel.readInt() != 0,
                lockedScreenSharing = parcel.readInt() != 0,
                version = parcel.readLong(),
                meetingRegion = parcel.readString()!!,
                moderators = List(parcel.readInt()) { ChimeMeetingModerator.createFromParcel(parcel) },
                password = parcel.readString()!!,
                passwordRequired = PasswordRequiredType.valueOf(parcel.readString()!!),
                pstnPin = parcel.readLong(),
                pstnPassword = parcel.readString()!!,
                pstnPhoneNumbers = Array(parcel.readInt()) { ChimePstnPhoneNumberInfo.createFromParcel(parcel) },
                authorizedParticipants = parcel.createStringArrayList()!!,
                validUntil = parcel.readLong(),
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<ChimeMeetingRoom>(size)
    }
}
