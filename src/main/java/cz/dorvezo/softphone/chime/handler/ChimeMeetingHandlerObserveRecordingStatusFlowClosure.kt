/*
 * Turns the handler's callback-based recording status query into a flow body: each round suspends
 * until the callback delivers a result, then emits it downstream.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.controller.RecordingInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.suspendCoroutine

// Polls the recording status [attempts] times, emitting each result and waiting [timeOut] after it.
internal class ChimeMeetingHandlerObserveRecordingStatusFlowClosure(private val attempts:Int,private val timeOut:Long,private val handler: ChimeMeetingHandler,private val meetingId: Long) :
    suspend (FlowCollector<ChimeMeetingHandler.Result<RecordingInfo>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ChimeMeetingHandler.Result<RecordingInfo>>) {
        // With attempts of zero or less, nothing is emitted and the flow completes at once.
        repeat(attempts) {
            // Resumes only when the result closure resumes the continuation; a missing callback
            // stalls this round and every later one.
            val status = suspendCoroutine<ChimeMeetingHandler.Result<RecordingInfo>> {
                handler.getRecordingStatus(meetingId,ChimeMeetingHandlerObserveRecordingStatusFlowStatusResultClosure(it))
            }
            collector.emit(status)
            // The delay also follows the final emission, so completion comes timeOut after the
            // last result.
            delay(timeOut)
        }

    }
}
