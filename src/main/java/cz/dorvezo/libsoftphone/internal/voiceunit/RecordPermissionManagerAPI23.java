/*
 * Decides whether audio may be recorded by checking two gates in order. The first is the runtime
 * RECORD_AUDIO permission, and the second is the system's record-audio app operation for this
 * app's uid and package. When the permission is missing, it asks the app to request it and answers
 * false at once, leaving the outcome to the callback.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;

import java.util.Objects;

/**
 * Record permission for API 23 and later: besides the runtime permission, the system's app
 * operation for recording must allow it (the user or the system may deny it to the app).
 */
public class RecordPermissionManagerAPI23 implements RecordPermissionInterrogator {
	private static final Log LOG = VoiceUnitManager.LOG.scopedFor(RecordPermissionManagerAPI23.class);

	private final Context mContext;
	private final AppOpsManager mAppOpsManager;
	private final PermissionRequestCallback mPermissionRequestCallback;

	public RecordPermissionManagerAPI23(Context context, AppOpsManager appOpsManager, PermissionRequestCallback permissionRequestCallback) {
		mContext = context;
		mAppOpsManager = appOpsManager;
		// Fails at construction, not at the first permission request, when no callback is given.
		mPermissionRequestCallback = Objects.requireNonNull(permissionRequestCallback, "permissionRequestCallback must not be null");
	}

	@Override
	public boolean canRecordAudio(PermissionCallback callback) {
		if (!Permission.check(Manifest.permission.RECORD_AUDIO)) {
			LOG.warning("canRecordAudio: requesting permission");
			// False here means the answer is pending, not denied; the caller learns the outcome
			// through the callback.
			mPermissionRequestCallback.invokePermissionRequestCallback(Manifest.permission.RECORD_AUDIO, callback);
			return false;
		}
		// API 29 and later read the mode with unsafeCheckOpNoThrow, older ones with
		// checkOpNoThrow; neither throws.
		final int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? mAppOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(), mContext.getPackageName())
				: mAppOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(), mContext.getPackageName());
		// Foreground mode counts as allowed; ignored, errored and default modes all give false.
		final boolean allowed = mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_FOREGROUND;
		if (!allowed)
			LOG.warning("canRecordAudio: recording is not allowed by the app operation (mode %d)", mode);
		return allowed;
	}

	@Override
	public void recordingStopped() {
		LOG.info("recordingStopped");
	}
}
