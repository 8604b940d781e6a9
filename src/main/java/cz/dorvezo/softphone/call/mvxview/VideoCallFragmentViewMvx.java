/*
 * Declares what the video call screen's controller may do with its view. It can reach the incoming
 * and outgoing video views, set the number, title and elapsed time, redraw for a call event,
 * toggle the video views' visibility, and set the camera and mute looks. Listeners get the base
 * call buttons plus back.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;

/**
 * The full screen video call: the other party's video, the own preview and the call's controls.
 */
public interface VideoCallFragmentViewMvx extends ObservableViewMvx<VideoCallFragmentViewMvx.Listener>, BaseCallViewMvx {

	interface Listener extends BaseCallViewMvx.Listener {
		void onBackClicked();
	}

	IncomingVideoCallView getIncomingVideoCallView();

	OutgoingVideoCallView getOutgoingVideoCallView();

	void setNumber(String number);

	void setTitle(String title);

	void startCallElapsedTime(long elapsedTime);

	void stopCallElapsedTime();

	void updateView(CallEvent callEvent, boolean isDeclined);

	void updateIncomingVideoViewVisibility(int visibility);

	void updateIncomingVideoView(CallEvent event);

	void updateOutgoingVideoViewVisibility(int visibility);

	void setCameraDrawable(Drawable drawable);

	/**
	 * The mute icon is given as a drawable resource, while setCameraDrawable takes a ready
	 * drawable.
	 */
	void setMuteDrawable(@DrawableRes int resId);

	void changeMuteState(boolean isMuted);
}
