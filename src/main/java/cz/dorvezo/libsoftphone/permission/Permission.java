package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One or more Android runtime permissions, asked for together.
 */
public class Permission {

	public enum Status {
		Granted,
		/** not granted, and the system still lets the app ask */
		DeniedForNow,
		/** not granted, and the system won't ask the user again */
		DeniedPermanently;

		public boolean isDeniedForNow() {
			return this == DeniedForNow;
		}
	}

	private static final String ASKED_PREFERENCES = "permissions_asked";
	/**
	 * Numbers each request so every launcher registers under its own key in the activity's result
	 * registry.
	 */
	private static final AtomicInteger sRequestCount = new AtomicInteger();

	private final String[] mPermissions;

	private Permission(String[] permissions) {
		mPermissions = permissions;
	}

	public static Permission fromStrings(String... permissions) {
		// Copies the array so later changes by the caller don't reach this permission.
		return new Permission(permissions.clone());
	}

	public static Permission fromStrings(List<String> permissions) {
		return new Permission(permissions.toArray(new String[0]));
	}

	/**
	 * @return a permission that needs no asking
	 */
	public static Permission alwaysGranted() {
		// With no permissions, isGranted is true and checkCurrentStatus returns Granted.
		return new Permission(new String[0]);
	}

	public static boolean check(String permission) {
		return ContextCompat.checkSelfPermission(AndroidUtil.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return the permissions the app's manifest asks for
	 */
	public static List<String> getManifestPermissions() {
		final Context context = AndroidUtil.getContext();
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null when the manifest declares none.
			return info.requestedPermissions == null ? Collections.emptyList() : Arrays.asList(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			return Collections.emptyList();
		}
	}

	public static boolean shouldShowPermissionRationale(String permission, Activity activity) {
		// Without an activity there is no rationale to show, so false.
		return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	/**
	 * @return the activity in front, to ask for permissions over it
	 */
	private static Activity resumedActivity() {
		final Context front = AndroidUtil.getContext();
		return front instanceof Activity ? (Activity) front : null;
	}

	public String[] getPermissionStrings() {
		return mPermissions.clone();
	}

	public boolean isGranted() {
		for (String permission : mPermissions)
			if (!check(permission))
				return false;
		return true;
	}

	private static SharedPreferences asked() {
		// Remembers which permissions the app has asked for. The rationale check alone cannot tell
		// "never asked" from "denied for good", and checkCurrentStatus needs that distinction.
		return AndroidUtil.getContext().getSharedPreferences(ASKED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * @return Granted; DeniedPermanently when the user was asked and the system won't show the
	 * question again; else DeniedForNow
	 */
	public Status checkCurrentStatus() {
		if (isGranted())
			return Status.Granted;
		final Activity activity = resumedActivity();
		// A missing permission that was never asked, or whose rationale the system still offers,
		// can be asked again. The result is DeniedPermanently only when every missing one was
		// asked and none offers a rationale.
		for (String permission : mPermissions)
			if (!check(permission) && (!asked().getBoolean(permission, false) || shouldShowPermissionRationale(permission, activity)))
				return Status.DeniedForNow;
		return Status.DeniedPermanently;
	}

	/**
	 * Asks the user, over the activity in front, for the permissions not granted yet. When the user
	 * was asked, the callback learns the outcome once for each permission granted (once if none is);
	 * else once.
	 */
	public void request(OnPermissionResult callback) {
		final Map<String, Boolean> results = new LinkedHashMap<>();
		for (String permission : mPermissions)
			results.put(permission, check(permission));
		final Activity activity = resumedActivity();
		// If all are granted, or there is no ComponentActivity to register a launcher on, the
		// current state is reported at once.
		if (!results.containsValue(false) || !(activity instanceof ComponentActivity)) {
			callback.onPermission(new AggregatePermissionResult(results));
			return;
		}
		final String[] missing = results.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).toArray(String[]::new);
		// Marked as asked before launching, so checkCurrentStatus sees the mark even if no result
		// ever comes.
		final SharedPreferences.Editor editor = asked().edit();
		for (String permission : missing)
			editor.putBoolean(permission, true);
		editor.apply();
		// An array so the result lambda can reach the launcher it is registered with, and
		// unregister it.
		final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
		launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
				"permission" + sRequestCount.incrementAndGet(),
				new ActivityResultContracts.RequestMultiplePermissions(),
				granted -> {
					launcher[0].unregister();
					// Only the missing permissions were launched; merging keeps the ones already
					// granted in the result.
					results.putAll(granted);
					final AggregatePermissionResult result = new AggregatePermissionResult(results);
					for (int i = Math.max(1, result.getGrantedPermissions().size()); i > 0; i--)
						callback.onPermission(result);
				});
		launcher[0].launch(missing);
	}
}
