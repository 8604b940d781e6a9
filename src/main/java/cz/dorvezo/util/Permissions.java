/*
 * Defines the app's runtime permission groups and builds indefinite snackbars that tell the user a
 * permission is missing. The phone, Bluetooth and notification groups are chosen once through the
 * SDK-specific API helper. getPermissionDeniedMessage maps a group to its denial text, and
 * PermissionDeniedSnackBarBuilder pairs that text with an action that requests the permission,
 * opens the app settings or opens a device autostart screen, then hands everything to
 * buildPermissionDeniedSnack. Api24, Api31 and Api33 form a chain in which each newer class
 * overrides only the groups that changed.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.libsoftphone.internal.XiaomiUtil;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.HashSet;
import java.util.Set;

/**
 * Predefined permission groups and helpers for permission denied snackbars.
 */
public class Permissions {
	/**
	 * Declared before every field that calls it, because static initializers run in source order
	 * and API would otherwise still be null. Example: on SDK 32 the S check passes, so Api31 is
	 * used.
	 */
	private static final Api24 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			? new Api33()
			: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? new Api31()
			: new Api24();

	public static final Permission CAMERA
			= Permission.fromStrings(android.Manifest.permission.CAMERA);

	public static final Permission CONTACT
			= Permission.fromStrings(
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS);
	public static final Permission MICROPHONE
			= Permission.fromStrings(android.Manifest.permission.RECORD_AUDIO);
	/**
	 * PHONE, BLUETOOTH and NOTIFICATION are fixed at class load for the running SDK.
	 */
	public static final Permission PHONE = API.getPhone();

