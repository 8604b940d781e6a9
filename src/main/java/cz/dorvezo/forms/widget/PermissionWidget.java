/*
 * Renders a button row that asks for Android runtime permissions or special system accesses, and
 * hides itself once they are granted unless showIfGranted is set. The constructor reads the
 * permission list and flags from JSON. createView builds the layout and registers the
 * activity-result launcher through which settings screens are opened. checkPermission and
 * setupButton run again when the frame becomes visible, the value changes, the widget loads or it
 * is refreshed, so the label and visibility follow the current grant state. Opening a screen
 * registers a one-shot lifecycle callback that re-checks the state shortly after an activity
 * resumes.
 */
package cz.dorvezo.forms.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.internal.XiaomiUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A widget that allows for requesting and displaying the status of permissions.
 *
 * @see KeyedWidget
 */
public class PermissionWidget extends ButtonWidget
{
	/**
	 * These keys name special accesses rather than runtime permissions. checkPermission,
	 * setupButton, showManagePermissionScreen and requestPermission each test for them with
	 * contains in their own fixed order, so when a list holds several keys, the first match in
	 * that method's order decides.
	 */
	public static final String PERMISSION_CALLING_ACCOUNT = "permission.calling_account";
	public static final String PERMISSION_IGNORE_BATTERY_OPTIMIZATION = "permission.ignore_battery_optimization";
	public static final String PERMISSION_XIAOMI_AUTOSTART = "permission.xiaomi.autostart";
	public static final String PERMISSION_BATTERY_SAVER = "permission.battery_saver";
	public static final String PERMISSION_DRAW_OVER_OTHER_APPS = "permission.draw_overlay";
	public static final String PERMISSION_SCHEDULE_EXACT_ALARM = "permission.schedule_exact_alarm";
	public static final String PERMISSION_CALL_REDIRECTION = "permission.call_redirection";
	private static final Log LOG = Widget.createLog(PermissionWidget.class);
	/**
	 * Filled in the constructor. Its order matters for incremental requests, where step i requests
	 * element i alone.
	 */
	private final List<String> mPermissions = new ArrayList<>();
	/**
	 * Null until createView builds the full layout, and it stays null when the view was created
	 * hidden. setupButton checks for null, so it does nothing in those cases.
	 */
	private Button mButton;
	private boolean mShowIfGranted;
	private boolean mRequestIncremental;
	/**
	 * Registered in createView and used by launchActivityIntent for every settings screen; the
	 * returned result itself is not used.
	 */
	private ActivityResultLauncher<Intent> mRequestLauncher;

	public static class Attributes extends KeyedWidget.Attributes
	{
		/**
		 * Can represent a single permission as a String, or a full list of permissions to request as a JSON array.
		 * Always specify as runtime permission (e.g "android.permission.POST_NOTIFICATIONS")
		 * unless it is a special window permission (e.g "android.permission.ACCESS_NOTIFICATION_POLICY").
		 * </p>
		 * TYPE: String | Array: String (optional)
		 */
		public static final String PERMISSION = "permission";
		/**
		 * Used only if multiple permissions are set.
		 * Defines low/high priority permission requests by the order of permissions defined in the JSON array.
		 * If enabled, only the first permission is requested. Then followed in order of most important.
		 * When disabled, asks for all permissions in same request.
		 * <p>
		 * </p>
		 * TYPE: Boolean (optional)
		 */
		public static final String REQUEST_INCREMENTAL = "requestIncremental";
		/**
		 * By default, the Permission Widget gets hidden when the permission is granted.
		 * <p>
		 * Setting this attribute to true will cause it to be visible even after the permission is granted.
		 * In such case, the button opens the screen where the permission can be managed.
		 * </p>
		 * TYPE: Boolean (optional)
		 */
		public static final String SHOW_IF_GRANTED = "showIfGranted";
	}

	public PermissionWidget(Json.Dict params)
	{
		super(params);

		// A string gives one entry and an array gives one entry per element, in order. Any other
		// JSON type is logged and leaves the list empty, which makes createView return null.
		if (params != null && params.containsKey(Attributes.PERMISSION))
		{
			Json permission = params.get(Attributes.PERMISSION);
			if (permission.isString())
			{
				mPermissions.add(Types.getString(params.get(Attributes.PERMISSION)));
			}
			else if (permission.isArray())
			{
				List<String> permissions = new ArrayList<>();
				for (Json j : permission.asArray())
				{
					permissions.add(Types.getString(j));
				}
				mPermissions.addAll(permissions);
			}
			else
			{
				LOG.fail("Unsupported permission json %s", permission);
			}

		}
		// Both flags default to false when params or the key is missing.
		mShowIfGranted = params != null && params.containsKey(Attributes.SHOW_IF_GRANTED) && Types.getBool(params.get(Attributes.SHOW_IF_GRANTED));
		mRequestIncremental = params != null && params.containsKey(Attributes.REQUEST_INCREMENTAL) ? Types.getBool(params.get(Attributes.REQUEST_INCREMENTAL)) : false;
	}

