package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.LeaveMeetingViewBinding

class LeaveMeetingFragmentMvxImpl(inflater: LayoutInflater, container: ViewGroup?) : BaseObservableViewMvx<LeaveMeetingFragmentMvx.Listener>(), LeaveMeetingFragmentMvx {

    /**
     * The binding is inflated without attaching to container. Assigning rootView is what hands the
     * view to the host.
     */
    private val leaveMeetingView = LeaveMeetingViewBinding.inflate(inflater, container, false)

    init {
        rootView = leaveMeetingView.root
        leaveMeetingView.leaveMeetingView.setOnClickListener {
            listeners.forEach { it.onLeaveMeetingClicked() }
        }
        leaveMeetingView.endMeetingAllView.setOnClickListener {
            listeners.forEach { it.onEndMeetingForAllClicked() }
        }
        leaveMeetingView.cancelMeetingView.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }
    }

    /**
     * Updates [LeaveMeetingViewBinding.leaveMeetingView] text based on [ownerOrModerator] and
     * [moderatorCount]. If [ownerOrModerator], then
     * [LeaveMeetingViewBinding.endMeetingAllView] is shown.
     *
     * @param ownerOrModerator True if the current user is owner or moderator.
     * @param moderatorCount represents the total count of moderators present in the meeting.
     */
    override fun updateView(ownerOrModerator: Boolean, moderatorCount: Int) {
        // The text is reset on every call so the last-moderator text from an earlier call does not
        // stay once the count or role changes.
        leaveMeetingView.leaveMeetingView.setText(R.string.leave_meeting)
        if (ownerOrModerator) {
            // Only a sole moderator gets the alternative text. With zero or two or more
            // moderators, the plain leave text stays.
            if (moderatorCount == 1) {
                leaveMeetingView.leaveMeetingView.setText(R.string.chime_meeting_allow_others_to_finish_meeting)
            }
            leaveMeetingView.endMeetingAllView.visibility = View.VISIBLE
        } else if (!ownerOrModerator) {
            leaveMeetingView.leaveMeetingView.visibility = View.VISIBLE
            leaveMeetingView.endMeetingAllView.visibility = View.GONE
        }
    }
}
