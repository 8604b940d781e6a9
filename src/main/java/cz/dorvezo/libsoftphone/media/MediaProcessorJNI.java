/*
 * Entry points marked @JNI and declared private static, which is why unused warnings are
 * suppressed. Each one looks up its service from SDKServices and forwards the media info, params
 * and callback unchanged. It then wraps the returned Disposable in a NativeDisposable for the
 * native side. Image compression, video compression and thumbnail generation each go to their own
 * service interface.
 */
package cz.dorvezo.libsoftphone.media;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.callback.NativeDisposable;
import cz.dorvezo.libsoftphone.media.data.ImageProcessingParamsJNI;
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI;
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult;
import cz.dorvezo.libsoftphone.media.data.ThumbnailParamsJNI;
import cz.dorvezo.libsoftphone.media.data.VideoProcessingParamsJNI;
import cz.dorvezo.libsoftphone.support.SDKServices;

@SuppressWarnings("unused")
public class MediaProcessorJNI
{
	private MediaProcessorJNI()
	{
	}

	@JNI
	private static NativeDisposable compressImage(MediaInfoJNI input, ImageProcessingParamsJNI params, OnMediaProcessingResult callback)
	{
		return NativeDisposable.fromDisposable(SDKServices.get(ImageProcessorService.class).compressImage(input, params, callback));
	}

	@JNI
	private static NativeDisposable compressVideo(MediaInfoJNI input, VideoProcessingParamsJNI params, OnMediaProcessingResult callback)
	{
		return NativeDisposable.fromDisposable(SDKServices.get(VideoProcessorService.class).compressVideo(input, params, callback));
	}

	@JNI
	private static NativeDisposable generateThumbnail(MediaInfoJNI input, ThumbnailParamsJNI params, OnMediaProcessingResult callback)
	{
		return NativeDisposable.fromDisposable(SDKServices.get(ThumbnailProcessorService.class).generateThumbnail(input, params, callback));
	}
}
