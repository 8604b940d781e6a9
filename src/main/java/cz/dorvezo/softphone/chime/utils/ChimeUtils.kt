package cz.dorvezo.softphone.chime.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeMeetingModerator
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.util.ToastUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The account lives in its own preferences file, apart from the chosen calendar.
 */
private const val ACCOUNT_PREFERENCES = "chime_account"
/**
 * The Z is literal, so the text is correct only with the UTC zone set in serverDateFormat.
 */
private const val SERVER_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

fun getLayoutManager(context: Context, orientation: Int) = LinearLayoutManager(context, orientation, false)

/**
 * A dialog still showing while its fragment is being removed counts as not showing.
 */
fun isDialogFragmentShowing(fragment: DialogFragment): Boolean =
    fragment.dialog?.isShowing == true && !fragment.isRemoving

// region account

private fun accountPreferences() =
    AndroidUtil.getApplicationContext().getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE)

/** Keeps the user's account: its id is the user id in meetings. */
fun saveChimeAccount(account: ChimeAccount) {
    // One edit, so the three values are written together.
    accountPreferences().edit {
        putString("id", account.id)
        putString("displayName", account.displayName)
        putString("cloudUsername", account.cloudUsername)
    }
}

/** Whether the account is kept, with the display name it needs. */
fun isAccountInitialized(): Boolean =
    !getUserId().isNullOrEmpty() && !accountPreferences().getString("displayName", null).isNullOrEmpty()

/**
 * Null until saveChimeAccount has run.
 */
fun getUserId(): String? = accountPreferences().getString("id", null)

fun getCloudUserName(): String? = accountPreferences().getString("cloudUsername", null)

// endregion

// region texts

/** The link that opens the room. */
fun ChimeMeetingRoom.getMeetingLink(): String =
    "https://" + SoftphoneGuiContext.instance().conferencingManagementHost.get() + "/" + id

/** What sharing a room tells others: its name, link, id, password and how to dial in. */
fun ChimeMeetingRoom.getAggregatedMeetingInfo(): String {
    val resources = AndroidUtil.getResources()
    val lines = mutableListOf<String>()
    // Parts with nothing to show are left out, so the text never has blank lines.
    if (name.isNotEmpty()) lines.add(name)
    lines.add(resources.getString(R.string.chime_meeting_share_link, getMeetingLink()))
    lines.add(resources.getString(R.string.chime_meeting_share_id, id.toString()))
    if (password.isNotEmpty()) lines.add(resources.getString(R.string.chime_meeting_share_password, password))
    // The dial-in numbers show only when the room has a PIN above 0; the PIN follows them all.
    if (pstnPin > 0) {
        pstnPhoneNumbers.forEach {
            lines.add(resources.getString(R.string.chime_meeting_share_dial_in, it.phoneNumber, it.description))
        }
        lines.add(resources.getString(R.string.chime_meeting_share_pin, pstnPin.toString()))
    }
    return lines.joinToString("\n")
}

fun getAudioDeviceName(type: MediaDeviceType?): String {
    // A null or unlisted type gives an empty name, with no resource lookup.
    val name = when (type) {
        MediaDeviceType.AUDIO_BUILTIN_SPEAKER -> R.string.chime_audio_route_speaker
        MediaDeviceType.AUDIO_BLUETOOTH -> R.string.bluetooth
        MediaDeviceType.AUDIO_WIRED_HEADSET -> R.string.chime_audio_route_headset
        MediaDeviceType.AUDIO_HANDSET -> R.string.phone
        else -> return ""
    }
    return AndroidUtil.getResources().getString(name)
}

/**
 * Tells why the meeting ended for the user: [messageResId] with the [role] and name of the one
 * who ended it, when a moderator did.
 */
fun Activity.showMeetingTerminateReason(byName: String, role: String, byModerator: Boolean, messageResId: Int) {
    // Only when a moderator ended the meeting is the resource given arguments: the role first,
    // then the name.
    if (byModerator) {
        ToastUtil.longToast(getString(messageResId, role, byName))
    } else {
        ToastUtil.longToast(messageResId)
    }
}

// endregion

// region dates

fun getStringDateClient(date: Date, pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(date)

/**
 * Throws ParseException when [date] does not match [pattern].
 */
fun getParsedDateClient(date: String, pattern: String): Date =
    SimpleDateFormat(pattern, Locale.getDefault()).parse(date)!!

/**
 * A new formatter on every call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
 * digits the same whatever the device locale.
 */
private fun serverDateFormat() =
    SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** A date as the backend writes it (ISO 8601, UTC). */
fun getStringDateServer(date: Date): String = serverDateFormat().format(date)

/**
 * Throws ParseException on text not in SERVER_DATE_PATTERN.
 */
fun getParsedDate(date: String): Date = serverDateFormat().parse(date)!!

// endregion

// region UI

fun Fragment.copyText(text: String) {
    val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The text also serves as the clip's label.
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}

fun hideSoftKeyboard(activity: Activity?) {
    // Nothing to do without an activity or a focused view.
    val view = activity?.currentFocus ?: return
    val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * In the two-column gallery, an odd number of videos puts the first one on a row of its own.
 */
fun showLargeViewAtPosition(videoCount: Int, position: Int): Boolean = videoCount % 2 == 1 && position == 0

// endregion

// region control messages

fun convertMeetingLockedToJson(locked: Boolean): Json.Dict =
    Json.Dict().apply { put("lockedMeetingSession", locked) }

/**
 * The other meeting clients read these keys, so they must not change on one side only.
 */
fun convertScreenSharingLockedToJson(locked: Boolean): Json.Dict =
    Json.Dict().apply { put("lockedScreenSharingSession", locked) }

/** The ids of the room's moderators. */
fun convertModeratorsToJson(moderators: List<ChimeMeetingModerator>): Json.Array =
    Json.Array().apply { moderators.forEach { add(it.id) } }

/**
 * The header every control message shares; no receivers still gives an empty array.
 */
private fun internalMessage(type: MessageType, userId: String, receivers: List<String>) = Json.Dict().apply {
    put("messageType", type.name)
    put("senderAccountId", userId)
    put("receivers", Json.Array().apply { receivers.forEach { add(it) } })
}

/** A control message from [userId] to the [receivers] (everybody when there is none). */
fun getInternalMessage(type: MessageType, userId: String, receivers: List<String>, body: Json.Dict? = null): String =
    Json(internalMessage(type, userId, receivers).apply { body?.let { put("body", it) } }).toString(false)

/**
 * Same header as getInternalMessage, but the moderators go at the top level, not under "body".
 */
fun getInternalPermissionChangedMessage(
    type: MessageType,
    userId: String,
    receivers: List<String>,
    moderators: Json.Array?
): String = Json(internalMessage(type, userId, receivers).apply { moderators?.let { put("moderators", it) } }).toString(false)

// endregion
