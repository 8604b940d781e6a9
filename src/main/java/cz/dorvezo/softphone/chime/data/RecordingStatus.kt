package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** Whether the meeting is being recorded. */
@JNI
enum class RecordingStatus {
    NotRecording,
    /**
     * RecordingInfo counts this as active, like Running.
     */
    Starting,
    Running,
}
