/*
 * Condition that holds only when every listed permission is granted. The list comes from the
 * "permission" JSON value. Plain manifest permissions are checked directly, while a few special
 * names map to system checks such as DND access, overlays, a call role, exact alarms or battery
 * optimization. It binds to permission widgets and evaluates itself again whenever such a widget
 * reports a change.
 */
package cz.dorvezo.forms.condition;

import android.Manifest;
import android.app.AlarmManager;
import android.app.role.RoleManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.PermissionWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.Types;

public class PermissionCondition extends Condition implements Widget.OnValueChangedListener
{
	public static class Attributes extends Condition.Attributes
	{
		public final static String PERMISSION = "permission";
	}

	private String[] mPermissions;

	/**
	 * A string gives a one-element list and an array gives one entry per element. A null dict or
	 * any other type gives an empty list, which makes evaluate return false.
	 */
	public PermissionCondition(Json.Dict json)
	{
		super(json);

		if(json != null)
		{
			Json permissionJson = json.get(Attributes.PERMISSION);
			if (permissionJson.isString())
			{
				mPermissions  = new String[1];
				mPermissions[0] = Types.getString(json.get(Attributes.PERMISSION));
			}
			else if (permissionJson.isArray())
			{
				Json.Array permissionArray = permissionJson.asArray();
				int counter = 0;

				mPermissions  = new String[permissionArray.size()];
				for(Json permission : permissionArray)
				{
					mPermissions[counter] = Types.getString(permission);
					counter++;
				}
			}
			else
			{
				mPermissions = new String[0];
			}
		}
		else
		{
			mPermissions = new String[0];
		}
	}

	@Override
	protected boolean evaluate()
	{
		// With nothing to check, the condition is false rather than trivially true.
		if (mPermissions.length == 0) {
			return false;
		}
		boolean allPermissions = true;
		for(String permission : mPermissions) {
			boolean result;
			// Each check runs, even after one has failed. Below API Q or S, the call-redirection
			// and exact-alarm names fall through to AndroidUtil.checkPermission.
			if (Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(permission)) {
				result = DndUtil.hasDndAccess();
			} else if ("permission.calling_account".equals(permission)) {
				result = TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent();
			} else if ("permission.draw_overlay".equals(permission)) {
				result = Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "permission.call_redirection".equals(permission)) {
				RoleManager roleManager = AndroidUtil.getContext().getSystemService(RoleManager.class);
				result = roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && "permission.schedule_exact_alarm".equals(permission)) {
				AlarmManager alarmManager = AndroidUtil.getSystemService(AlarmManager.class);
				// if permission is disabled permission is treated as OK
				result = alarmManager != null && !alarmManager.canScheduleExactAlarms();
			} else if ("permission.ignore_battery_optimization".equals(permission)) {
				result = !BatteryOptimizationUtil.isBatteryOptimizationsEnabled();
			} else {
				result = AndroidUtil.checkPermission(permission);
			}
			allPermissions &= result;
		}
		return allPermissions;

	}

	@Override
	public void bind(@NonNull Item widget)
	{
		if (widget instanceof PermissionWidget)
		{
			((PermissionWidget) widget).bindListener(this);
		}
	}

	@Override
	public void onValueChanged(Object value)
	{
		// Reports the freshly evaluated state to the base class.
		conditionChanged(evaluate());
	}
}
