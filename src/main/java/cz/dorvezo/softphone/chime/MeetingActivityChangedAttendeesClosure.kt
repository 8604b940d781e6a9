/*
 * Wraps a MeetingActivity as a function that passes each AttendeesUpdateInfo to its
 * updateAttendeesDisplay.
 */
package cz.dorvezo.softphone.chime

import cz.dorvezo.softphone.chime.controller.AttendeesUpdateInfo

internal class MeetingActivityChangedAttendeesClosure(private val receiver: MeetingActivity) : (AttendeesUpdateInfo) -> Unit {

    override fun invoke(param: AttendeesUpdateInfo) = receiver.updateAttendeesDisplay(param)

}
