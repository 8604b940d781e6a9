/*
 * Runs the in-meeting screen. It forwards what the user does to the shared MeetingController,
 * ModeratorControlsHandler and ChimeMeetingHandler, and it redraws MeetingActivityViewMvx when the
 * controller's observable state changes. onCreate builds the view and the moderator handler. It
 * then either starts a session from the intent's setup or resumes the one the controller already
 * holds, and it hooks observers for mute, video, attendees, audio focus, recording, audio device,
 * voice focus and chat. The lock actions update the menu before the server replies, then confirm
 * it on success or revert it on failure. Screen orientation is worked out again from the view type
 * and the content video count each time the activity resumes or an overlay closes.
 */
package cz.dorvezo.softphone.chime

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.adapter.ChimeAudioRouteDialogFragment
import cz.dorvezo.softphone.chime.controller.AttendeesUpdateInfo
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.controller.RecordingInfo
import cz.dorvezo.softphone.chime.data.AudioFocusInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.fragment.ChimeConversationFragment
import cz.dorvezo.softphone.chime.fragment.LeaveMeetingFragment
import cz.dorvezo.softphone.chime.fragment.MeetingInfoFragment
import cz.dorvezo.softphone.chime.fragment.MeetingParticipantsFragment
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.handler.ModeratorControlsHandler
import cz.dorvezo.softphone.chime.interfaces.OnCancelListener
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.MeetingActivityViewMvx
import cz.dorvezo.softphone.chime.mvxview.MeetingActivityViewMvxImpl
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.ViewType
import cz.dorvezo.softphone.chime.utils.getAggregatedMeetingInfo
import cz.dorvezo.softphone.chime.utils.getAudioDeviceName
import cz.dorvezo.softphone.chime.utils.showMeetingTerminateReason
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.util.Permissions
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.Util
import cz.dorvezo.util.ViewUtil

/**
 * Serves as the listener for the view, the controller, the leave dialog, dismiss and cancel
 * events, and the audio route picker, so nearly every callback on this screen ends up in this
 * class.
 */
