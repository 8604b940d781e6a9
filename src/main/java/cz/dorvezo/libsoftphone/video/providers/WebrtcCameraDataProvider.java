/*
 * Sends real camera video through WebRTC's Camera2Capturer using a small state machine: start
 * moves IDLE to INITIALIZING to INITIALIZED to RUNNING, creating a SurfaceTextureHelper once and
 * then a capturer for the configured camera id. Frames come back through onFrameCaptured, which
 * creates the MediaCodecEncoder on the first frame and hands each frame both to the encoder and to
 * the callback. stop drops the capturer and encoder but keeps the texture helper, leaving the
 * state at INITIALIZED. deInit also disposes the helper and returns to IDLE.
 */
package cz.dorvezo.libsoftphone.video.providers;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.video.MediaCodecEncoder;
import cz.dorvezo.libsoftphone.video.VideoCallConfig;
import cz.dorvezo.libsoftphone.video.VideoSize;

import org.webrtc.Camera2Capturer;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

public class WebrtcCameraDataProvider extends OutgoingVideoDataProvider implements CapturerObserver, CameraVideoCapturer.CameraSwitchHandler {
    private static final Log LOG = new Log(WebrtcCameraDataProvider.class);

    /**
     * State of the camera driver
     */
    private enum State {
        /**
         * Driver is in an unitialized state.
         */
        IDLE,

        /**
         * Driver is initializing.
         */
        INITIALIZING,

        /**
         * Driver is initialized. Call start() to begin capturing.
         */
        INITIALIZED,

        /**
         * Driver is currently running.
         */
        RUNNING
    }

    /**
     * Stays null until the first start, and start relies on it being set whenever the state is
     * RUNNING.
     */
    private VideoCallConfig mConfig = null;

    private State mDriverState = State.IDLE;
    /**
     * Set by start and cleared by stop; onFrameCaptured creates an encoder only while it is true,
     * so frames arriving after stop do not bring an encoder back.
     */
    private boolean mShouldRun;

    private EglBase.Context mSharedContext;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private Camera2Capturer mCapturer;

    private MediaCodecEncoder mEncoder;

    /**
     * @see WebrtcCameraDataProvider#getCurrentCameraInfo()
     */
    private CameraInfo mCameraInfo;

    WebrtcCameraDataProvider(OnDataReadyCallback callback, EglBase.Context context) {
        super(callback);
        mSharedContext = context;
        LOG.info("Constructing");
    }

    /**
     * Start the video capturer with the given config.
     */
    public void start(VideoCallConfig config) {
        LOG.info("Start with config %s", config.toString());

        // While running, only the camera id of the new config is applied by switching cameras;
        // size and fps from the new config are ignored.
        if (isRunning()) {
            if (mConfig.cameraId.equals(config.cameraId)) {
                LOG.info("Same camera id, nothing to do here...");
                return;
            }

            mConfig.cameraId = config.cameraId;
            switchCamera();
            return;
        }

        mConfig = new VideoCallConfig(config); // create our own config.

        State state = mDriverState;
        mShouldRun = true;
        // INITIALIZING needs nothing because initialize() calls start() itself once the helper
        // exists. RUNNING never gets here because of the early return above.
        switch (state) {
            case IDLE:
                initialize();
                break;
            case INITIALIZING:
                break;
            case INITIALIZED:
                start();
                break;
            default:
                LOG.fail("Driver was in invalid state when starting: " + state);
                break;
        }
    }

    private void initialize() {
        LOG.info("Initialize");
        setProviderState(State.INITIALIZING);
        // Uses the same shared EGL context that onFrameCaptured later gives to the encoder.
        mSurfaceTextureHelper = SurfaceTextureHelper.create("camera", mSharedContext, false);
        setProviderState(State.INITIALIZED);
        start();
    }

    private void start() {
        LOG.debug("Starting capture %d*%d at %d fps", mConfig.getWidth(), mConfig.getHeight(), mConfig.preferredFps);
        Context appContext = AndroidUtil.getApplicationContext();
        mCapturer = new Camera2Capturer(appContext, mConfig.cameraId, null);
        // Passing this as the CapturerObserver routes captured frames to onFrameCaptured.
        mCapturer.initialize(mSurfaceTextureHelper, appContext, this);
        // Width, height and fps are only requested here; the encoder takes its size from the
        // frames that actually arrive.
        mCapturer.startCapture(mConfig.size.getWidth(), mConfig.size.getHeight(), mConfig.preferredFps);
        // Camera info is refreshed before the state becomes RUNNING, so getCurrentCameraInfo
        // matches the new camera once isRunning is true.
        updateCameraInfo();
        setProviderState(State.RUNNING);
    }

