/*
 * Inflates a horizontal row of four media buttons and forwards their clicks to one optional
 * listener; a click that comes while the listener is null does nothing. updateControls sets
 * whether mute, speaker and video show from the CallFunctions flags. The full screen button is
 * hidden at first and changed only by updateFullScreenVideoButtonVisibility. The remaining setters
 * only change how the buttons look, and the view itself stores no mute, route or video state.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.call.CallFunctions;

/**
 * The media buttons at the top of the call screen: mute, speaker (the audio route), video and
 * full screen video.
 */
public class CallActionsView extends LinearLayout {

    /**
     * The callbacks carry no state, so the receiver must know the current mute, route or video
     * state in order to change it.
     */
    public interface CallActionsListener {
        void onMuteClicked();

        void onSpeakerClicked();

        void onCameraClicked();

        void onFullScreenClicked();
    }

    private final ImageButton mMute;
    private final ImageButton mSpeaker;
    private final ImageButton mVideo;
    private final View mFullScreen;
    @Nullable
    private CallActionsListener mListener;

    public CallActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.call_actions, this);
        mMute = findViewById(R.id.call_action_mute);
        mSpeaker = findViewById(R.id.call_action_speaker);
        mVideo = findViewById(R.id.call_action_video);
        mFullScreen = findViewById(R.id.call_action_full_screen);
        mMute.setOnClickListener(v -> { if (mListener != null) mListener.onMuteClicked(); });
        mSpeaker.setOnClickListener(v -> { if (mListener != null) mListener.onSpeakerClicked(); });
        mVideo.setOnClickListener(v -> { if (mListener != null) mListener.onCameraClicked(); });
        mFullScreen.setOnClickListener(v -> { if (mListener != null) mListener.onFullScreenClicked(); });
        // updateControls never touches this button; only updateFullScreenVideoButtonVisibility
        // shows it.
        mFullScreen.setVisibility(GONE);
    }

    public void setCallActionsListener(CallActionsListener listener) {
        mListener = listener;
    }

    /**
     * A null argument leaves the buttons as they were. The full screen button is not covered by
     * these flags.
     */
    public void updateControls(@Nullable CallFunctions functions) {
        if (functions == null)
            return;
        mMute.setVisibility(functions.mute ? VISIBLE : GONE);
        mSpeaker.setVisibility(functions.speaker ? VISIBLE : GONE);
        mVideo.setVisibility(functions.video ? VISIBLE : GONE);
    }

    /**
     * Both the activated state and the icon follow muted: true gives the activated look with the
     * mic-off icon.
     */
    public void changeMuteState(boolean muted) {
        mMute.setActivated(muted);
        mMute.setImageResource(muted ? R.drawable.ic_mic_off_48dp : R.drawable.ic_mic_48dp);
    }

    /**
     * The speaker button is on while the audio goes to the speaker.
     */
    public void setAudioRouteIcon(AudioRoute route) {
        // Traced: Speaker gives the activated look with the volume icon; BluetoothSCO or
        // BluetoothA2DP gives the bluetooth icon; Headset gives the headset icon. The last three
        // are not activated, and any other route shows the volume icon, not activated.
        mSpeaker.setActivated(route == AudioRoute.Speaker);
        mSpeaker.setImageResource(route == AudioRoute.BluetoothSCO || route == AudioRoute.BluetoothA2DP
                ? R.drawable.ic_route_bluetooth
                : route == AudioRoute.Headset ? R.drawable.ic_route_headset : R.drawable.ic_volume_up_24dp);
    }

    /**
     * The caller picks the drawable, because the view keeps no video state of its own.
     */
    public void setVideoActionDrawable(Drawable drawable) {
        mVideo.setImageDrawable(drawable);
    }

    public void updateFullScreenVideoButtonVisibility(boolean visible) {
        mFullScreen.setVisibility(visible ? VISIBLE : GONE);
    }
}
