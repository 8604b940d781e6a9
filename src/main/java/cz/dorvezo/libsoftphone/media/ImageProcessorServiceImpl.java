/*
 * Runs image compression off the caller's path through a MediaProcessExecutor owned by the
 * service. compressImage queues a task that receives a handler. The task builds compression
 * settings from the JNI params, copies the source into a temp file, runs ImageCompressor over it
 * and posts the outcome to the callback through that handler. Stopping the service disposes the
 * executor, so it must not be used after onServiceStopped.
 */
package cz.dorvezo.libsoftphone.media;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.media.compressors.CompressorFileParams;
import cz.dorvezo.libsoftphone.media.compressors.ImageCompressor;
import cz.dorvezo.libsoftphone.media.data.ImageProcessingParamsJNI;
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI;
import cz.dorvezo.libsoftphone.media.data.MediaProcessingResultData;
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@SuppressWarnings("CallToThreadRun")
public class ImageProcessorServiceImpl extends ServiceImpl<SDKServices.Service> implements ImageProcessorService
{
	private static final Log LOG = new Log(ImageProcessorServiceImpl.class);
	private final MediaProcessExecutor mExecutor = new MediaProcessExecutor();

	@Override
	public void onServiceStopped()
	{
		mExecutor.dispose();
	}

	@Override
	public Disposable compressImage(MediaInfoJNI input, ImageProcessingParamsJNI params, OnMediaProcessingResult callback)
	{
		// The task only posts results through the handler and never calls the callback directly,
		// so every result or failure reaches the caller through that one route.
		mExecutor.execute(handler -> {
			try {
				var compressionParams = new ImageCompressor.CompressionParams(params);
				final var outputExtension = compressionParams.preferredImageFormat.toExtension();
				// The temp file takes the extension of the preferred output format, for example
				// ".jpg", so it matches the bytes the compressor will write.
				File outputFile = File.createTempFile("compressed_", "." + outputExtension);
				ImageCompressor imageCompressor = new ImageCompressor();
				// The source bytes are copied into the output file before compression, and the
				// compressor is then given both the source and the output file.
				FileUtil.copy(new FileInputStream(input.sourceDescriptor.path), new FileOutputStream(outputFile));
				CompressorFileParams compressorParams = new CompressorFileParams(new File(input.sourceDescriptor.path), outputFile);
				// The reported filename keeps the source's base name with the new extension,
				// independent of the random temp file name.
				String outputFilename = MediaUtil.generateFilenameWithExtension(input.sourceDescriptor.path, outputExtension);
				imageCompressor.compress(compressorParams, compressionParams);
				handler.post(() -> callback.onResult(MediaProcessingResultData.success(outputFile, outputFilename)));
			} catch (Exception e) {
				LOG.error("Failed to compress image %s", e);
				handler.post(() -> callback.onResult(MediaProcessingResultData.failure()));
			}
		});
		return Disposable.fromRunnable(() -> {
		});
	}

	@Override
	public void acquireDependencies(ServiceResolver<SDKServices.Service> dependencies)
	{
	}
}
