/*
 * Reads the app's standby bucket and its recent bucket changes from UsageStatsManager, and logs
 * them. Lookups degrade instead of failing: below API 28, without the system service, on an
 * unknown bucket value or on an exception, they return EXEMPTED or an empty list. StandbyBucket
 * holds the int values the platform reports, with fallbacks on older APIs. It orders buckets by
 * those values, so a larger value counts as more restricted. The logging methods run only on API
 * 31 and above and dump ten minutes of history when the bucket is bad or when asked.
 */
package cz.dorvezo.libsoftphone.internal.util;

import android.annotation.SuppressLint;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.Log;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public final class StandbyBucketUtil {
	private static final Log LOG = new Log(StandbyBucketUtil.class);

	private StandbyBucketUtil() {
		// no instances
	}

	public static StandbyBucket getStandbyBucket(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			// Below API 28 the platform has no standby buckets, so the least restricted bucket is
			// reported.
			return StandbyBucket.EXEMPTED;
		}

		final UsageStatsManager usageStatsManager = ContextCompat.getSystemService(context, UsageStatsManager.class);
		if (usageStatsManager == null) {
			return StandbyBucket.EXEMPTED;
		}

		try {
			final int appStandbyBucket = usageStatsManager.getAppStandbyBucket();
			// A value the enum does not know is logged inside tryFromValue and then falls through
			// to EXEMPTED below.
			final Optional<StandbyBucket> standbyBucket = StandbyBucket.tryFromValue(appStandbyBucket);
			if (standbyBucket.isPresent()) {
				return standbyBucket.get();
			}
		}
		catch (Exception e) {
			LOG.error("Failed to get app standby bucket", e);
		}

		return StandbyBucket.EXEMPTED;
	}

	public interface StandbyBucketHistoryEntry {
		static StandbyBucketHistoryEntry of(final Instant timestamp, final StandbyBucket bucket) {
			return new StandbyBucketHistoryEntry() {
				@Override
				public Instant getTimestamp() {
					return timestamp;
				}

				@Override
				public StandbyBucket getBucket() {
					return bucket;
				}
			};
		}

		Instant getTimestamp();
		StandbyBucket getBucket();
	}

	public static List<StandbyBucketHistoryEntry> getStandbyBucketHistory(Context context, final Instant from, final Instant to) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return new ArrayList<>();
		}

		final UsageStatsManager usageStatsManager = ContextCompat.getSystemService(context, UsageStatsManager.class);
		if (usageStatsManager == null) {
			return new ArrayList<>();
		}

		try {
			// Both bounds are converted to epoch milliseconds, and only this app's own events are
			// returned.
			final UsageEvents usageEvents = usageStatsManager.queryEventsForSelf(from.toEpochMilli(), to.toEpochMilli());
			if (usageEvents == null) {
				LOG.warning("No usage events, we are asking too early");
				return new ArrayList<>();
			}

			final List<StandbyBucketHistoryEntry> result = new ArrayList<>();
			// A single Event object is reused, and getNextEvent overwrites it each time, so its
			// fields must be read within the same iteration, before the next call.
			final UsageEvents.Event event = new UsageEvents.Event();
			while (usageEvents.hasNextEvent()) {
				usageEvents.getNextEvent(event);
				// Other event types are skipped; unknown bucket values are logged and dropped
				// without ending the scan.
				if (event.getEventType() == UsageEvents.Event.STANDBY_BUCKET_CHANGED) {
					final Optional<StandbyBucket> standbyBucket = StandbyBucket.tryFromValue(event.getAppStandbyBucket());
					standbyBucket.ifPresent(bucket -> result.add(StandbyBucketHistoryEntry.of(
							Instant.ofEpochMilli(event.getTimeStamp()),
							bucket
					)));
				}
			}

			return result;
		}
		catch (Exception e) {
			LOG.error("Failed to get app standby bucket history", e);
			return new ArrayList<>();
		}
	}

	public static void logCurrentStandbyBucket(Context context, boolean logHistoryAlways) {
		// Runs only on API 31 and above; on API 30 and below nothing is logged.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			return;
		}

		final StandbyBucket standbyBucket = getStandbyBucket(context);
		LOG.debug("Current standby bucket: " + standbyBucket);
		// Compares by value, so any bucket whose value is at least RESTRICTED's triggers the error
		// and the history dump.
		if (standbyBucket.isSameOrWorseThan(StandbyBucket.RESTRICTED)) {
			LOG.error("Current standby bucket is RESTRICTED or worse!\nWe are doomed!");
			logLast10Minutes(context);
		}
		else if (logHistoryAlways) {
			logLast10Minutes(context);
		}
	}

	public static void logLast10Minutes(Context context) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			return;
		}

		final Instant now = Instant.now();
		// The window runs from ten minutes ago to now, so older bucket changes are not shown.
		final List<StandbyBucketHistoryEntry> standbyBucketHistory = getStandbyBucketHistory(context, now.minus(Duration.ofMinutes(10)), now);
		final StringBuilder builder = new StringBuilder();
		builder.append("Standby bucket history (last 10 minutes):\n");
		standbyBucketHistory.forEach(entry -> {
			builder.append("at ");
			builder.append(entry.getTimestamp());
			builder.append(": ");
			builder.append(entry.getBucket());
		});

		LOG.info(builder.toString());
	}

	@SuppressLint("InlinedApi")
	public enum StandbyBucket {
		EXEMPTED(5),
		ACTIVE(getStandbyBucketConstantOrElse(28, () -> UsageStatsManager.STANDBY_BUCKET_ACTIVE, 10)), // API 28
		WORKING_SET(getStandbyBucketConstantOrElse(28, () -> UsageStatsManager.STANDBY_BUCKET_WORKING_SET, 20)), // API 28
		FREQUENT(getStandbyBucketConstantOrElse(28, () -> UsageStatsManager.STANDBY_BUCKET_FREQUENT, 30)), // API 28
		RARE(getStandbyBucketConstantOrElse(28, () -> UsageStatsManager.STANDBY_BUCKET_RARE, 40)), // API 28
		RESTRICTED(getStandbyBucketConstantOrElse(30, () -> UsageStatsManager.STANDBY_BUCKET_RESTRICTED, 50)), // API 30
		NEVER(50),
		;

		private final int mValue;
		/**
		 * Reads the platform field only from the given API level up, so older devices never touch
		 * the newer field and use the fallback instead.
		 */
		private static int getStandbyBucketConstantOrElse(final int requiredAPILevel, Supplier<Integer> constantSupplier, final int fallbackValue) {
			return Build.VERSION.SDK_INT >= requiredAPILevel ? constantSupplier.get() : fallbackValue;
		}

		StandbyBucket(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * A smaller value is less restricted; with the fallback values, ACTIVE (10) is less
		 * restricted than RARE (40).
		 */
		public boolean isLessRestrictedThan(StandbyBucket other) {
			return this.getValue() < other.getValue();
		}

		public boolean isSameOrWorseThan(StandbyBucket other) {
			return this.getValue() >= other.getValue();
		}

		/**
		 * Returns the first bucket in declaration order with a matching value. Below API 30,
		 * RESTRICTED and NEVER both hold 50, so 50 maps to RESTRICTED. Unknown values throw.
		 */
		public static StandbyBucket fromValue(int value) {
			for (StandbyBucket standbyBucket : StandbyBucket.values()) {
				if (standbyBucket.getValue() == value) {
					return standbyBucket;
				}
			}

			throw new IllegalArgumentException("Unknown standby bucket value: " + value);
		}

		/**
		 * Wraps fromValue for callers that must not throw: an unknown value is logged at error
		 * level and becomes an empty Optional.
		 */
		public static Optional<StandbyBucket> tryFromValue(final int value) {
			try {
				return Optional.of(fromValue(value));
			}
			catch (IllegalArgumentException e) {
				LOG.error("Unknown standby bucket value: " + value, e);
				return Optional.empty();
			}
		}
	}
}