    /**
     * Stop the video capturer.
     */
    public void stop() {
        LOG.info("Stop");
        mShouldRun = false;
        mSurfaceTextureHelper.stopListening();
        if (mCapturer != null) {
            mCapturer.stopCapture();
            mCapturer = null;
        }
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder = null;
        }
        // Returning to INITIALIZED rather than IDLE lets the next start skip initialize() and
        // reuse the existing texture helper.
        setProviderState(State.INITIALIZED);
    }

    @Override
    public void pause() {
    }

    @Override
    public void deInit() {
        // The capturer and encoder are released only when running; the helper is disposed in any
        // state that has one.
        if (isRunning()){
            stop();
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        setProviderState(State.IDLE);
    }

    /**
     * Switch to another camera.
     */
    public void switchCamera() {
        mSurfaceTextureHelper.stopListening();
        // The running capturer and encoder are reused. Because this is the switch handler,
        // onCameraSwitchDone refreshes the camera info, while the encoder keeps the size taken
        // from the first frame.
        mCapturer.switchCamera(this, mConfig.cameraId);
    }

    /********************************* CameraSwitchHandler / CapturerObserver *************************************/

    @Override
    public void onCameraSwitchDone(boolean newOrientation) {
        // refresh the camera info on our own handler
        AndroidUtil.handler.post(this::updateCameraInfo);
    }

    @Override
    public void onCameraSwitchError(String errorMessage) {
        LOG.warning("Camera switch failed, reason: %s", errorMessage);
    }

    @Override
    public void onCapturerStarted(boolean success) {
        LOG.info("Capturer started");
    }

    @Override
    public void onCapturerStopped() {
        LOG.info("Capturer stopped");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // The size comes from the first frame after rotation. For example, a 1280x720 sensor frame
        // rotated by 90 degrees gives a 720x1280 encoder.
        if (mEncoder == null && mShouldRun) {
            VideoCallConfig config = new VideoCallConfig(mConfig);
            config.size = new VideoSize(frame.getRotatedWidth(), frame.getRotatedHeight());
            mEncoder = new MediaCodecEncoder(config, mOnDataReadyCallback, mSharedContext);
            mEncoder.start();
        }

        // Frames go to the encoder only after it reports being started.
        if (mEncoder != null && mEncoder.isStarted()) {
            mEncoder.onFrame(frame);
        }

        // The raw frame always reaches the callback, even when no encoder exists because stop has
        // cleared mShouldRun.
        if (null != mOnDataReadyCallback){
            mOnDataReadyCallback.onFrame(frame);
        }
    }

    /**
     * @return If called between start and finish => the current TEMPORARY camera info, so the call can be presented to the user. If called between
     * finish and start, returns the camera info from the previous start.
     */
    public CameraInfo getCurrentCameraInfo() {
        // Returns null until the first successful updateCameraInfo.
        return mCameraInfo;
    }

    @Override
    public void requestKeyframe() {
        // Reads the field into a local first, so a stop that nulls mEncoder between the check and
        // the call cannot cause a NullPointerException here.
        MediaCodecEncoder encoder = mEncoder;
        if (encoder != null) {
            encoder.requestKeyframe();
        }
    }

    private void updateCameraInfo() {
        try {
            CameraManager manager = AndroidUtil.getSystemService(CameraManager.class);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mConfig.cameraId);
            mCameraInfo = getCameraInfo(mConfig.cameraId, characteristics);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
        }
    }

    /********************************* State *************************************/
    /**
     * @return true if the camera driver is currently running
     */
    @Override
    public boolean isRunning() {
        return mDriverState == State.RUNNING;
    }

    private boolean isInitialized() {
        return mDriverState == State.INITIALIZED;
    }

    private void setProviderState(State newState) {
        LOG.info("Switching from " + mDriverState.name() + " to " + newState.name());
        mDriverState = newState;
    }

    /**
     * @return true if the backing driver can work with the given camera.
     */
    public static boolean canHandleCameraId(String id) {
        // Returns false when there is no CameraManager or its list cannot be read; otherwise it
        // scans the system id list for an exact match.
        CameraManager manager = AndroidUtil.getSystemService(CameraManager.class);
        if (manager == null){
            return false;
        }

        try {
            for (String cameraId : manager.getCameraIdList()) {
                if (cameraId.equals(id)) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            return false;
        }
        return false;
    }
}
