/*
 * Produces an outgoing video stream of blank frames with no real camera behind it. start copies
 * the config, derives a frame interval from the preferred fps and runs a self-rescheduling
 * runnable on a Handler. On each tick that runnable creates and starts a MediaCodecEncoder if
 * needed and feeds it one blank frame; encoded output goes to the callback given to the
 * constructor. stop cancels the pending tick and releases the encoder, while pause only cancels
 * the tick and keeps the encoder for the next start.
 */
package cz.dorvezo.libsoftphone.video.providers;

import android.os.Handler;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.video.MediaCodecEncoder;
import cz.dorvezo.libsoftphone.video.VideoCallConfig;
import cz.dorvezo.libsoftphone.video.VideoSize;

import org.webrtc.EglBase;

public class BlackCameraDataProvider extends OutgoingVideoDataProvider {
    private static final Log LOG = new Log(BlackCameraDataProvider.class);

    private static final String sBlackCameraId = "__black_camera__";

    private MediaCodecEncoder mEncoder;
    private VideoCallConfig mConfig;
    private int mInterval;
    private Handler mHandler;
    private EglBase.Context mRootContext;
    private boolean mRunning = false;

    /**
     * Each run posts itself again in the finally block, so the loop continues even if createFrame
     * throws; only removeCallbacks in stop or pause ends it.
     */
    private Runnable mOnFrame = new Runnable() {
         
        @Override
        public void run() {
            if (mEncoder == null){
                mEncoder = new MediaCodecEncoder(mConfig, mOnDataReadyCallback, mRootContext);
            }
            if (!mEncoder.isStarted()){
                mEncoder.start();
            }

            try{
                mRunning = true;
                createFrame();
            }finally{
                mHandler.postDelayed(mOnFrame, mInterval);
            }
        }
    };

    protected BlackCameraDataProvider(OnDataReadyCallback callback, EglBase.Context rootContext) {
        super(callback);
        // A Handler built without a Looper argument binds to the constructing thread's Looper, so
        // every tick runs on that thread, and that thread must have a Looper.
        mHandler = new Handler();
        mRootContext = rootContext;
    }

    /**
     * Start the video capturer with the given config.
     */
    public void start(VideoCallConfig config) {
        mConfig = new VideoCallConfig(config); // create our own config.
        // A new VideoSize is assigned before fixToActual, so the adjustment changes an object
        // owned by this provider and not config.size.
        mConfig.size = new VideoSize(config.size);
        mConfig.size.fixToActual();

        // compute the correct iteration
        mInterval = 1000 / mConfig.preferredFps;
        // The first tick runs at once on the calling thread. The interval above uses integer
        // division, e.g. 30 fps gives 1000 / 30 = 33 ms between ticks.
        mOnFrame.run();
    }

    private void createFrame() {
        mEncoder.onBlankFrame();
    }

    /**
     * Stop the video capturer.
     */
    public void stop() {
        // The pending tick is removed before the encoder is released, so no later tick finds a
        // null encoder and creates a new one.
        mHandler.removeCallbacks(mOnFrame);
        if (mEncoder != null){
            mEncoder.stop();
            mEncoder = null;
        }
        mRunning = false;
    }

    @Override
    public void pause() {
        mHandler.removeCallbacks(mOnFrame);
        mRunning = false;
    }

    /**
     * @return true if the capture is currently capturing.
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * @return a newly created camera info describing the black camera.
     */
    public CameraInfo getCurrentCameraInfo() {
        // Built anew on each call, so changes a caller makes to the returned object never show up
        // in later results.
        return createCameraInfo();
    }

    @Override
    public void requestKeyframe() {
        if (mEncoder != null) {
            mEncoder.requestKeyframe();
        }
    }

    private CameraInfo createCameraInfo() {
        CameraInfo ret = new CameraInfo();
        ret.hasFlash = false;
        ret.hasTorch = false;
        ret.id = sBlackCameraId;
        ret.name = "BlackCamera";
        ret.orientation = CameraInfo.Rotation.Rotate_0;
        ret.position = CameraInfo.Position.Unknown;
        return ret;
    }

    /**
     * @return true if the id is blackCamera id.
     */
    static boolean canHandleCameraId(String id) {
        // Matches only the exact reserved id, and a null id throws NullPointerException here.
        return id.equals(sBlackCameraId);
    }
}
