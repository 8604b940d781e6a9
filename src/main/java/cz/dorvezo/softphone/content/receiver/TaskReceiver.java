/*
 * Starts the app in the background after device boot, or on the custom launch action, but only
 * when the rebootStart flag in BOOT_RECEIVER_PREFERENCES is true. Locked-boot broadcasts are
 * ignored silently, while unknown actions are logged as errors. Startup first allows elevation for
 * ten seconds, then upgrades the lifecycle to Ready, then starts the elevation manager; a
 * StartupException at any of these steps is only logged.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupException;
import cz.dorvezo.startup.StartupLifecycle;

import java.time.Duration;

public class TaskReceiver extends BroadcastReceiver {
	public static final String BOOT_RECEIVER_PREFERENCES = "BOOT_RECEIVER_PREFERENCES";
	public static final String ACTION_LAUNCH_IN_BACKGROUND = "cz.dorvezo.softphone.actions.LAUNCH_IN_BACKGROUND";
	public static final String ACTION_CLOSE_APP = "cz.dorvezo.softphone.actions.CLOSE_APP";
	public static final String REBOOT_START = "rebootStart";

	private static final Log LOG = new Log(TaskReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// The locked-boot broadcast is dropped without logging, unlike unknown actions below.
		if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
			return;
		}

		if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
				&& !ACTION_LAUNCH_IN_BACKGROUND.equals(action)
				&& !TaskReceiver.ACTION_CLOSE_APP.equals(intent.getAction())) {
			LOG.error("Received wrong intent: %s", intent);
			return;
		}

		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || ACTION_LAUNCH_IN_BACKGROUND.equals(action)) {
			final SharedPreferences defaultSharedPreferences = context
					.getSharedPreferences(BOOT_RECEIVER_PREFERENCES, 0);

			// The preference is opt-in: a missing value reads as false, so nothing starts.
			if (!defaultSharedPreferences.getBoolean(REBOOT_START, false)) {
				return;
			}

			try {
				ElevationStateManager manager = ElevationStateManager.getInstance();
				// The elevation window is opened before the lifecycle upgrade; if
				// tryLifecycleUpgrade throws, manager.start is never reached.
				manager.allowFor(Duration.ofSeconds(10));
				Embryo.getStartupHandler().tryLifecycleUpgrade(StartupLifecycle.State.Ready, new ComponentName(context, getClass()));
				manager.start("start-after-boot-boot-complete");
			} catch (StartupException e) {
				LOG.info("Can't start by task %s due to %s", action, e.getMessage());
			}
		}
	}
}
