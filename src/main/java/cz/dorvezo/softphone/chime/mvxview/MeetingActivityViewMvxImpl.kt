/*
 * Builds and drives the meeting screen: it inflates the meeting layout, wires the top and bottom
 * control widgets and a popup menu back to itself, and forwards every user action to the
 * registered MeetingActivityViewMvx listeners. The controller pushes state in through the update
 * methods, which change the attendee list, the active speaker area, the menu items and the control
 * icons. Layout and speaker selection both hinge on currentViewType, which is restored from saved
 * state and changed only by the grid and speaker buttons. Each view-type switch clears the
 * binder's views and then reapplies the attendee list layout, so tiles are rebound for the new
 * mode.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingBinding
import cz.dorvezo.softphone.chime.adapter.AttendeeAdapter
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.interfaces.ContextMenuListener
import cz.dorvezo.softphone.chime.utils.ViewType
import cz.dorvezo.softphone.chime.widget.MeetingBottomControls
import cz.dorvezo.softphone.chime.widget.MeetingTopControls
import cz.dorvezo.softphone.widget.MenuPopup

/**
 * disableSpeaker and the context-menu listener are only handed on to the AttendeeAdapter. The
 * class also acts as the hierarchy listener of the meeting info container, so that container is
 * shown or hidden as children come and go.
 */
