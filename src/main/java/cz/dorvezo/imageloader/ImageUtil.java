/*
 * Applies a rounded-corner or circle-crop shape to a drawable outside Glide. loadPreview uses it
 * to shape placeholders the same way as the final image. Any other transform returns the drawable
 * unchanged.
 */
package cz.dorvezo.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.imageloader.transform.Circular;
import cz.dorvezo.imageloader.transform.Rounded;
import cz.dorvezo.imageloader.transform.Transform;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

public final class ImageUtil
{
	private ImageUtil()
	{
	}

	public static Drawable applyTransform(Drawable image, Transform<Bitmap> transform)
	{
		Bitmap bitmap = null;
		if (transform instanceof Rounded)
		{
			int[] rounding = ((Rounded) transform).getRounding();
			// Only the first and last rounding values are passed on, so a single value serves as
			// both.
			bitmap = DrawableUtil.getRoundedCornerBitmap(image, rounding[0], rounding[rounding.length - 1]);
		}

		if (transform instanceof Circular)
		{
			bitmap = DrawableUtil.getCircleCropBitmap(image);
		}

		// The result is wrapped as a new drawable only when one of the shapes applied.
		if (bitmap != null)
		{
			image = new BitmapDrawable(AndroidUtil.getResources(), bitmap);
		}
		return image;
	}
}
