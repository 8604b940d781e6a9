package cz.dorvezo.libsoftphone.video.providers;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodec;
import android.media.MediaFormat;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.libsoftphone.video.VideoCallConfig;

import java.nio.ByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.VideoFrame;

/**
 * Base class for all outgoing video sources.
 *
 * Known implementations live in this package.
 */
public abstract class OutgoingVideoDataProvider {

    private static final Log LOG = new Log(OutgoingVideoDataProvider.class);

    /**
     * Receives encoded output, format changes and raw frames from every subclass.
     */
    protected OnDataReadyCallback mOnDataReadyCallback;

    public interface OnDataReadyCallback{
        void gotEncodedBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);
        void outputFormatChanged(MediaFormat newFormat);
        void onFrame(VideoFrame frame);
    }

    OutgoingVideoDataProvider(OnDataReadyCallback callback){
        mOnDataReadyCallback = callback;
    }

    /**
     * @return true if the provided provider instance can run with given cameraId.
     */
    public static boolean canHandleCameraId(OutgoingVideoDataProvider driver, String id){
        // Dispatch by concrete type. A new subclass must be added here, or it reaches LOG.fail and
        // gets false.
        if (driver instanceof WebrtcCameraDataProvider){
            return WebrtcCameraDataProvider.canHandleCameraId(id);
        }else if (driver instanceof BlackCameraDataProvider){
            return BlackCameraDataProvider.canHandleCameraId(id);
        }else{
            LOG.fail("Unknown child of provider! It should be implemented here!!");
        }
        return false;
    }

    /**
     * Creates instance of provider for the given camera id.
     */
    public static OutgoingVideoDataProvider getInstanceForCamera(String id, EglBase.Context root, OnDataReadyCallback callback){
        // Order matters: cameras listed by CameraManager are checked before the black camera id.
        // An unknown id returns null, which callers must check.
        if (WebrtcCameraDataProvider.canHandleCameraId(id)){
            return new WebrtcCameraDataProvider(callback, root);
        }else if (BlackCameraDataProvider.canHandleCameraId(id)){
            return new BlackCameraDataProvider(callback, root);
        }else{
            // camera not found. Return null.
            return null;
        }
    }
    /**
     * Return the camera info based on the given characteristics
     */
    public static CameraInfo getCameraInfo(String id, CameraCharacteristics characteristics) {
        // Name is set to the id because the characteristics carry no readable name.
        CameraInfo ret = new CameraInfo();
        ret.id = id;
        ret.name = id;
        // The Boolean is unboxed, so a missing value would throw NullPointerException.
        ret.hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Torch support is taken to be the same as flash support.
        ret.hasTorch = ret.hasFlash;

        // Unboxed like the flash value above.
        int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        switch (lensFacing) {
            case CameraMetadata.LENS_FACING_BACK:
                ret.position = CameraInfo.Position.Back;
                break;
            case CameraMetadata.LENS_FACING_FRONT:
                ret.position = CameraInfo.Position.Front;
                break;
            // External and any other facing values map to Unknown.
            default:
                ret.position = CameraInfo.Position.Unknown;
                break;
        }
        // Sensor orientation in degrees, converted to the Rotation enum.
        ret.orientation = CameraInfo.Rotation.fromDegrees(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
        return ret;
    }

    /**
     * Start the video capturer with the given config.
     */
    public abstract void start(VideoCallConfig config);

    /**
     * Stop the video capturer.
     */
    public abstract void stop();

    /**
     * Pause the video capturer.
     */
    public abstract void pause();

    /**
     * @return true if the capture is currently capturing.
     */
    public abstract boolean isRunning();

    /**
     * @return If called between start and finish => the current TEMPORARY camera info, so the call can be presented to the user. If called between
     * finish and start, returns the camera info from the previous start.
     */
    public abstract CameraInfo getCurrentCameraInfo();

    /**
     * Free up allocated resources.
     */
    public void deInit() {
    }

    /**
     * Should request new keyframe from video encoder.
     */
    public abstract void requestKeyframe();
}
