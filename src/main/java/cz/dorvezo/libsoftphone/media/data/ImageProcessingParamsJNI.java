package cz.dorvezo.libsoftphone.media.data;

import cz.dorvezo.ali.JNI;

/**
 * How to compress an image to send: null values don't limit.
 */
public class ImageProcessingParamsJNI {
	/**
	 * Read by the native side; null leaves the size in bytes unlimited.
	 */
	@JNI
	public Integer maxImageSizeBytes;
	@JNI
	public Integer maxImageResolution;
	/** comma-separated image formats to use, preferred first, e.g. "webp,jpeg" */
	@JNI
	public String preferredCompressFormats;
}
