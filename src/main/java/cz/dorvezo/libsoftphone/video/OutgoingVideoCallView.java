package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Shows the camera's picture sent in a call, over the remote video; {@link OutgoingVideoDriver}
 * renders into it.
 */
public class OutgoingVideoCallView extends SurfaceViewRenderer {

	public OutgoingVideoCallView(Context context) {
		super(context);
	}

	public OutgoingVideoCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The picture fills the small view, which lies over the remote video.
	 */
	public void initScalerParams() {
		// Fill crops the edges so the small view shows no bars.
		setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
		setEnableHardwareScaler(true);
		// Puts this surface above the remote video's surface. Without it, the order of the two
		// surfaces isn't defined and the preview may be hidden.
		setZOrderMediaOverlay(true);
	}
}
