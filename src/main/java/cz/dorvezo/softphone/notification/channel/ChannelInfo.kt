/*
 * Holds one notification channel's settings, tied to a ChannelIntent; the IntDef annotations have
 * source retention only, so they limit importance and lock-screen visibility for lint checks while
 * the values stay plain Ints at runtime.
 */
package cz.dorvezo.softphone.notification.channel

import android.net.Uri
import androidx.annotation.IntDef
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Represents an Android Notification Channel.
 * @ali.docstrings.nolinks
 */
data class ChannelInfo(
	val channelIntent: ChannelIntent,
	@StringRes var nameResId: Int = -1,
	@Importance var importance: Int = NotificationManagerCompat.IMPORTANCE_DEFAULT,
	@Visibility var lockScreenVisibility: Int = NotificationCompat.VISIBILITY_PUBLIC,
	var useLights: Boolean = false,
	var useVibration: Boolean = false,
	var showBadge: Boolean = false,
	var sound: Uri? = null
) {

	/**
	 * Joins the intent's class name and constant name, importance, visibility, sound and the three
	 * flags with no separators, leaving out nameResId; for example, intent Message with all
	 * defaults gives the enum class name followed by Message31nullfalsefalsefalse.
	 */
	fun describeContents(): String =
		"${channelIntent.javaClass.name}${channelIntent.name}$importance$lockScreenVisibility$sound$useLights$useVibration$showBadge"

	@Retention(AnnotationRetention.SOURCE)
	@IntDef(
		NotificationManagerCompat.IMPORTANCE_NONE,
		NotificationManagerCompat.IMPORTANCE_DEFAULT,
		NotificationManagerCompat.IMPORTANCE_HIGH,
		NotificationManagerCompat.IMPORTANCE_LOW,
	)
	annotation class Importance

	@Retention(AnnotationRetention.SOURCE)
	@IntDef(
		NotificationCompat.VISIBILITY_PUBLIC,
		NotificationCompat.VISIBILITY_PRIVATE,
		NotificationCompat.VISIBILITY_SECRET
	)
	annotation class Visibility
}
