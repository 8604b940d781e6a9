/*
 * Drives the video call screen: onCreateView builds the view, registers this fragment as its
 * listener and fills it from the call that GuiCallHandler currently controls. Call events
 * (controlled call changed, state changed, media status changed) lead back to updateAll or
 * updateVideoViews, which turn the incoming and outgoing StreamAvailability flags into VISIBLE or
 * INVISIBLE for the two video views. Preview views are handed to VideoInstance once the camera
 * permission is granted, and the outgoing preview again whenever an outgoing stream is reported.
 * Both back paths stop the elapsed-time display before they delegate.
 */
package cz.dorvezo.softphone.call.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.VideoInstance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.mvxview.BaseCallViewMvx;
import cz.dorvezo.softphone.call.mvxview.VideoCallFragmentViewMvx;
import cz.dorvezo.softphone.call.mvxview.VideoCallFragmentViewMvxImp;
import cz.dorvezo.softphone.call.util.CallUtil;

public class VideoCallFragment extends BaseCallFragment implements VideoCallFragmentViewMvx.Listener {
	private VideoCallFragmentViewMvx mVideoCallFragmentViewMvx;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is created and registered before updateAll runs, because updateAll returns
		// early while the view field is still null and would leave the screen empty.
		mVideoCallFragmentViewMvx = new VideoCallFragmentViewMvxImp(inflater, container);
		setBaseCallViewMvx((BaseCallViewMvx) mVideoCallFragmentViewMvx);
		mVideoCallFragmentViewMvx.registerListener(this);
		updateAll();
		return mVideoCallFragmentViewMvx.getRootView();
	}

	private void updateAll() {
		// mControlledCall is fetched again on every refresh, so it follows GuiCallHandler; with no
		// controlled call the views keep whatever they showed before.
		mControlledCall = getService(GuiCallHandler.class).getControlledCall();
		if (mControlledCall == null || mVideoCallFragmentViewMvx == null) {
			return;
		}
		Call.State state = Instance.Calls.getState(mControlledCall);
		// An ignored incoming call still counts as ringing, so it is drawn like one that is
		// actively ringing.
		boolean isRinging = state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored;
		mVideoCallFragmentViewMvx.updateView(mControlledCall, isRinging);
		updateVideoViews(Instance.Calls.isVideoAvailable(mControlledCall));
		changeMuteState(Instance.Audio.isMuted());
	}

	private void updateVideoViews(StreamAvailability streamAvailability) {
		// INVISIBLE rather than GONE, so a missing stream hides its video view but keeps its space
		// in the layout.
		updateIncomingVideoViewVisibility(streamAvailability.incoming ? View.VISIBLE : View.INVISIBLE);
		updateOutgoingVideoViewVisibility(streamAvailability.outgoing ? View.VISIBLE : View.INVISIBLE);
	}

	public void setCallActionListener(CallActionListener callActionListener) {
		super.setCallActionListener(callActionListener);
	}

	// -------------------------------------------------------------------------------------------

	public interface CallActionListener extends BaseCallFragment.CallActionListener {
		void onBackClicked();
	}

	// -------------------------------------------------------------------------------------------

	private VideoCallFragment.CallActionListener getCallActionListener() {
		// The cast only succeeds if the listener passed to setCallActionListener implements this
		// subtype; any other listener throws ClassCastException here when back is clicked.
		return (VideoCallFragment.CallActionListener) mCallActionListener;
	}

	public static final Log LOG = new Log(VideoCallFragment.class);
	public static final String TAG = "VideoCallFragment";

	// -------------------------------------------------------------------------------------------

	@Override
	public void onControlledCallChanged(CallEvent call, boolean unhandledIncomingCall) {
		// nothing to refresh when the controlled call stays the same
		if (mControlledCall == call) {
			return;
		}
		// The check above compares references, so a different CallEvent object for the same call
		// still triggers a full refresh.
		updateAll();
	}

	@Override
	public void onCallStateChanged(CallEvent call, Call.State state) {
		super.onCallStateChanged(call, state);
		// The base class handles the new state first, then the whole screen is redrawn from the
		// current call state.
		updateAll();
	}

	@Override
	public boolean onBackPressed() {
		// The elapsed-time display is stopped before the base class decides whether the back press
		// is consumed.
		mVideoCallFragmentViewMvx.stopCallElapsedTime();
		return super.onBackPressed();
	}

	// -------------------------------------------------------------------------------------------
	// MVX listeners implementation
	@Override
	public void onBackClicked() {
		mVideoCallFragmentViewMvx.stopCallElapsedTime();
		getCallActionListener().onBackClicked();
	}

	@Override
	public void setCameraIcon(Drawable drawable) {
		mVideoCallFragmentViewMvx.setCameraDrawable(drawable);
	}

	@Override
	protected void onPermissionGranted(String permission) {
		super.onPermissionGranted(permission);
		if ("android.permission.CAMERA".equals(permission)) {
			// Both previews are attached only after the camera permission is granted, so a denied
			// permission leaves both video views without a preview.
			VideoInstance.addOutgoingPreview(mVideoCallFragmentViewMvx.getOutgoingVideoCallView());
			VideoInstance.addIncomingPreview(mVideoCallFragmentViewMvx.getIncomingVideoCallView());
		}
	}

	// -------------------------------------------------------------------------------------------

	@Override
	public void onMediaStatusChanged(CallEvent call) {
		super.onMediaStatusChanged(call);
		// When updateControlledCall reports false, mControlledCall cannot be used, so the event is
		// dropped before its event id is read.
		if (!updateControlledCall()) {
			return;
		}
		// ignore events from other calls
		if (call.getEventId() != mControlledCall.getEventId()) {
			return;
		}
		StreamAvailability streamAvailability = Instance.Calls.isVideoAvailable(mControlledCall);
		// The outgoing preview is attached each time an outgoing stream is reported, not just
		// once.
		if (streamAvailability.outgoing) {
			VideoInstance.addOutgoingPreview(mVideoCallFragmentViewMvx.getOutgoingVideoCallView());
		}
		updateVideoViews(streamAvailability);
		// Only an incoming call that is not yet Established and has early media gets its incoming
		// video view refreshed, so video can show while it is still ringing.
		if (call.getDirection() == Event.DIRECTION_INCOMING && Instance.Calls.getState(call) != Call.State.Established &&
				CallUtil.isEarlyMediaAvailable(call)) {
			updateIncomingVideoView(call);
		}
	}

	@Override
	public void changeMuteState(boolean isMuted) {
		// When audio is unavailable the mute control is left as it is, whatever isMuted says.
		if (!isAudioAvaiable()) {
			return;
		}
		if (mVideoCallFragmentViewMvx != null) {
			mVideoCallFragmentViewMvx.changeMuteState(isMuted);
		}
	}

	public void setCameraDrawable(Drawable drawable) {
		if (mVideoCallFragmentViewMvx != null) {
			mVideoCallFragmentViewMvx.setCameraDrawable(drawable);
		}
	}

	protected void updateIncomingVideoView(CallEvent call) {
		mVideoCallFragmentViewMvx.updateIncomingVideoView(call);
	}

	private void updateOutgoingVideoViewVisibility(int visibility) {
		if (mVideoCallFragmentViewMvx != null) {
			mVideoCallFragmentViewMvx.updateOutgoingVideoViewVisibility(visibility);
		}
	}

	public void updateIncomingVideoViewVisibility(int visibility) {
		if (mVideoCallFragmentViewMvx != null) {
			mVideoCallFragmentViewMvx.updateIncomingVideoViewVisibility(visibility);
		}
	}
}
