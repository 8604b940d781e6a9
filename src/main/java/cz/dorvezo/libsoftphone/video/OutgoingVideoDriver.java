package cz.dorvezo.libsoftphone.video;

import cz.dorvezo.libsoftphone.NativeBridge;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaFormat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.video.providers.BlackCameraDataProvider;
import cz.dorvezo.libsoftphone.video.providers.OutgoingVideoDataProvider;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.Camera2Enumerator;
import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

/**
 * Drives the outgoing video pipeline.
 * This entity is responsible for:
 * <ul>
 * <li>applying {@link VideoCallConfig} to camera</li>
 * <li>managing {@link ViewsRepository} which delivers frames to the UI</li>
 * <li>receiving encoded frames from the encoder and delivering them to C++ code</li>
 * <li>enumerating cameras</li>
 * </ul>
 */
public class OutgoingVideoDriver implements OutgoingVideoDataProvider.OnDataReadyCallback {
    private static final Log LOG = new Log(OutgoingVideoDriver.class);
    /**
     * Running total of encoded bytes since construction, including codec config buffers. It is
     * never reset and is only read by the deInit log.
     */
    private int mBytes = 0;
    private EglBase mRootContext;
    private ViewsRepository mViewsRepository;
    private OutgoingVideoDataProvider mDataProvider;
    /**
     * Unknown means the mirroring must be recomputed on the next frame. start resets it so that a
     * camera switch re-applies the mirroring.
     */
    private CameraInfo.Position mCameraPosition = CameraInfo.Position.Unknown;
    private boolean mEnableExtendedVideoDebug = false;

    @JNI
    public OutgoingVideoDriver() {}

    /**
     * Start the media pipeline <br>
     * This should get the camera recording and deliver frames to the {@link MediaCodecEncoder} and
     * {@link org.webrtc.SurfaceViewRenderer}
     *
     * @param config configuration to apply
     */
    @JNI
    public void start(VideoCallConfig config) {
        LOG.info("Start");
        // First try removing pending callbacks, if anyone posted a callback to hide preview
        AndroidUtil.handler.removeCallbacks(mClearPreviewMessage);
        // Check for debug enable/disable settings
        mEnableExtendedVideoDebug = isExtendedVideoDebugEnabled();

        // First try to check if current provider can handle current config
        if (mDataProvider != null
                && !OutgoingVideoDataProvider.canHandleCameraId(mDataProvider, config.cameraId)) {
            // The old provider is stopped and de-initialized before a new one is created, so the
            // two never run at the same time.
            LOG.info(
                    "Current data provider cannot handle camera: "
                            + config.cameraId
                            + " initializing new one.");
            // current data provider cannot handle config, re-initialize it
            mDataProvider.stop();
            mDataProvider.deInit();
            mDataProvider = null;
        }
        if (mDataProvider == null) {
            LOG.info("Initializing data provider for camera: " + config.cameraId);
            // Each getContext call adds one reference in VideoContextHolder. Taking it only when
            // null keeps one reference per driver, which matches the single decrementRef in
            // deInit.
            if (mRootContext == null) {
                mRootContext = VideoContextHolder.getContext();
            }
            if (mViewsRepository == null) {
                mViewsRepository = new ViewsRepository();
            }
            // This runs every time a new provider is created. It also flushes previews that were
            // added before a context existed.
            mViewsRepository.initialize(mRootContext.getEglBaseContext());
            mDataProvider =
                    OutgoingVideoDataProvider.getInstanceForCamera(
                            config.cameraId, mRootContext.getEglBaseContext(), this);
            if (mDataProvider instanceof BlackCameraDataProvider) {
                // Force to show applied black image on the UI, otherwise it will get in the queue
                postClearPreviewMessage();
            }
        }
        // If getInstanceForCamera returns null, start leaves nothing running and the provider is
        // retried on the next start.
        if (mDataProvider == null) {
            LOG.fail("Failed to initialize a suitable data provider for camera: " + config.cameraId);
            return;
        }
        // Force to update mirror settings upon the next frame receive event, if needed
        mCameraPosition = CameraInfo.Position.Unknown;
        mDataProvider.start(config);
    }

    /**
     * Stop the media pipeline and schedule clearing of the preview
     */
    @JNI
    public void stop() {
        LOG.info("Stop");
        if (mDataProvider != null) {
            // Data provider might be already de-initialized!
            mDataProvider.stop();
        }
        postClearPreviewMessage();
    }

    /**
     * Posting the same runnable twice queues it twice. One removeCallbacks in start cancels all of
     * the queued copies.
     */
    public void postClearPreviewMessage() {
        // Clear the last UI image with delays on the main thread (no frames are being received
        // from any camera at this point)
        AndroidUtil.handler.postDelayed(mClearPreviewMessage, 200);
    }

    private final Runnable mClearPreviewMessage =
            () -> {
                if (mViewsRepository != null) {
                    mViewsRepository.clearImage();
                } else {
                    LOG.debug("Preview renderer null");
                }
            };

