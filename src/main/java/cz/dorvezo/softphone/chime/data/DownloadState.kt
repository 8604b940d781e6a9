/*
 * Stages of a download, in order: not started, running, complete.
 */
package cz.dorvezo.softphone.chime.data

enum class DownloadState {
    NOT_STARTED,
    DOWNLOADING,
    COMPLETE,
}
