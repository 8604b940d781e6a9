/*
 * Service contract for compressing one video, reporting to a callback and returning a Disposable;
 * the nested fallback implementation answers every request as unsupported.
 */
package cz.dorvezo.libsoftphone.media;

import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI;
import cz.dorvezo.libsoftphone.media.data.MediaProcessingResultData;
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult;
import cz.dorvezo.libsoftphone.media.data.VideoProcessingParamsJNI;
import cz.dorvezo.libsoftphone.support.SDKServices;

public interface VideoProcessorService extends SDKServices.Service {
	Disposable compressVideo(MediaInfoJNI input, VideoProcessingParamsJNI params, OnMediaProcessingResult callback);

	/**
	 * For builds that don't compress videos: every video is unsupported.
	 */
	class Unsupported extends ServiceImpl<SDKServices.Service> implements VideoProcessorService {

		/**
		 * Needs no other service.
		 */
		@Override
		public void acquireDependencies(ServiceResolver<SDKServices.Service> resolver) {
		}

		@Override
		public Disposable compressVideo(MediaInfoJNI input, VideoProcessingParamsJNI params, OnMediaProcessingResult callback) {
			// The callback runs at once, on the caller's thread, before compressVideo returns.
			callback.onResult(MediaProcessingResultData.unsupported());
			// Nothing is left running, so the handle is already disposed.
			return Disposable.disposed();
		}
	}
}