class MeetingActivityViewMvxImpl(
    inflater: LayoutInflater,
    savedInstanceState: Bundle?,
    container: ViewGroup?,
    private val meetingViewBinder: MeetingViewBinder,
    disableSpeaker: Boolean,
    listener: ContextMenuListener) :
    BaseObservableViewMvx<MeetingActivityViewMvx.Listener>(),
    MeetingActivityViewMvx, MeetingBottomControls.Listener, MeetingTopControls.Listener, ViewGroup.OnHierarchyChangeListener{

    /**
     * These ids are the keys under which items are added to menuPopup, and onMenuClicked
     * dispatches on them, so each value must stay distinct. The order in which items are added in
     * init, not these numbers, sets the order in the popup.
     */
    companion object {
        const val MENU_MEETING_INFO = 0
        const val MENU_SHARE_MEETING = 1
        const val MENU_SWITCH_CAMERA = 2
        const val MENU_LOCK_MEETING = 3
        const val MENU_UNLOCK_MEETING = 4
        const val MENU_SWITCH_AUDIO = 5
        const val MENU_LOCK_SCREEN_SHARING = 6
        const val MENU_UNLOCK_SCREEN_SHARING = 7
        const val MENU_ENABLE_VOICE_FOCUS = 8
    }

    /**
     * Inflated with attachToParent false, so the caller is responsible for placing rootView into a
     * parent.
     */
    private val chimeMeetingBinding: ChimeMeetingBinding =
        ChimeMeetingBinding.inflate(inflater, container, false)
    private val menuPopup: MenuPopup
    private val progressDialog: ProgressDialog
    /**
     * Selects between gallery and speaker layouts. It also decides which attendee
     * updateActiveSpeakerView shows and whether screen sharing can be shown at all.
     */
    override var currentViewType: ViewType
    private var attendeeAdapter: AttendeeAdapter

    init {
        rootView = chimeMeetingBinding.root

        // A saved state brings back the previous layout through the "view_type" key, while a fresh
        // start always opens in gallery view.
        currentViewType = if (savedInstanceState != null) {
            savedInstanceState.getSerializable("view_type") as ViewType
        } else {
            ViewType.GALLERY_VIEW
        }

        // Keeps the top bar's toggle icon in line with the restored view type; other ViewType
        // values leave the icon alone.
        when (currentViewType) {
            ViewType.GALLERY_VIEW -> chimeMeetingBinding.meetingTopControlsView.updateGridIcon()
            ViewType.SPEAKER_VIEW -> chimeMeetingBinding.meetingTopControlsView.updateSpeakerIcon()
            else -> {}
        }

        // Clicks on the control widgets come back into the on...Clicked overrides below, which fan
        // them out to the listeners.
        chimeMeetingBinding.meetingTopControlsView.listener = this
        chimeMeetingBinding.meetingBottomControlsView.listener = this

        attendeeAdapter = AttendeeAdapter(
            meetingViewBinder,
            context,
            listener,
            disableSpeaker
        )
        chimeMeetingBinding.attendeesView.adapter = attendeeAdapter
        // Whenever a child is added to or removed from the meeting info container,
        // onChildViewAdded and onChildViewRemoved switch its visibility.
        chimeMeetingBinding.meetingInfoView.setOnHierarchyChangeListener(
            this
        )

        // Create and add menu to the Menu Popup
        menuPopup = MenuPopup(
            AndroidUtil.getContext(), R.layout.menu_popup)
        menuPopup.addMenu(
            MENU_SWITCH_CAMERA,
            AndroidUtil.getResources().getString(R.string.switch_camera), null
        )
        menuPopup.addMenu(
            MENU_SWITCH_AUDIO, AndroidUtil.getResources()
                .getString(R.string.chime_meeting_meeting_switch_audio), null
        )
        menuPopup.addMenu(
            MENU_LOCK_MEETING, AndroidUtil.getResources()
                .getString(R.string.chime_meeting_meeting_lock_meeting), null
        )
        menuPopup.addMenu(
            MENU_UNLOCK_MEETING, AndroidUtil.getResources()
                .getString(R.string.chime_meeting_meeting_unlock_meeting), null
        )
        menuPopup.addMenu(
            MENU_LOCK_SCREEN_SHARING,
            AndroidUtil.getResources().getString(R.string.chime_meeting_lock_screen_sharing),
            null
        )
        menuPopup.addMenu(
            MENU_UNLOCK_SCREEN_SHARING,
            AndroidUtil.getResources().getString(R.string.chime_meeting_unlock_screen_sharing),
            null
        )
        menuPopup.addMenu(
            MENU_MEETING_INFO, AndroidUtil.getResources()
                .getString(R.string.chime_meeting_meeting_room_info), null
        )
        menuPopup.addMenu(
            MENU_SHARE_MEETING, AndroidUtil.getResources()
                .getString(R.string.chime_meeting_share_meeting_room_info), null
        )
        menuPopup.addMenu(
            MENU_ENABLE_VOICE_FOCUS, AndroidUtil.getResources()
                .getString(R.string.chime_meeting_enable_voice_focus), null
        )
        // Every popup click is routed by id through onMenuClicked.
        menuPopup.setOnMenuItemClickListener { id -> onMenuClicked(id) }
        // Indeterminate and not cancelable, so the user cannot dismiss it. Only
        // progressDialog(false) closes it.
        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(getString(R.string.please_wait))
        progressDialog.setCancelable(false)
        progressDialog.isIndeterminate = true
        // The floating speaker tile is sized to match a gallery cell, so it lines up with the
        // attendee grid.
        chimeMeetingBinding.floatingSpeakerView
            .setViewSize(attendeeAdapter.getGallerySpeakerViewSize())
        chimeMeetingBinding.activeSpeakerView.setFloatingSpeakerView(
            chimeMeetingBinding.floatingSpeakerView,
            meetingViewBinder
        )
        chimeMeetingBinding.attendeesView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // Scroll state changes are reported together with the current view type, so
                // listeners can react differently in gallery and speaker layouts.
                for (listener in listeners) {
                    listener.onAttendeesScrollState(currentViewType, newState)
                }
            }
        })
        // Only full data-set changes (onChanged) trigger the callback; item-range notifications do
        // not.
        attendeeAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // Posting defers the listeners until the adapter has finished its current
                // notification pass.
                AndroidUtil.handler.post {
                    for (listener in listeners) {
                        listener.onAttendeesViewTypeChanged()
                    }
                }
            }
        })
    }

    override fun onChildViewAdded(parent: View, child: View) {
        chimeMeetingBinding.meetingInfoView.visibility = View.VISIBLE
    }

    override fun onChildViewRemoved(parent: View, child: View) {
        // Any removal hides the container, even if other children remain in it.
        chimeMeetingBinding.meetingInfoView.visibility = View.GONE
    }

    /**
     * Applies the current view type to the attendee RecyclerView. Listeners are told about the
     * screen-sharing state first, then the constraint layout params are set, then the adapter
     * switches mode.
     */
    private fun updateAttendeesViewType() {
        val isScreenSharingEnabled = isActiveScreenSharing()
        updateScreenOrientation(isScreenSharingEnabled)
        val params =
            chimeMeetingBinding.attendeesView.layoutParams as ConstraintLayout.LayoutParams
        // In gallery view, width and height of 0 mean match-constraints, so the list fills its
        // constrained area from the top-left corner.
        if (currentViewType == ViewType.GALLERY_VIEW) {
            params.verticalBias = 0.0f
            params.horizontalBias = 0.0f
            params.height = 0
            params.width = 0
        } else {
            // In speaker view the list wraps its content and sits at the bottom. It is pushed to
            // the right edge while screen sharing is active and to the left edge otherwise.
            params.verticalBias = 1.0f
            params.horizontalBias = if (isScreenSharingEnabled) 1.0f else 0.0f
            params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
        }

        chimeMeetingBinding.attendeesView.layoutParams = params
        attendeeAdapter.switchViewType(currentViewType)
        // While screen sharing is active, the adapter is told to show only the active speaker,
        // leaving room for the shared content.
        attendeeAdapter.showOnlyActiveSpeaker(isScreenSharingEnabled)
    }

    /**
     * Chooses whom to show in the active speaker area. In gallery view only a current active
     * speaker whose tile is visible in the adapter qualifies. In speaker view the order is pinned,
     * active, previous, then the selected attendee; for example, with A pinned and B speaking, A
     * is shown.
     */
    override fun updateActiveSpeakerView(activeSpeakerData: MeetingActivityViewMvx.ActiveSpeakerData) {
        val chimeAttendeeToShow = when (currentViewType) {
            ViewType.GALLERY_VIEW -> when {
                !activeSpeakerData.hasActiveSpeaker() -> null
                attendeeAdapter.getItemVisibility(
                    activeSpeakerData.activeSpeaker!!.attendeeId
                ) == View.VISIBLE -> activeSpeakerData.activeSpeaker
                else -> null
            }

            ViewType.SPEAKER_VIEW -> when {
                activeSpeakerData.hasPinnedAttendee() -> activeSpeakerData.pinnedAttendee
                activeSpeakerData.hasActiveSpeaker() -> activeSpeakerData.activeSpeaker
                activeSpeakerData.hasPreviousSpeaker() -> activeSpeakerData.previousSpeaker
                else -> activeSpeakerData.selAttendee
            }
        }

        // Screen sharing takes precedence over the speaker video and returns early. This branch is
        // reachable only in speaker view, because isActiveScreenSharing requires it.
        if (isActiveScreenSharing()) {
            val activeScreenSharing = meetingViewBinder
                .getVideoTiles(MeetingViewBinder.VideoPriority.CONTENT)
                .filter { it.isActive }
            // With several active content tiles, the content belonging to the chosen attendee is
            // shown, if there is one. With a single tile, that tile is shown whoever is speaking.
            if (activeScreenSharing.size > 1) {
                if (chimeAttendeeToShow != null) {
                    meetingViewBinder.findActiveVideo(
                        chimeAttendeeToShow.attendeeId,
                        MeetingViewBinder.VideoPriority.CONTENT
                    )?.let {
                        chimeMeetingBinding.activeSpeakerView.showScreenSharing(
                            it,
                            meetingViewBinder
                        )
                    }
                }
            } else {
                chimeMeetingBinding.activeSpeakerView.showScreenSharing(
                    activeScreenSharing.first(),
                    meetingViewBinder
                )
            }
            chimeMeetingBinding.activeSpeakerView.visibility = View.VISIBLE
            // Shadows are drawn behind the controls only while a video is actually rendered, which
            // keeps the controls readable over video.
            showControlsShadowing(chimeMeetingBinding.activeSpeakerView.hasScreenSharingVideo())
            return
        }

        if (chimeAttendeeToShow != null) {
            chimeMeetingBinding.activeSpeakerView.visibility = View.VISIBLE
            // In gallery view the speaker appears as a floating tile; in speaker view it fills the
            // main area.
            when (currentViewType) {
                ViewType.GALLERY_VIEW -> chimeMeetingBinding.activeSpeakerView
                    .showFloatingActiveSpeaker(
                        chimeAttendeeToShow,
                        meetingViewBinder
                    )
                ViewType.SPEAKER_VIEW -> chimeMeetingBinding.activeSpeakerView
                    .showActiveSpeaker(chimeAttendeeToShow, meetingViewBinder)
            }
        } else {
            // With nobody to show, the area is hidden and its video binding is cleared through the
            // binder.
            chimeMeetingBinding.activeSpeakerView.visibility = View.GONE
            chimeMeetingBinding.activeSpeakerView.clearView(meetingViewBinder)
        }
        showControlsShadowing(chimeMeetingBinding.activeSpeakerView.hasActiveSpeakerVideo())
    }

    /**
     * Maps a popup id to the matching listener callback. Ids not listed here are ignored.
     */
    private fun onMenuClicked(menuItemID: Int) {
        when (menuItemID) {
            MENU_MEETING_INFO -> {
                for (listener in listeners) {
                    listener.onInfoClicked()
                }
            }
            MENU_SHARE_MEETING -> {
                for (listener in listeners) {
                    listener.onShareMeetingClicked()
                }
            }
            MENU_SWITCH_CAMERA -> {
                for (listener in listeners) {
                    listener.onSwitchCameraClicked()
                }
            }
            MENU_LOCK_MEETING -> {
                for (listener in listeners) {
                    listener.onLockMeetingClicked()
                }
            }
            MENU_UNLOCK_MEETING -> {
                for (listener in listeners) {
                    listener.onUnlockMeetingClicked()
                }
            }
            MENU_SWITCH_AUDIO -> {
                for (listener in listeners) {
                    listener.onSwitchAudioClicked()
                }
            }
            MENU_LOCK_SCREEN_SHARING -> {
                for (listener in listeners) {
                    listener.onLockScreenSharingClicked()
                }
            }
            MENU_UNLOCK_SCREEN_SHARING -> {
                for (listener in listeners) {
                    listener.onUnlockScreenSharingClicked()
                }
            }
            MENU_ENABLE_VOICE_FOCUS -> {
                for (listener in listeners) {
                    listener.onEnableVoiceFocusClicked()
                }
            }
        }
    }

    /**
     * Top and bottom shadows always share the same visibility.
     */
    private fun showControlsShadowing(show: Boolean) {
        chimeMeetingBinding.topControlsShadow.visibility = if (show) View.VISIBLE else View.GONE
        chimeMeetingBinding.bottomControlsShadow.visibility = if (!show) View.GONE else View.VISIBLE
    }

    /**
     * The isShowing checks make repeated calls harmless, so the controller can call this on every
     * state change.
     */
    override fun progressDialog(show: Boolean) {
        if (show) {
            if(!progressDialog.isShowing) {
                progressDialog.show()
            }
        } else {
            if(progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    override fun updateAttendee(attendee: RosterAttendee) {
        attendeeAdapter.updateItem(attendee)
    }

    override fun refreshAttendees(attendees: Collection<RosterAttendee>) {
        attendeeAdapter.refreshData(attendees)
    }

    override fun shouldHideContextMenu(): Boolean = attendeeAdapter.shouldHideContextMenu()

    /**
     * Tiles are refreshed before the layout is reapplied, so showOnlyActiveSpeaker and
     * switchViewType work on current video data.
     */
    override fun updateAttendeeVideos() {
        attendeeAdapter.updateVideos()
        updateAttendeesViewType()
    }

    private fun updateScreenOrientation(enableScreenSharing: Boolean) {
        for (listener in listeners) {
            listener.onUpdateScreenOrientation(enableScreenSharing)
        }
    }

    /**
     * True only in speaker view with at least one active content video. Gallery view never enters
     * the screen-sharing path.
     */
    private fun isActiveScreenSharing(): Boolean {
        return currentViewType == ViewType.SPEAKER_VIEW &&
            meetingViewBinder.getActiveVideoCount(MeetingViewBinder.VideoPriority.CONTENT) > 0
    }

    override fun onGridClicked() {
        currentViewType = ViewType.GALLERY_VIEW
        // Existing video bindings are dropped before the layout changes, so tiles are rebound in
        // the new mode.
        meetingViewBinder.removeAllViews()
        updateAttendeesViewType()
    }

    override fun onSpeakerViewClicked() {
        currentViewType = ViewType.SPEAKER_VIEW
        meetingViewBinder.removeAllViews()
        updateAttendeesViewType()
    }

    override fun updateAudioRouteText(routeText: String) {
        menuPopup.changeMenuText(routeText, MENU_SWITCH_AUDIO)
    }

    /**
     * The switch-camera item is visible only while the local video runs, and the bottom bar video
     * icon follows the same flag.
     */
    override fun onVideoStarted(videoStarted: Boolean) {
        menuPopup.changeMenuVisibility(videoStarted, MENU_SWITCH_CAMERA)
        chimeMeetingBinding.meetingBottomControlsView.updateVideoIcon(videoStarted)
    }

    /**
     * enable is passed as the moderator flag and isMeetingLocked as the locked state of this menu
     * pair. The same mapping applies to screen-sharing locking below.
     */
    override fun updateLockMeetingMenu(enable: Boolean, isMeetingLocked: Boolean, success: Boolean) {
        lockUnlockMenu(
            enable,
            isMeetingLocked,
            success,
            MENU_LOCK_MEETING,
            MENU_UNLOCK_MEETING
        )
    }

    override fun updateLockScreenSharingMenu(enable: Boolean, isMeetingLocked: Boolean, success: Boolean) {
        lockUnlockMenu(
            enable,
            isMeetingLocked,
            success,
            MENU_LOCK_SCREEN_SHARING,
            MENU_UNLOCK_SCREEN_SHARING
        )
    }

    /**
     * Updates visibility and enabled state of the lock/unlock menu items
     * for meeting or screen sharing
     */
    private fun lockUnlockMenu(
        isModerator: Boolean, //check if attendee is a moderator or not
        isMenuLocked: Boolean, //check is menu locked
        serverResponse: Boolean, //get server response
        menuLockId: Int, //lock menu id
        menuUnlockId: Int //unlock menu id
    ) {
        // Exactly one of the pair is visible, and only for a moderator. For example, a moderator
        // with an unlocked meeting sees only "lock".
        menuPopup.changeMenuVisibility(isModerator && !isMenuLocked, menuLockId)
        menuPopup.changeMenuVisibility(isModerator && isMenuLocked, menuUnlockId)
        // For non-moderators both items are hidden already, so their enabled state is left
        // unchanged.
        if (!isModerator) {
            return
        }
        // The visible item is enabled or disabled according to serverResponse, so it can be greyed
        // out while a server response is negative or pending.
        if (!isMenuLocked) {
            menuPopup.setEnabledMenu(menuLockId, serverResponse)
        } else {
            menuPopup.setEnabledMenu(menuUnlockId, serverResponse)
        }
    }


    /**
     * The popup is anchored to the view that was tapped.
     */
    override fun onMoreClicked(v: View) {
        menuPopup.show(v)
    }

    override fun updateRecordingState(enable: Boolean) {
        chimeMeetingBinding.meetingBottomControlsView.updateRecordingStateEnabled(enable)
    }

    override fun updateRecordingStartedByMe(recordingStartedByMe: Boolean, unknownState: Boolean) {
        chimeMeetingBinding.meetingBottomControlsView.updateRecordingStartedByMe(
            recordingStartedByMe,
            unknownState
        )
    }

    override fun updateMicIcon(isMuted: Boolean) {
        chimeMeetingBinding.meetingBottomControlsView.updateMicIcon(isMuted)
    }

    override fun onGroupClicked() {
        for (listener in listeners) {
            listener.onGroupClicked()
        }
    }

    override fun onChatClicked() {
        for (listener in listeners) {
            listener.onChatClicked()
        }
    }

    override fun onMicClicked() {
        for (listener in listeners) {
            listener.onMicClicked()
        }
    }

    override fun onVideoClicked() {
        for (listener in listeners) {
            listener.onVideoClicked()
        }
    }

    override fun onEndMeetingClicked() {
        for (listener in listeners) {
            listener.onEndMeetingClicked()
        }
    }

    override fun onScreenShareClicked() {
        for (listener in listeners) {
            listener.onScreenShareClick()
        }
    }

    override fun onRecordMeetingClicked() {
        for (listener in listeners)
            listener.onRecordMeetingClicked()
    }

    override fun enableVoiceFocusMenu(enable: Boolean) {
        // When voice focus is on, the item offers to disable it; when it is off, the item offers
        // to enable it. The same menu id is used in both cases.
        val string: String = if (enable) {
            AndroidUtil.getResources().getString(R.string.chime_meeting_disable_voice_focus)
        } else {
            AndroidUtil.getResources().getString(R.string.chime_meeting_enable_voice_focus)
        }

        menuPopup.changeMenuText(string, MENU_ENABLE_VOICE_FOCUS)
    }

    override fun updateUnreadChatMessagesCount(unreadMessagesCount: Int) {
        // The count is passed straight to the top bar, which renders the unread badge.
        chimeMeetingBinding.meetingTopControlsView.updateUnreadMessages(unreadMessagesCount)
    }
}
