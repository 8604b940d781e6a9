/*
 * Encodes outgoing video: each frame is drawn with GLES into the encoder's input surface through
 * an EGL surface, and a separate drain thread pulls the encoded output and hands copies to a
 * callback. A HandlerThread owns the EGL context and runs start, drawing and release in the order
 * they were posted; onFrame may be called from any thread and passes frames through a single
 * pending slot guarded by mFrameLock. start must run before frames are encoded, and the drain
 * thread loops while mRunning is set, then stops and releases the codec itself. stop posts a
 * release that clears mRunning, joins the drain thread and frees the GL and surface resources.
 */
package cz.dorvezo.libsoftphone.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.video.providers.OutgoingVideoDataProvider;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;

/**
 * This class purpose is to receive video frames, draw them to media codec's input surface
 * and encode them using the MediaCodec.
 */
public class MediaCodecEncoder
{
	 private static final Log LOG = new Log(MediaCodecEncoder.class);

	 /**
	  * 100 ms wait per output poll, which bounds how long the drain loop takes to notice a stop.
	  */
	 private static final int DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US = 100000;
	 /**
	  * Longest wait in releaseInternal for the drain thread to finish releasing the codec.
	  */
	 private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;

	 private MediaCodec mMediaCodec;

	 private Thread mOutputDrainThread;
	 private EglBase mEglBase;

	 private Surface mInputSurface;
	 /**
	  * Set by startInternal and cleared by releaseInternal, both on the encode thread; the drain
	  * loop and the frame paths read it.
	  */
	 private AtomicBoolean mRunning = new AtomicBoolean();

	 private RendererCommon.GlDrawer mDrawer;

	 private VideoFrameDrawer mFrameDrawer;

	 private HandlerThread mEncodeThread;
	 private Handler mEncodeHandler;

	 // Pending frame to encode.
	 private VideoFrame mPendingFrame;
	 /**
	  * Guards mPendingFrame between callers of onFrame and the encode thread.
	  */
	 private final Object mFrameLock = new Object();

	 private VideoCallConfig mConfig;

	 private OutgoingVideoDataProvider.OnDataReadyCallback mOnDataReadyCallback;

	 private static int codecErrors = 0;
	 private static MediaCodecEncoder runningInstance = null;

	 /*
		* Encoder constructor
		* Creates the encode thread, the codec and an EGL surface on the codec's input surface.
		*
		* @param config
		* @param callback - receives the encoded buffers and output format changes
		* @param context - EGL context to share
		*/
	 public MediaCodecEncoder(VideoCallConfig config,
														OutgoingVideoDataProvider.OnDataReadyCallback callback,
														EglBase.Context context) {
			this(config, callback, context, null);
	 }

	 /**
	  * The codec comes from EncoderFactory but is not started here. The EGL context shares the
	  * given context with a recordable config, and its surface wraps the codec input surface, so
	  * each swapBuffers submits one picture to the encoder.
	  */
	 public MediaCodecEncoder(VideoCallConfig config,
														OutgoingVideoDataProvider.OnDataReadyCallback callback,
														EglBase.Context context, RendererCommon.GlDrawer drawer) {
			mConfig = config;
			mOnDataReadyCallback = callback;

			mEncodeThread = new HandlerThread("MediaCodecEncoder");
			mEncodeThread.start();

			mEncodeHandler = new Handler(mEncodeThread.getLooper());

			mMediaCodec = new EncoderFactory().createCodec(mConfig);
			mEglBase = EglBase.create(context, EglBase.CONFIG_RECORDABLE);

			mInputSurface = mMediaCodec.createInputSurface();

			mEglBase.createSurface(mInputSurface);

			mFrameDrawer = new VideoFrameDrawer();
			// Use the default drawer if none is given
			mDrawer = (drawer == null) ? new GlRectDrawer() : drawer;
	 }

	 public void start() {
			// Posted so that makeCurrent binds EGL to the encode thread, where every later GL call
			// runs.
			mEncodeHandler.post(this::startInternal);
	 }

	 public void stop() {
		 if (mRunning.get()) {
			 mEncodeHandler.post(this::releaseInternal);
		 }
	 }

	 /**
	  * A second start is ignored while running. makeCurrent here is what allows the GLES calls in
	  * encodeFrame and encodeBlankFrame to work on this thread.
	  */
	 private void startInternal() {
			if (mRunning.get()) {
				 return;
			}

			mMediaCodec.start();

			mEglBase.makeCurrent();

			mRunning.set(true);

			// Create and start the output drain thread
			mOutputDrainThread = createOutputThread();
			mOutputDrainThread.start();
	 }

