/*
 * Adapts MeetingActivity.progressDialog to a (Boolean) -> Unit function, passing the flag.
 */
package cz.dorvezo.softphone.chime

internal class MeetingActivityProgressDialogClosure(private val receiver: MeetingActivity) : (Boolean) -> Unit {
    override fun invoke(param: Boolean) = receiver.progressDialog(param)
}
