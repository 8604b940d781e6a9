/*
 * Turns a decoded bitmap upright from its EXIF orientation tag. The Uri overload opens the file
 * through FileStorageManager and hands the stream to the InputStream overload. That overload reads
 * the tag and passes it to rotateBitmap, which maps it to an angle and optional mirror. rotate
 * then applies both through one Matrix. No state is kept between calls.
 */
package cz.dorvezo.libsoftphone.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.io.IOException;
import java.io.InputStream;

public class BitmapRotator
{
	private static final Log LOG = new Log(BitmapRotator.class);

	private BitmapRotator()
	{
	}

	/**
	 * Returns null only when FileStorageManager yields no stream for the Uri; otherwise the result
	 * is whatever the stream overload produces.
	 */
	@Nullable
	public static Bitmap getRotatedBitmap(Uri sourcePath, Bitmap bitmap)
	{
		var fileInputStream = FileStorageManager.getInstance().getInputStream(sourcePath);
		if (fileInputStream == null) {
			return null;
		}
		return getRotatedBitmap(fileInputStream, bitmap);
	}

	/**
	 * An IOException while parsing EXIF is logged and the input bitmap is returned as is, so
	 * callers still get a usable image.
	 */
	public static Bitmap getRotatedBitmap(InputStream inputStream, Bitmap bitmap)
	{
		try {
			// A missing tag yields ORIENTATION_UNDEFINED, which rotateBitmap treats through its
			// default branch and returns the bitmap unrotated.
			int orientation = new ExifInterface(inputStream)
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			return rotateBitmap(bitmap, orientation);
		} catch (IOException e) {
			LOG.error("Failed to get Exif orientation, because of: %s", e);
			return bitmap;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation)
	{
		FlipDirection flipDirection = FlipDirection.NONE;
		int degrees;
		// For example, ORIENTATION_TRANSPOSE gives 270 degrees with a HORIZONTAL flip, while
		// ORIENTATION_ROTATE_270 gives 270 degrees with no flip; any other value, such as
		// ORIENTATION_NORMAL, returns the original object.
		switch (orientation) {
			case ExifInterface.ORIENTATION_TRANSVERSE:
				flipDirection = FlipDirection.HORIZONTAL;
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				flipDirection = FlipDirection.HORIZONTAL;
				degrees = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				// Return original bitmap
				return bitmap;
		}
		return rotate(bitmap, degrees, flipDirection);
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees, FlipDirection direction)
	{
		if (bitmap == null) {
			return null;
		}

		// Rotation is applied first and the mirror second, with the mirror scaled about the centre
		// taken from the unrotated width and height; the filter flag asks createBitmap to smooth
		// the resampled pixels.
		Matrix m = new Matrix();
		m.postRotate(degrees);
		float cx = bitmap.getWidth() / 2f;
		float cy = bitmap.getHeight() / 2f;
		if (direction == FlipDirection.VERTICAL) {
			m.postScale(-1, 1, cx, cy);
		} else if (direction == FlipDirection.HORIZONTAL) {
			m.postScale(1, -1, cx, cy);
		}
		return Bitmap.createBitmap(
				bitmap,
				0,
				0,
				bitmap.getWidth(),
				bitmap.getHeight(),
				m,
				true
		);
	}

	public enum FlipDirection
	{
		NONE,
		VERTICAL,
		HORIZONTAL
	}
}
