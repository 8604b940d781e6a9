package cz.dorvezo.softphone.chime.controller.camera.processors

import android.util.Size

import androidx.camera.core.ImageProxy

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoFrame
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRotation
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

import cz.dorvezo.ali.Log

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Abstract base class for implementing image segmentation and manipulation processors.
 * Provides core functionality for processing camera frames with ML-based segmentation.
 *
 * Uses MLKit's Selfie Segmenter for real-time image segmentation.
 */
abstract class SegmenterProcessor : FrameProcessor {
    private val LOG = Log(SegmenterProcessor::class.java)

    /** Dimensions of the current frame being processed */
    protected var frameSize = Size(640, 480)
        /**
         * Only this class updates these values; subclasses read them.
         */
        private set

    /** Current rotation of the frame in degrees */
    protected var rotation = 270
        private set

    /** Current rotation of the frame in VideoRotation enum format */
    protected var videoRotation = VideoRotation.Rotation270
        private set

    /** Dispatcher for processing frames asynchronously */
    private val frameDispatcher = CoroutineScope(Dispatchers.Default)

    /** ML-based segmenter instance for processing frames */
    private val segmenter: Segmenter = createSegmenter()

    /**
     * Processes a camera frame asynchronously.
     * Handles frame rotation, segmentation, and image processing.
     *
     * @param frame The camera frame to process
     * @param callback Function to call with the processed frame
     */
    override fun processFrame(frame: ImageProxy, callback: (VideoFrame?) -> Unit) {
        // Frames without an image are answered and closed at once so the camera can deliver the
        // next ones.
        if (frame.image == null) {
            callback(null)
            frame.close()
            return
        }
        frameDispatcher.launch {
            coroutineScope {
                // Suspends until `cont` is resumed, either below when no mask is produced or by
                // `applyImageProcessing`, so the launched coroutine ends only then. Resuming it
                // twice throws `IllegalStateException`.
                suspendCoroutine<Unit> { cont ->
                    doProcessFrame(cont, frame, callback)
                }
            }
        }
    }

    internal fun doProcessFrame(
        cont: Continuation<Unit>,
        frame: ImageProxy,
        callback: (VideoFrame?) -> Unit,
    ) {
        checkFrameSize(frame)
        checkRotation(frame)
        val imageMask = getImageMask(frame)
        // When there is no mask the frame still has to be closed and `cont` resumed, or the
        // coroutine never ends.
        if (imageMask == null) {
            callback(null)
            frame.close()
            cont.resume(Unit)
            return
        }
        // From here the subclass owns the frame and must call `callback`, close `frame` and resume
        // `cont` exactly once.
        applyImageProcessing(cont, frame, imageMask, callback)
    }

    /**
     * Checks if the frame size has changed and updates accordingly.
     * Triggers onFrameSizeChanged callback if size is different.
     */
    private fun checkFrameSize(frame: ImageProxy) {
        // The stored size is updated before the hook runs so the hook reads the new value. A first
        // frame of 640x480 does not trigger the hook.
        if (frameSize.width != frame.width || frameSize.height != frame.height) {
            frameSize = Size(frame.width, frame.height)
            onFrameSizeChanged()
        }
    }

    /**
     * Checks if the frame rotation has changed and updates accordingly.
     * Triggers onFrameRotationChanged callback if rotation is different.
     */
    private fun checkRotation(frame: ImageProxy) {
        // The initial value is 270, so a first frame at 270 degrees triggers no hook.
        if (rotation != frame.imageInfo.rotationDegrees) {
            rotation = frame.imageInfo.rotationDegrees
            videoRotation = getVideoRotation(frame)
            onFrameRotationChanged()
        }
    }

    /**
     * Runs segmentation on the frame and returns the mask values in reverse order.
     *
     * @param imageProxy Input frame to process
     * @return The mask values, or null if no mask was produced
     */
    private fun getImageMask(imageProxy: ImageProxy): FloatArray? {
        // Blocks the calling worker thread until the segmenter task reports success or failure.
        return runBlocking {
            val maskBuffer = withContext(Dispatchers.Default) {
                runSegmenter(imageProxy)
            } ?: return@runBlocking null
            // One float per mask pixel, e.g. a 256x256 mask gives 65536 values.
            FloatArray(maskBuffer.width * maskBuffer.height).also {
                maskBuffer.buffer.asFloatBuffer().get(it)
                // Reversing a row-major array turns the mask 180 degrees, so the first value
                // becomes the last pixel of the last row.
                it.reverse()
            }
        }
    }

    /**
     * Runs the MLKit segmenter on the input frame.
     * Handles asynchronous processing using coroutines.
     *
     * @param imageProxy Input frame to segment
     * @return SegmentationMask containing the segmentation results, or null if segmentation failed
     */
    internal suspend fun runSegmenter(imageProxy: ImageProxy): SegmentationMask? = suspendCoroutine { continuation ->
        val mediaImage = imageProxy.image!!
        // The image is tagged with the shifted mask rotation, not the frame's own rotation.
        val task = segmenter.process(InputImage.fromMediaImage(mediaImage, getMaskRotation(imageProxy)))
        // A failed task yields null instead of an exception, so the frame is passed on as null.
        task.addOnSuccessListener { continuation.resume(it) }
            .addOnFailureListener { continuation.resume(null) }
    }

    /**
     * Cleans up resources used by the processor.
     * Closes the segmenter and calls onDestroy callback.
     */
    override fun destroy() {
        // The segmenter is closed before the subclass hook runs.
        segmenter.close()
        onDestroy()
    }

    /**
     * Calculates the rotation needed for the segmentation mask.
     * Maps device rotation to MLKit's expected rotation values.
     */
    private fun getMaskRotation(imageProxy: ImageProxy): Int {
        // Each result is the frame rotation minus 90, wrapped into 0..359, e.g. 0 gives 270 and 90
        // gives 0. Any other degree value falls back to 0.
        return when (imageProxy.imageInfo.rotationDegrees) {
            0 -> 270
            90 -> 0
            180 -> 90
            270 -> 180
            else -> 0
        }
    }

    /**
     * Maps the frame rotation in degrees to the matching VideoRotation value.
     */
    private fun getVideoRotation(imageProxy: ImageProxy): VideoRotation {
        return when (imageProxy.imageInfo.rotationDegrees) {
            0 -> VideoRotation.Rotation0
            90 -> VideoRotation.Rotation90
            180 -> VideoRotation.Rotation180
            270 -> VideoRotation.Rotation270
            else -> VideoRotation.Rotation0
        }
    }

    /**
     * Creates the MLKit segmenter with stream mode options.
     */
    private fun createSegmenter(): Segmenter {
        val options = SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .build()
        return Segmentation.getClient(options)
    }

    /**
     * Called when processor is being destroyed to clean up resources.
     * Must be implemented by subclasses.
     */
    protected abstract fun onDestroy()

    /**
     * Abstract method for applying image processing effects.
     *
     * @param cont Continuation to resume once processing is done
     * @param frame Input video frame
     * @param mask Segmentation mask
     * @param callback Function to call with the processed frame
     */
    protected abstract fun applyImageProcessing(
        cont: Continuation<Unit>,
        frame: ImageProxy,
        mask: FloatArray,
        callback: (VideoFrame?) -> Unit
    )

    /**
     * Called when the frame size changes.
     * Must be implemented by subclasses to handle size changes.
     */
    protected abstract fun onFrameSizeChanged()

    /**
     * Called when the frame rotation changes.
     * Must be implemented by subclasses to handle rotation changes.
     */
    protected abstract fun onFrameRotationChanged()
}
