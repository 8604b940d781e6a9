package cz.dorvezo.libsoftphone.media.data;

import cz.dorvezo.ali.JNI;

/**
 * A media file the native side hands over for processing.
 */
public class MediaInfoJNI {

	public static class SourceDescriptor {
		@JNI
		public String path;
		@JNI
		public String fileName;
	}

	/**
	 * Filled in by the native side before the file is processed.
	 */
	@JNI
	public SourceDescriptor sourceDescriptor;
}
