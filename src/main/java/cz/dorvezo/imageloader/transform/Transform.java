package cz.dorvezo.imageloader.transform;

import com.bumptech.glide.load.Transformation;

/**
 * A change applied to a loaded image, as Glide transformations.
 */
public interface Transform<T>
{
	/**
	 * The Glide transformations making up this change. The shown implementations return one, built
	 * anew per call.
	 */
	Transformation<T>[] getArray();
}
