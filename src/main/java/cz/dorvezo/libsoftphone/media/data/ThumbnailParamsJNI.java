package cz.dorvezo.libsoftphone.media.data;

import cz.dorvezo.ali.JNI;

/**
 * How to make a thumbnail: null values don't limit.
 */
public class ThumbnailParamsJNI {
	@JNI
	public Integer maxImageSizeBytes;
	@JNI
	public Integer maxImageResolution;
	/**
	 * Comma-separated formats, preferred first, as in ImageProcessingParamsJNI.
	 */
	@JNI
	public String preferredCompressFormats;
}
