/*
 * Gives Glide a single CircleCrop transformation for bitmaps through the Transform interface.
 */
package cz.dorvezo.imageloader.transform;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops an image to a circle.
 */
public class Circular implements Transform<Bitmap>
{
	@SuppressWarnings("unchecked")
	@Override
	public Transformation<Bitmap>[] getArray()
	{
		// Java cannot create a generic array, so a raw Transformation array is used, hence the
		// unchecked suppression.
		return new Transformation[]{new CircleCrop()};
	}
}
