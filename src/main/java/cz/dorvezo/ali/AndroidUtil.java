package cz.dorvezo.ali;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import cz.dorvezo.libsoftphone.translations.StringsHolder;
import cz.dorvezo.libsoftphone.translations.StringsLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The application's context and what comes from it: resources, system services, permissions,
 * screen size, foreground state; the main-thread handler and the app's translated strings.
 */
public class AndroidUtil {
	private static final Log LOG = new Log(AndroidUtil.class);

	/** Handler of the main thread. */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/** The app's translated strings. */
	public static final StringsLoader stringsLoader = new StringsHolder();

	// android.app.AppGlobals.getInitialApplication(), asked on each call: the application can be replaced (tests)
	private static volatile Method sGetInitialApplication;

	protected AndroidUtil() { }

	/**
	 * @return the running application, or null before it is created
	 */
	public static Application getApplication() {
		try {
			// The Method is looked up once and cached; if two threads race, each looks up the same
			// Method, which is harmless.
			if (sGetInitialApplication == null)
				sGetInitialApplication = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication");
			return (Application) sGetInitialApplication.invoke(null);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	public static boolean hasContext() {
		return getApplication() != null;
	}

	/**
	 * @return the activity the app shows in front, else the application
	 */
	public static Context getContext() {
		final Context application = getApplicationContext();
		final cz.dorvezo.app.Activity front = cz.dorvezo.app.Activity.getLast();
		// A paused or stopped activity is not used; resources and services then come from the
		// application.
		return front != null && front.isActivityResumed() ? front : application;
	}

	public static Context getApplicationContext() {
		final Application application = getApplication();
		if (application == null)
			throw new IllegalStateException("The application is not created yet");
		return application;
	}

	public static Resources getResources() {
		return getContext().getResources();
	}

	public static Drawable getDrawable(int id) {
		return ContextCompat.getDrawable(getContext(), id);
	}

	public static int getColor(int id) {
		return ContextCompat.getColor(getContext(), id);
	}

	/**
	 * @return the dimension in whole pixels
	 */
	public static int getDimension(int id) {
		return getResources().getDimensionPixelSize(id);
	}

	/**
	 * @return the app's string with this resource name, or null when there is none
	 */
	public static String getText(String name) {
		// getIdentifier returns 0 when the package has no string of that name.
		final int id = getResources().getIdentifier(name, "string", getContext().getPackageName());
		return id == 0 ? null : getResources().getString(id);
	}

	/**
	 * @return the drawable drawn into a bitmap of its own size (at least 1x1)
	 */
	public static Bitmap getBitmap(int id) {
		final Drawable drawable = getDrawable(id);
		// A bitmap drawable gives back its own bitmap, shared with the drawable.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size report -1; the floor of 1 keeps createBitmap from
		// getting a zero or negative size.
		final int width = Math.max(1, drawable.getIntrinsicWidth());
		final int height = Math.max(1, drawable.getIntrinsicHeight());
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public static <T> T getSystemService(Class<T> serviceClass) {
		return ContextCompat.getSystemService(getContext(), serviceClass);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getSystemService(String name) {
		return (T) getContext().getSystemService(name);
	}

	public static WindowManager getWindowManager() {
		return getSystemService(WindowManager.class);
	}

	public static boolean checkPermission(String permission) {
		return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return whether all of the permission's Android permissions are granted
	 */
	public static boolean checkPermission(cz.dorvezo.libsoftphone.permission.Permission permission) {
		return permission.isGranted();
	}

	public static int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * @return the metrics of the whole display, system bars included
	 */
	public static AndroidMetrics getAndroidMetrics() {
		final DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics counts the system bars, so its height is larger than getScreenHeight()
		// whenever bars are shown.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return new AndroidMetrics(metrics);
	}

	public static String getApplicationId() {
		return getContext().getPackageName();
	}

	public static String getApplicationName() {
		final Context context = getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * @return the secret this build was released with (the {@code release_secret} string), or null
	 */
	public static String getReleaseSecret() {
		return getText("release_secret");
	}

	public static boolean isLocationEnabled() {
		final LocationManager locationManager = getSystemService(LocationManager.class);
		// With no location service, location counts as off.
		return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
	}

	/**
	 * @return whether a phone account of this app is registered with the system's telecom service
	 */
	public static boolean isCallIntegrationEnabled() {
		return !getOurPhoneAccounts().isEmpty();
	}

	/**
	 * @return whether a phone account of this app is registered that the system manages
	 * (its calls go through the system's call UI)
	 */
	public static boolean isSystemManagedCallIntegrationEnabled() {
		for (PhoneAccount account : getOurPhoneAccounts())
			if (!account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
				return true;
		return false;
	}

	private static List<PhoneAccount> getOurPhoneAccounts() {
		final List<PhoneAccount> result = new ArrayList<>();
		final TelecomManager telecomManager = getSystemService(TelecomManager.class);
		if (telecomManager == null)
			return result;
		final List<PhoneAccountHandle> handles = new ArrayList<>();
		try {
			// A handle can be in both lists; the contains check below keeps each account once.
			handles.addAll(telecomManager.getSelfManagedPhoneAccounts());
			handles.addAll(telecomManager.getCallCapablePhoneAccounts());
		} catch (SecurityException e) {
			LOG.warning("Can't list phone accounts: %s", e);
		}
		final String packageName = getContext().getPackageName();
		for (PhoneAccountHandle handle : handles) {
			// Only accounts registered by this app's package count.
			if (!packageName.equals(handle.getComponentName().getPackageName()))
				continue;
			final PhoneAccount account = telecomManager.getPhoneAccount(handle);
			// Disabled accounts are left out.
			if (account != null && account.isEnabled() && !result.contains(account))
				result.add(account);
		}
		return result;
	}

	/**
	 * @return whether this app's process is the one the user sees now
	 */
	public static boolean areWeInForeground(Context context) {
		final ActivityManager activityManager = ContextCompat.getSystemService(context, ActivityManager.class);
		if (activityManager == null)
			return false;
		final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		// getRunningAppProcesses can return null; that counts as not in foreground.
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo process : processes)
			if (process.pid == Process.myPid())
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		return false;
	}

	/**
	 * Runs {@code action} on the main thread and returns when it has run.
	 */
	public static void rendezvous(Runnable action) {
		// Already on the main thread, so the action runs directly; posting and then waiting here
		// would block forever.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		handler.post(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// On interrupt this returns without waiting further, so the action may not have run
			// yet; the interrupt flag is set again for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Size of the whole display.
	 */
	public static final class AndroidMetrics {
		private final DisplayMetrics mMetrics;

		AndroidMetrics(DisplayMetrics metrics) {
			mMetrics = metrics;
		}

		public int getMetricsHeightPixels() {
			return mMetrics.heightPixels;
		}
	}
}
