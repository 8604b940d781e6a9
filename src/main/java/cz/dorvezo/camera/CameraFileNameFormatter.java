/*
 * Builds timestamped media file names. formatTemporal renders a temporal as yyyyMMdd_HHmmss in the
 * system default zone, and each getter puts its fixed prefix in front. For example, a time of
 * 09:05:07 gives a name that ends in _090507, such as IMG_<date>_090507.
 */
package cz.dorvezo.camera;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.Objects;

public final class CameraFileNameFormatter
{
	/**
	 * The zone lets an Instant, which has no zone of its own, be formatted. It is fixed when the
	 * class loads, and Locale.ROOT keeps the digits independent of the user's locale.
	 */
	private static final DateTimeFormatter DATETIME_FORMAT =
			DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
							 .withLocale(Locale.ROOT)
							 .withZone(ZoneId.systemDefault());

	private static final String CAPTURED_IMAGE_TEMPLATE = "IMG_%s";
	private static final String CAPTURED_VIDEO_TEMPLATE = "VID_%s";
	private static final String CAPTURED_RECORDING_TEMPLATE = "REC_%s";

	private CameraFileNameFormatter()
	{

	}

	public static String formatTemporal(TemporalAccessor temporal)
	{
		// A null temporal fails here with NullPointerException. A temporal without date or time
		// fields makes the formatter throw DateTimeException.
		Objects.requireNonNull(temporal);
		return DATETIME_FORMAT.format(temporal);
	}

	public static String getCapturedImageName(TemporalAccessor temporal)
	{
		return String.format(CAPTURED_IMAGE_TEMPLATE, formatTemporal(temporal));
	}

	public static String getCapturedVideoName(TemporalAccessor temporal)
	{
		return String.format(CAPTURED_VIDEO_TEMPLATE, formatTemporal(temporal));
	}

	public static String getCapturedRecordingName(TemporalAccessor temporal)
	{
		return String.format(CAPTURED_RECORDING_TEMPLATE, formatTemporal(temporal));
	}
}
