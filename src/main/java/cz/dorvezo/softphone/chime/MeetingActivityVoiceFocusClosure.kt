/*
 * Function object forwarding each Boolean to MeetingActivity.enableVoiceFocusMenu.
 */
package cz.dorvezo.softphone.chime

internal class MeetingActivityVoiceFocusClosure(private val receiver: MeetingActivity) : (Boolean) -> Unit {

    override fun invoke(param: Boolean) = receiver.enableVoiceFocusMenu(param)

}
