/*
 * Chooses PendingIntent mutability flags according to whether any notification action takes reply
 * input. It also converts an intent's extras to bytes and back through a Parcel.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.List;

public final class PendingIntentNotificationCompat {
	private PendingIntentNotificationCompat() {
	}

	public static int getMutabilityFlag(List<NotificationCompat.Action> actions) {
		return getPendingIntentMutabilityFlag(hasRemoteInputs(actions));
	}

	/**
	 * Reply input needs FLAG_MUTABLE on Android 12 and later. Older versions get 0, since
	 * PendingIntents were mutable by default there.
	 */
	public static int getPendingIntentMutabilityFlag(final boolean hasRemoteInput) {
		if (!hasRemoteInput) {
			return PendingIntent.FLAG_IMMUTABLE;
		}

		if (Build.VERSION.SDK_INT >= 31) { // Android 12
			return PendingIntent.FLAG_MUTABLE;
		}

		return 0;
	}

	/**
	 * Null actions count as none; the method returns true at the first non-empty RemoteInput
	 * array.
	 */
	private static boolean hasRemoteInputs(List<NotificationCompat.Action> actions) {
		if (actions == null) {
			return false;
		}

		for (NotificationCompat.Action action : actions) {
			final RemoteInput[] remoteInputs = action.getRemoteInputs();
			if (remoteInputs != null && remoteInputs.length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the extras are written, or an empty Bundle if there are none, so the action, component
	 * and data are lost.
	 */
	public static byte[] serializeIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		return parcel.marshall();
	}

	public static Intent deserializeIntent(byte[] data) {
		Bundle bundle = new Bundle();
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		// Unmarshalling leaves the position at the end, so it is reset to 0 before the Bundle
		// reads.
		parcel.setDataPosition(0);
		bundle.readFromParcel(parcel);

		Intent intent = new Intent();
		intent.putExtras(bundle);

		return intent;
	}
}
