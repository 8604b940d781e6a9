package cz.dorvezo.imageloader.transform;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;

/**
 * Rounds the corners of an image: the first radius is the top corners', the last the bottom ones'.
 */
public class Rounded implements Transform<Bitmap>
{
	private final int[] mRounding;

	public Rounded(int... rounding)
	{
		mRounding = rounding;
	}

	/**
	 * Returns the array itself, so changing it alters later transformations.
	 */
	public int[] getRounding()
	{
		return mRounding;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Transformation<Bitmap>[] getArray()
	{
		// Only the first and last radii count. Rounded(8) rounds every corner by 8, and Rounded(8,
		// 0) rounds only the top two. An empty array throws here.
		final int top = mRounding[0];
		final int bottom = mRounding[mRounding.length - 1];
		return new Transformation[]{new GranularRoundedCorners(top, top, bottom, bottom)};
	}
}
