/*
 * View contract of the waiting-for-moderator screen: it reports cancel and tells whether the user
 * should join muted.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface ModeratorPresenceRequiredFragmentMvx : ObservableViewMvx<ModeratorPresenceRequiredFragmentMvx.Listener> {
    interface Listener {
        fun onCancelClicked()
    }

    fun shouldJoinAsMuted(): Boolean
}
