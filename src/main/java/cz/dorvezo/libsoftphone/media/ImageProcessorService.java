/*
 * Service contract for compressing one image: it takes the media info and processing params,
 * reports the outcome to the callback and returns a Disposable for the job.
 */
package cz.dorvezo.libsoftphone.media;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.media.data.ImageProcessingParamsJNI;
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI;
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult;
import cz.dorvezo.libsoftphone.support.SDKServices;

public interface ImageProcessorService extends SDKServices.Service {
	Disposable compressImage(MediaInfoJNI input, ImageProcessingParamsJNI params, OnMediaProcessingResult callback);
}
