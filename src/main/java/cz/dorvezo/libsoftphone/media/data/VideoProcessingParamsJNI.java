package cz.dorvezo.libsoftphone.media.data;

import cz.dorvezo.ali.JNI;

/**
 * How to compress a video to send.
 */
public class VideoProcessingParamsJNI {

	public enum VideoQuality {
		Low,
		Medium,
		High,
		Original
	}

	/**
	 * Medium unless the caller sets another quality.
	 */
	@JNI
	public VideoQuality videoQuality = VideoQuality.Medium;
}
