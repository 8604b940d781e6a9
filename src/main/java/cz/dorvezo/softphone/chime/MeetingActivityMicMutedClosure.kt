/*
 * Function object forwarding each Boolean to MeetingActivity.onMicMuted.
 */
package cz.dorvezo.softphone.chime

internal class MeetingActivityMicMutedClosure(private val receiver: MeetingActivity) : (Boolean) -> Unit {

    override fun invoke(param: Boolean) = receiver.onMicMuted(param)

}
