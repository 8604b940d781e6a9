/*
 * Waits for a recording to start: it collects meeting results, calls the callback with the
 * reported user id once a successful result shows the Running status, and then cancels the
 * supplied scope.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

internal class MeetingControllerAwaitRecordingStartClosure(
    private val callback: (String) -> Unit,
    private val scope: CoroutineScope,
) : FlowCollector<ChimeMeetingHandler.Result<RecordingInfo>> {

    override suspend fun emit(result: ChimeMeetingHandler.Result<RecordingInfo>) {
        // Results that failed or carry any other status are ignored, so collection goes on until a
        // Running result arrives.
        if (result.info.success && result.data.status == RecordingStatus.Running) {
            callback(result.data.userId)
            // Cancelling after the callback ends the work in that scope, so a collector running in
            // it stops waiting for further results.
            scope.cancel()
        }
    }
}
