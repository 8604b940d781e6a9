package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.databinding.FullScreenControlsBinding;
import cz.dorvezo.softphone.widget.FloatActionButton;

/**
 * The buttons over a full screen video call: answer, answer with video and reject while it rings,
 * then mute, hang up and camera.
 */
public class FullScreenBottomControls extends FrameLayout {
    private final FullScreenControlsBinding mBinding;

    public FullScreenBottomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBinding = FullScreenControlsBinding.inflate(LayoutInflater.from(context), this);
    }

    /**
     * Hears the clicks of the buttons.
     */
    public interface OnClickListener {
        /**
         * @param button the button clicked (its id tells which)
         */
        void onClick(View button);
    }

    /**
     * Each button reports its clicks to the listener, as itself.
     */
    public void setOnClickListener(@Nullable OnClickListener listener) {
        // A null listener clears all six buttons. Each button passes itself, so the listener tells
        // them apart by id.
        for (FloatActionButton button : new FloatActionButton[]{mBinding.answerBtn, mBinding.answerVideoBtn,
                mBinding.rejectBtn, mBinding.hangupBtn, mBinding.muteBtn, mBinding.cameraBtn})
            button.setOnClickListener(listener == null ? null : listener::onClick);
    }

    /**
     * @param established whether the call is under way (else it rings: it can be answered)
     */
    public void updateCallControls(boolean established) {
        // After this call exactly one of the two groups is visible.
        mBinding.establishedCallControls.setVisibility(established ? VISIBLE : GONE);
        mBinding.incomingCallControls.setVisibility(established ? GONE : VISIBLE);
    }

    public void setCameraDrawable(Drawable drawable) {
        FloatActionButton.setActionDrawable(mBinding.cameraBtn, drawable);
    }

    public void setMuteDrawable(Drawable drawable) {
        FloatActionButton.setActionDrawable(mBinding.muteBtn, drawable);
    }
}
