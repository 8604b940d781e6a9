/*
 * Bridges two lambdas to MeetingHandlerCallback. onDownloadProgress feeds progressFunction with
 * each progress and total pair, and onDownloadComplete hands the final StatusInfo to function.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerDownloadRecordingClosure internal constructor(
    private val function: (info: StatusInfo) -> Unit,
    private val progressFunction: (progress: Long, total: Long) -> Unit
) : MeetingHandlerCallback {

    override fun onDownloadComplete(info: StatusInfo) {
        function(info)
    }

    override fun onDownloadProgress(progress: Long, total: Long) {
        progressFunction(progress, total)
    }

}
