package cz.dorvezo.softphone.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.startup.Embryo;

/**
 * Helper activity used when no app is currently in view during a call.
 * It silently starts, requests the in-call overlay to be shown and immediately removes itself from view.
 */
public class BlankOverlayActivity extends Activity {

	private static final Log LOG = new Log(BlankOverlayActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// These flags let the activity appear over the lock screen and wake the display, so the
		// overlay request also works while the device is locked.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		// The service could be in the 'do not show' state due to leaving call activity,
		// so reset it before asking for the overlay again.
		InCallOverlayService service = Embryo.getService(InCallOverlayService.class);
		service.setDoNotShowOverlay(false);
		service.updateActiveOverlay();
		// The overlay itself is shown by the service, so the activity closes at once and is never
		// left visible.
		finish();
	}

	public static void start(Context context) {
		// Nothing to do when the app is already in the foreground; the activity is only needed to
		// bring it forward.
		if (AndroidUtil.areWeInForeground(context)) {
			return;
		}
		LOG.info("Starting blank overlay activity");
		// NEW_TASK is required when starting from a non-activity context; the history, recents and
		// animation flags keep the activity from leaving any visible trace.
		context.startActivity(
				new Intent(context, BlankOverlayActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
						.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
		);
	}
}
