package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RecordingStatus

/** Whether the meeting is recorded, by whom ([userId]) and whether that is the user. */
data class RecordingInfo(
    val status: RecordingStatus,
    val userId: String = "",
    val isCurrentUser: Boolean = false
) {
    /**
     * Starting counts as active as well as Running; only NotRecording is inactive.
     */
    val isRecordingActive: Boolean
        get() = status == RecordingStatus.Starting || status == RecordingStatus.Running
}
