/*
 * Builds a screen of permission rows, where each row gets a way to check its permission and a way
 * to ask for it. Every row that is set up is kept in mViews, so that onResume can check all of
 * them again after the user comes back from a system screen. Runtime permissions go through
 * runtime, which asks the system; once the system won't ask again, it opens the app details
 * settings instead. Special accesses go through special, which opens the given settings screen.
 * Both paths end in add, the single place where a row is set up and registered.
 */
package cz.dorvezo.forms.activity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;
import cz.dorvezo.gui.databinding.FormPermissionBinding;
import cz.dorvezo.libsoftphone.internal.XiaomiUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.Permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * The permissions the app asks for, each with a button to grant it: required, recommended and
 * optional ones. A permission the system won't ask for anymore is granted in the app's settings.
 */
public class PermissionActivity extends Activity
{
	/**
	 * Rows set up by add, in the order they were set up; a row hidden with GONE is never added, so
	 * onResume never refreshes it.
	 */
	private final List<PermissionView> mViews = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FormPermissionBinding binding = FormPermissionBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		runtime(binding.phone, R.string.form_permissions_phone, Permissions.PHONE);
		runtime(binding.microphone, R.string.form_permissions_microphone, Permissions.MICROPHONE);
		runtime(binding.notification, R.string.form_permissions_notification, Permissions.NOTIFICATION);
		runtime(binding.contacts, R.string.form_permissions_contacts, Permissions.CONTACT);
		runtime(binding.camera, R.string.form_permissions_camera, Permissions.CAMERA);
		runtime(binding.bluetooth, R.string.form_permissions_bluetooth, Permissions.BLUETOOTH);
		runtime(binding.location, R.string.form_permissions_location, Permissions.LOCATION);
		runtime(binding.storage, R.string.form_permissions_storage, Permissions.STORAGE);

		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		// Do-not-disturb access has no runtime request, so the row reads the grant from
		// NotificationManager and opens the notification policy settings to ask for it.
		special(binding.dnd, R.string.form_permissions_dnd, notificationManager::isNotificationPolicyAccessGranted,
				new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
		// The row counts as granted when battery optimization is off, hence the negation; asking
		// is handed to BatteryOptimizationUtil.launchIgnoreFlow rather than to an intent.
		add(binding.batteryOptimization, R.string.form_permissions_battery_optimization,
				() -> !BatteryOptimizationUtil.isBatteryOptimizationsEnabled(), BatteryOptimizationUtil::launchIgnoreFlow);
		// canScheduleExactAlarms and the exact alarm settings action exist only from Android 12
		// (API 31, S) on; on older systems the row is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			AlarmManager alarmManager = getSystemService(AlarmManager.class);
			special(binding.alarm, R.string.form_permissions_alarm, alarmManager::canScheduleExactAlarms,
					new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
		}
		else
		{
			binding.alarm.setVisibility(View.GONE);
		}
		// The row shows only when XiaomiUtil returns an autostart menu intent; otherwise it is
		// hidden.
		Optional<Intent> autostart = XiaomiUtil.getIntentForAutostartMenu(this);
		if (autostart.isPresent())
		{
			// the system does not tell whether the app may start by itself
			special(binding.xiaomiAutostart, R.string.form_permissions_xiaomi_autostart, () -> false, autostart.get());
		}
		else
		{
			binding.xiaomiAutostart.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Grants can change while the user is in a settings screen or a system dialog, so each
		// registered row reads its state again on every return.
		for (PermissionView view : mViews)
		{
			view.refresh();
		}
	}

	private void runtime(PermissionView view, @StringRes int title, Permission permission)
	{
		// Once the permission's status is DeniedPermanently the system shows no dialog, so the
		// only way left is the app details screen; otherwise the system request runs and the row
		// refreshes with whatever result comes back.
		add(view, title, permission::isGranted, () -> {
			if (permission.checkCurrentStatus() == Permission.Status.DeniedPermanently)
			{
				startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
			}
			else
			{
				permission.request(result -> view.refresh());
			}
		});
	}

	private void special(PermissionView view, @StringRes int title, BooleanSupplier granted, Intent settings)
	{
		// A special access is granted only in a settings screen, so the row picks up its new state
		// in onResume, not from a callback.
		add(view, title, granted, () -> startActivity(settings));
	}

	private void add(PermissionView view, @StringRes int title, BooleanSupplier granted, Runnable request)
	{
		// A row that never goes through add has no permission set and is never refreshed.
		view.setPermission(title, granted, request);
		mViews.add(view);
	}
}