	@Override
	protected View createView(cz.dorvezo.app.Activity context)
	{
		if (mPermissions.isEmpty())
		{
			LOG.error("No permission provided");
			return null;
		}

		FrameLayout widgetFrame = new FrameLayout(context);
		LinearLayout parentLayout = createParentLayout(context);
		// If the permission is already granted and the widget should not stay visible, the bare
		// parent layout is returned hidden. In that case no button, custom frame or result
		// launcher is created.
		if (checkPermission() && !mShowIfGranted)
		{
			parentLayout.setVisibility(View.GONE);
			return parentLayout;
		}

		parentLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout relativeLayout = new RelativeLayout(context);
		int padding = AndroidUtil.getDimension(R.dimen.parent_layout_top_padding);
		relativeLayout.setPadding(0, padding, 0, padding);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mButton = ViewUtil.API.createButton(context, R.attr.settingsPermissionButtonStyle);
		mButton.setId(R.id.permission_widget_button);
		mButton.setText(AndroidUtil.getResources().getString(R.string.grant));
		mButton.setTag(this);
		mButton.setElevation(AndroidUtil.getDimension(R.dimen.permission_button_elevation));
		mButton.setOnClickListener((view) -> this.onButtonClick());
		// Replaces the generic label set above with one matching the current grant state and
		// permission key.
		setupButton();

		RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLp.addRule(RelativeLayout.ALIGN_PARENT_END);
		buttonLp.addRule(RelativeLayout.ALIGN_BASELINE);
		buttonLp.addRule(RelativeLayout.ALIGN_PARENT_END);
		relativeLayout.addView(mButton, buttonLp);

		View titleView = createTitleView(context);
		if (titleView != null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_START);
			lp.addRule(RelativeLayout.ALIGN_BASELINE);
			// Keeps the title to the left of the button so the two do not overlap on the same row.
			lp.addRule(RelativeLayout.LEFT_OF, mButton.getId());
			relativeLayout.addView(titleView, lp);
		}
		parentLayout.addView(relativeLayout);

