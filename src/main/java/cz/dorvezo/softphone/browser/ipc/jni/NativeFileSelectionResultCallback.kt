package cz.dorvezo.softphone.browser.ipc.jni

import cz.dorvezo.ali.JNI

/**
 * The native side's answer to the web app that asked for files; closing it lets it go.
 */
@JNI
interface NativeFileSelectionResultCallback : AutoCloseable {
    fun accept(files: List<NativeIPCFileSelectionDescriptor>)
    fun cancel()
    fun fail(reason: String)
    override fun close()
}
