/*
 * Runs video compression jobs on a MediaProcessExecutor. compressVideo queues a task that creates
 * a temporary .mp4 file, copies the source into it and starts a VideoCompressor transcode from the
 * source path into that file. The task posts a success or failure result through the handler it is
 * given. The task and the returned Disposable share a disposed flag and the transcode Future, so
 * cancelling works whether it happens before the task runs, while the transcode is being started,
 * or afterwards. onServiceStopped disposes the executor.
 */
package cz.dorvezo.media;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.media.MediaProcessExecutor;
import cz.dorvezo.libsoftphone.media.MediaUtil;
import cz.dorvezo.libsoftphone.media.VideoProcessorService;
import cz.dorvezo.libsoftphone.media.compressors.CompressorFileParams;
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI;
import cz.dorvezo.libsoftphone.media.data.MediaProcessingResultData;
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult;
import cz.dorvezo.libsoftphone.media.data.VideoProcessingParamsJNI;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.media.compressor.VideoCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class VideoProcessorServiceImpl extends ServiceImpl<SDKServices.Service> implements VideoProcessorService
{
    private static final Log LOG = new Log(VideoProcessorServiceImpl.class);

    /**
     * One executor serves every compressVideo call and is disposed when the service stops.
     */
    private final MediaProcessExecutor mExecutor = new MediaProcessExecutor();

    @Override
    public void acquireDependencies(ServiceResolver<SDKServices.Service> serviceDependencyResolver)
    {

    }

    @Override
    public void onServiceStopped()
    {
        mExecutor.dispose();
    }

    @Override
    public Disposable compressVideo(MediaInfoJNI inputMediaInfo, VideoProcessingParamsJNI videoParams, OnMediaProcessingResult onMediaProcessingResult)
    {
        // Stays null until the task has started the transcode, which is why both the task and the
        // Disposable check for null before cancelling.
        AtomicReference<Future<Void>> resultHolder = new AtomicReference<>();
        // Set only by the returned Disposable; the task reads it before doing any work and again
        // right after storing the Future.
        AtomicBoolean disposed = new AtomicBoolean(false);

        mExecutor.execute(handler -> {
            // Disposed before the task ran: no file is created and no result is ever posted.
            if (disposed.get()) {
                return;
            }
            try {
                // Created in the default temporary directory; on success this same file is handed
                // back as the result, since the transcoder writes its output to this path.
                File resultFile = File.createTempFile("compressed_", ".mp4");
                VideoCompressor videoCompressor = new VideoCompressor();
                FileUtil.copy(new FileInputStream(inputMediaInfo.sourceDescriptor.path), new FileOutputStream(resultFile));

                CompressorFileParams compressorFileParams = new CompressorFileParams(new File(inputMediaInfo.sourceDescriptor.path), resultFile);
                VideoCompressor.CompressionParams compressionParams = new VideoCompressor.CompressionParams(videoParams);

                String processedVideoFileName = MediaUtil.generateFilenameWithExtension(inputMediaInfo.sourceDescriptor.path, "mp4");
                // The Future is returned at once while transcoding goes on; the listener events
                // are re-posted through the handler, so the result callback runs where the task's
                // handler delivers.
                resultHolder.set(videoCompressor.compressVideo(compressorFileParams, compressionParams, new VideoCompressor.VideoCompressionListener() {
                    @Override
                    public void onCompleted()
                    {
                        handler.post(() -> onMediaProcessingResult.onResult(MediaProcessingResultData.success(resultFile, processedVideoFileName)));
                    }

                    @Override
                    public void onFailed()
                    {
                        handler.post(() -> onMediaProcessingResult.onResult(MediaProcessingResultData.failure()));
                    }
                }));
                // Covers a dispose that lands after the first check but before the Future was
                // stored: the Disposable then saw null and cancelled nothing, so the task cancels
                // the transcode itself.
                if (disposed.get() && resultHolder.get() != null) {
                    resultHolder.get().cancel(true);
                }
            } catch (Exception e) {
                LOG.error("Failed to compress video %s", e);
                handler.post(() -> onMediaProcessingResult.onResult(MediaProcessingResultData.failure()));
            }
        });

        // The flag is set before the Future is read; together with the check after storing the
        // Future, one of the two sides always cancels a started transcode.
        return Disposable.fromRunnable(() -> {
            disposed.set(true);
            if (resultHolder.get() != null) {
                resultHolder.get().cancel(true);
            }
        });
    }
}
