package cz.dorvezo.libsoftphone.video;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Shows the remote side's video of a call; {@link IncomingVideoDriver} renders into it.
 */
public class IncomingVideoCallView extends SurfaceViewRenderer {

	public IncomingVideoCallView(Context context) {
		super(context);
	}

	public IncomingVideoCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The whole remote picture fits the view.
	 */
	public void initScalerParams() {
		// Fit keeps the whole remote frame visible, with bars when the view's shape differs from
		// the video's.
		setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
		// Lets the surface's hardware scale the frame to the view.
		setEnableHardwareScaler(true);
	}
}
