package cz.dorvezo.softphone.browser.ipc.jni

import cz.dorvezo.ali.JNI
import java.io.File

/**
 * Receives the web app's logs that [NativeIPCMediator.exportLogs] collected.
 */
@JNI
interface NativeExportLogsResultCallback {
    fun onLogsExported(logs: File)
    fun onExportFailed(reason: String)
}
