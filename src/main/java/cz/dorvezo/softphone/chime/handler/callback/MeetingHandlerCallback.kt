/*
 * Declares the callbacks that deliver the results of meeting, recording, chat, account and
 * attendee operations, each method marked @JNI. Every method has an empty default body, so an
 * implementer overrides only the results it needs and the rest are ignored. Almost every callback
 * carries a StatusInfo for the outcome. List results arrive as arrays, most of them paired with a
 * PageInfo.
 */
package cz.dorvezo.softphone.chime.handler.callback

import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo

interface MeetingHandlerCallback {
    @JNI
    fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * A join result bundles the join info, the room and an attendee array in a single call, with
     * StatusInfo last as in most callbacks here.
     */
    @JNI
    fun onJoinMeeting(
        meetingInfo: ChimeJoinMeetingInfo,
        meetingRoom: ChimeMeetingRoom,
        meetingAttendees: Array<ChimeMeetingAttendee>,
        statusInfo: StatusInfo
    ) {
    }

    @JNI
    fun onGetMeetings(
        meetingRooms: Array<ChimeMeetingRoom>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
    }

    /**
     * Chat messages are paged by a pageStart string instead of a PageInfo, unlike the other list
     * callbacks.
     */
    @JNI
    fun onGetMessages(
        messages: Array<ChimeChatMessage>,
        pageStart: String,
        info: StatusInfo
    ) {
    }

    @JNI
    fun onDeleteMeeting(info: StatusInfo) {}

    @JNI
    fun onGetRecordings(
        recordings: Array<ChimeRecording>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
    }

    @JNI
    fun onTerminateMeeting(info: StatusInfo) {}

    /**
     * Progress carries no StatusInfo: progress and total are plain Long values, and success or
     * failure is reported only through onDownloadComplete.
     */
    @JNI
    fun onDownloadProgress(progress: Long, total: Long) {}

    @JNI
    fun onDownloadComplete(info: StatusInfo) {}

    /**
     * This has the same fields as onGetRecordingStatus, and StatusInfo comes first here rather
     * than last.
     */
    @JNI
    fun onStartRecording(
        info: StatusInfo,
        recordingStatus: RecordingStatus,
        createdBy: String
    ) {
    }

    @JNI
    fun onStopRecording(info: StatusInfo) {}

    @JNI
    fun onGetRecordingStatus(
        info: StatusInfo,
        recordingStatus: RecordingStatus,
        createdBy: String
    ) {
    }

    @JNI
    fun onGetAccount(chimeAccount: ChimeAccount, info: StatusInfo) {}

    @JNI
    fun onUpdateAccount(chimeAccount: ChimeAccount, info: StatusInfo) {}

    @JNI
    fun onDeletePstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onAssignPstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onGetJoinAttempts(
        joinAttempts: Array<ChimeMeetingAttempt>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
    }

    @JNI
    fun onAssignModerator(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    @JNI
    fun onGetAttendees(attendees: Array<ChimeMeetingAttendee>, info: StatusInfo) {}

    @JNI
    fun onKickAttendee(info: StatusInfo) {}

    @JNI
    fun onMessageSaveResult(messageId: String, info: StatusInfo) {}
}