class MeetingActivity : cz.dorvezo.app.Activity(), MeetingActivityViewMvx.Listener,
    MeetingController.Listener, LeaveMeetingFragment.Listener, OnDismissListener, OnCancelListener,
    ChimeAudioRouteDialogFragment.Listener {

    companion object {
        val LOG = Log(MeetingActivity::class.java)
        const val EXTRA_MEETING_INITIAL_SETUP = "extra_meeting_initial_setup"
        const val ACTION_CHIME_MESSAGE = "cz.dorvezo.softphone.CHIME_MESSAGE"
        const val MIME_TYPE = "text/plain"
        const val REQUEST_THRESH_HOLD = 10 * 1000
    }

    private lateinit var meetingActivityViewMvx: MeetingActivityViewMvx
    private lateinit var moderatorControlsHandler: ModeratorControlsHandler
    /**
     * Both handles are shared singletons, so the session can outlive this activity; that is why
     * onCreate checks isInMeeting before starting a new one.
     */
    private val meetingHandler = ChimeMeetingHandler.instance
    private val meetingController = MeetingController.instance
    /**
     * Holds the latest focus change so updateActiveSpeakerView can rebuild the speaker panel from
     * any caller, not only from the focus observer.
     */
    private var currentAudioFocus = AudioFocusInfo(null, null)

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        val initMeetingSession =
            intent.getParcelableExtra<MeetingSessionSetUp>(EXTRA_MEETING_INITIAL_SETUP)
        meetingActivityViewMvx = MeetingActivityViewMvxImpl(
            layoutInflater, savedState, null, meetingController, initMeetingSession?.meetingRoom?.personal ?: false, this
        )
        moderatorControlsHandler = ModeratorControlsHandler(
            meetingController, MeetingActivityErrorClosure(this),
            MeetingActivityProgressDialogClosure(this)
        )

        // Init session only if current session is not already initialised.
        if (meetingController.isInMeeting().value != true) {
            initSession(initMeetingSession)
        } else {
            // onResume calls resumeSession again, so on this path the controller sees it twice
            // during start-up.
            meetingController.resumeSession(this)
        }

        meetingActivityViewMvx.registerListener(this)
        setContentView(meetingActivityViewMvx.rootView)

        // Seeds the view from state the controller already holds, so an activity created for an
        // ongoing meeting shows the roster and lock menus at once instead of waiting for the next
        // change.
        meetingActivityViewMvx.refreshAttendees(meetingController.currentRosterList)
        meetingController.meetingRoom.value?.let { meeting ->
            updateLockMeetingMenu(meeting.myRole, meeting.lockedMeetingSession, true)
            updateLockScreenSharingMenu(meeting.myRole, meeting.lockedScreenSharing, true)
        }
        meetingController.isMicMuted()
            .observe(this, MeetingActivityMicMutedClosure(this))
        meetingController.isVideoOn()
            .observe(this, MeetingActivityVideoOnClosure(this))
        meetingController.changedAttendees
            .observe(this, MeetingActivityChangedAttendeesClosure(this))
        meetingController.changedVideoTiles
            .observe(this, MeetingActivityChangedVideoTilesClosure(this))
        meetingController.audioFocus
            .observe(this, MeetingActivityAudioFocusClosure(this))
        meetingController.recordingStatus
            .observe(this, MeetingActivityRecordingStatusClosure(this))
        // Any change of media device type only schedules the delayed audio route label refresh in
        // onMediaDeviceChanged.
        meetingController.mediaDeviceType.observe(this) {
            onMediaDeviceChanged()
        }
        meetingController.isVoiceFocusEnabled()
            .observe(this, MeetingActivityVoiceFocusClosure(this))
        // The message list itself is ignored; only the unread counter is recomputed on every
        // change.
        meetingController.chimeChatStorage.getChatMessages().observe(this) {
            updateUnreadMessagesCount()
        }

        Utils.setExcludeFromRecents(this, false)
        window.navigationBarColor = AndroidUtil.getColor(R.color.chime_home_bg_color)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the current view layout under "view_type"; the same savedState Bundle is passed to
        // the view constructor in onCreate.
        outState.putSerializable(
            "view_type",
            meetingActivityViewMvx.currentViewType
        )
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A chat notification intent that reaches the running activity opens the chat sheet; other
        // actions are ignored.
        if (intent.action == ACTION_CHIME_MESSAGE) {
            showChatView()
        }
    }

    private fun initSession(meetingSetUp: MeetingSessionSetUp?) {
        // Without a setup there is nothing to join, so the error is logged and the screen closes
        // without touching the controller.
        if (meetingSetUp == null) {
            LOG.error("Not able to init meeting session as missing setup.")
            finish()
            return
        }
        meetingController.initSession(meetingSetUp, this)
    }

    /**
     * Shared exit path: the controller ends the session first, and then the activity finishes.
     * Leave, remote termination, audio loss and end-for-all all come here.
     */
    private fun endMeeting() {
        meetingController.endMeeting()
        finish()
    }

    override fun onMicMutedByModerator() {
        ToastUtil.longToast(R.string.chime_meeting_mic_muted_moderator)
    }

    override fun onCameraDisabledByModerator() {
        ToastUtil.longToast(R.string.chime_meeting_camera_disabled_moderator)
    }

    override fun onSelfRoleChanged(role: UserRole) {
        // Assumes recordingStatus already holds a value; the non-null assertion throws if it is
        // still unset. The recording display is refreshed because the stop or record options
        // depend on the role.
        updateRecordingDisplay(meetingController.recordingStatus.value!!)
        ToastUtil.longToast(
            if (role == UserRole.MODERATOR) {
                R.string.chime_meeting_assigned_moderator_access
            } else {
                R.string.chime_meeting_revoked_moderator_access
            }
        )
    }

    override fun onEndMeetingRequestReceived(
        byName: String, role: String, byModerator: Boolean, messageResId: Int
    ) {
        // The reason is shown before endMeeting finishes the activity, so the user learns why they
        // were removed.
        showMeetingTerminateReason(byName, role, byModerator, messageResId)
        endMeeting()
    }

    override fun onAudioSessionStarted() {
        updateActiveSpeakerView()
    }

    override fun onAudioSessionStopped() {
        // Losing the audio session is treated as fatal for the meeting.
        ToastUtil.longToast(R.string.chime_meeting_audio_session_dropped)
        endMeeting()
    }

    override fun onBackPressed() {
        // Back first closes the meeting info panel if it is open; only when nothing was removed
        // does the default back behaviour run.
        if (!onCancelClicked()) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        meetingController.resumeSession(this)
        // Orientation is recomputed here because onUpdateScreenOrientation ignores requests while
        // the activity is not resumed.
        updateScreenOrientation()
    }

    override fun onStop() {
        super.onStop()
        // Pauses the shared session whenever the screen is no longer visible; onResume resumes it.
        meetingController.pauseSession()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Views are detached only while a meeting is still active, so they are not left bound to a
        // destroyed activity.
        if (meetingController.isInMeeting().value == true) {
            meetingController.removeAllViews()
        }
    }

    override fun onError() {
        ToastUtil.longToast(R.string.chime_meeting_start_error)
        finish()
    }

    override fun onThemed() {
        setStatusBarColor(AndroidUtil.getColor(R.color.chime_home_bg_color))
    }

    /**
     * Observes [MeetingController.isMicMuted].
     */
    internal fun onMicMuted(isMuted: Boolean) {
        meetingActivityViewMvx.updateMicIcon(isMuted)
    }

    /**
     * Observes [MeetingController.isVideoOn].
     */
    internal fun onVideoStarted(state: Boolean) {
        meetingActivityViewMvx.onVideoStarted(state)
    }

    /**
     * Applies attendee or video state changes to the view.
     */
    internal fun updateAttendeesDisplay(changedInfo: AttendeesUpdateInfo) {
        when (changedInfo.updateType) {
            AttendeesUpdateInfo.Update.ATTENDEE -> {
                // The helper redraws each given attendee found in the roster map. When the flag is
                // set it also refreshes the speaker panel once per attendee, so three pinned ids
                // cause three refreshes.
                val notifyAttendees = { attendees: Set<String>, updateActiveSpeaker: Boolean ->
                    attendees.forEach { id ->
                        meetingController.currentRosterMap[id]?.let {
                            meetingActivityViewMvx.updateAttendee(it)
                        }
                        if (updateActiveSpeaker) {
                            updateActiveSpeakerView()
                        }
                    }
                }
                if (changedInfo.hasPinned()) {
                    notifyAttendees.invoke(changedInfo.pinned, true)
                }
                // Changed attendees are redrawn without a speaker panel refresh; pinned ones above
                // also get one, because pinning moves who is shown as main.
                if (changedInfo.hasChanged()) {
                    notifyAttendees.invoke(changedInfo.changed, false)
                    changedInfo.changed.forEach {
                        meetingController.currentRosterMap[it]?.let { attendee ->
                            meetingActivityViewMvx.updateAttendee(attendee)
                        }
                    }
                }

                // Joins or departures change the list shape, so the whole roster is rebound. An
                // open context menu is closed if the view reports it should be hidden, for example
                // because its target is gone.
                if (changedInfo.hasAdded() || changedInfo.hasRemoved()) {
                    meetingActivityViewMvx.refreshAttendees(meetingController.currentRosterList)
                    if (meetingActivityViewMvx.shouldHideContextMenu()) {
                        closeContextMenu()
                    }
                }
            }
            AttendeesUpdateInfo.Update.VIDEO_STATE -> {
                // Any video tile change rebinds the video views and the speaker panel, since the
                // active speaker tile may now have or lose video.
                if (changedInfo.hasChanged() || changedInfo.hasAdded() || changedInfo.hasRemoved()) {
                    meetingActivityViewMvx.updateAttendeeVideos()
                    updateActiveSpeakerView()
                }
            }
            else -> {}
        }
    }

    /**
     * Updates the attendees gaining and losing audio focus.
     */
    internal fun updateAudioFocusDisplay(audioFocusInfo: AudioFocusInfo) {
        // Cached before the redraws so that updateActiveSpeakerView, called at the end, reads this
        // new focus.
        currentAudioFocus = audioFocusInfo

        // Both the newly focused and the previously focused attendee are redrawn, so the highlight
        // moves from one to the other. Null or empty ids are skipped.
        if (audioFocusInfo.focusedId.isNullOrEmpty().not()) {
            meetingController.currentRosterMap[audioFocusInfo.focusedId]?.let {
                meetingActivityViewMvx.updateAttendee(it)
            }
        }

        if (audioFocusInfo.previousFocusedId.isNullOrEmpty().not()) {
            meetingController.currentRosterMap[audioFocusInfo.previousFocusedId]?.let {
                meetingActivityViewMvx.updateAttendee(it)
            }
        }
        updateActiveSpeakerView()
    }

    private fun updateActiveSpeakerView() {
        // Nothing is drawn until the local attendee is known; this early return is what lets
        // selfAttendee be asserted non-null below.
        if (meetingController.selfAttendee == null) {
            return
        }
        // A null or unknown focus id yields a null speaker, which ActiveSpeakerData accepts.
        val activeSpeaker = meetingController.currentRosterMap[currentAudioFocus.focusedId]
        val previousSpeaker =
            meetingController.currentRosterMap[currentAudioFocus.previousFocusedId]
        // Only the first pinned attendee in roster order is passed, even if more than one is
        // pinned.
        val pinnedAttendee = meetingController.currentRosterList.firstOrNull { it.isPinned }

        meetingActivityViewMvx.updateActiveSpeakerView(
            MeetingActivityViewMvx.ActiveSpeakerData(
                activeSpeaker, previousSpeaker, pinnedAttendee,
                meetingController.selfAttendee!!
            )
        )
    }

    override fun onGroupClicked() {
        showParticipantsListView()
    }

    override fun onInfoClicked() {
        showInfoView()
    }

    override fun onEnableVoiceFocusClicked() {
        meetingController.toggleVoiceFocus()
    }

    override fun onSwitchCameraClicked() {
        meetingController.switchCamera()
    }

    override fun onSwitchAudioClicked() {
        // With three or more routes a picker dialog lets the user choose one by index through
        // onAudioRouteChangeRequest. With two or fewer, switchAudio() is called with no index.
        if (meetingController.audioRoutes.size > 2) {
            ChimeAudioRouteDialogFragment().apply {
                setAudioRouteController(meetingController)
            }.show(supportFragmentManager, "ChimeAudioRouteDialogFragment")
        } else {
            meetingController.switchAudio()
        }
    }

    override fun onAudioRouteChangeRequest(audioRouteIndex: Int) {
        meetingController.switchAudio(audioRouteIndex)
    }

    override fun onShareMeetingClicked() {
        // Sharing does nothing until the meeting room is loaded; the shared text is the room's
        // aggregated info as plain text.
        meetingController.meetingRoom.value?.let { chimeMeetingRoom ->
            Util.shareFile(
                this as Activity, Util.ShareFileRequest.Builder()
                    .setExtra(chimeMeetingRoom.getAggregatedMeetingInfo())
                    .setTitle(getString(R.string.share))
                    .setMimeType(MIME_TYPE)
                    .setSubject(getString(R.string.chime_meeting_share_meeting_room_info))
                    .build()
            )
        }
    }

    private fun updateScreenOrientation() {
        // Landscape is requested only in speaker view while at least one CONTENT priority video is
        // active. For example, gallery view, or speaker view with zero content videos, gives
        // portrait.
        onUpdateScreenOrientation(
            meetingActivityViewMvx.currentViewType == ViewType.SPEAKER_VIEW
                    && meetingController.getActiveVideoCount(
                MeetingViewBinder.VideoPriority.CONTENT
            ) > 0
        )
    }

    override fun onUpdateScreenOrientation(landscapeOrientationRequested: Boolean) {
        // Calls made while paused are dropped; onResume recomputes, so the last state still
        // applies once visible.
        if (!isActivityResumed) {
            return
        }
        if (landscapeOrientationRequested) {
            // The orientation is assigned only when it differs, so a repeated request leaves the
            // current one in place.
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        } else {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    override fun onAttendeesScrollState(viewType: ViewType, newState: Int) {
        // Scrolling the gallery changes which tiles are visible, so the speaker panel is rebuilt;
        // scrolling in other view types is ignored.
        if (viewType == ViewType.GALLERY_VIEW) {
            updateActiveSpeakerView()
        }
    }

    override fun onAttendeesViewTypeChanged() {
        updateActiveSpeakerView()
    }

    override fun onChatClicked() {
        showChatView()
    }

    override fun onScreenShareClick() {
        // Screen sharing is not implemented.
    }

    override fun onMicClicked() {
        meetingController.toggleMute()
    }

    override fun onLockMeetingClicked() {
        lockMeeting(true)
    }

    override fun onUnlockMeetingClicked() {
        lockMeeting(false)
    }

    override fun onLockScreenSharingClicked() {
        lockScreenSharing(true)
    }

    override fun onUnlockScreenSharingClicked() {
        lockScreenSharing(false)
    }

    override fun onVideoClicked() {
        // Video is toggled only after every camera permission in the request is granted; on denial
        // nothing changes.
        Permissions.CAMERA.request { result ->
            if (result.allGranted()) {
                meetingController.toggleVideo()
            }
        }
    }

    override fun onEndMeetingClicked() {
        LeaveMeetingFragment().show(supportFragmentManager, "LeaveMeetingFragment")
    }

    override fun onRecordMeetingClicked() {
        meetingController.toggleRecording()
    }

    override fun onCancelClicked(): Boolean {
        // Orientation is recomputed first because showInfoView forces portrait while the panel is
        // open.
        updateScreenOrientation()
        val fragment = supportFragmentManager.findFragmentById(R.id.meeting_info_view)
        var removed = false
        fragment?.let {
            supportFragmentManager.beginTransaction().apply {
                remove(it)
                commit()
            }
            removed = true
        }
        // The true result tells onBackPressed that the back press was used to close the info
        // panel.
        return removed
    }

    override fun onDismiss() {
        updateScreenOrientation()
    }

    override fun onLeaveMeetingClicked() {
        val recordingInfo = meetingController.recordingStatus.value
        // If a recording started by this user is running, leaving first asks for confirmation.
        // Recordings by others, or no recording, end the meeting at once.
        if (recordingInfo?.isRecordingActive == true && recordingInfo.isCurrentUser) {
            showRecordingInProgress()
        } else {
            endMeeting()
        }
    }

    override fun onEndMeetingForAllClicked() {
        // The other attendees are told by data message, and the server is asked to terminate.
        // endMeeting then runs right away without waiting for the termination callback.
        meetingController.dataMessageHandler.sendTerminateMeetingMessage()
        meetingHandler.terminateMeeting(
            meetingController.meetingId,
            MeetingActivityOnEndMeetingForAllClickedClosure
        )
        endMeeting()
    }

    override fun onMeetingLocked(role: UserRole, lock: Boolean) {
        updateLockMeetingMenu(role, lock, true)
    }

    override fun onScreenSharingSessionLocked(role: UserRole, lock: Boolean) {
        updateLockScreenSharingMenu(role, lock, true)
    }

    override fun onMuteMicClicked(attendeeId: String) {
        moderatorControlsHandler.mute(attendeeId)
    }

    override fun onDisableCameraClicked(attendeeId: String) {
        moderatorControlsHandler.disableCamera(attendeeId)
    }

    override fun onAssignModeratorClicked(attendeeId: String) {
        moderatorControlsHandler.assignModerator(
            meetingController.meetingRoom.value,
            attendeeId
        )
    }

    override fun onUnAssignModeratorClicked(attendeeId: String) {
        moderatorControlsHandler.unAssignModerator(
            meetingController.meetingRoom.value, attendeeId
        )
    }

    override fun onKickUserClicked(attendeeId: String) {
        moderatorControlsHandler.kickAttendee(attendeeId)
    }

    override fun onPinAttendeeClicked(attendeeId: String, togglePin: Boolean) {
        meetingController.pinAttendee(attendeeId, togglePin)
    }

    /**
     * Callback of [ModeratorControlsHandler].
     */
    internal fun progressDialog(show: Boolean) {
        meetingActivityViewMvx.progressDialog(show)
    }

    /**
     * Callback of [ModeratorControlsHandler].
     */
    internal fun onError(info: StatusInfo) {
        // The progress dialog is always hidden. A toast appears only on failure, using the
        // server's message when it is not empty and a generic moderator error otherwise.
        progressDialog(false)
        if (!info.success) {
            if (info.message.isNotEmpty()) {
                ToastUtil.longToast(info.message)
            } else {
                ToastUtil.longToast(R.string.chime_meeting_moderator_access_error)
            }
        }
    }

    private fun showInfoView() {
        val infoFragment = MeetingInfoFragment()

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.meeting_info_view, infoFragment)
            // The orientation is fixed to portrait once the info fragment is actually in place,
            // not when the transaction is built.
            runOnCommit {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            commit()
        }
    }

    private fun showChatView() {
        val chatViewFragment: ChimeConversationFragment = ChimeConversationFragment()
        chatViewFragment.arguments = Bundle().apply {
            // The chat fragment receives the meeting id under "meeting_id" in its arguments.
            putLong("meeting_id", meetingController.meetingId)
        }
        chatViewFragment.show(
            supportFragmentManager,
            "ChimeConversationFragment"
        )
    }

    private fun showParticipantsListView() {
        // With an empty roster the participants sheet is not opened at all.
        if (meetingController.currentRosterList.isNotEmpty()) {
            MeetingParticipantsFragment().show(
                supportFragmentManager, "MeetingParticipantsFragment"
            )
        }
    }

    /**
     * Updates the recording indicator from [info].
     */
    internal fun updateRecordingDisplay(info: RecordingInfo) {
        when (info.status) {
            // Starting passes true as the second argument, unlike Running. Every other status
            // falls to the else branch, which redraws based on whether the user is owner or
            // moderator.
            RecordingStatus.Starting -> {
                meetingActivityViewMvx.updateRecordingStartedByMe(
                    info.isCurrentUser, true
                )
            }
            RecordingStatus.Running -> {
                meetingActivityViewMvx.updateRecordingStartedByMe(info.isCurrentUser)
            }
            else -> {
                meetingActivityViewMvx.updateRecordingState(
                    meetingController.isCurrentUserOwnerOrModerator()
                )
            }
        }
    }

    private fun showRecordingInProgress() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.chime_meeting_recording_in_progress)
        builder.setMessage(R.string.chime_meeting_recording_in_progress_msg)
        // Leave ends the meeting; cancel only dismisses the dialog and the recording keeps
        // running.
        builder.setPositiveButton(R.string.leave) { _, _ -> endMeeting() }
        builder.setNegativeButton(android.R.string.cancel, null)
        val dialog = builder.create()
        ViewUtil.setDialogShowListener(dialog)
        dialog.show()
    }

    private fun onMediaDeviceChanged() {
        // Update the audio route text after a short delay.
        AndroidUtil.handler.postDelayed({
            val message = getAudioDeviceName(meetingController.inactiveAudioRoute).let {
                if (it.isNotEmpty()) {
                    getString(R.string.chime_meeting_meeting_switch_audio_to, it)
                } else {
                    getString(R.string.chime_meeting_meeting_switch_audio)
                }
            }
            meetingActivityViewMvx.updateAudioRouteText(message)
        }, 900)
    }

    /**
     * Does nothing if the room is not loaded yet. The menu state is otherwise applied before the
     * server replies and settled by one of the two local callbacks.
     */
    private fun lockMeeting(lock: Boolean) {
        meetingController.meetingRoom.value?.let { meetingSession ->

            fun onError(statusInfo: StatusInfo) {
                // Temporary change if failed, revert back
                updateLockMeetingMenu(meetingSession.myRole, !lock, true)
            }

            fun onSuccess(updatedRoom: ChimeMeetingRoom) {
                // Only after the server accepts is the change broadcast to the other attendees and
                // the updated room stored in the controller.
                meetingController.dataMessageHandler.sendMeetingLockedMessage(lock)
                updateLockMeetingMenu(meetingSession.myRole, lock, true)
                meetingController.updateMeetingRoom(updatedRoom)
            }

            // Temporary change of menu state until its update from server.
            updateLockMeetingMenu(meetingSession.myRole, lock, false)
            meetingHandler.updateMeeting(
                meetingSession.id, arrayOf(FieldChange("lockedMeetingSession", Json(lock))),
                meetingSession.version, -1, ::onError, ::onSuccess
            )
        }
    }

    private fun lockScreenSharing(lock: Boolean) {
        meetingController.meetingRoom.value?.let { meetingSession ->

            fun onError(statusInfo: StatusInfo) {
                // Temporary change if failed, revert back
                updateLockScreenSharingMenu(meetingSession.myRole, !lock, true)
            }

            fun onSuccess(updatedRoom: ChimeMeetingRoom) {
                // Only after the server accepts is the change broadcast to the other attendees and
                // the updated room stored in the controller.
                meetingController.dataMessageHandler.sendScreenSharingLockedMessage(lock)
                updateLockScreenSharingMenu(meetingSession.myRole, lock, true)
                meetingController.updateMeetingRoom(updatedRoom)
            }

            // Temporary change of menu state until its update from server.
            updateLockScreenSharingMenu(meetingSession.myRole, lock, false)
            meetingHandler.updateMeeting(
                meetingSession.id, arrayOf(FieldChange("lockedScreenSharingSession", Json(lock))),
                meetingSession.version, -1,
                ::onError, ::onSuccess
            )
        }
    }

    private fun updateLockMeetingMenu(
        self: UserRole, lockMeeting: Boolean, serverResponse: Boolean
    ) {
        meetingActivityViewMvx.updateLockMeetingMenu(
            self == UserRole.OWNER || self == UserRole.MODERATOR, lockMeeting,
            serverResponse
        )
    }

    private fun updateLockScreenSharingMenu(
        self: UserRole, lockScreenSharing: Boolean, serverResponse: Boolean
    ) {
        meetingActivityViewMvx.updateLockScreenSharingMenu(
            self == UserRole.OWNER || self == UserRole.MODERATOR,
            lockScreenSharing,
            serverResponse
        )
    }

    internal fun enableVoiceFocusMenu(enabled: Boolean) {
        meetingActivityViewMvx.enableVoiceFocusMenu(enabled)
    }

    private fun updateUnreadMessagesCount() {
        // The badge shows the storage's newly added message count, read each time the chat message
        // list changes.
        meetingActivityViewMvx.updateUnreadChatMessagesCount(meetingController.chimeChatStorage.newlyAddedMessagesCount)
    }

}
