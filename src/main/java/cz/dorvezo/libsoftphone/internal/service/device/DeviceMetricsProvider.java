/*
 * Answers screen-size and fold questions from a Context's configuration and package manager,
 * reading them anew on each call.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * The screen and the build of the device.
 */
public interface DeviceMetricsProvider {
	boolean isScreenLayoutLarge();

	/**
	 * @return whether the device folds
	 */
	boolean hasHinge();

	static DeviceMetricsProvider of(Context context) {
		return new DeviceMetricsProvider() {
			@Override
			public boolean isScreenLayoutLarge() {
				final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				// The size buckets are ordered, so both large and extra-large screens count as
				// large.
				return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
			}

			@Override
			public boolean hasHinge() {
				return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
			}
		};
	}
}
