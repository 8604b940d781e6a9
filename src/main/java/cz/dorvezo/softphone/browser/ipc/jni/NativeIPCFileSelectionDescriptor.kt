package cz.dorvezo.softphone.browser.ipc.jni

import cz.dorvezo.ali.JNI
import java.io.File

/**
 * A file the user selected for the web app; the native side reads it and passes it on.
 */
@JNI
data class NativeIPCFileSelectionDescriptor(val file: File)
