/*
 * Decodes incoming compressed video with a MediaCodec that renders into a SurfaceTexture, then
 * passes each decoded frame to every view registered in the views repository. Native code drives
 * it: startPlayback picks a decoder for the MIME type and starts a drain thread, dequeueBuffer and
 * queueBuffer lend codec input buffers out by slot number and take them back, and stopPlayback
 * clears the running flag and joins the drain thread. The drain thread releases the codec,
 * surfaces and EGL context reference itself once its loop ends. Input that arrives before a
 * codec-config buffer is refused, and a start requested while a stop is still finishing is
 * deferred until the release completes.
 */
package cz.dorvezo.libsoftphone.video;

import cz.dorvezo.libsoftphone.NativeBridge;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.SDK;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * This class purpose is to decode incoming video frames and render these into
 * sinks that were added to the repository of the view proxies.
 */
public class IncomingVideoDriver implements VideoSink {
	 // Since MediaCodec decoder is initialized with certain resolution
	 // we have to set estimated screen size, so eventually MediaCodec is able to decode
	 // all the resolutions of the incoming video
	 private VideoSize mSize = new VideoSize(1024, 1920);

	 // Surface Texture Helper, needs same EGL context as the EGl render thread of resource view proxies
	 private SurfaceTextureHelper mSurfaceTextureHelper;

	 /**
	  * Created anew on each start, then stopped and released by the drain thread when its loop
	  * ends.
	  */
	 private MediaCodec mCodec;

	 // Output surface
	 private Surface mCodecOutputSurface;

	 static private final Log LOG = new Log(IncomingVideoDriver.class);
	 /**
	  * Number of input buffers native code can hold at once between dequeueBuffer and queueBuffer.
	  */
	 private final static int MAX_BUFFERS = 20;

	 public static final String H264_MIME = "video/avc";
	 /**
	  * Returned by dequeueBuffer while no codec-config buffer has been queued yet.
	  */
	 public static final int IFRAME_NEEDED = -1;
	 /**
	  * Returned by dequeueBuffer when the codec has no free input buffer within 50 ms.
	  */
	 public static final int ASK_LATER = -2;

	 /**
	  * Slot number is the value dequeueBuffer returns; a non-null entry holds a codec input buffer
	  * that has not been queued yet, and the parallel array keeps the codec's own index for it.
	  */
	 @JNI private final ByteBuffer[] mBufferRepository = new ByteBuffer[MAX_BUFFERS];
	 private final int[] mBufferRepositoryIndices = new int[MAX_BUFFERS];
	 /**
	  * True from a successful start until stopPlayback; the drain loop runs only while it is set.
	  */
	 private final AtomicBoolean mRunning = new AtomicBoolean();
	 /**
	  * Records a start that arrived while a stop was still releasing, so the release step can
	  * start again.
	  */
	 private final AtomicBoolean mStartAfterStop = new AtomicBoolean();
	 /**
	  * Set by stopPlayback and cleared only at the end of releaseCodecOnOutputThread.
	  */
	 private final AtomicBoolean mStopping = new AtomicBoolean();

	 /**
	  * Taken from VideoContextHolder on the first start and dropped, with its reference count
	  * decremented, on release.
	  */
	 private EglBase mContext = null;

	 /**
	  * Reset at each start and set once a buffer flagged as codec config is queued.
	  */
	 private boolean mCodecSettingsPassed = false;
	 private String mMimeType = H264_MIME;

	 private boolean mEnableExtendedVideoDebug = false;

	 private Thread mOutputDrainThread;

	 private final ViewsRepository mViewsRepository = new ViewsRepository();

	 @JNI public IncomingVideoDriver() {}

