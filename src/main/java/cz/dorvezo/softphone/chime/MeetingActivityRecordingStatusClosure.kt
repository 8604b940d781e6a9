/*
 * Wraps a MeetingActivity as a function that passes each RecordingInfo to updateRecordingDisplay.
 */
package cz.dorvezo.softphone.chime

import cz.dorvezo.softphone.chime.controller.RecordingInfo

internal class MeetingActivityRecordingStatusClosure(private val receiver: MeetingActivity) : (RecordingInfo) -> Unit {

    override fun invoke(param: RecordingInfo) = receiver.updateRecordingDisplay(param)

}
