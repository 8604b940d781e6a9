/*
 * Shows an alert saying that permissions were denied permanently, listing them by readable name
 * and offering a button that opens the app settings.
 */
package cz.dorvezo.dialog

import android.app.AlertDialog
import android.content.Context
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.util.Permissions
import cz.dorvezo.util.Util
import java.util.Locale

object PermissionDeniedPermanentlyDialog {

	fun show(context: Context, deniedPermissions: List<String>) {
		val builder = AlertDialog.Builder(context)
		builder.setTitle(R.string.permission_denied_permanently_title)
		builder.setMessage(
			context.getString(
				R.string.permission_denied_permanently_description,
				toDisplayPermissions(deniedPermissions, context)
			)
		)
		builder.setNegativeButton(
			android.R.string.cancel
		) { dialog, _ -> dialog.dismiss() }
		builder.setPositiveButton(R.string.permission_denied_permanently_go_to_app_settings)
		{ dialog, _ ->
			Util.showAppSettings()
			dialog.dismiss()
		}
		builder.create().show()
	}

	// Readable, lowercase names of the denied permissions, joined by commas.
	private fun toDisplayPermissions(deniedPermissions: List<String>, context: Context): String {
		val displayPermissions = ArrayList<Int>()

		for (deniedPermission in deniedPermissions) {
			// Each raw permission string is mapped back to its Permissions group; a string from
			// none of the listed groups throws IllegalStateException through error(), so callers
			// may pass only these groups.
			val permission = Permission.fromStrings(deniedPermission)
			val displayPermission = when (permission) {
				Permissions.CAMERA -> R.string.form_permissions_camera
				Permissions.CONTACT -> R.string.form_permissions_contacts
				Permissions.MICROPHONE -> R.string.form_permissions_microphone
				Permissions.PHONE -> R.string.form_permissions_phone
				Permissions.STORAGE -> R.string.form_permissions_storage
				Permissions.LOCATION -> R.string.form_permissions_location
				Permissions.CALENDAR -> R.string.permission_calendar
				Permissions.DND -> R.string.wizard_dnd_title
				Permissions.BLUETOOTH -> R.string.bluetooth
				Permissions.NOTIFICATION -> R.string.notifications
				else -> error("PermissionDeniedPermanentlyDialog used for unknown permission $deniedPermission")
			}
			// Duplicates are kept, so two strings from the same group list its name twice.
			displayPermissions.add(displayPermission)
		}

		// Lowercased with Locale.ROOT, so the result doesn't depend on the device locale's casing
		// rules; an empty list gives an empty string.
		return displayPermissions.joinToString(", ") {
			context.getString(it).lowercase(Locale.ROOT)
		}
    }
}