	 /**
	  * The surface texture helper is sized before the codec output Surface is built on its
	  * texture, and it starts listening before configure so decoded frames reach onFrame. mRunning
	  * is set before the drain thread starts because the loop exits as soon as it reads false.
	  */
	 private synchronized void startPlayback()
	 {
			mEnableExtendedVideoDebug = isExtendedVideoDebugEnabled();
			try {
				mCodecSettingsPassed = false;

				if (mContext == null)
				{
					 mContext = VideoContextHolder.getContext();
				}

				mViewsRepository.initialize(mContext.getEglBaseContext());

				 //This should be only decoder
				 MediaCodecInfo decoder = CodecSelector.getDecoder(mMimeType);
				 if (decoder == null) throw new IOException("No decoder available for " + mMimeType);
				 mCodec = MediaCodec.createByCodecName(decoder.getName());

				 if (mSurfaceTextureHelper == null)
				 {
						mSurfaceTextureHelper = SurfaceTextureHelper.create("decode_video", mContext.getEglBaseContext(), false);
				 }

				 mSurfaceTextureHelper.setTextureSize(mSize.getActualWidth(), mSize.getActualHeight());

				 mCodecOutputSurface = new Surface(mSurfaceTextureHelper.getSurfaceTexture());

				 MediaFormat format = MediaFormat.createVideoFormat(mMimeType, mSize.getActualWidth(), mSize.getActualHeight());

				 mSurfaceTextureHelper.startListening(this);

				 mCodec.configure(format, mCodecOutputSurface, null, 0);

				 LOG.info("Decoder codec starting...");
				 mCodec.start();

				 // The codec is released on this same thread after its last dequeueOutputBuffer
				 // call returns.
				 mOutputDrainThread = new Thread() {
							@Override
							public void run() {
								 while (mRunning.get()) drainDecoder();
								 releaseCodecOnOutputThread();
							}
				 };

					mRunning.set(true);
					mStartAfterStop.set(false);
					mOutputDrainThread.start();

			} catch (IOException e) {
				 // On failure mRunning is not set, so playbackInProgress stays false and a later
				 // start tries again.
				 LOG.fail("Failed to create decoder! Because of: " + e.getMessage());
				 e.printStackTrace();
			}
	 }

	 /**
	  * When already running, the same MIME type is a no-op and a different one stops first. If the
	  * previous drain thread has not finished releasing (for example after a join timeout), the
	  * start is only flagged and runs at the end of that release.
	  */
	 @JNI synchronized void startPlayback(String mimeType)
	 {
			if(mRunning.get())
			{
				 if (mMimeType.equals(mimeType))
				 {
						return;
				 }
				 stopPlayback();
			}
			mMimeType = mimeType;

			if (mStopping.get()) {
				 mStartAfterStop.set(true);
				 return;
			}

			startPlayback();
	 }

	 @JNI synchronized void stopPlayback()
	 {
			if (!mRunning.get() || mStopping.get())
			{
				 return;
			}
			// mStopping is set before mRunning is cleared, so a start arriving meanwhile is
			// deferred rather than run.
			mStopping.set(true);
			mRunning.set(false);

			if (mOutputDrainThread != null)
			{
				 // Waits up to 5000 ms for the drain thread to leave its loop and release the
				 // codec.
				 if (!ThreadUtils.joinUninterruptibly(mOutputDrainThread, 5000))
					LOG.fail("Media decoder release timeout");
				 mOutputDrainThread = null;
			}

			if (mSurfaceTextureHelper != null) {
				 mSurfaceTextureHelper.stopListening();
			}
	 }

	 private void releaseCodecOnOutputThread()
	 {
			if (!mStopping.get()) {
				 LOG.fail("Releasing while not stopping?!");
			}

			mCodec.stop();
			mCodec.release();

			// The surface, texture helper, views and context reference are released only when the
			// output surface exists.
			if (mCodecOutputSurface != null)
			{
				 mCodecOutputSurface.release();
				 mCodecOutputSurface = null;

				 mSurfaceTextureHelper.stopListening();
				 mSurfaceTextureHelper.dispose();
				 mSurfaceTextureHelper = null;

				 mViewsRepository.release();

				 if (mContext != null) {
						VideoContextHolder.decrementRef();
				 }

				 mContext = null;
			}

			mStopping.set(false);

			// Performs the start that was deferred while this release was in progress.
			if (mStartAfterStop.get()) {
				 startPlayback();
			}
	 }

	 @JNI boolean playbackInProgress(){ return mRunning.get(); }

	 // Called from JNI - this is being called before the playback is started
	 @JNI void setInitialFormat(int width, int height) {
			// Ignored while running; once decoding, the size follows output format changes
			// instead.
			if (!mRunning.get()) mSize.set(width, height);
	 }

	 @JNI void formatUpdated(MediaFormat format) {
	 	NativeBridge.log("Incoming video format: " + format);
	 }

