/*
 * Carries the status of a media processing attempt and, on success only, the resulting file and
 * its name. The three static factories are the only way to build one, so a Failure or Unsupported
 * result always has a null file and name.
 */
package cz.dorvezo.libsoftphone.media.data;

import cz.dorvezo.ali.JNI;

import java.io.File;

/**
 * The outcome of processing a media file, for the native side.
 */
public class MediaProcessingResultData {

	public enum Status {
		Success,
		Failure,
		Unsupported
	}

	@JNI
	public final Status status;
	@JNI
	public final File file;
	@JNI
	public final String fileName;

	private MediaProcessingResultData(Status status, File file, String fileName) {
		this.status = status;
		this.file = file;
		this.fileName = fileName;
	}

	public static MediaProcessingResultData success(File file, String fileName) {
		return new MediaProcessingResultData(Status.Success, file, fileName);
	}

	public static MediaProcessingResultData failure() {
		return new MediaProcessingResultData(Status.Failure, null, null);
	}

	public static MediaProcessingResultData unsupported() {
		return new MediaProcessingResultData(Status.Unsupported, null, null);
	}
}
