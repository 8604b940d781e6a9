/*
 * Maps the app-op mode the system reports for this app's own uid and package to a small enum,
 * without throwing when the op is refused.
 */
package cz.dorvezo.libsoftphone.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

/**
 * Whether the system lets the app do an operation now.
 */
public final class AppOpsManagerUtil {

	public enum OpMode {
		Allowed,
		Ignored,
		Errored,
		Default,
		Foreground
	}

	private AppOpsManagerUtil() {
	}

	public static OpMode checkOpNoThrow(Context context, String op) {
		final AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
		// Checks for the calling process's uid and this package; MODE_ERRORED and any mode not
		// listed fall to Errored.
		switch (appOps.unsafeCheckOpNoThrow(op, Process.myUid(), context.getPackageName())) {
			case AppOpsManager.MODE_ALLOWED:
				return OpMode.Allowed;
			case AppOpsManager.MODE_IGNORED:
				return OpMode.Ignored;
			case AppOpsManager.MODE_FOREGROUND:
				return OpMode.Foreground;
			case AppOpsManager.MODE_DEFAULT:
				return OpMode.Default;
			default:
				return OpMode.Errored;
		}
	}
}
