// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: the Chime media servers that carry the meetings' audio, video and data messages.
// A test or a run plays the other attendees of a meeting through the public calls.
package com.amazonaws.services.chime.sdk.meetings.internal

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeLevel
import com.amazonaws.services.chime.sdk.meetings.realtime.datamessage.DataMessage
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode

/** The media side of every meeting, by its Chime meeting id. */
object MediaService {
    private class Room {
        val attendees = LinkedHashMap<String, AttendeeInfo>()
        val sessions = mutableListOf<DefaultAudioVideoFacade>()
        val muted = mutableSetOf<String>()
        val videos = mutableSetOf<String>()
        val messages = mutableListOf<DataMessage>()
    }

    private val rooms = HashMap<String, Room>()

    private fun room(meetingId: String) = rooms.getOrPut(meetingId) { Room() }

    /** The attendees in the meeting now. */
    @JvmStatic
    fun attendees(meetingId: String): List<AttendeeInfo> = rooms[meetingId]?.attendees?.values?.toList().orEmpty()

    /** The data messages sent in the meeting so far. */
    @JvmStatic
    fun messages(meetingId: String): List<DataMessage> = rooms[meetingId]?.messages?.toList().orEmpty()

    @JvmStatic
    fun isMuted(meetingId: String, attendeeId: String): Boolean = rooms[meetingId]?.muted?.contains(attendeeId) == true

    /** An attendee joins the meeting from elsewhere. */
    @JvmStatic
    fun join(meetingId: String, attendee: AttendeeInfo) {
        val room = room(meetingId)
        if (room.attendees.put(attendee.attendeeId, attendee) == null)
            room.sessions.toList().forEach { it.attendeesJoined(arrayOf(attendee)) }
    }

    /** An attendee leaves, or ([dropped]) loses its connection. */
    @JvmStatic
    fun leave(meetingId: String, attendeeId: String, dropped: Boolean = false) {
        val room = rooms[meetingId] ?: return
        val attendee = room.attendees.remove(attendeeId) ?: return
        room.muted.remove(attendeeId)
        if (room.videos.remove(attendeeId))
            room.sessions.toList().forEach { it.videoStopped(attendeeId) }
        room.sessions.toList().forEach { it.attendeesLeft(arrayOf(attendee), dropped) }
    }

    @JvmStatic
    fun setMuted(meetingId: String, attendeeId: String, muted: Boolean) {
        val room = rooms[meetingId] ?: return
        val attendee = room.attendees[attendeeId] ?: return
        if (if (muted) room.muted.add(attendeeId) else room.muted.remove(attendeeId))
            room.sessions.toList().forEach { it.attendeesMuted(arrayOf(attendee), muted) }
    }

    /** How loud an attendee speaks now. */
    @JvmStatic
    fun setVolume(meetingId: String, attendeeId: String, volume: VolumeLevel) {
        val room = rooms[meetingId] ?: return
        val attendee = room.attendees[attendeeId] ?: return
        room.sessions.toList().forEach { it.volumeChanged(attendee, volume) }
    }

    @JvmStatic
    fun setVideo(meetingId: String, attendeeId: String, on: Boolean) {
        val room = rooms[meetingId] ?: return
        if (!room.attendees.containsKey(attendeeId)) return
        if (on && room.videos.add(attendeeId))
            room.sessions.toList().forEach { it.videoStarted(attendeeId) }
        if (!on && room.videos.remove(attendeeId))
            room.sessions.toList().forEach { it.videoStopped(attendeeId) }
    }

    /** An attendee sends a data message on a topic: every session of the others gets it. */
    @JvmStatic
    fun sendDataMessage(meetingId: String, topic: String, senderAttendeeId: String, data: ByteArray) {
        val room = rooms[meetingId] ?: return
        val sender = room.attendees[senderAttendeeId] ?: return
        val message = DataMessage(System.currentTimeMillis(), topic, data, sender.attendeeId, sender.externalUserId)
        room.messages.add(message)
        room.sessions.toList().filter { it.attendeeId != senderAttendeeId }.forEach { it.dataMessage(message) }
    }

    /** The meeting ends for everybody in it. */
    @JvmStatic
    fun end(meetingId: String) {
        val room = rooms.remove(meetingId) ?: return
        room.sessions.toList().forEach { it.disconnected(MeetingSessionStatusCode.AudioCallEnded) }
    }

    internal fun connect(meetingId: String, session: DefaultAudioVideoFacade, self: AttendeeInfo) {
        val room = room(meetingId)
        room.sessions.add(session)
        val others = room.attendees.values.toTypedArray()
        room.attendees[self.attendeeId] = self
        room.sessions.filter { it !== session }.forEach { it.attendeesJoined(arrayOf(self)) }
        session.attendeesJoined(others + self)
        room.muted.mapNotNull { room.attendees[it] }.takeIf { it.isNotEmpty() }
            ?.let { session.attendeesMuted(it.toTypedArray(), true) }
        room.videos.forEach { session.videoStarted(it) }
    }

    internal fun disconnect(meetingId: String, session: DefaultAudioVideoFacade) {
        val room = rooms[meetingId] ?: return
        room.sessions.remove(session)
        leave(meetingId, session.attendeeId)
    }
}
