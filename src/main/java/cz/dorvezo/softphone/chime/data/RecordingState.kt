package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** Where a recording is on its way to being downloadable ([Ready]). */
@JNI
enum class RecordingState {
    Unknown,
    Starting,
    Started,
    Processing,
    /**
     * Only this state means the recording can be downloaded from its url.
     */
    Ready,
    Error,
}
