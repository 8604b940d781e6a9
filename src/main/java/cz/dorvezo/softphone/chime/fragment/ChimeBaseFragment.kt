/*
 * Forms the base for fragments that join meetings. joinMeeting checks the audio permissions and
 * then asks the shared ChimeMeetingHandler to join, with the result arriving in onJoinMeeting. A
 * success starts MeetingActivity. A failure becomes a password prompt, a call to the subclass's
 * moderator hook or a toast. Missing permissions are requested and the join is retried after a
 * grant. meetingHandler is set in onCreate, so joins must come later. It also swaps the navigation
 * bar colour while the fragment is selected.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.MeetingActivity
import cz.dorvezo.softphone.chime.controller.logger.MeetingLogger
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FailureReason
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeBaseFragmentViewMvx
import cz.dorvezo.softphone.chime.utils.getAggregatedMeetingInfo
import cz.dorvezo.softphone.chime.utils.getUserId
import cz.dorvezo.util.AccountUtil
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.Util

abstract class ChimeBaseFragment : HomeFragment(), ChimeBaseFragmentViewMvx.Listener {

  companion object {
    const val MIME_TYPE = "text/plain"
    /**
     * Both permissions must be granted before a join is attempted.
     */
    val CHIME_PERMISSIONS: Permission = Permission.fromStrings(
      android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
      android.Manifest.permission.RECORD_AUDIO
    )
  }

  private var chimeBaseViewMvx: ChimeBaseFragmentViewMvx? = null
  protected lateinit var meetingHandler: ChimeMeetingHandler

  /**
   * Remembered so that the permission retry and the password retry rejoin the same meeting.
   */
  protected var meetingId: Long = 0L
  /**
   * A value of -1 means no join request is pending.
   */
  private var requestId = -1
  /**
   * A value of -1 means no colour has been saved by onSelected.
   */
  private var navigationBarColor = -1

  /**
   * Each fully granted permission callback adds one, and the retry fires only on the call where
   * the count equals the number of permission strings, two here.
   */
  private var grantedPermissionCount = 0

  override fun onCreate(savedState: Bundle?) {
    super.onCreate(savedState)
    meetingHandler = ChimeMeetingHandler.getInstance()
  }

  private fun hasPermissionsAlready(): Boolean =
    CHIME_PERMISSIONS.permissionStrings.all {
      ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

  private fun onPermissionGranted() {
    if (++grantedPermissionCount == CHIME_PERMISSIONS.permissionStrings.size) {
      joinMeeting(meetingId)
    }
  }

  protected fun cancelRequest() {
    // Only positive ids are cancelled, so both -1 and 0 are ignored.
    if (requestId > 0) {
      meetingHandler.cancelRequest(requestId)
    }
  }

  protected open fun joinMeeting(meetingId: Long, password: String = "") {
    this.meetingId = meetingId
    if (hasPermissionsAlready()) {
      progressDialog(true)
      // The handler's returned id is kept so cancelRequest can abort this join until onJoinMeeting
      // clears it.
      requestId = meetingHandler.joinMeeting(meetingId, password) { joinMeeting, room, attendee, statusInfo ->
        onJoinMeeting(joinMeeting, room, attendee, statusInfo)
      }
    } else {
      // Without permissions the spinner is hidden, and the join resumes only through
      // onPermissionGranted.
      progressDialog(false)
      ToastUtil.longToast(R.string.chime_permission_error)
      CHIME_PERMISSIONS.request { granted ->
        if (granted.allGranted())
          onPermissionGranted()
      }
    }
  }

  protected fun onJoinMeeting(
    meetingInfo: ChimeJoinMeetingInfo,
    room: ChimeMeetingRoom,
    meetingAttendees: Array<ChimeMeetingAttendee>,
    statusInfo: StatusInfo,

    ) {

    // Clears the id first so a later cancelRequest does not target a request that has already
    // finished.
    requestId = -1
    progressDialog(false)
    when {
      statusInfo.success -> startMeeting(meetingInfo, room, meetingAttendees)
      !statusInfo.success -> handleFailure(statusInfo)
    }
  }

  private fun handleFailure(info: StatusInfo) {
    // Reasons not listed fall through to the empty else and produce no feedback.
    when (info.reason) {
      FailureReason.PasswordRequired -> requestPasswordAndJoin()
      // Hands the stored meeting id and the subclass's muting choice to the subclass.
      FailureReason.ModeratorPresenceRequired -> moderatorPresenceRequired(meetingId, shouldJoinAsMuted())
      FailureReason.MeetingSessionLocked -> chimeMeetingError(R.string.chime_meeting_meeting_locked)
      FailureReason.CidOrNetworkMismatch -> chimeMeetingError(R.string.chime_meeting_cid_mismatch)
      FailureReason.Blacklist -> chimeMeetingError(R.string.chime_meeting_user_blocked_by_service_provider)
      FailureReason.None -> {
        // A server message takes priority, and an empty one falls back to the generic start error.
        if (info.message.isNotEmpty()) {
          ToastUtil.longToast(info.message)
        } else {
          chimeMeetingError(R.string.chime_meeting_start_error)
        }
      }
      else -> {}
    }
  }

  private fun requestPasswordAndJoin() {
    // The entered password goes back through joinMeeting, so the permission check runs again.
    RequestPasswordFragment { password ->
      joinMeeting(meetingId, password)
    }.show(childFragmentManager, "RequestPasswordFragment")
  }

  private fun chimeMeetingError(@StringRes error: Int) {
    progressDialog(false)
    ToastUtil.longToast(error)
  }

  protected fun shareMeeting(room: ChimeMeetingRoom) {
    // Shares the room's aggregated info as plain text through a chooser titled with the share
    // string.
    Util.shareFile(
      requireActivity(),
      Util.ShareFileRequest.Builder()
        .setExtra(room.getAggregatedMeetingInfo())
        .setTitle(getString(R.string.share))
        .setMimeType(MIME_TYPE)
        .setSubject(getString(R.string.chime_meeting_share_meeting_room_info))
        .build()
    )
  }

  protected open fun startMeeting(
    info: ChimeJoinMeetingInfo,
    room: ChimeMeetingRoom,
    meetingAttendees: Array<ChimeMeetingAttendee>
  ) {
    // getUserId must return non-null here, because the !! throws otherwise.
    val meetingSessionSetup = MeetingSessionSetUp(
      getUserId()!!,
      room,
      info,
      shouldJoinAsMuted(),
      meetingAttendees.toList(),
      getLoggingConfig()
    )
    val intent = Intent(activity, MeetingActivity::class.java)
    // The whole setup is handed to MeetingActivity under this extra key.
    intent.putExtra("extra_meeting_initial_setup", meetingSessionSetup)
    startActivity(intent)
  }

  protected abstract fun shouldJoinAsMuted(): Boolean

  protected abstract fun moderatorPresenceRequired(meetingId: Long, joinAsMuted: Boolean)

  override fun onSelected() {
    super.onSelected()
    // Saves the current bar colour before applying this fragment's colour, so onDeselected can
    // restore it.
    activity?.let { activity ->
      navigationBarColor = activity.window.navigationBarColor
      activity.window.navigationBarColor = getNavigationBarColor()
    }
  }

  override fun onDeselected() {
    super.onDeselected()
    // Restores the colour only if one was saved, then marks it unsaved.
    if (navigationBarColor != -1) {
      requireActivity().window.navigationBarColor = navigationBarColor
    }
    navigationBarColor = -1
  }

  protected open fun setBaseView(baseViewMvx: ChimeBaseFragmentViewMvx) {
    this.chimeBaseViewMvx = baseViewMvx
  }

  open fun getNavigationBarColor(): Int =
    AndroidUtil.getColor(R.color.chime_meeting_home_bottom_bar_color)

  protected fun progressDialog(show: Boolean = false) {
    // Does nothing until setBaseView has supplied a view or while the subclass's hideDialog
    // returns true.
    if (chimeBaseViewMvx != null && hideDialog().not()) {
      chimeBaseViewMvx?.progressDialog(show)
    }
  }

  protected abstract fun hideDialog(): Boolean

  /**
   * Logging is switched on or off by the default account's conferencing logging setting.
   */
  private fun getLoggingConfig(): MeetingLogger.Config =
    MeetingLogger.Config(
      AccountUtil.isChimeConferencingLoggingEnabled(Instance.Registration.getDefaultAccountId())
    )
}