	public static final Permission STORAGE = Permission.fromStrings(
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

	public static final Permission LOCATION = Permission
			.fromStrings(android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.ACCESS_COARSE_LOCATION);

	public static final Permission CALENDAR = Permission.fromStrings(
			android.Manifest.permission.READ_CALENDAR,
			android.Manifest.permission.WRITE_CALENDAR);

	public static final Permission DND = Permission.fromStrings(
			android.Manifest.permission.ACCESS_NOTIFICATION_POLICY);

	public static final Permission BLUETOOTH = API.getBluetooth();

	public static final Permission NOTIFICATION = API.getNotification();

	/**
	 * True whenever this one Android permission is not currently granted; no rationale state is
	 * consulted.
	 */
	public static boolean shouldShowPermissionDeniedSnack(final String permission)
	{
		final boolean granted = AndroidUtil.checkPermission(permission);
		return (!granted);
	}

	/**
	 * True if any string in the group is not granted; a group with no strings gives false.
	 * Example: CONTACT with read granted and write denied gives true.
	 */
	public static boolean shouldShowPermissionDeniedSnack(Permission permission)
	{
		final String[] permissions = permission.getPermissionStrings();
		for (final String androidPermission : permissions)  {
			if (shouldShowPermissionDeniedSnack(androidPermission))
				return true;
		}
		return false;
	}

	/**
	 * Used for {@link Snackbar#addCallback(BaseTransientBottomBar.BaseCallback)}
	 */
	public static Snackbar buildPermissionDeniedSnack(
			@NonNull final View view,
			@NonNull final String message,
			@Nullable final String actionLabel,
			@Nullable final Runnable action,
			@Nullable final Set<com.google.android.material.snackbar.Snackbar.Callback> callbacks)
	{
		// LENGTH_INDEFINITE keeps the bar on screen until it is dismissed or replaced.
		final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
		snackbar.getView().setBackgroundColor(
				AndroidUtil.getColor(R.color.permission_snackbar));
		snackbar.setActionTextColor(
				AndroidUtil.getColor(R.color.actionbar_background_color));
		// Without an action, the label is ignored and the bar has no button.
		if (action != null) {
			snackbar.setAction(actionLabel, v -> action.run());
		}
		if (callbacks != null) {
			// Callbacks are attached in the set's iteration order, which for a HashSet is not
			// insertion order.
			callbacks.stream()
					.forEach(snackbar::addCallback);
		}
		ViewUtil.applyFontToSnackbar(snackbar);
		return snackbar;
	}

	public static String getPermissionDeniedMessage(@NonNull final Context context,
			@NonNull final Permission permission)
	{
		// Groups are checked in a fixed order with equals, so the first match decides the text;
		// any other group gets the generic message.
		if (PHONE.equals(permission)) {
			return context.getString(R.string.permission_phone_denied);
		} else if (CAMERA.equals(permission)) {
			return context.getString(R.string.permission_camera_denied);
		} else if (CONTACT.equals(permission)) {
			return context.getString(R.string.permission_contact_denied);
		} else if (MICROPHONE.equals(permission)) {
			return context.getString(R.string.permission_microphone_denied);
		} else if (STORAGE.equals(permission)) {
			return context.getString(R.string.permission_storage_denied);
		} else if (LOCATION.equals(permission)) {
			return context.getString(R.string.permission_location_denied);
		} else if (CALENDAR.equals(permission)) {
			return context.getString(R.string.permission_calendar_denied);
		} else if (DND.equals(permission)) {
			return context.getString(R.string.permission_dnd_denied);
		} else if (BLUETOOTH.equals(permission)) {
			return context.getString(R.string.permission_bluetooth_denied);
		} else if (NOTIFICATION.equals(permission)) {
			return context.getString(R.string.permission_notification_denied);
		}
		return context.getString(R.string.permission_denied);
	}

	public static String getOEMPermissionDeniedMessage(@NonNull final Context context, @NonNull final OEMUtil.OEMPermission permission) {
		// Only the MIUI autostart permission has its own text; every other OEM permission gets the
		// generic message.
		if (permission instanceof XiaomiUtil.MIUIPermission && permission == XiaomiUtil.MIUIPermission.AUTO_START)
			return context.getString(R.string.oem_permission_autostart_desc);

		return context.getString(R.string.permission_denied);
	}

	/**
	 * Builder class for a permission denied snackbar.
	 * <p>
	 * The snackbar can be further modified with {@link Snackbar#addCallback(com.google.android.material.snackbar.Snackbar.Callback)}
	 */
	public static final class PermissionDeniedSnackBarBuilder {
		private final Context mContext;
		private final View mParent;

		/**
		 * Message, label and action stay null until set, and build passes them on as they are.
		 */
		private String mMessage;
		private String mActionLabel;
		private Runnable mAction;
		/**
		 * Because this is a set, adding the same callback twice attaches it only once.
		 */
		private Set<com.google.android.material.snackbar.Snackbar.Callback> mCallbacks = new HashSet<>();

		public PermissionDeniedSnackBarBuilder(@NonNull Context context, @NonNull View parent) {
			mContext = context;
			mParent = parent;
		}

		public PermissionDeniedSnackBarBuilder withMessage(String message) {
			mMessage = message;
			return this;
		}

		public PermissionDeniedSnackBarBuilder withMessage(@StringRes int messageResID) {
			// The resource is resolved immediately with the builder's context.
			return withMessage(mContext.getString(messageResID));
		}

		public PermissionDeniedSnackBarBuilder withMessageForPermission(Permission permission) {
			return withMessage(Permissions.getPermissionDeniedMessage(mContext, permission));
		}

		public PermissionDeniedSnackBarBuilder withMessageForPermission(OEMUtil.OEMPermission permission) {
			return withMessage(Permissions.getOEMPermissionDeniedMessage(mContext, permission));
		}

		public PermissionDeniedSnackBarBuilder withAction(String label, Runnable action) {
			mActionLabel = label;
			mAction = action;
			return this;
		}

		public PermissionDeniedSnackBarBuilder withAction(@StringRes int actionResID,
				Runnable action) {
			return withAction(mContext.getString(actionResID), action);
		}

		public PermissionDeniedSnackBarBuilder withAction(Runnable action) {
			// The default label is the grant string.
			return withAction(mContext.getString(R.string.grant), action);
		}

		public PermissionDeniedSnackBarBuilder withOpenSettingsAction() {
			// Opens the app's system settings page through Util.showAppSettings.
			return withAction(R.string.settings, cz.dorvezo.util.Util::showAppSettings);
		}

		public PermissionDeniedSnackBarBuilder withActionForPermission(Permission permission, OnPermissionResult callback) {
			// DeniedForNow can still be asked, so the action requests again and reports to
			// callback; DeniedPermanently can only be changed in settings; any other status leaves
			// the current action unchanged.
			switch (permission.checkCurrentStatus()) {
				case DeniedForNow:
					return withAction(R.string.grant, () -> permission.request(callback));
				case DeniedPermanently:
					return withOpenSettingsAction();
			}
			return this;
		}

		public PermissionDeniedSnackBarBuilder withActionForPermission(OEMUtil.OEMPermission permission) {
			// Any OEM permission other than MIUI autostart falls back to the settings action.
			if (!(permission instanceof XiaomiUtil.MIUIPermission) || permission != XiaomiUtil.MIUIPermission.AUTO_START)
				return withOpenSettingsAction();

			// Uses the autostart screen intent when one is found, labelled with the grant string;
			// otherwise it falls back to the settings action.
			return XiaomiUtil.getIntentForAutostartMenu(mContext)
					.map(startIntent -> withAction(() -> mContext.startActivity(startIntent)))
					.orElseGet(this::withOpenSettingsAction);
		}

		public PermissionDeniedSnackBarBuilder withMessageAndActionForPermission(
				Permission permission, OnPermissionResult callback) {
			// Action and message set separate fields, so the order of these two calls has no
			// effect.
			return withActionForPermission(permission, callback).withMessageForPermission(permission);
		}

		public PermissionDeniedSnackBarBuilder withMessageAndActionForPermission(OEMUtil.OEMPermission permission) {
			return withActionForPermission(permission).withMessageForPermission(permission);
		}

		public PermissionDeniedSnackBarBuilder withCallback(
				com.google.android.material.snackbar.Snackbar.Callback callback) {
			mCallbacks.add(callback);
			return this;
		}

		public Snackbar build() {
			// Each call builds a new Snackbar from the current fields, so the builder can be
			// reused.
			return Permissions.buildPermissionDeniedSnack(mParent, mMessage, mActionLabel, mAction,
					mCallbacks);
		}

		public Snackbar buildAndShow() {
			// Returned so the caller can dismiss it later.
			final Snackbar snackbar = build();
			snackbar.show();
			return snackbar;
		}
	}

	/**
	 * Base permissions for all supported versions of android
	 */
	static class Api24 {
		/**
		 * The phone group needs both placing calls and reading phone state.
		 */
		protected Permission getPhone() {
			return Permission
					.fromStrings(android.Manifest.permission.CALL_PHONE,
							android.Manifest.permission.READ_PHONE_STATE);
		}

		protected Permission getBluetooth()
		{
			return Permission.fromStrings(Manifest.permission.BLUETOOTH);
		}

		protected Permission getNotification()
		{
			// Not required below API 33,
			//  treated as always granted.
			return Permission.alwaysGranted();
		}
	}

	/**
	 * Android version 12 (S)
	 */
	static class Api31 extends Api24
	{
		/**
		 * From Android 12, Bluetooth connections need the runtime BLUETOOTH_CONNECT permission
		 * instead of the install-time BLUETOOTH permission.
		 */
		@Override
		protected Permission getBluetooth()
		{
			return Permission.fromStrings(Manifest.permission.BLUETOOTH_CONNECT);
		}
	}

	/**
	 * Android version 13 (Tiramisu)
	 */
	static class Api33 extends Api31
	{
		/**
		 * Notifications become a runtime permission in Android 13; Bluetooth is inherited from
		 * Api31.
		 */
		@Override
		protected Permission getNotification()
		{
			return Permission.fromStrings(Manifest.permission.POST_NOTIFICATIONS);
		}
	}
}
