/*
 * Shows the meeting's participant list and relays what the user does there to the registered
 * listeners. Attendees passed to refreshData go to a MeetingParticipantAdapter, which calls back
 * into this class for per-row mic, video and "more" actions. The "more" action opens an options
 * dialog whose buttons report moderator changes and kicks upward by attendee id. Video tiles for
 * rows are looked up in the collection given at construction.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeParticipantsMoreOptionsBinding
import cz.dorvezo.gui.softphone.databinding.MeetingParticipantBinding
import cz.dorvezo.softphone.chime.adapter.MeetingParticipantAdapter
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.getLayoutManager
import cz.dorvezo.util.ViewUtil

class MeetingParticipantsFragmentViewMvxImpl(
        inflater: LayoutInflater,
        container: ViewGroup?,
        private val videoCollectionTiles: Collection<VideoCollectionTile>,
        private val personalMeeting: Boolean
) : BaseObservableViewMvx<MeetingParticipantsFragmentViewMvx.Listener>(), MeetingParticipantsFragmentViewMvx, MeetingParticipantAdapter.Listener {

    private val meetingParticipantBinding = MeetingParticipantBinding.inflate(inflater, container, false)
    private val adapter: MeetingParticipantAdapter
    /**
     * Set by refreshData to the first attendee flagged isSelf, or null when no attendee carries
     * the flag; it decides whether mute-all is shown.
     */
    private var selfAttendee: RosterAttendee?

    init {
        rootView = meetingParticipantBinding.root
        selfAttendee = null
        meetingParticipantBinding.cancelView.setOnClickListener { onCancelClicked() }
        meetingParticipantBinding.muteAllButton.setOnClickListener { onMuteAllClicked() }
        meetingParticipantBinding.participantListView.layoutManager = getLayoutManager(context, 1)
        meetingParticipantBinding.participantListView.isNestedScrollingEnabled = false
        // The adapter gets this instance as its listener, so row clicks arrive in onMoreClicked,
        // onMicClicked and onVideoClicked below.
        adapter = MeetingParticipantAdapter(context, this)
        meetingParticipantBinding.participantListView.adapter = adapter
    }

    /**
     * Here attendee.role is the tapped attendee's role, and role is the value the adapter passes
     * for comparison with OWNER.
     */
    override fun onMoreClicked(attendee: RosterAttendee, role: UserRole) {
        val builder = AlertDialog.Builder(context, R.style.ChimeMeetingOptionsDialogTheme)
        val optionsBinding = ChimeParticipantsMoreOptionsBinding.inflate(LayoutInflater.from(context))
        optionsBinding.titleView.text = attendee.attendeeName
        optionsBinding.roleView.text = attendee.role.toString()
        val isModerator = attendee.role === UserRole.MODERATOR
        // Personal meetings hide both moderator actions. Otherwise "make moderator" shows for any
        // non-moderator, and "revoke" shows only when role is OWNER and the attendee is a
        // moderator. For example, OWNER tapping a MODERATOR gives make GONE and revoke VISIBLE.
        // The kick view's visibility is never changed here.
        if (personalMeeting) {
            handleViewsVisibility(optionsBinding, View.GONE, View.GONE)
        } else {
            handleViewsVisibility(optionsBinding, if (isModerator) View.GONE
            else View.VISIBLE, if (role === UserRole.OWNER && isModerator) View.VISIBLE
            else View.GONE)
        }
        val dialog = builder.setView(optionsBinding.root).create()
        ViewUtil.setDialogShowListener(dialog)
        optionsBinding.cancelButton.setOnClickListener { dialog.dismiss() }
        // Every dialog action notifies listeners first and then dismisses, so a listener runs
        // while the dialog is still open.
        optionsBinding.makeModeratorView.setOnClickListener { v: View? ->
            onMakeModeratorClicked(attendee.attendeeId)
            dialog.dismiss()
        }
        optionsBinding.revokeModeratorView.setOnClickListener { v: View? ->
            onRevokeModeratorClicked(attendee.attendeeId)
            dialog.dismiss()
        }
        optionsBinding.kickUserView.setOnClickListener { v: View? ->
            onKickAttendeeClicked(attendee.attendeeId)
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun handleViewsVisibility(viewBinding: ChimeParticipantsMoreOptionsBinding, modViewVisibility: Int, revokeModViewVisibility: Int) {
        viewBinding.makeModeratorView.visibility = modViewVisibility
        viewBinding.revokeModeratorView.visibility = revokeModViewVisibility
    }

    override fun refreshData(attendees: Collection<RosterAttendee>) {
        // Reset first so an attendee from an earlier call cannot survive a list that no longer
        // flags anyone as self.
        selfAttendee = null
        for (attendee in attendees) {
            if (attendee.isSelf) {
                selfAttendee = attendee
                break
            }
        }
        // Only an OWNER self attendee sees mute-all. An empty list or one with no self entry
        // leaves selfAttendee null, so the button is hidden.
        meetingParticipantBinding.muteAllButton.visibility = if (selfAttendee?.role === UserRole.OWNER) View.VISIBLE else View.GONE
        adapter.refreshData(attendees)
    }

    /**
     * Linear scan that returns the first tile whose state matches the attendee id, or null when
     * none matches.
     */
    override fun getVideoCollectionTile(attendeeId: String): VideoCollectionTile? {
        for (videoCollectionTile in videoCollectionTiles) {
            if (videoCollectionTile.videoTileState.attendeeId == attendeeId) {
                return videoCollectionTile
            }
        }
        return null
    }

    /**
     * Adapter callbacks and button clicks are not handled here; each is forwarded unchanged to
     * every registered listener.
     */
    override fun onMicClicked(attendeeId: String) {
        for (listener in listeners) {
            listener.onMicClicked(attendeeId)
        }
    }

    override fun onVideoClicked(attendeeId: String) {
        for (listener in listeners) {
            listener.onVideoClicked(attendeeId)
        }
    }

    private fun onCancelClicked() {
        for (listener in listeners) {
            listener.onCancelClicked()
        }
    }

    private fun onMuteAllClicked() {
        for (listener in listeners) {
            listener.onMuteAllClicked()
        }
    }

    private fun onKickAttendeeClicked(attendeeId: String) {
        for (listener in listeners) {
            listener.onKickAttendeeClicked(attendeeId)
        }
    }

    private fun onMakeModeratorClicked(attendeeId: String) {
        for (listener in listeners) {
            listener.onMakeModeratorClicked(attendeeId)
        }
    }

    private fun onRevokeModeratorClicked(attendeeId: String) {
        for (listener in listeners) {
            listener.onRevokeModeratorClicked(attendeeId)
        }
    }
}