		View subtitleView = createDescriptionView(context);
		if (subtitleView != null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_START);
			if (titleView != null)
			{
				lp.addRule(RelativeLayout.BELOW, titleView.getId());
			}
			parentLayout.addView(subtitleView, lp);
		}

		// The custom frame wraps the layout so that visibility changes of the widget or its window
		// trigger a re-check.
		widgetFrame.addView(parentLayout);

		// Returning from settings is detected by mLifecycleCallback, which does the re-check, not
		// by this callback.
		mRequestLauncher = context.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
		{
			@Override
			public void onActivityResult(ActivityResult result)
			{
				// Intentionally does nothing, we just want to know that the user has returned from the system settings menu.
			}
		});
		return widgetFrame;
	}

	/**
	 * Shares its simple name with the platform class, so the unqualified FrameLayout in createView
	 * creates this subclass.
	 */
	class FrameLayout extends android.widget.FrameLayout
	{

		public FrameLayout(@NonNull Context context)
		{
			super(context);
		}

		@Override
		protected void onVisibilityChanged(@NonNull View changedView, int visibility)
		{
			super.onVisibilityChanged(changedView, visibility);
			onViewVisibilityChanged(visibility);
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility)
		{
			super.onWindowVisibilityChanged(visibility);
			onViewVisibilityChanged(visibility);
		}

		/**
		 * Whenever the view or its window becomes VISIBLE, for example when the user comes back to
		 * the screen, the label is refreshed and the widget is hidden if access is now granted.
		 * Other visibility values are ignored, and this path never shows the widget again.
		 */
		private void onViewVisibilityChanged(int visibility)
		{
			if (visibility == View.VISIBLE)
			{
				setupButton();
				if (checkPermission() && !mShowIfGranted)
				{
					showView(false);
				}
			}
		}
	}

	@Override
	public void load(Storage storage)
	{
		super.load(storage);

		// Runs after the base load, so a widget that is already satisfied is hidden.
		if (checkPermission() && !mShowIfGranted)
		{
			showView(false);
		}
	}

	@Override
	protected void valueChanged(Object newValue)
	{
		super.valueChanged(newValue);
		/**
		 * For permission, the concept of "value" does not matter. We only need the request callback and re-inflation
		 *
		 */
		setupButton();
		// valueChanged also serves as the re-check hook: mLifecycleCallback calls it with a fresh
		// Object and requestPermission calls it with true. When access is still missing, the view
		// is made visible again, but only if it has been created.
		if (checkPermission() && !mShowIfGranted)
		{
			showView(false);
		}
		else
		{
			if (viewCreated())
			{
				getView(null).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Label precedence: a granted state shows the manage label first, then the key-specific
	 * labels, then the generic grant label. For example, with battery_saver and power-save mode
	 * on, checkPermission returns false and the label becomes disable.
	 */
	private void setupButton() {
		if (!mPermissions.isEmpty() && mButton != null)
		{
			if(checkPermission())
			{
				mButton.setText(R.string.lbl_manage_subsription);
			}
			else if (mPermissions.contains(PERMISSION_CALLING_ACCOUNT))
			{
				mButton.setText(R.string.enable);
			}
			else if (mPermissions.contains(PERMISSION_IGNORE_BATTERY_OPTIMIZATION))
			{
				mButton.setText(R.string.ignore);
			}
			else if (mPermissions.contains(PERMISSION_BATTERY_SAVER))
			{
				mButton.setText(R.string.disable);
			}
			else if (mPermissions.contains(PERMISSION_XIAOMI_AUTOSTART))
			{
				mButton.setText(R.string.settings);
			}
			else
			{
				mButton.setText(R.string.grant);
			}
		}
	}

	private void onButtonClick()
	{
		// A granted permission leads to its management screen; otherwise the request flow starts.
		if (checkPermission())
		{
			showManagePermissionScreen();
		}
		else
		{
			requestPermission();
		}
	}

	/**
	 * Picks one settings intent from the first matching key in this order. The calling-account and
	 * call-redirection branches leave the intent null when the feature is unsupported or the role
	 * is unavailable, and then nothing opens. Runtime permissions and keys with no branch of their
	 * own here fall back to the app details page.
	 */
	private void showManagePermissionScreen()
	{
		if (mPermissions.isEmpty())
		{
			return;
		}

		Intent managePermissionScreenIntent = null;
		if (mPermissions.contains(Manifest.permission.ACCESS_NOTIFICATION_POLICY))
		{
			managePermissionScreenIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
		}
		else if (mPermissions.contains(PERMISSION_CALLING_ACCOUNT))
		{
			if (TelecomUtil.canSupportCallIntegration())
			{
				managePermissionScreenIntent = TelecomUtil.getCallingAccountListScreenIntent();
			}
		}
		else if (mPermissions.contains(PERMISSION_BATTERY_SAVER))
		{
			managePermissionScreenIntent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
		}
		else if (mPermissions.contains(PERMISSION_IGNORE_BATTERY_OPTIMIZATION))
		{
			managePermissionScreenIntent = BatteryOptimizationUtil.getManageIntent();
		}
		else if (mPermissions.contains(PERMISSION_DRAW_OVER_OTHER_APPS))
		{
			// The package URI opens this application's own entry instead of the general list.
			managePermissionScreenIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + AndroidUtil.getContext().getPackageName()));
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mPermissions.contains(PERMISSION_CALL_REDIRECTION))
		{
			RoleManager roleManager = AndroidUtil.getSystemService(RoleManager.class);
			if (roleManager != null &&
					roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION))
			{
				managePermissionScreenIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mPermissions.contains(PERMISSION_SCHEDULE_EXACT_ALARM))
		{
			managePermissionScreenIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + AndroidUtil.getApplicationId()));
		}
		else
		{
			/**
			 * Assume that the permission must be requested over user showing the dialog.
			 * Display fallback settings page, from where the permission can be accessed by users.
			 */
			managePermissionScreenIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", AndroidUtil.getContext().getPackageName(), null);
			managePermissionScreenIntent.setData(uri);
		}
		if (managePermissionScreenIntent != null)
		{
			launchActivityIntent(managePermissionScreenIntent, null);
		}
	}

	/**
	 * Each special access opens its settings page, usually together with an instruction toast, and
	 * then returns. When the list holds the autostart key, the battery-saver, overlay, redirection
	 * and alarm checks in the else block are skipped. Anything not handled here reaches the
	 * runtime request at the end.
	 */
	private void requestPermission()
	{
		if (mPermissions.isEmpty())
		{
			return;
		}

		if (mPermissions.contains(Manifest.permission.ACCESS_NOTIFICATION_POLICY))
		{
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

			int dndRes = R.string.notification_policy_permission_instruction;
			launchPermissionRequest(intent, dndRes);
			return;
		}
		if (mPermissions.contains(PERMISSION_CALLING_ACCOUNT))
		{
			if (!TelecomUtil.canSupportCallIntegration())
			{
				return;
			}
			int callingAccountRes = R.string.call_integration_system_permission_instruction;
			launchPermissionRequest(TelecomUtil.getCallingAccountListScreenIntent(), callingAccountRes);
			return;
		}
		if (mPermissions.contains(PERMISSION_IGNORE_BATTERY_OPTIMIZATION))
		{
			Intent batteryOptimizationIntent = BatteryOptimizationUtil.getIgnoreIntent();
			int batteryOptimizationRes = R.string.wizard_battery_optimization_guide;
			launchPermissionRequest(batteryOptimizationIntent, batteryOptimizationRes);
			return;
		}
		if (mPermissions.contains(PERMISSION_XIAOMI_AUTOSTART))
		{
			Optional<Intent> intentForAutostartMenu = XiaomiUtil.getIntentForAutostartMenu(AndroidUtil.getContext());
			if (intentForAutostartMenu.isPresent())
			{
				launchActivityIntent(intentForAutostartMenu.get(), null);
				return;
			}
		}
		else
		{
			// Reached only when the list lacks the autostart key.
			if (mPermissions.contains(PERMISSION_BATTERY_SAVER))
			{
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_BATTERY_SAVER_SETTINGS);
				launchActivityIntent(intent, null);
				return;
			}
			if (mPermissions.contains(PERMISSION_DRAW_OVER_OTHER_APPS))
			{
				Intent drawOverOtherAppsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + AndroidUtil.getContext().getPackageName()));
				launchPermissionRequest(drawOverOtherAppsIntent, R.string.show_overlay_permission_request);
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mPermissions.contains(PERMISSION_CALL_REDIRECTION))
			{
				RoleManager roleManager = AndroidUtil.getSystemService(RoleManager.class);
				if (roleManager != null &&
						roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION))
				{
					launchPermissionRequest(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION), R.string.show_call_redirection_permission_request);
				}
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mPermissions.contains(PERMISSION_SCHEDULE_EXACT_ALARM))
			{
				launchPermissionRequest(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + AndroidUtil.getApplicationId())), R.string.show_alarm_permission_request);
				return;
			}
		}


		// In incremental mode only element 0 is requested at first, with the stop index at the
		// last element; three permissions run as steps 0, 1 and 2. Otherwise all permissions are
		// requested in one step, with start and stop both 0.
		if (mRequestIncremental)
		{
			requestPermission(0, mPermissions.size() - 1, mPermissions.get(0));
		} else
		{
			requestPermission(0, 0, mPermissions.toArray(new String[0]));
		}
	}

	/**
	 * Recursively requests permissions in ordered chain until all are accepted or also in case anything denied.
	 * @param currentIndex Current position in array
	 * @param indexStop As long as last permission is reached
	 * @param permissions Permissions requested in the current step
	 */
	private void requestPermission(int currentIndex, int indexStop, String... permissions)
	{
		// Captured before the dialog, for the first permission of this step only. A denial leads
		// to the settings redirect only when this was false and the result reports a permanent
		// denial.
		boolean shouldShowPermissionRationale = shouldShowPermissionRationale(permissions[0]);

		Permission.fromStrings(permissions)
				.request(result -> {
					if (result.allGranted())
					{
						// When the last step succeeds, valueChanged re-checks the state and can
						// hide the widget; otherwise the next element is requested by itself. A
						// denial at any step ends the chain, because no further request is made.
						if(currentIndex == indexStop)
						{
							valueChanged(true);
						}
						else
						{
							int iNext = 1 + currentIndex;
							if (iNext <= indexStop)
							{
								requestPermission(iNext, indexStop, mPermissions.get(iNext));
							}
						}
					}
					else if (!shouldShowPermissionRationale && result.anyDeniedPermanently())
					{
						/**
						 * rationale not explained; user denied permissions permanently
						 */
						if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
						{
							// redirect to location settings so the permission can be enabled manually
							AndroidUtil.handler.postDelayed(() -> {
								{
									// Runs 500 ms later on the handler. Only the two location
									// permissions get this redirect; other permanently denied
									// permissions leave the widget as it is.
									Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									String message = AndroidUtil.getResources().getString(R.string.bg_location_permission_instruction,
											AndroidUtil.getResources().getString(R.string.bg_permission_option_label),
											ApplicationUtil.getApplicationName());
									launchActivityIntent(locationSettings, message);
								}
							}, 500);
						}
					}
				});
	}
	private boolean shouldShowPermissionRationale(String permission)
	{
		return Permission.shouldShowPermissionRationale(permission, (cz.dorvezo.app.Activity) (AndroidUtil.getContext()));
	}

	/**
	 * The instruction string is formatted with the application name and shown as a long toast once
	 * the screen is launched.
	 */
	private void launchPermissionRequest(Intent intent, int stringRes)
	{
		String name = ApplicationUtil.getApplicationName();
		launchActivityIntent(intent, AndroidUtil.getResources().getString(stringRes, name));
	}

	private void launchActivityIntent(Intent intent, String toast)
	{
		// Opens nothing unless the most recent activity exists and is resumed; in that case no
		// lifecycle callback is registered and no toast appears.
		cz.dorvezo.app.Activity activity = cz.dorvezo.app.Activity.getLast();
		if (activity == null || !activity.isActivityResumed())
		{
			return;
		}
		// Registered before launch so that the next resume, which happens when the user comes
		// back, triggers the delayed re-check.
		registerAppLifecycleCallback();
		mRequestLauncher.launch(intent);
		if (toast != null)
		{
			ToastUtil.longToast(toast);
		}
	}

	/**
	 * An empty list counts as granted. Special keys are tested in this fixed order, and the first
	 * match alone decides. Otherwise every runtime permission must be granted: with CAMERA and
	 * RECORD_AUDIO where only CAMERA is held, the loop returns false at the second entry.
	 */
	private boolean checkPermission()
	{
		if (mPermissions.isEmpty())
		{
			return true;
		}
		if (mPermissions.contains(Manifest.permission.ACCESS_NOTIFICATION_POLICY))
		{
			return DndUtil.hasDndAccess();
		}
		if (mPermissions.contains(PERMISSION_CALLING_ACCOUNT))
		{
			return TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent();
		}
		if (mPermissions.contains(PERMISSION_IGNORE_BATTERY_OPTIMIZATION))
		{
			return !BatteryOptimizationUtil.isBatteryOptimizationsEnabled();
		}
		if (mPermissions.contains(PERMISSION_BATTERY_SAVER))
		{
			PowerManager pm = (PowerManager) AndroidUtil.getSystemService(Context.POWER_SERVICE);
			return !pm.isPowerSaveMode();
		}
		if (mPermissions.contains(PERMISSION_XIAOMI_AUTOSTART))
		{
			// Treated as granted whenever an autostart menu intent can be found.
			return XiaomiUtil.getIntentForAutostartMenu(AndroidUtil.getContext()).isPresent();
		}
		if (mPermissions.contains(PERMISSION_DRAW_OVER_OTHER_APPS))
		{
			return Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mPermissions.contains(PERMISSION_CALL_REDIRECTION))
		{
			RoleManager roleManager = AndroidUtil.getContext().getSystemService(RoleManager.class);
			return roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mPermissions.contains(PERMISSION_SCHEDULE_EXACT_ALARM))
		{
			AlarmManager alarmManager = AndroidUtil.getSystemService(AlarmManager.class);
			if(alarmManager == null)
			{
				return false;
			}
			return alarmManager.canScheduleExactAlarms();
		}

		for (String permission : mPermissions)
		{
			if (!AndroidUtil.checkPermission(permission))
			{
				// not every permission is granted
				return false;
			}
		}
		return true;
	}

	private void registerAppLifecycleCallback()
	{
		Embryo.getApplicationCtx().registerActivityLifecycleCallbacks(mLifecycleCallback);
	}

	/**
	 * One-shot callback: the next resume of any activity in the app schedules valueChanged after
	 * 500 ms, and the callback then unregisters itself so that later resumes do not trigger it
	 * again.
	 */
	private final Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityResumed(Activity a)
		{
			// the user has returned from the system settings menu, re-evaluate the permission state after a short delay
			AndroidUtil.handler.postDelayed(() -> {
				valueChanged(new Object());
			}, 500);
			Embryo.getApplicationCtx().unregisterActivityLifecycleCallbacks(mLifecycleCallback);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity a)
		{
		}

		@Override
		public void onActivityStopped(Activity a)
		{
		}

		@Override
		public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle bundle)
		{
		}

		@Override
		public void onActivityDestroyed(Activity a)
		{
		}
	};

	@Override
	public void refreshWidget() {
		setupButton();
		if (checkPermission() && !mShowIfGranted)
		{
			showView(false);
		}
	}
}
