/*
 * Hosts the meeting screen. A bottom-navigation area (R.id.content_view) switches among five tab
 * fragments, and an overlay slot (R.id.fragment_view) holds one fragment at a time, either meeting
 * setup, moderator wait or account initialization. View and meeting-action callbacks become
 * meetingHandler requests, and their replies toggle the progress dialog, show toasts or push
 * updated rooms through updateMeetingRoom. The shared MeetingController room LiveData feeds that
 * same update path. Account updates store their retry callback in updateAccountError before the
 * request is sent.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.chime.MeetingScheduleActivity
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.ChimeFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.utils.getCloudUserName
import cz.dorvezo.softphone.chime.utils.isAccountInitialized
import cz.dorvezo.softphone.chime.utils.saveChimeAccount
import cz.dorvezo.util.ToastUtil

class ChimeFragment : ChimeBaseFragment(), ChimeFragmentViewMvx.Listener, MeetingActionInterface {
    private lateinit var chimeFragmentViewMvx: ChimeFragmentViewMvx
    /**
     * Set by the private updateAccount before each account request; because it is lateinit,
     * reading it before any account update has started throws.
     */
    internal lateinit var updateAccountError: (StatusInfo) -> Unit
    /**
     * The tab fragments are built once with the host and reused on every tab switch; the meetings
     * tab is also called directly (add, update, delete) whether or not it is the visible tab.
     */
    private val chimeHomeFragment = ChimeHomeFragment()
    private val chimeMeetingsFragment = ChimeMeetingsFragment()
    private val chimeHistoryFragment = ChimeHistoryFragment()
    private val chimeRecordingsFragment = ChimeRecordingsFragment()
    private val chimeSettingsFragment = ChimeSettingsFragment()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Bound to viewLifecycleOwner, so the observer goes away with the view and is registered
        // again on the next onCreateView.
        MeetingController.getInstance().meetingRoom.observe(viewLifecycleOwner, Observer {
            updateMeetingRoom(it)
        })
        chimeFragmentViewMvx = ChimeFragmentViewMvxImpl(inflater, container)
        setBaseView(chimeFragmentViewMvx)
        chimeFragmentViewMvx.registerListener(this)
        return chimeFragmentViewMvx.rootView
    }

    override fun onSelected() {
        super.onSelected()
        initializeAccount()
    }

    /**
     * Returns true only when the overlay slot held a fragment, which lets onBackPressed report the
     * press as consumed. onSelected runs first, so the account-initialization check is repeated
     * before the overlay is removed.
     */
    override fun onCancelClicked(): Boolean {
        val currentFragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        if (currentFragment != null) {
            onSelected()
            cancelRequest()
            childFragmentManager.beginTransaction().remove(currentFragment)
                .commitAllowingStateLoss()
            return true
        }
        return false
    }

    /**
     * Reports true only while the moderator-wait fragment occupies the overlay slot.
     */
    override fun hideDialog(): Boolean {
        val currentFragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        if (currentFragment != null && currentFragment is ModeratorPresenceRequiredFragment) {
            return true
        }
        return false
    }

    /**
     * An empty slot gets a new wait fragment carrying the meeting id and mute flag. If the wait
     * fragment is already shown, it is asked to retry instead. Any other overlay fragment leaves
     * the call with no effect.
     */
    override fun moderatorPresenceRequired(meetingId: Long, isJoinAsMuted: Boolean) {
        val currentFragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        when {
            currentFragment == null -> {
                val moderatorPresenceRequiredFragment =
                    ModeratorPresenceRequiredFragment()
                Bundle().apply {
                    putLong(ModeratorPresenceRequiredFragment.EXTRA_MEETING_ID, meetingId)
                    putBoolean("extra_join_as_muted", isJoinAsMuted)
                }.also {
                    moderatorPresenceRequiredFragment.arguments = it
                }
                doFragmentTransaction(moderatorPresenceRequiredFragment)
            }
            currentFragment is ModeratorPresenceRequiredFragment -> {
                currentFragment.waitAndJoinAgain()
            }
        }
    }

    /**
     * While the initialization dialog is shown the press is not consumed (false); otherwise it
     * closes the overlay.
     */
    override fun onBackPressed(): Boolean {
        if (isAccountInitializationDialogShown()) {
            return false
        }
        return onCancelClicked()
    }

    /**
     * Unknown ids fall back to the home tab, and each switch replaces the content area with the
     * reused instance.
     */
    override fun onNavigationItemSelected(itemId: Int) {
        val fragment = when (itemId) {
            R.id.home -> chimeHomeFragment
            R.id.meetings -> chimeMeetingsFragment
            R.id.history -> chimeHistoryFragment
            R.id.recordings -> chimeRecordingsFragment
            R.id.settings -> chimeSettingsFragment
            else -> chimeHomeFragment
        }
        childFragmentManager.beginTransaction().replace(R.id.content_view, fragment).commit()
    }

    override fun startMeeting(
        joinMeetingInfo: ChimeJoinMeetingInfo,
        room: ChimeMeetingRoom,
        meetingAttendees: Array<ChimeMeetingAttendee>
    ) {
        // After the base class starts the meeting, the home tab is notified only if it is the
        // fragment currently in the content area; then any overlay is closed.
        super.startMeeting(joinMeetingInfo, room, meetingAttendees)
        val contentFragment =
            childFragmentManager.findFragmentById(R.id.content_view)
        if (contentFragment is ChimeHomeFragment) {
            contentFragment.onMeetingJoined()
        }
        onCancelClicked()
    }

    /**
     * A server message is preferred; an empty message falls back to the generic update-error
     * string.
     */
    internal fun onUpdateMeetingError(statusInfo: StatusInfo) {
        val hasMessageToShow = statusInfo.message.isNotEmpty()
        if (hasMessageToShow) {
            ToastUtil.longToast(statusInfo.message)
        } else if (!hasMessageToShow) {
            ToastUtil.longToast(R.string.chime_meeting_data_update_error)
        }
    }

    /**
     * Shared reply handler for PSTN PIN assign/delete and add-moderator. On success it forwards
     * the room; on failure it toasts info.message, or the per-action string resource when that
     * message is empty.
     */
    private fun handleRoomUpdateResponse(room: ChimeMeetingRoom, info: StatusInfo, message: Int) {
        if (info.success) {
            updateMeetingRoom(room)
        } else if (!info.success) {
            val hasMessageToShow = info.message.isNotEmpty()
            if (hasMessageToShow) {
                ToastUtil.longToast(info.message)
            } else {
                ToastUtil.longToast(message)
            }
        }
    }

    override fun onAssignPstnPinRequest(meetingId: Long) {
        progressDialog(true)
        // The progress dialog is shown before the request and hidden in the callback whatever the
        // outcome.
        meetingHandler.assignPstnPin(meetingId) { room, info ->
            progressDialog(false)
            handleRoomUpdateResponse(room, info, R.string.chime_meeting_unable_assign_pstn_pin)
        }
    }

    override fun onDeletePstnPinRequest(meetingId: Long) {
        progressDialog(true)
        meetingHandler.deletePstnPin(meetingId) { room, info ->
            progressDialog(false)
            handleRoomUpdateResponse(room, info, R.string.chime_meeting_unable_un_assign_pstn_pin)
        }
    }

    override fun onMeetingUpdateRequest(
        meetingId: Long,
        version: Long,
        fields: List<FieldChange>,
        showProgressDialog: Boolean
    ) {
        // An empty change list sends no request and shows no dialog.
        if (fields.isNotEmpty()) {
            val fieldChanges = fields.toTypedArray()
            progressDialog(showProgressDialog)
            // The success lambda hides the dialog and forwards the updated room. The error string
            // and a closure built from this fragment are passed along with it.
            meetingHandler.updateMeeting(
                meetingId,
                fieldChanges,
                version,
                R.string.chime_meeting_data_update_error,
                ChimeFragmentOnMeetingUpdateRequestClosure(this)
            ) { meetingUpdated ->
                progressDialog(false)
                updateMeetingRoom(meetingUpdated)
            }
        }
    }

    override fun onAddModeratorRequest(meetingId: Long, cloudUserName: String) {
        progressDialog(true)
        meetingHandler.assignModerator(meetingId, cloudUserName) { room, info ->
            progressDialog(false)
            handleRoomUpdateResponse(room, info, R.string.chime_meeting_unable_add_moderator)
        }
    }

    override fun onDeleteMeetingRequest(meetingId: Long) {
        progressDialog(true)
        meetingHandler.deleteMeeting(meetingId) { statusInfo ->
            progressDialog(false)
            // On success the meeting is also removed from the meetings tab and the overlay is
            // closed. On failure the server message is shown, or the generic delete error when it
            // is empty.
            when {
                statusInfo.success -> {
                    ToastUtil.longToast(R.string.chime_meeting_deleted)
                    onCancelClicked()
                    chimeMeetingsFragment.deleteMeeting(meetingId)
                }
                statusInfo.message.isNotEmpty() -> {
                    ToastUtil.longToast(statusInfo.message)
                }
                else -> {
                    ToastUtil.longToast(R.string.chime_meeting_delete_error)
                }
            }
        }
    }

    /**
     * Skipped for an empty change list. Success persists the returned account through
     * saveChimeAccount; failure only shows a toast.
     */
    override fun onAccountUpdateRequest(accountId: String, version: Long, fields: List<FieldChange>) {
        if (fields.isNotEmpty()) {
            val fieldChanges = fields.toTypedArray()
            updateAccount(accountId, version, fieldChanges) { success, chimeAccount ->
                if (success) {
                    saveChimeAccount(chimeAccount)
                } else {
                    ToastUtil.longToast(R.string.chime_settings_save_error_text)
                }
            }
        }
    }

    override fun onMeetingCreated(room: ChimeMeetingRoom) {
        chimeMeetingsFragment.addMeeting(room)
    }

    override fun onShowProgressDialog(show: Boolean) {
        progressDialog(show)
    }

    override fun onJoinMeeting(meetingId: Long) {
        joinMeeting(meetingId)
    }

    override fun onShareMeetingClicked(room: ChimeMeetingRoom) {
        shareMeeting(room)
    }

    override fun onMeetingSetup(room: ChimeMeetingRoom) {
        setupMeeting(room)
    }

    override fun onMeetingSchedule(room: ChimeMeetingRoom?) {
        scheduleMeeting(room)
    }

    /**
     * The bottom bar color is reused for the system navigation bar.
     */
    override fun getNavigationBarColor(): Int {
        return AndroidUtil.getColor(R.color.chime_meeting_home_bottom_bar_bg_color)
    }

    /**
     * The window is neither resized nor panned when the soft keyboard opens.
     */
    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }

    /**
     * The wait fragment's choice wins when it is shown. Otherwise the default account's
     * "chimeJoinAsMuted" must equal "1". With no default account, null compares unequal and the
     * result is false.
     */
    override fun shouldJoinAsMuted(): Boolean {
        val currentFragment =
            childFragmentManager.findFragmentById(R.id.fragment_view)
        if (currentFragment != null && currentFragment is ModeratorPresenceRequiredFragment) {
            return currentFragment.shouldJoinAsMuted()
        }
        return Instance.Registration.getDefaultAccount()
            ?.getString("chimeJoinAsMuted") == "1"
    }

    /**
     * A null room is ignored. The meetings tab is always updated, and a setup fragment is updated
     * only if it sits in the overlay slot.
     */
    internal fun updateMeetingRoom(meetingRoom: ChimeMeetingRoom?) {
        meetingRoom?.let {
            chimeMeetingsFragment.updateMeeting(it)
            val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
            if (fragment != null && fragment is ChimeMeetingSetupFragment) {
                fragment.updateRoom(it)
            }
        }
    }

    /**
     * Hides any running progress dialog, then opens setup with the room and cloud user name under
     * the keys the setup fragment reads.
     */
    private fun setupMeeting(room: ChimeMeetingRoom) {
        progressDialog(false)
        val meetingSettingFragment =
            ChimeMeetingSetupFragment()
        Bundle().apply {
            putParcelable("MEETING_DATA_KEY", room)
            putString("CLOUD_USER_NAME", getCloudUserName())
        }.also { meetingSettingFragment.arguments = it }
        doFragmentTransaction(meetingSettingFragment)
    }

    /**
     * Without a room, the activity starts with no "selected_room" extra.
     */
    private fun scheduleMeeting(room: ChimeMeetingRoom?) {
        val scheduleMeeting = Intent(context, MeetingScheduleActivity::class.java)
        room?.let {
            scheduleMeeting.putExtra("selected_room", it)
        }
        startActivity(scheduleMeeting)
    }

    /**
     * Returns early when the fragment is not attached, because childFragmentManager cannot be used
     * then. Replace keeps only one fragment in the overlay slot.
     */
    private fun doFragmentTransaction(fragment: Fragment) {
        if (!isAdded) {
            return
        }
        childFragmentManager.beginTransaction().run {
            replace(R.id.fragment_view, fragment)
            commit()
        }
    }

    /**
     * A detached fragment reports false, so onBackPressed falls through to onCancelClicked.
     */
    private fun isAccountInitializationDialogShown(): Boolean {
        if (!isAdded) {
            return false
        }
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        return fragment != null && fragment is ChimeInitializationDialog
    }

    /**
     * Shows the dialog only while the account is uninitialized, and not again if it is already in
     * the slot, so repeated onSelected calls don't recreate it.
     */
    private fun initializeAccount() {
        if (!isAccountInitialized() && !isAccountInitializationDialogShown()) {
            doFragmentTransaction(ChimeInitializationDialog())
        }
    }

    /**
     * Builds a retry callback that refetches the account (passing true) and hands the same
     * accountId, choices and observer to the retry closure. The callback is stored in
     * updateAccountError before the request goes out.
     */
    private fun updateAccount(
        accountId: String,
        version: Long,
        userChoices: Array<FieldChange>,
        observer: (Boolean, ChimeAccount) -> Unit
    ) {
        // On update error, request the account again
        val errorCallback: (StatusInfo) -> Unit = {
            meetingHandler.getAccount(
                true,
                ChimeFragmentUpdateAccountRetryClosure(this, accountId, userChoices, observer)
            )
        }
        updateAccountError = errorCallback
        updateAccount(accountId, version, userChoices, observer, errorCallback)
    }

    /**
     * Takes the error callback explicitly; the result closure receives both it and the observer.
     * Note that the handler receives version after the choices.
     */
    internal fun updateAccount(
        accountId: String,
        version: Long,
        userChoices: Array<FieldChange>,
        observer: (Boolean, ChimeAccount) -> Unit,
        errorCallback: ((StatusInfo) -> Unit)
    ) {
        meetingHandler.updateAccount(
            accountId,
            userChoices,
            version,
            ChimeFragmentUpdateAccountResultClosure(errorCallback, observer)
        )
    }

    companion object {
        val LOG = Log(ChimeFragment::class.java)
    }
}
