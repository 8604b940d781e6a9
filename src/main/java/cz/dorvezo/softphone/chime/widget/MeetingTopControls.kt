/*
 * Shows the meeting's top bar of four view buttons (group, grid, speaker, chat) plus an
 * unread-chat badge, and reports taps to an optional Listener. currentSelected records the active
 * view and suppresses taps on that same button. updateIconsBackground highlights one button and
 * clears the other three. Grid and speaker taps move the highlight themselves before notifying.
 * Group and chat taps only notify, leaving the owner to call updateGroupIcon or updateChatIcon.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingTopControlsBinding

class MeetingTopControls : FrameLayout {
    private val topControlsBinding: ChimeMeetingTopControlsBinding
    private val meetingGroupView: MaterialButton
    private val meetingGridView: MaterialButton
    private val meetingSpeakerView: MaterialButton
    private val meetingChatView: MaterialButton
    /**
     * Starts as GRID while the constructor highlights nothing, so a grid tap is ignored until
     * another view has been selected.
     */
    private var currentSelected: SelectedView = SelectedView.GRID

    enum class SelectedView {
        GROUP,
        GRID,
        SPEAKER,
        CHAT
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        topControlsBinding = ChimeMeetingTopControlsBinding.inflate(
            LayoutInflater.from(context),
            this,
            true
        )

        meetingGroupView = topControlsBinding.groupButton
        meetingGridView = topControlsBinding.gridButton
        meetingSpeakerView = topControlsBinding.speakerViewButton
        meetingChatView = topControlsBinding.chatButton

        meetingGroupView.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_group)!!
        meetingGridView.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_grid)!!
        meetingSpeakerView.icon = AndroidUtil.getDrawable(R.drawable.ic_speaker_view)!!
        meetingChatView.icon = AndroidUtil.getDrawable(R.drawable.ic_meeting_chat)!!

        // A null selection clears all four buttons, so no button is highlighted after
        // construction.
        updateIconsBackground(null, meetingGridView, meetingGroupView, meetingSpeakerView, meetingChatView)

        meetingGroupView.setOnClickListener { onGroupClicked() }
        meetingGridView.setOnClickListener { onGridClicked() }
        meetingSpeakerView.setOnClickListener { onSpeakerViewClicked() }
        meetingChatView.setOnClickListener { onChatClicked() }
    }

    interface Listener {
        fun onGroupClicked()
        fun onGridClicked()
        fun onSpeakerViewClicked()
        fun onChatClicked()
    }

    /**
     * Clears the tint and state list animator on every button in otherBtn; btn only gets the
     * selected color. Because the constructor passes all four as others, every button loses its
     * state list animator at startup.
     */
    private fun updateIconsBackground(btn: MaterialButton?, vararg otherBtn: MaterialButton) {
        otherBtn.forEach {
            it.backgroundTintList = ColorStateList.valueOf(0)
            it.stateListAnimator = null
        }

        btn?.backgroundTintList = ColorStateList.valueOf(
            AndroidUtil.getColor(R.color.chime_meeting_top_btn_selected_color)
        )
    }

    var listener: Listener? = null

    /**
     * Example: 3 shows the badge reading "3"; 0 or a negative count hides it, though its text is
     * still set.
     */
    fun updateUnreadMessages(count: Int) {
        val badge = topControlsBinding.chatNotificationBadge
        badge.visibility = if (count > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        badge.text = count.toString()
    }

    /**
     * The update methods change the highlight and currentSelected without firing the listener, so
     * the owner can sync the bar to a view change made elsewhere.
     */
    fun updateGridIcon() {
        currentSelected = SelectedView.GRID
        updateIconsBackground(meetingGridView, meetingGroupView, meetingSpeakerView, meetingChatView)
    }

    fun updateSpeakerIcon() {
        currentSelected = SelectedView.SPEAKER
        updateIconsBackground(meetingSpeakerView, meetingGroupView, meetingGridView, meetingChatView)
    }

    fun updateGroupIcon() {
        currentSelected = SelectedView.GROUP
        updateIconsBackground(meetingGroupView, meetingSpeakerView, meetingGridView, meetingChatView)
    }

    fun updateChatIcon() {
        currentSelected = SelectedView.CHAT
        updateIconsBackground(meetingChatView, meetingSpeakerView, meetingGridView, meetingGroupView)
    }

    /**
     * Unlike grid and speaker, this leaves currentSelected and the highlight unchanged until the
     * owner calls updateGroupIcon.
     */
    private fun onGroupClicked() {
        if (currentSelected != SelectedView.GROUP) {
            listener?.onGroupClicked()
        }
    }

    /**
     * Updates state before notifying, so the listener sees GRID already selected.
     */
    private fun onGridClicked() {
        if (currentSelected != SelectedView.GRID) {
            updateGridIcon()
            listener?.onGridClicked()
        }
    }

    /**
     * Public, so the owner can trigger the same path as a tap: the highlight moves, then the
     * listener fires.
     */
    fun onSpeakerViewClicked() {
        if (currentSelected != SelectedView.SPEAKER) {
            updateSpeakerIcon()
            listener?.onSpeakerViewClicked()
        }
    }

    /**
     * Like group, this only notifies; the owner must call updateChatIcon to mark chat as selected.
     */
    private fun onChatClicked() {
        if (currentSelected != SelectedView.CHAT) {
            listener?.onChatClicked()
        }
    }
}
