/*
 * Decodes an image file and scales it down, keeping its aspect, so its longer side fits the
 * resolution limit. It then encodes it in the preferred format, starting at quality 90 and
 * stepping down by 10 while the result exceeds the size limit. The last encoding is written to the
 * result file even if it is still too large.
 */
package cz.dorvezo.libsoftphone.media.compressors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.dorvezo.libsoftphone.media.data.ImageProcessingParamsJNI;
import cz.dorvezo.libsoftphone.media.data.ThumbnailParamsJNI;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Scales an image down to a resolution and encodes it in a format, lowering the quality until it
 * fits a size.
 */
public class ImageCompressor {
	/**
	 * With a size limit the passes run at 90, 80, down to 30, seven at most: after the pass at 30
	 * the value drops to 20 and the loop stops.
	 */
	private static final int MIN_QUALITY = 30;

	public enum ImageFormat {
		JPEG(Bitmap.CompressFormat.JPEG, "jpg"),
		PNG(Bitmap.CompressFormat.PNG, "png"),
		WEBP(Bitmap.CompressFormat.WEBP_LOSSY, "webp");

		final Bitmap.CompressFormat compressFormat;
		private final String mExtension;

		ImageFormat(Bitmap.CompressFormat compressFormat, String extension) {
			this.compressFormat = compressFormat;
			mExtension = extension;
		}

		public String toExtension() {
			return mExtension;
		}
	}

	public static class CompressionParams {
		/** 0 when the size is not limited */
		public final int maxSizeBytes;
		/** 0 when the resolution is not limited */
		public final int maxResolution;
		public final ImageFormat preferredImageFormat;

		/**
		 * @param preferredCompressFormats comma-separated formats, preferred first; JPEG when none is known
		 */
		public CompressionParams(Integer maxImageSizeBytes, Integer maxImageResolution, String preferredCompressFormats) {
			this.maxSizeBytes = maxImageSizeBytes == null ? 0 : maxImageSizeBytes;
			this.maxResolution = maxImageResolution == null ? 0 : maxImageResolution;
			this.preferredImageFormat = formatOf(preferredCompressFormats);
		}

		public CompressionParams(ImageProcessingParamsJNI params) {
			this(params.maxImageSizeBytes, params.maxImageResolution, params.preferredCompressFormats);
		}

		public CompressionParams(ThumbnailParamsJNI params) {
			this(params.maxImageSizeBytes, params.maxImageResolution, params.preferredCompressFormats);
		}

		private static ImageFormat formatOf(String formats) {
			// Takes the first entry matching a format name or extension, ignoring case and spaces:
			// "gif, Png" gives PNG, "jpg" gives JPEG; null or no known entry gives JPEG.
			if (formats != null)
				for (String format : formats.split(","))
					for (ImageFormat known : ImageFormat.values())
						if (known.name().equals(format.trim().toUpperCase(Locale.ROOT)) || known.mExtension.equalsIgnoreCase(format.trim()))
							return known;
			return ImageFormat.JPEG;
		}
	}

	public void compress(CompressorFileParams files, CompressionParams params) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(files.sourceFile.getAbsolutePath());
		// Unreadable or non-image files decode to null and end here.
		if (bitmap == null)
			throw new IOException("Not an image: " + files.sourceFile);
		if (params.maxResolution > 0) {
			final int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (longer > params.maxResolution) {
				final float scale = params.maxResolution / (float) longer;
				// Example: 4000x3000 with limit 1000 gives scale 0.25 and 1000x750; the floor of 1
				// keeps a 5000x2 image from rounding to height 0.
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			}
		}
		int quality = 90;
		ByteArrayOutputStream encoded;
		do {
			encoded = new ByteArrayOutputStream();
			bitmap.compress(params.preferredImageFormat.compressFormat, quality, encoded);
			quality -= 10;
		} while (params.maxSizeBytes > 0 && encoded.size() > params.maxSizeBytes && quality >= MIN_QUALITY);
		// The source is fully decoded before the result is opened, so both can be the same file.
		try (OutputStream out = new FileOutputStream(files.resultFile)) {
			encoded.writeTo(out);
		}
	}
}
