// Stands in for the native SIP engine (libsoftphone): the video of calls, its cameras and the
// views showing it.
package cz.dorvezo.libsoftphone;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;

import cz.dorvezo.libsoftphone.data.CameraInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The views that show a call's video (video.IncomingVideoCallView, video.OutgoingVideoCallView) are kept
 * for the video drivers, which EngineVoice runs while a call's video flows.
 */
public final class VideoInstance {
	private static final List<View> sIncomingPreviews = new ArrayList<>();
	private static final List<View> sOutgoingPreviews = new ArrayList<>();
	private static String sCameraId;

	private VideoInstance() {
	}

	static void reset() {
		sIncomingPreviews.clear();
		sOutgoingPreviews.clear();
		sCameraId = null;
	}

	public static void addIncomingPreview(View view) {
		if (!sIncomingPreviews.contains(view)) {
			sIncomingPreviews.add(view);
			EngineVoice.previewAdded(view, false);
		}
	}

	public static void removeIncomingPreview(View view) {
		if (sIncomingPreviews.remove(view))
			EngineVoice.previewRemoved(view, false);
	}

	public static void addOutgoingPreview(View view) {
		if (!sOutgoingPreviews.contains(view)) {
			sOutgoingPreviews.add(view);
			EngineVoice.previewAdded(view, true);
		}
	}

	public static void removeOutgoingPreview(View view) {
		if (sOutgoingPreviews.remove(view))
			EngineVoice.previewRemoved(view, true);
	}

	static List<View> incomingPreviews() {
		return sIncomingPreviews;
	}

	static List<View> outgoingPreviews() {
		return sOutgoingPreviews;
	}

	/**
	 * @return the cameras of the device
	 */
	public static CameraInfo[] enumerateCameras() {
		final CameraManager manager = Engine.context().getSystemService(CameraManager.class);
		final List<CameraInfo> cameras = new ArrayList<>();
		try {
			for (String id : manager.getCameraIdList()) {
				final CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
				final CameraInfo camera = new CameraInfo();
				camera.id = id;
				camera.name = "Camera " + id;
				final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				camera.position = facing == null ? CameraInfo.Position.Unknown
						: facing == CameraCharacteristics.LENS_FACING_FRONT ? CameraInfo.Position.Front
						: facing == CameraCharacteristics.LENS_FACING_BACK ? CameraInfo.Position.Back : CameraInfo.Position.Unknown;
				final Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
				camera.orientation = CameraInfo.Rotation.fromDegrees(orientation == null ? 0 : orientation);
				final Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				camera.hasFlash = flash != null && flash;
				camera.hasTorch = camera.hasFlash;
				cameras.add(camera);
			}
		} catch (CameraAccessException e) {
			Engine.log("Can't list the cameras: " + e);
		}
		return cameras.toArray(new CameraInfo[0]);
	}

	/**
	 * @return the camera the video is taken from: the one switched to, else the front one, else the first
	 */
	public static CameraInfo getCurrentCamera() {
		final CameraInfo[] cameras = enumerateCameras();
		for (CameraInfo camera : cameras)
			if (camera.id.equals(sCameraId))
				return camera;
		for (CameraInfo camera : cameras)
			if (camera.position == CameraInfo.Position.Front)
				return camera;
		return cameras.length == 0 ? null : cameras[0];
	}

	public static void switchCamera(String cameraId) {
		sCameraId = cameraId;
	}
}