	 /**
		* Schedule encoding of a blank frame.
		*/
	 public void onBlankFrame() {
			mEncodeHandler.post(this::encodeBlankFrame);
	 }

	 /**
		* Set pending frame and kick in the encode.
		*/
	 public void onFrame(VideoFrame videoFrame) {
			synchronized (mFrameLock) {
				 boolean dropPendingFrame = (mPendingFrame != null);
				 if (dropPendingFrame) {
						mPendingFrame.release();
				 }
				 mPendingFrame = videoFrame;
				 mPendingFrame.retain();
			}
			mEncodeHandler.post(this::encodeFrame);
	 }

	 private void encodeFrame() {
			final VideoFrame videoFrame;

			synchronized (mFrameLock) {
				 if (mPendingFrame == null) {
						return;
				 }
				 videoFrame = mPendingFrame;
				 mPendingFrame = null;
			}

			if (!mRunning.get()) {
				 videoFrame.release();
				 LOG.warning("Not started, returning");
				 return;
			}

			try {
				 GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				 mFrameDrawer.drawFrame(videoFrame, mDrawer, null);
				 // The frame timestamp passed to swapBuffers becomes the presentation time of this
				 // encoder input.
				 mEglBase.swapBuffers(videoFrame.getTimestampNs());
			} catch (RuntimeException e) {
				 LOG.error("encodeFrame failed", e);
			} finally
			{
				 // Releases the retain taken in onFrame on every path.
				 videoFrame.release();
			}
	 }

	 private boolean encodeBlankFrame() {
			if (!mRunning.get()) {
				 LOG.warning("Not started, returning");
				 return false;
			}

			// Fills the picture with solid RGBA 1,0,0,1 and submits it.
			GLES20.glClearColor(1f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// Uptime in ms is turned into µs and then ns: 2500 ms becomes 2,500,000 µs and then
			// 2,500,000,000 ns.
			mEglBase.swapBuffers(TimeUnit.MICROSECONDS.toNanos(SystemClock.uptimeMillis() * 1000));

			return true;
	 }

	 /**
	  * Returns true only for an end-of-stream buffer, and in that case the buffer is not copied or
	  * released.
	  */
	 private boolean writeVideoEncodedBuffer(int index, MediaCodec.BufferInfo info) {
			if (index < 0)
			{
				 LOG.error("Output buffer should not have negative index: " + index);
				 return false;
			}

			// End of stream, nothing to send
			if (((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0))
			{
				 return true;
			}

			ByteBuffer encodedByteBuffer = mMediaCodec.getOutputBuffer(index);

			if (encodedByteBuffer == null) {
				 LOG.debug("OutputBuffer was null.");
				 return false;
			}

			// Update presentation in us ( = System.nanoTime() / 1000)
			info.presentationTimeUs = System.nanoTime() / 1000;

			// Send buffer
			if(mOnDataReadyCallback != null)
			{
				 // rewind resets only the position, so put copies from 0 up to the codec buffer's
				 // limit; flip then makes the copy readable from 0 to its end. The callback gets
				 // its own heap buffer, independent of the codec buffer released below.
				 ByteBuffer newBuffer = ByteBuffer.allocate(encodedByteBuffer.capacity());

				 encodedByteBuffer.rewind();

				 //src by default starts at 0, relative to actual position(Postion = 0 after rewind)
				 newBuffer.put(encodedByteBuffer);

				 encodedByteBuffer.rewind();

				 // Flip destination buffer
				 newBuffer.flip();

				 mOnDataReadyCallback.gotEncodedBuffer(newBuffer, info);
			}

			mMediaCodec.releaseOutputBuffer(index, false);

			return false;
	 }

	 /**
	  * Clearing mRunning first lets the drain thread leave its loop and release the codec itself.
	  * The pending frame is dropped and the encode looper told to quit, which does not interrupt
	  * this call, and the join waits up to 5 s. The drawer, EGL and input surface are freed even
	  * on timeout, and only then the exception is thrown.
	  */
	 void releaseInternal() {
			LOG.info("releaseInternal");

			if (!mRunning.get()) {
				 LOG.warning("not started, returning");
				 return;
			}
			mRunning.set(false);

			synchronized (mFrameLock)
			{
				 if (mPendingFrame != null)
				 {
						mPendingFrame.release();
						mPendingFrame = null;
				 }
			}

		 // Quit first !
		 if (mEncodeThread != null) {
			 mEncodeThread.quitSafely();

			 mEncodeThread = null;
			 mEncodeHandler = null;
		 }

		 // Release codec
		 boolean releaseFail = false;
			if(mMediaCodec != null)
			{
				 if (!ThreadUtils.joinUninterruptibly(mOutputDrainThread, MEDIA_CODEC_RELEASE_TIMEOUT_MS))
				 {
					 LOG.error("Media encoder release timeout");
					 releaseFail = true;
				 }
				 // Nulling the field makes setDesiredBitrate skip the codec from now on.
				 mMediaCodec = null;
			}

		 mOutputDrainThread = null;

		 // Quit
		 if (mEncodeThread != null) {
			 mEncodeThread.quitSafely();

			 mEncodeThread = null;
			 mEncodeHandler = null;
		 }

		if (mDrawer != null) {
			 mDrawer.release();
			 mDrawer = null;
		}

		if (mEglBase != null) {
			 mEglBase.detachCurrent();
			 mEglBase.release();
			 mEglBase = null;
		}
		if (mInputSurface != null) {
			 mInputSurface.release();
			 mInputSurface = null;
		}
		runningInstance = null;

		if(releaseFail) {
			 codecErrors++;
			 LOG.error("This is error %d");
			 throw new RuntimeException("Media encoder release timeout.");
		}
			LOG.info("Java releaseEncoder done");
	 }

	 private Thread createOutputThread() {
			return new Thread() {
				 @Override public void run() {
						while (mRunning.get()) {
							 drainEncoder();
						}
						releaseCodecOnOutputThread();
				 }
			};
	 }

	 /**
		* Try poll from the encoder and post the results to the producer
		* Output - Buffer, format changed/hasn't
		* */
	 public void drainEncoder() {
			// Poll
			MediaCodec.BufferInfo outBufferInfo = new MediaCodec.BufferInfo();

			int outputBufferId;
			try
			{
				 // Poll
				 outputBufferId = mMediaCodec.dequeueOutputBuffer(outBufferInfo, DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US);
			}
			catch (IllegalStateException e)
			{
				 LOG.warning("Encoder has not been started yet. Skipping this drainEncoder cycle.");
				 try {
						// The 50 ms pause keeps a codec that is not ready from turning the loop
						// into a busy spin.
						Thread.sleep(50);
				 } catch (InterruptedException ex) {
						LOG.error("Interrupted Exception while sleeping");
				 }
				 return;
			}

			// Check the output format
			if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				 mOnDataReadyCallback.outputFormatChanged(mMediaCodec.getOutputFormat());
				 return;
			}
			else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				 return; // We will try again later.
			}

			writeVideoEncodedBuffer(outputBufferId, outBufferInfo);
	 }

