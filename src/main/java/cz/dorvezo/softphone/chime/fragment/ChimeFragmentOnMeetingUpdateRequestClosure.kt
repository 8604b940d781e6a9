/*
 * Hands each meeting-update StatusInfo it gets to the fragment's onUpdateMeetingError.
 */
package cz.dorvezo.softphone.chime.fragment

import cz.dorvezo.softphone.chime.data.StatusInfo

internal class ChimeFragmentOnMeetingUpdateRequestClosure(private val fragment: ChimeFragment) : (StatusInfo) -> Unit {
    override fun invoke(info: StatusInfo) = fragment.onUpdateMeetingError(info)
}
