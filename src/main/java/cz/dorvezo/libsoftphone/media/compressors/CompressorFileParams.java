package cz.dorvezo.libsoftphone.media.compressors;

import java.io.File;

/**
 * The file to compress and the file to write.
 */
public class CompressorFileParams {
	public final File sourceFile;
	public final File resultFile;

	public CompressorFileParams(File sourceFile, File resultFile) {
		this.sourceFile = sourceFile;
		this.resultFile = resultFile;
	}

	/**
	 * Compresses the file in place.
	 */
	public CompressorFileParams(File file) {
		// The result overwrites the source. ImageCompressor decodes the whole source before it
		// writes.
		this(file, file);
	}
}