	 /**
		* Poll the decoder and pass the buffers into the surface. When the rendered surface is
		* attached to the EGl context of the Surface Texture helper,
		* we receive the onFrame callbacks to process
		*/
	 private void drainDecoder() {
			// Each poll waits up to 100 ms (100000 µs) for output, so the loop reacts to a stop
			// within about that time.
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			int index;
			try
			{
				 // Poll
				 index = mCodec.dequeueOutputBuffer(info, 100000);
			}
			catch (IllegalStateException e)
			{
				 LOG.warning("Decoder has not been started yet. Skipping this drainDecoder cycle.");
				 return;
			}

			// If the format has been changed, update the setup
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				 MediaFormat format = mCodec.getOutputFormat();

				 // The texture size follows the decoder's reported output width and height,
				 // replacing the initial 1024x1920 estimate.
				 mSize = new VideoSize(format.getInteger("width"), format.getInteger("height"));

				 mSurfaceTextureHelper.setTextureSize(mSize.getActualWidth(), mSize.getActualHeight());

				 LOG.info("Set size to: " + mSize.getActualWidth() + "x" + mSize.getActualHeight());

				 formatUpdated(format);
			}

			// Other negative results, such as try-again-later, carry no buffer to render.
			if (index < 0) return;

			// Release the buffer into the surface
			mCodec.releaseOutputBuffer(index, true);
	 }

	 @JNI void addPreview(IncomingVideoCallView preview)
	 {
			LOG.debug("Adding preview: " + preview);
			mViewsRepository.addView(preview);
			preview.initScalerParams();
	 }

	 @JNI void removePreview(IncomingVideoCallView preview)
	 {
			mViewsRepository.removeView(preview);
	 }

	 /**
	  * Scans slots from the highest down for a free one; with slots 19 and 18 held, it picks 17.
	  * Before a codec-config buffer, only a config-typed request gets a buffer. Otherwise it waits
	  * up to 50 ms for a codec input buffer and stores it in the chosen slot, where native code
	  * writes into it before calling queueBuffer.
	  */
	 @JNI int dequeueBuffer(int type) {
			int index = MAX_BUFFERS - 1;
			while (index > -1 && mBufferRepository[index] != null) index--;

			if (!mCodecSettingsPassed && type != MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
			{
				 LOG.warning("Discarding buffer, because config did not come yet!");
				 return IFRAME_NEEDED;
			}

			int codecBufferIndex = mCodec.dequeueInputBuffer(50000);

			if (codecBufferIndex < 0)
			{
				 LOG.warning("Did not get buffer from codec dequeue!");
				 return ASK_LATER;
			}

			ByteBuffer codecInputBuffer = mCodec.getInputBuffer(codecBufferIndex);
			mBufferRepository[index] = codecInputBuffer;
			mBufferRepositoryIndices[index] = codecBufferIndex;

			return index;
	 }

	 @JNI void queueBuffer(int index, int size, int flags)
	 {
			if (mBufferRepository[index] == null)
			{
				 LOG.fail("Invalid use of queue! Buffer index: " + index + " was not never dequeued!");
			}

			// A buffer flagged as codec config opens the gate for every later buffer.
			if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
				 mCodecSettingsPassed = true;
			}

			// Buffers are passed to the codec only once the codec config has arrived
			if(mCodecSettingsPassed)
			{
				 // Offset is always 0 and presentation time 0.
				 mCodec.queueInputBuffer(mBufferRepositoryIndices[index], 0, size, 0, flags);
			}

			// The slot is freed whether or not the buffer went to the codec.
			mBufferRepositoryIndices[index] = -1;
			mBufferRepository[index] = null;

			if (mEnableExtendedVideoDebug) {
				 // Buffer received - Debug
				 if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
						// Sizes are logged in bytes and as size/1000 kB, so 2500 bytes shows as
						// 2.5kB.
						LOG.debug("INCOMING_BUFFERS: Codec Config" + " with size: " + size + "b, " + ((double)size/1000) + "kB");
				 } else if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
						LOG.debug("INCOMING_BUFFERS: Key frame" + " with size: " + size + "b, " + ((double)size/1000) + "kB");
				 } else {
						LOG.debug("INCOMING_BUFFERS: Normal frame" + " with size: " + size + "b, " + ((double)size/1000) + "kB");
				 }
			}
	 }

	 @Override
	 public void onFrame(VideoFrame videoFrame) {
			mViewsRepository.onFrame(videoFrame);
	 }

	 @JNI boolean isExtendedVideoDebugEnabled() {
	 	// Read at each start to decide whether queueBuffer logs every incoming buffer.
	 	return SDK.debug;
	 }
}
