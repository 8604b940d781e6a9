/*
 * Builds thumbnails for images and videos on a MediaProcessExecutor owned by the service.
 * generateThumbnail queues a task that picks a path from the MIME type guessed from the file name.
 * Images go through processImageThumbnail, which compresses a temp copy. Videos go through
 * processVideoThumbnail, which extracts a frame, saves it as a temp JPEG and feeds that file back
 * into the image path. Each outcome is posted to the callback through the task's handler.
 * onServiceStopped disposes the executor.
 */
package cz.dorvezo.libsoftphone.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.media.compressors.CompressorFileParams;
import cz.dorvezo.libsoftphone.media.compressors.ImageCompressor;
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI;
import cz.dorvezo.libsoftphone.media.data.MediaProcessingResultData;
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult;
import cz.dorvezo.libsoftphone.media.data.ThumbnailParamsJNI;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

@SuppressWarnings("CallToThreadRun")
public class ThumbnailProcessorServiceImpl extends ServiceImpl<SDKServices.Service> implements ThumbnailProcessorService
{
	private static final Log LOG = new Log(ThumbnailProcessorServiceImpl.class);
	private final MediaProcessExecutor mExecutor = new MediaProcessExecutor();

	@Override
	public void onServiceStopped()
	{
		mExecutor.dispose();
	}

	@Override
	public Disposable generateThumbnail(MediaInfoJNI input, ThumbnailParamsJNI params, OnMediaProcessingResult callback)
	{
		mExecutor.execute(handler -> {
			// The type is guessed from the path's extension only, not from the file content, so a
			// file without a known extension yields null.
			String mimeType = URLConnection.guessContentTypeFromName(input.sourceDescriptor.path);

			// A null or non-image, non-video type is reported as unsupported rather than failure,
			// so callers can tell the two apart.
			if (mimeType == null) {
				LOG.error("Unresolved media type %s", input.sourceDescriptor.fileName);
				handler.post(() -> callback.onResult(MediaProcessingResultData.unsupported()));
			} else if (mimeType.startsWith("image")) {
				// The result is computed on the executor task and only the callback delivery is
				// posted through the handler.
				MediaProcessingResultData result = processImageThumbnail(input.sourceDescriptor.path, params);
				handler.post(() -> callback.onResult(result));
			} else if (mimeType.startsWith("video")) {
				MediaProcessingResultData result = processVideoThumbnail(input.sourceDescriptor.path, params);
				handler.post(() -> callback.onResult(result));
			} else {
				LOG.error("Unsupported media type %s", mimeType);
				handler.post(() -> callback.onResult(MediaProcessingResultData.unsupported()));
			}
		});
		return Disposable.fromRunnable(() -> {
		});
	}

	private MediaProcessingResultData processImageThumbnail(String filePath, ThumbnailParamsJNI thumbnailParams)
	{
		try {
			// Settings come from the thumbnail params here, whereas ImageProcessorServiceImpl
			// builds them from image processing params.
			var compressionParams = new ImageCompressor.CompressionParams(thumbnailParams);
			final var outputExtension = compressionParams.preferredImageFormat.toExtension();
			File outputFile = File.createTempFile("compressed_", "." + outputExtension);
			ImageCompressor imageCompressor = new ImageCompressor();
			// The source is copied into a temp file whose extension matches the preferred format,
			// and that file is then passed to the compressor together with the source.
			FileUtil.copy(new FileInputStream(filePath), new FileOutputStream(outputFile));
			CompressorFileParams compressorParams = new CompressorFileParams(new File(filePath), outputFile);
			// For a video this path is the temp JPEG, so "/tmp/thumbnail_42.jpg" with extension
			// "jpg" produces "thumbnail_42.jpg", not a name based on the video.
			String outputFilename = MediaUtil.generateFilenameWithExtension(filePath, outputExtension);
			imageCompressor.compress(compressorParams, compressionParams);
			// The success result takes its file from compressorParams.resultFile instead of the
			// local outputFile reference.
			return MediaProcessingResultData.success(compressorParams.resultFile, outputFilename);
		} catch (Exception e) {
			LOG.error("Failed to compress image %s", e);
			return MediaProcessingResultData.failure();
		}
	}

	private MediaProcessingResultData processVideoThumbnail(String filePath, ThumbnailParamsJNI params)
	{
		// Declared before the try so the finally block can release the retriever even when
		// construction or setDataSource throws.
		MediaMetadataRetriever mediaMetadataRetriever = null;
		try {
			mediaMetadataRetriever = new MediaMetadataRetriever();
			mediaMetadataRetriever.setDataSource(filePath);
			// A null frame, for example from a file with no decodable video track, is handled
			// below as a failure rather than an exception.
			Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
			if (bitmap != null) {
				// Save the first frame as a JPEG and compress it like an image thumbnail
				File outputFile = File.createTempFile("thumbnail_", ".jpg");
				FileUtil.savePhoto(bitmap, outputFile);
				// The video path reuses the image path, so thumbnails of both kinds share the same
				// compression settings and temp file handling.
				return processImageThumbnail(outputFile.getAbsolutePath(), params);
			} else {
				LOG.error("Failed to generate thumbnail %s");
				return MediaProcessingResultData.failure();
			}
		} catch (Exception e) {
			LOG.error("Failed to generate thumbnail %s", e);
			return MediaProcessingResultData.failure();
		} finally {
			if (mediaMetadataRetriever != null) {
				try {
					// Releases the retriever through release() on Android versions before Q and
					// through close() on later ones, logging any IOException instead of letting it
					// replace the result already being returned.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						mediaMetadataRetriever.release();
					} else {
						mediaMetadataRetriever.close();
					}
				} catch (IOException e) {
					LOG.error("Failed to close mediaMetadataRetriever %s", e);
				}
			}
		}
	}

	@Override
	public void acquireDependencies(ServiceResolver<SDKServices.Service> dependencies)
	{
	}
}
