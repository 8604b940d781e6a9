/*
 * Contract of the leave-meeting view: it reports the three choices to its listeners and is given
 * the user's role and the moderator count.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface LeaveMeetingFragmentMvx : ObservableViewMvx<LeaveMeetingFragmentMvx.Listener> {
    interface Listener {
        fun onLeaveMeetingClicked()
        fun onEndMeetingForAllClicked()
        fun onCancelClicked()
    }

    fun updateView(ownerOrModerator: Boolean, moderatorCount: Int)
}
