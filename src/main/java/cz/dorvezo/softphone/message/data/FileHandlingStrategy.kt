/*
 * Lists the three ways a file can be handled: in app, by system, saved.
 */
package cz.dorvezo.softphone.message.data

import cz.dorvezo.ali.JNI

@JNI
enum class FileHandlingStrategy {
    OpenInApp,
    OpenBySystem,
    SaveToDisk
}
