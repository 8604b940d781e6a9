/*
 * Adapts MeetingActivity.onError to a (StatusInfo) -> Unit function, forwarding each status
 * unchanged.
 */
package cz.dorvezo.softphone.chime

import cz.dorvezo.softphone.chime.data.StatusInfo

internal class MeetingActivityErrorClosure(private val receiver: MeetingActivity) : (StatusInfo) -> Unit {
    override fun invoke(param: StatusInfo) = receiver.onError(param)
}
