/*
 * Service contract for making a thumbnail of one media item under the thumbnail params; the
 * outcome goes to the callback and a Disposable is returned for the job.
 */
package cz.dorvezo.libsoftphone.media;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI;
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult;
import cz.dorvezo.libsoftphone.media.data.ThumbnailParamsJNI;
import cz.dorvezo.libsoftphone.support.SDKServices;

public interface ThumbnailProcessorService extends SDKServices.Service {
	Disposable generateThumbnail(MediaInfoJNI input, ThumbnailParamsJNI params, OnMediaProcessingResult callback);
}
