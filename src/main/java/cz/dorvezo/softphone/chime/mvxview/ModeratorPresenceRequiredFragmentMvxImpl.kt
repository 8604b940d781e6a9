/*
 * Shows the screen for a meeting that needs a moderator present: it pre-sets the join-as-muted
 * checkbox from the constructor argument and forwards cancel taps to every listener.
 * shouldJoinAsMuted reads the checkbox at call time, so it returns the user's latest choice rather
 * than the initial value.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ModeratorPresenceRequiredViewBinding

internal class ModeratorPresenceRequiredFragmentMvxImpl(
    inflater: LayoutInflater, container: ViewGroup?, joinAsMuted: Boolean
) : BaseObservableViewMvx<ModeratorPresenceRequiredFragmentMvx.Listener>(), ModeratorPresenceRequiredFragmentMvx {

    private val moderatorPresenceRequired =
        ModeratorPresenceRequiredViewBinding.inflate(inflater, container, false)

    init {
        rootView = moderatorPresenceRequired.root

        moderatorPresenceRequired.joinAsMuted.isChecked = joinAsMuted
        moderatorPresenceRequired.cancelMeetingView.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }
    }

    override fun shouldJoinAsMuted(): Boolean {
        return moderatorPresenceRequired.joinAsMuted.isChecked
    }
}
