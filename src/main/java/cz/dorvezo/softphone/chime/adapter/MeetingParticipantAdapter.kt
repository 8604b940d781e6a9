/*
 * Shows the meeting roster as rows with a name, a role label, mic and video state buttons and a
 * "more" button. refreshData replaces the list and finds the local attendee (the one flagged
 * isSelf) before notifying; every bind reads that attendee, so rows can only be bound after a
 * refreshData call that includes it. The local user's role decides whether mic and video taps
 * reach the Listener and whether the "more" button shows, while "more" taps always pass the local
 * role along. Each bind also caps the name width so the name and role label fit within the screen
 * width minus a fixed occupied dimension.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.MeetingParticipantItemBinding
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.softphone.widget.FloatActionButton

class MeetingParticipantAdapter(
    private val context: Context,
    private val listener: Listener
) : RecyclerView.Adapter<MeetingParticipantItemHolder>() {

    private val items = mutableListOf<RosterAttendee>()
    /**
     * Set only in updateSelfAttendee; reading it before the first refreshData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selfAttendee: RosterAttendee

    private fun updateSelfAttendee() {
        // The !! throws NullPointerException when no attendee is flagged isSelf, which includes an
        // empty collection.
        selfAttendee = items.firstOrNull { it.isSelf }!!
    }

    override fun getItemCount() = items.size

    interface Listener {
        fun getVideoCollectionTile(attendeeId: String): VideoCollectionTile?
        fun onMicClicked(attendeeId: String)
        fun onVideoClicked(attendeeId: String)
        fun onMoreClicked(attendee: RosterAttendee, role: UserRole)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MeetingParticipantItemHolder(
            MeetingParticipantItemBinding.inflate(LayoutInflater.from(context), parent, false)
        )

    override fun onBindViewHolder(holder: MeetingParticipantItemHolder, position: Int) {
        val participants = items[position]
        val attendeeRoleIsModerator = participants.role == UserRole.MODERATOR
        val selfRoleIsModerator = selfAttendee.role == UserRole.MODERATOR
        // Computed once per bind and captured by the mic and video click lambdas below, so a role
        // change takes effect only after the row is bound again.
        val isOwnerOrModerator =
            selfRoleIsModerator || selfAttendee.role == UserRole.OWNER
        val attendeeId = participants.attendeeId
        // A non-null tile from the listener means video is on for this attendee; null shows the
        // video button as off.
        var videoCollectionTile: VideoCollectionTile? = listener.getVideoCollectionTile(attendeeId)

        val roleView = holder.participantBinding.roleView
        val nameView = holder.participantBinding.nameView
        val micView = holder.participantBinding.micView
        updateMicButton(micView, !participants.isMuted)

        val videoView = holder.participantBinding.videoView
        updateVideoButton(videoView, videoCollectionTile != null)
        // Must run before the width measurement below, which reads the role view's visibility and
        // text.
        updateRoleView(roleView, selfAttendee, participants)

        holder.participantBinding.micView.setOnClickListener { onMicClicked(participants, isOwnerOrModerator) }
        holder.participantBinding.videoView.setOnClickListener { onVideoClicked(participants, isOwnerOrModerator) }
        holder.participantBinding.moreView.setOnClickListener { onMoreClicked(participants) }
        nameView.text = participants.attendeeName
        // GONE frees the space when the local user is neither owner nor moderator; INVISIBLE keeps
        // the slot for owner rows, for moderator rows seen by a moderator, and for the local
        // user's own row. Example: a local owner viewing a moderator row gets VISIBLE, and a local
        // moderator viewing that row gets INVISIBLE.
        holder.participantBinding.moreView.visibility =
            if (!isOwnerOrModerator) View.GONE
            else when {
                participants.role == UserRole.OWNER ||
                        (selfRoleIsModerator && attendeeRoleIsModerator) -> View.INVISIBLE
                participants.attendeeId == selfAttendee.attendeeId -> View.INVISIBLE
                else -> View.VISIBLE
            }

        val nameWidth = Utils.getTextWidth(nameView.paint, nameView.text.toString(), nameView.textSize)
        // A hidden role label takes no width, so it contributes 0.
        val roleWidth = if (holder.participantBinding.roleView.visibility == View.VISIBLE) {
            Utils.getTextWidth(roleView.paint, roleView.text.toString(), roleView.textSize)
        } else {
            0
        }
        // Example: screen 1080, occupied dimension 400 and role label 120 give maxWidth 560. A
        // name measuring 600 is then fixed at 560, while one measuring 500 wraps its content.
        val maxWidth = AndroidUtil.getScreenWidth() -
                AndroidUtil.getDimension(R.dimen.chime_meeting_participant_occupied_width) -
                roleWidth
        // Both branches assign the width, so a recycled row never keeps a fixed width from an
        // earlier, longer name.
        nameView.layoutParams.width =
            if (nameWidth <= maxWidth) ViewGroup.LayoutParams.WRAP_CONTENT else maxWidth
    }

    private fun onMicClicked(participants: RosterAttendee, isOwnerOrModerator: Boolean) {
        if (!isOwnerOrModerator) return
        listener.onMicClicked(participants.attendeeId)
    }

    private fun onVideoClicked(participants: RosterAttendee, isOwnerOrModerator: Boolean) {
        if (!isOwnerOrModerator) return
        listener.onVideoClicked(participants.attendeeId)
    }

    private fun onMoreClicked(participants: RosterAttendee) {
        // Passes the local user's role, not the tapped attendee's role.
        listener.onMoreClicked(participants, selfAttendee.role)
    }

    fun refreshData(attendees: Collection<RosterAttendee>) {
        items.clear()
        items.addAll(attendees)
        // Must come before notifyDataSetChanged, because binding reads selfAttendee.
        updateSelfAttendee()
        notifyDataSetChanged()
    }

    /**
     * The local user's own row is labelled "you" whatever their role; other rows get a moderator
     * or owner label, and the label is hidden for any other role.
     */
    private fun updateRoleView(roleView: TextView, selfAttendee: RosterAttendee, attendee: RosterAttendee) {
        val isSelf = selfAttendee.attendeeId == attendee.attendeeId
        if (isSelf) {
            updateRoleText(
                roleView,
                R.string.chime_meeting_participant_role_placeholder,
                R.string.you
            )
        } else if (!isSelf) when(attendee.role) {
            UserRole.MODERATOR -> updateRoleText(
                roleView,
                R.string.chime_meeting_participant_role_placeholder,
                R.string.chime_meeting_participant_moderator
            )
            UserRole.OWNER -> updateRoleText(
                roleView,
                R.string.chime_meeting_participant_role_placeholder,
                R.string.owner
            )
            else -> roleView.visibility = View.GONE
        }
    }

    private fun updateRoleText(
        roleView: TextView,
        placeHolder: Int,
        text: Int
    ) {
        // Made visible here because a recycled row may have had the label set to GONE.
        roleView.visibility = View.VISIBLE
        // The placeholder string is formatted with the resolved label string as its single
        // argument.
        roleView.text = AndroidUtil.getResources().getString(
            placeHolder,
            AndroidUtil.getResources().getString(text)
        )
    }

    private fun updateMicButton(button: FloatActionButton, isMicOn: Boolean) {
        // An unmuted attendee counts as "on" and gets the second icon; a muted one gets the first.
        updateButton(button, isMicOn, R.drawable.ic_mic_muted, R.drawable.ic_mic_unmuted_dark)
    }

    private fun updateVideoButton(button: FloatActionButton, isVideoOn: Boolean) {
        updateButton(button, isVideoOn, R.drawable.ic_video_off, R.drawable.ic_video_on_dark)
    }

    private fun updateButton(
        button: FloatActionButton,
        isOn: Boolean,
        unSelectedDrawable: Int,
        selectedDrawable: Int
    ) {
        // The background is reset on every call and tinted only in the "on" state.
        button.background =
            AndroidUtil.getDrawable(R.drawable.chime_meeting_participant_item_btn_bg)
        if (isOn)
            DrawableUtil.setDrawableColor(
                button.background, AndroidUtil.getColor(R.color.white_alpha)
            )
        val drawable =
            AndroidUtil.getDrawable(
                getIconDrawable(isOn, unSelectedDrawable, selectedDrawable)
            )
        // The !! throws if the icon resource resolves to a null drawable.
        FloatActionButton.setActionDrawable(button, drawable!!)
    }

    private fun getIconDrawable(isOn: Boolean, unSelectedDrawable: Int, selectedDrawable: Int): Int {
        return if (isOn) selectedDrawable
        else unSelectedDrawable
    }
}