	 private void releaseCodecOnOutputThread()
	 {
			// Each step is caught separately, so release is still attempted when stop throws.
			LOG.debug("Releasing MediaCodec on output thread");
			try {
				 mMediaCodec.stop();
			} catch (Exception e) {
				 LOG.error("Media encoder stop failed");
			}
			try {
				 mMediaCodec.release();
			} catch (Exception e) {
				 LOG.error("Media encoder release failed", e);
			}
			LOG.debug("Release on output thread done");
	 }

	 /**
	  * A request equal to the stored maximum returns at once. The new value is stored in the
	  * config even when no codec exists. The result is the bitrate in the codec's output format
	  * when present, otherwise the requested value, and it falls back to the request on
	  * IllegalStateException.
	  */
	 public int setDesiredBitrate(int bitrate) {
			if(mConfig.maxBitrate == bitrate)
			{
				 return bitrate;
			}

			mConfig.maxBitrate = bitrate;

			Bundle bitrateParam = new Bundle();
			bitrateParam.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
			MediaCodec codec = mMediaCodec;
			if (codec == null) {
				 return bitrate;
			}
			try {
				 codec.setParameters(bitrateParam);

				 MediaFormat outputFormat = codec.getOutputFormat();
				 if (outputFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
						return outputFormat.getInteger(MediaFormat.KEY_BIT_RATE);
				 }
			} catch (IllegalStateException e) {
				 LOG.warning("Codec is not in a state to change bitrate");
			}
			return bitrate;
	 }

	 /**
	  * Ignored unless running; otherwise asks the running codec for a sync frame through
	  * setParameters.
	  */
	 public void requestKeyframe()
	 {
			LOG.debug("Requesting keyframe from the codec!");
			if(!mRunning.get()) {
				 return;
			}

			Bundle params = new Bundle();
			params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
			mMediaCodec.setParameters(params);
	 }

	 public boolean isStarted() {
			return mRunning.get();
	 }
}
