/*
 * Function object forwarding each Boolean to MeetingActivity.onVideoStarted.
 */
package cz.dorvezo.softphone.chime

internal class MeetingActivityVideoOnClosure(private val receiver: MeetingActivity) : (Boolean) -> Unit {

    override fun invoke(param: Boolean) = receiver.onVideoStarted(param)

}
