/*
 * Transcodes a video file to H.264 (AVC) with the Transcoder library, choosing a size cap and a
 * bitrate from one of four quality levels. compressVideo first builds a DefaultVideoStrategy from
 * the source's metadata bitrate, then starts the transcode and returns its Future.
 * getVideoStrategy combines getTargetBitrate and getVideoStrategyBuilder to build that strategy.
 * The transcoder's completion, cancellation and failure events are reduced to the two-method
 * VideoCompressionListener, with cancellation counted as a failure.
 */
package cz.dorvezo.media.compressor;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.media.compressors.CompressorFileParams;
import cz.dorvezo.libsoftphone.media.data.VideoProcessingParamsJNI;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

public class VideoCompressor
{
    private static final Log LOG = new Log(VideoCompressor.class);

    /**
     * Used as the assumed source bitrate when metadata has none; every level then yields
     * min(100000, cap) = 100000 bps.
     */
    private static final int MINIMUM_BITRATE = 100_000;

    private static final String VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    public enum VideoQuality
    {
        LOW,
        MEDIUM,
        HIGH,
        ORIGINAL
    }

    /**
     * onCompleted follows a finished transcode; onFailed follows either a cancellation or a
     * failure.
     */
    public interface VideoCompressionListener {
        void onCompleted();
        void onFailed();
    }

    public static class CompressionParams
    {
        public VideoQuality videoQuality;

        /**
         * Mapping is one-to-one; a null videoQuality makes the switch throw NullPointerException.
         */
        public CompressionParams(VideoProcessingParamsJNI videoParams) {
            switch (videoParams.videoQuality) {
                case Low: videoQuality = VideoQuality.LOW; break;
                case Medium: videoQuality = VideoQuality.MEDIUM; break;
                case High: videoQuality = VideoQuality.HIGH; break;
                case Original: videoQuality = VideoQuality.ORIGINAL; break;
            }
        }
    }

    /**
     * Throws IOException before anything is transcoded if the strategy cannot be built; cancelling
     * the returned Future stops the running transcode.
     */
    public Future<Void> compressVideo(CompressorFileParams compressorFileParams, CompressionParams compressionFilters, final VideoCompressionListener listener) throws IOException
    {
        // Runs synchronously on the caller's thread, since it opens the source file to read its
        // metadata.
        DefaultVideoStrategy videoStrategy = getVideoStrategy(compressorFileParams.sourceFile, compressionFilters.videoQuality);
        return Transcoder.into(compressorFileParams.resultFile.getAbsolutePath())
                .addDataSource(compressorFileParams.sourceFile.getAbsolutePath())
                .setVideoTrackStrategy(videoStrategy)
                .setListener(new TranscoderListener() {
                    @Override
                    public void onTranscodeProgress(double progress)
                    {
                        LOG.debug("Transcoding progress: %f", progress);
                    }

                    @Override
                    public void onTranscodeCompleted(int successCode)
                    {
                        LOG.debug("Transcoding completed: %d", successCode);
                        // Any successCode is reported the same way, as completion.
                        listener.onCompleted();
                    }

                    @Override
                    public void onTranscodeCanceled()
                    {
                        LOG.debug("Transcoding canceled");
                        listener.onFailed();
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception)
                    {
                        LOG.error("Transcoding failed: %s", exception);
                        listener.onFailed();
                    }
                })
                .transcode();
    }

    /**
     * Any error, including a bitrate string that is not an integer, is logged and rethrown as
     * IOException, and the retriever is freed in every case.
     */
    private DefaultVideoStrategy getVideoStrategy(File sourceFile, VideoQuality videoQuality) throws IOException
    {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sourceFile.getAbsolutePath());

            String bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            // A non-numeric value makes parseInt throw, which the catch below turns into
            // IOException.
            int originalBitrate = bitrateStr == null ? MINIMUM_BITRATE : Integer.parseInt(bitrateStr);
            // Determine appropriate video quality based on original video
            int targetBitrate = getTargetBitrate(originalBitrate, videoQuality);

            // Example: MEDIUM on an 8000000 bps source gives min(8000000, 6291456) = 6291456 bps,
            // with the frame bounded to 540 by 960.
            DefaultVideoStrategy videoStrategy = getVideoStrategyBuilder(videoQuality)
                    .bitRate(targetBitrate)
                    .mimeType(VIDEO_MIME_TYPE)
                    .build();

            return videoStrategy;
        } catch (Exception e) {
            LOG.error("Transcoding Failed to get video strategy: %s", e);
            throw new IOException("Failed to get video strategy", e);
        } finally {
            if (retriever != null) {
                // Before Android Q, MediaMetadataRetriever is freed with release(); from Q on it
                // is AutoCloseable and close() is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    retriever.release();
                } else {
                    retriever.close();
                }
            }
        }
    }

    /**
     * Caps are 1 MiB, 6 MiB and 18 MiB in bits per second and never raise the bitrate above the
     * source; ORIGINAL keeps it unchanged.
     */
    private int getTargetBitrate(int originalBitrate, VideoQuality targetQuality)
    {
        return switch (targetQuality) {
            case LOW -> Math.min(originalBitrate, 1024 * 1024);
            case MEDIUM -> Math.min(originalBitrate, 6 * 1024 * 1024);
            case HIGH -> Math.min(originalBitrate, 18 * 1024 * 1024);
            case ORIGINAL -> originalBitrate;
        };
    }

    /**
     * atMost bounds the shorter and longer side of the output frame; ORIGINAL uses a plain builder
     * with no size bound.
     */
    private DefaultVideoStrategy.Builder getVideoStrategyBuilder(VideoQuality videoQuality)
    {
        return switch (videoQuality) {
            case LOW -> DefaultVideoStrategy.atMost(320, 568);
            case MEDIUM -> DefaultVideoStrategy.atMost(540, 960);
            case HIGH -> DefaultVideoStrategy.atMost(1080, 1920);
            case ORIGINAL -> new DefaultVideoStrategy.Builder();
        };
    }
}
