/*
 * Gathers the user id, room, join info, mute choice, attendees and logging settings needed to set
 * up a meeting session into one Parcelable. The nested objects write themselves into the same
 * parcel one after another. createFromParcel then rebuilds them through their own CREATORs in that
 * same sequence, so any change to the order or content on one side must be mirrored on the other.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.softphone.chime.controller.logger.MeetingLogger

data class MeetingSessionSetUp(
    val userId: String,
    val meetingRoom: ChimeMeetingRoom,
    val joinInfo: ChimeJoinMeetingInfo,
    val joinAsMuted: Boolean,
    val attendees: List<ChimeMeetingAttendee>,
    val loggingConfig: MeetingLogger.Config
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        meetingRoom.writeToParcel(parcel, flags)
        joinInfo.writeToParcel(parcel, flags)
        // The flag is stored as an int, 1 or 0, and is read back as true for any non-zero value.
        parcel.writeInt(if (joinAsMuted) 1 else 0)
        // The count goes first so the reader knows how many attendees to rebuild; an empty list
        // writes only 0.
        parcel.writeInt(attendees.size)
        attendees.forEach { it.writeToParcel(parcel, flags) }
        loggingConfig.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<MeetingSessionSetUp> {
        override fun createFromParcel(source: Parcel): MeetingSessionSetUp {
            val userId = source.readString()!!
            val meetingRoom = ChimeMeetingRoom.CREATOR.createFromParcel(source)
            val joinInfo = ChimeJoinMeetingInfo.CREATOR.createFromParcel(source)
            val joinAsMuted = source.readInt() != 0
            val attendeeCount = source.readInt()
            // Builds exactly attendeeCount entries, each consuming three strings, so a count of 2
            // reads six strings before the logging config.
            val attendees = MutableList<ChimeMeetingAttendee>(attendeeCount) {
                ChimeMeetingAttendee.CREATOR.createFromParcel(source)
            }

            val loggingConfig = MeetingLogger.Config.CREATOR.createFromParcel(source)

            return MeetingSessionSetUp(
                userId, meetingRoom, joinInfo, joinAsMuted, attendees, loggingConfig
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<MeetingSessionSetUp>(size)
    }
}
