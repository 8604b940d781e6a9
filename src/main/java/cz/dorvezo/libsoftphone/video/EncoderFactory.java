/*
 * Builds a video encoder for a VideoCallConfig. createCodec asks CodecSelector for an encoder,
 * creates it by name and configures it with a MediaFormat. That format is built from the config's
 * mime type, size, bitrate range and fps, plus a color format read from the codec's capabilities.
 * findHwEncoder is a separate lookup over the codec list. It returns the first hardware encoder
 * that accepts surface input, else the first software one it met.
 * calculateOptimalBitrateBitsPerSecond feeds only the debug log, not the format.
 */
package cz.dorvezo.libsoftphone.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;

import java.io.IOException;

public class EncoderFactory {

	static final String QCOM_PREFIX = "OMX.qcom.";
	static final String EXYNOS_PREFIX = "OMX.Exynos.";
	static final String NVIDIA_PREFIX = "OMX.Nvidia.";
	static final String INTEL_PREFIX = "OMX.Intel.";
	static final String SOFTWARE_IMPLEMENTATION_PREFIXES[] = new String[]{"OMX.google.", "OMX.SEC."};

	static final String H264_MIME = "video/avc";
	static final String VP8_MIME = "video/x-vnd.on2.vp8";
	static final String VP9_MIME = "video/x-vnd.on2.vp9";
	private static final Log LOG = new Log(EncoderFactory.class);

	public EncoderFactory() {
	}

	/**
	 * Returns null when no encoder is found or creation throws IOException. Otherwise the codec
	 * comes back configured for encoding but not started.
	 */
	public MediaCodec createCodec(VideoCallConfig config) {
		MediaCodecInfo codecInfo;
		MediaCodec codec;
		try {
			codecInfo = CodecSelector.getEncoder(config.mimeType);
			// Raising IOException here sends the "no encoder" case through the same catch, so both
			// failures log and return null.
			if (codecInfo == null)
				throw new IOException("Could not find hw encoder of type: "+config.mimeType);
			codec = MediaCodec.createByCodecName(codecInfo.getName());
		} catch (IOException e) {
			LOG.error("Initialization of video encoder failed because of: " + e.getCause());
			return null;
		}
		codec.reset();
		final MediaFormat mediaFormat = createMediaFormat(config, codecInfo);
		LOG.info("Creating " + mediaFormat.toString());
		codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		return codec;
	}

	/**
	 * Stops at the first COLOR_FormatSurface. Failing that, it keeps the last
	 * COLOR_FormatYUV420Flexible seen, else -1. The error line is logged whenever Surface is
	 * missing, even if a YUV format was found.
	 */
	private int getColorFormat(String mimeType, MediaCodecInfo codecInfo) {
		int chosenColorFormat = -1;
		final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		for (int format : capabilities.colorFormats) {
			if (MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface == format) {
				return format;
			} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible == format) {
				chosenColorFormat = format;
			}
		}
		LOG.error("Could not use COLOR_FormatSurface! The app will most likely crash soon because of this!!!");
		return chosenColorFormat;
	}

	private MediaFormat createMediaFormat(VideoCallConfig config,
	                                      MediaCodecInfo codecInfo) {
		LOG.info("Creating codec for config:\n" + config.toString());
		final MediaFormat mediaFormat = MediaFormat
						.createVideoFormat(config.mimeType, config.size.getWidth(),
										config.size.getHeight());
		int colorFormat = getColorFormat(config.mimeType, codecInfo);
		// -1 is only logged here; it is still written into the format below.
		if (colorFormat == -1) {
			LOG.fail("Could not find suitable colorFormat for codec!");
		}
		// Midpoint of the allowed range, e.g. min 300000 and max 900000 give 600000 bits/s.
		final int usedBitrate = (config.minBitrate + config.maxBitrate) / 2;
		final int optimalBitrate = calculateOptimalBitrateBitsPerSecond(config);

		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		LOG.debug("Choosing encoder bitrate %d bits, which is %d kilobytes, optimal would be %d kilobytes",
						usedBitrate, bitsToKiloBytes(usedBitrate), bitsToKiloBytes(optimalBitrate));
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, usedBitrate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.preferredFps);
		// Requests a key frame every 5 seconds.
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		return mediaFormat;
	}

	/**
	 * @return hw encoder info, else the first sw encoder found, or null when there is no suitable encoder.
	 */
	public static MediaCodecInfo findHwEncoder(String mimeType) {
		final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo swCodecInfo = null;
		final MediaCodecInfo[] mediaCodecInfos = codecList.getCodecInfos();
		for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
			for (String type : mediaCodecInfo.getSupportedTypes())
				if (mimeType.equalsIgnoreCase(type)) {
					final String name = mediaCodecInfo.getName();
					if (mediaCodecInfo.isEncoder()) {
						final MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);
						// Encoders without surface input are skipped entirely, not even kept as
						// fallback.
						if (!CollectionUtil.contains(capabilities.colorFormats,
										MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) {
							LOG.info("Codec “%s, name “%s” does not support COLOR_FormatSurface”:",
											mimeType, name);
						} else if (name.startsWith("OMX.google") || name.contains(".sw.")) {
							LOG.info("Codec “%s”: SW encoder “%s” ignored", mimeType, name);
							if (swCodecInfo == null) {
								swCodecInfo = mediaCodecInfo;
							}
						} else {
							LOG.info("We will use codec “%s”", name);
							// The first hardware encoder in the platform's list order wins.
							return mediaCodecInfo;
						}
					}
				}
		}
		LOG.warning("Could not find any HW encoder. Using fallback SW encoder: " + (swCodecInfo != null ? swCodecInfo.getName() : "null"));
		return swCodecInfo;
	}

	private int bitsToKiloBytes(int bits) {
		// Decimal kilobytes, truncated: 600000 bits becomes 75000 bytes, then 75.
		return bits / 8 / 1000;
	}

	private int calculateOptimalBitrateBitsPerSecond(VideoCallConfig config) {
		final int preferredFps = config.preferredFps;

		// 15 fps is taken as the baseline
		final int fpsOverInitial = preferredFps - 15;
		final int pixels = config.size.getWidth() * config.size.getHeight();
		final int bitrate;
		// Full HD uses a separate line, e.g. 30 fps gives 2000 + 15·270 = 6050, so 6,050,000
		// bits/s.
		if (config.size.equals(new VideoSize(1920, 1080))) {
			bitrate = 2000 + fpsOverInitial * 270;
		} else {
			// linear approximation in pixel count and extra fps
			bitrate = (int) (0.00013 * fpsOverInitial * pixels + 0.0019467 * pixels);
		}
		return 1_000 * bitrate;
	}
}
