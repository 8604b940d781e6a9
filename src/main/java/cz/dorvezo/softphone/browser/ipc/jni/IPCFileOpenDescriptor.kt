package cz.dorvezo.softphone.browser.ipc.jni

import cz.dorvezo.ali.JNI

/**
 * A file that the web app hands the app to open or save.
 */
class IPCFileOpenDescriptor @JNI constructor(
    val name: String,
    val mimeType: String?,
    val size: Int?,
    val sha256: String
)