    @JNI
    public void deInit() {
        LOG.info("DeInit, encoded %d bytes", mBytes);

        // The provider goes first so that no more frames arrive. The repository goes next, and the
        // shared context is released last, after the renderers that were initialized with it.
        if (mDataProvider != null) {
            mDataProvider.deInit();
            mDataProvider = null;
        }
        if (mViewsRepository != null) {
            mViewsRepository.release();
            mViewsRepository = null;
        }
        // The null check guarantees that this driver calls decrementRef at most once per context
        // it acquired.
        if (mRootContext != null) {
            mRootContext = null;
            VideoContextHolder.decrementRef();
        }
    }

    @JNI
    boolean isExtendedVideoDebugEnabled() {
        return SDK.debug;
    }

    @JNI
    public void outputFormatChangedNative(MediaFormat format) {
        NativeBridge.log("Outgoing video format: " + format);
    }

    /**
     * Delivers each encoded sample to C++ code
     * DO NOT DELETE (C++ access)
     *
     * @param buffer data
     * @param info buffer format
     */
    @JNI
    public void gotDataNative(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Only the sample size is reported to NativeBridge here. The buffer itself is not read.
        NativeBridge.videoSent(info.size);
    }

    @Override
    public void gotEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (mEnableExtendedVideoDebug) {
            // Codec config is checked before key frame, so a buffer carrying both flags is logged
            // as config. Sizes use 1000 per kB, so 2500 bytes logs as 2.5kB.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
                LOG.debug(
                        "OUTGOING_BUFFERS: Codec Config with size: "
                                + info.size
                                + "b, "
                                + info.size / 1000.0
                                + "kB");
            } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                LOG.debug(
                        "OUTGOING_BUFFERS: Key frame with size: "
                                + info.size
                                + "b, "
                                + info.size / 1000.0
                                + "kB");
            } else {
                LOG.debug(
                        "OUTGOING_BUFFERS: Normal frame with size: "
                                + info.size
                                + "b, "
                                + info.size / 1000.0
                                + "kB");
            }
        }
        mBytes += info.size;
        gotDataNative(buffer, info);
    }

    @Override
    public void outputFormatChanged(MediaFormat format) {
        outputFormatChangedNative(format);
    }

    private void updateMirroringSettings() {
        LOG.debug("Updating mirroring settings");
        CameraInfo cameraInfo = getCurrentCameraInfoInternal();
        // mCameraPosition stays Unknown here, so the update is retried on the next frame. The same
        // happens when the camera itself reports an Unknown position.
        if (cameraInfo == null || mViewsRepository == null) {
            return;
        }
        mCameraPosition = cameraInfo.position;
        // Ok - set the mirror view according to position of the camera. Only do this upon camera
        // change or on first frame
        mViewsRepository.setMirroring(mCameraPosition == CameraInfo.Position.Front);
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (mCameraPosition == CameraInfo.Position.Unknown) {
            updateMirroringSettings();
        }
        if (mViewsRepository != null) {
            // Might be null if deInit was called just before we get a frame
            mViewsRepository.onFrame(videoFrame);
        }
    }

    @JNI
    public void addPreview(OutgoingVideoCallView preview) {
        // A preview added while no repository exists (before the first start or after deInit) is
        // not remembered. Its scaler params are still updated.
        if (mViewsRepository != null) {
            mViewsRepository.addView(preview);
        }
        // Update preview scalar params
        preview.initScalerParams();
    }

    @JNI
    public void removePreview(OutgoingVideoCallView preview) {
        if (mViewsRepository != null) {
            mViewsRepository.removeView(preview);
        }
    }

    @JNI
    public boolean isRunning() {
        if (mDataProvider == null) {
            return false;
        }
        return mDataProvider.isRunning();
    }

    @JNI
    public CameraInfo getCurrentCameraInfoInternal() {
        if (mDataProvider == null) {
            return null;
        }
        return mDataProvider.getCurrentCameraInfo();
    }

    /**
     * Returns null when the camera service is unavailable or camera access fails. Otherwise it
     * returns a set, possibly empty. Duplicates collapse according to CameraInfo equality.
     */
    @JNI
    public Set<CameraInfo> enumerateCamerasInternal() {
        CameraManager manager =
                (CameraManager) AndroidUtil.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return null;
        }
        Set<CameraInfo> cameras = new HashSet<>();
        try {
            Camera2Enumerator cameraEnumerator2 =
                    new Camera2Enumerator(AndroidUtil.getApplicationContext());
            for (String name : cameraEnumerator2.getDeviceNames()) {
                // Skip cameras without capabilities or without backward compatibility
                // (e.g. depth-sensing ones)
                CameraCharacteristics properties = manager.getCameraCharacteristics(name);
                int[] capabilities =
                        properties.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (capabilities == null) {
                    LOG.info("Ignoring camera %s with null capabilities", name);
                    continue;
                } else if (!CollectionUtil.contains(
                        capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
                    LOG.info("Ignoring non-backward compatible camera %s (might be depth-sensing)", name);
                    continue;
                }
                cameras.add(OutgoingVideoDataProvider.getCameraInfo(name, properties));
            }
        } catch (CameraAccessException e) {
            // Any access failure discards the cameras collected so far rather than returning a
            // partial set.
            cameras = null;
        }
        return cameras;
    }

    @JNI
    public void requestKeyframe() {
        LOG.debug("Received request for keyframe!");
        // Ignored when no provider exists; no request is queued for a later start.
        if (mDataProvider != null) {
            mDataProvider.requestKeyframe();
        }
    }
}
