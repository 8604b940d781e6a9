/*
 * Binds the call screen layout to its widgets and sits between them and this view's listeners.
 * Inbound calls (call info, hold, mute, ZRTP, security, timers, energy bars) are pushed into the
 * matching widget, often the CallInfoView held by the top view. Widget clicks, for which the
 * constructor registers this class or lambdas, are relayed to each listener from getListeners().
 * The keypad's visibility is the one piece of UI state managed here: the keypad button opens it,
 * and dismiss, hideKeypad or back close it. isInKeypad and onBackClicked read that same
 * visibility.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.call.widget.BottomSheetControlsView;
import cz.dorvezo.softphone.call.widget.CallActionsView;
import cz.dorvezo.softphone.call.widget.CallControlsView;
import cz.dorvezo.softphone.call.widget.CallInfoView;
import cz.dorvezo.softphone.call.widget.DtmfView;
import cz.dorvezo.softphone.call.widget.KeypadView;
import cz.dorvezo.softphone.call.widget.TopView;

public class CallFragmentViewMvxImpl extends BaseCallViewMvxImpl<CallFragmentViewMvx.Listener> implements CallFragmentViewMvx, CallControlsView.CallControlListener, BottomSheetControlsView.OnClickListener, CallActionsView.CallActionsListener, CallInfoView.OnSecureInfoClickListener {

    private CallControlsView mCallControlsView;
    private final KeypadView mKeypadView;
    private final DtmfView mDtmfView;
    private final BottomSheetControlsView mBottomSheetControlsView;
    private final TopView mTopView;

    public CallFragmentViewMvxImpl(LayoutInflater inflater, ViewGroup container, boolean disableKeypadTouch) {
        super(inflater, container, R.layout.call_screen_layout);

        // Each id must exist in call_screen_layout with the matching widget type, or the cast
        // inside findViewById fails at construction.
        mCallControlsView = findViewById(R.id.call_controls);
        mKeypadView = findViewById(R.id.call_keypad_view);
        mDtmfView = findViewById(R.id.dtmf_view);
        mBottomSheetControlsView = findViewById(R.id.bottom_sheet_layout);
        mTopView = findViewById(R.id.top_view);

        mTopView.setOnCallInfoClickListener(view -> onCallInfoClicked());
        mBottomSheetControlsView.setOnClickListener(this);
        mTopView.setCallActionsListener(this);
        mTopView.setOnClickListener(view -> onViewClickListener());
        mTopView.getCallInfoView().setOnSecureInfoClickListener(this);

        mCallControlsView.setCallControlListener(this);

        mKeypadView.setOnDismissClickedListener(view -> mKeypadView.setVisibility(View.GONE));
        // Every digit view must carry a non-empty String tag; its first character is the digit
        // reported to listeners.
        mKeypadView.setOnDigitsClickListener(view -> onKeypadKeyClicked(((String) view.getTag()).charAt(0)));
        // When disableKeypadTouch is true, digits are reported only through the click listener
        // above, with no touch down or up events.
        registerKeypadTouchListener(disableKeypadTouch);

        // The field is cleared locally first, then listeners are told, so the shown text is
        // already empty when they react.
        mDtmfView.setOnCrossClickedListener(() -> {
            mDtmfView.setText("");
            for (Listener listener : getListeners()) {
                listener.onClearDtmfDigits();
            }
        });
    }

    @Override
    public void adjustViewHeight(boolean isOutgoing, boolean isContactLayout) {
        // A contact layout takes precedence over direction: isContactLayout=true gives
        // PerformTransition even when isOutgoing is true. Only with isContactLayout=false does
        // isOutgoing choose between OutgoingNoTransition and IncomingNoTransition.
        mTopView.adjustViewHeight(isContactLayout ? TopView.TransitionType.PerformTransition : (isOutgoing ? TopView.TransitionType.OutgoingNoTransition : TopView.TransitionType.IncomingNoTransition));
    }

    @Override
    public void updateFullScreenVideoButtonVisibility(boolean isShow) {
        mTopView.updateFullScreenVideoButtonVisibility(isShow);
    }

    @Override
    public void updateCallInfo(CallInfo callInfo) {
        // The hold state is applied before the rest of the call info reaches the top view. It goes
        // through changeHoldState, so the call controls and the top view both receive it.
        changeHoldState(callInfo.getCallHoldState());
        mTopView.updateCallInfo(callInfo);
    }

    @Override
    public void setUserImageDrawable(Drawable drawable) {
        mTopView.setUserImageDrawable(drawable);
    }

    @Override
    public boolean isPartyVerified() {
        return mBottomSheetControlsView.isPartyVerified();
    }

    @Override
    public void setPartyVerified(boolean verified) {
        mBottomSheetControlsView.setPartyVerified(verified);
    }

    @Override
    public void changeMuteState(boolean isMuted) {
        mTopView.changeMuteState(isMuted);
    }

    @Override
    public void updateControls(CallFunctions functions) {
        // The same CallFunctions object is fed to all three widgets, so one call updates the
        // bottom sheet, the top view actions and the call controls together.
        mBottomSheetControlsView.updateControls(functions);
        mTopView.updateCallActions(functions);
        mCallControlsView.updateControls(functions);
    }

    @Override
    public void hideKeypad() {
        mKeypadView.setVisibility(View.GONE);
    }

    @Override
    public void hideZrtpViews() {
        mBottomSheetControlsView.hideZrtpViews();
    }

    @Override
    public void hideSecurityLockViews() {
        mTopView.getCallInfoView().hideSecurityLockViews();
    }

    @Override
    public void showZrtpGui(CallEvent callEvent, SecurityStatus currentSecurityMode) {
        mBottomSheetControlsView.showZrtpGui(callEvent, currentSecurityMode);
    }

    private void calculateEndCallButtonLocation(Rect rect) {
        mBottomSheetControlsView.calculateEndCallButtonLocation(rect);
    }

    @Override
    public void setVideoActionDrawable(Drawable drawable) {
        mTopView.setVideoActionDrawable(drawable);
    }

    @Override
    public void onRateReceived(String rateInfo) {
        mTopView.getCallInfoView().setRateText(rateInfo);
    }

    @Override
    public void setCallAudioRouteIcon(AudioRoute audioRoute) {
        mTopView.setCallAudioRouteIcon(audioRoute);
    }

    @Override
    public void startCallElapsedTime(long timeElapsed) {
        mTopView.startCallElapsedTime(timeElapsed);
    }

    @Override
    public void stopCallElapsedTime() {
        mTopView.stopCallElapsedTime();
    }

    @Override
    public void updateAudioEnergyBars(float inEnergyFraction, float outEnergyFraction) {
        mTopView.getCallInfoView().updateAudioEnergyBars(inEnergyFraction, outEnergyFraction);
    }

    @Override
    public void hideAudioEnergyBars() {
        mTopView.getCallInfoView().hideAudioEnergyBars();
    }

    @Override
    public void animateCallActionsView(boolean canAnimate) {
        mTopView.animateCallActionsView(canAnimate);
    }

    @Override
    public void registerKeypadTouchListener(boolean disableKeypadTouch) {
        // Passing null removes any touch listener set by an earlier call, so this method can
        // switch touch reporting on and off after construction.
        if (disableKeypadTouch) {
            mKeypadView.setOnDigitsTouchListener(null);
        } else {
            mKeypadView.setOnDigitsTouchListener((view, motionEvent) -> {
                switch (motionEvent.getAction()) {
                    // On press, listeners get the digit from the tag at once, before any click
                    // happens.
                    case MotionEvent.ACTION_DOWN:
                        for (Listener listener : getListeners()) {
                            listener.onKeypadKeyTouchDown(((String) view.getTag()).charAt(0));
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // performClick fires the digit click listener, which reports the digit
                        // through onKeypadKeyClicked. The case then falls through, so a release
                        // also sends the touch-up event, just as a cancel does.
                        view.performClick();
                        // fall through
                    case MotionEvent.ACTION_CANCEL:
                        for (Listener listener : getListeners()) {
                            listener.onKeypadKeyTouchUp();
                        }
                        break;
                    default:
                        return false;
                }
                // Returning false leaves the event unconsumed, so the digit view still gets its
                // own touch handling.
                return false;
            });
        }
    }

    private void onKeypadKeyClicked(char digit) {
        for (Listener listener : getListeners()) {
            listener.onKeypadKeyClicked(digit);
        }
    }

    @Override
    public boolean onBackClicked() {
        // Back is consumed only to close an open keypad. In that case it returns true. Otherwise
        // it returns false so the caller handles back itself.
        if (mKeypadView.getVisibility() == View.VISIBLE) {
            mKeypadView.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    @Override
    public void changeHoldState(String codeOfHoldingParty) {
        // TextUtils.isEmpty treats both null and "" as not held. For example, null makes
        // changeHoldState(false) on the controls, while the top view still gets the raw code.
        mCallControlsView.changeHoldState(!TextUtils.isEmpty(codeOfHoldingParty));
        mTopView.changeHoldState(codeOfHoldingParty);
    }

    @Override
    public void startRecordButtonAnimation() {
        mCallControlsView.startRecordButtonAnimation();
    }

    @Override
    public void stopRecordButtonAnimation() {
        mCallControlsView.stopRecordButtonAnimation();
    }

    @Override
    public void updateStats(Call.Statistics stats) {
        mCallControlsView.updateStats(stats);
    }

    @Override
    public void showDtmfButtons() {
        mCallControlsView.setCurrentItem(2, false);
    }

    @Override
    public void setDtmfViewText(String dtmfDigits) {
        mDtmfView.setText(dtmfDigits);
    }

    @Override
    public boolean isInKeypad() {
        return mKeypadView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setCallControlsViewVisibility(int visibility, boolean animatechange) {
        // The fade targets only the call controls and lasts 1000 ms, started on the root view. Any
        // exception from starting it is swallowed, and the visibility below is still set, just
        // without animation.
        if (animatechange) {
            try {
                TransitionManager.beginDelayedTransition((ViewGroup) getRootView(),
                        new Fade()
                                .addTarget(mCallControlsView)
                                .setDuration(1000));
            } catch (Exception ignored) {
            }
        }
        mCallControlsView.setVisibility(visibility);
    }

    /**
     * This is a hack to correctly move the call buttons up above the snackbar
     * when the snackbar presents.
     */
    @Override
    public void prepareLayoutForSnackBar() {
        // The behavior is attached to the layout params of bottomLayout, so that view must be a
        // direct child of a CoordinatorLayout. It only acts once this has been called.
        RelativeLayout root = findViewById(R.id.bottomLayout);
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) root.getLayoutParams();
        layoutParams.setBehavior(new CoordinatorLayout.Behavior<RelativeLayout>() {
            @Override
            public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull RelativeLayout child, @NonNull View dependency) {
                // Only a Snackbar layout counts as a dependency, so other siblings in the
                // CoordinatorLayout do not move the bottom sheet.
                return dependency instanceof Snackbar.SnackbarLayout;
            }

            @Override
            public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent,
                                                  @NonNull RelativeLayout child,
                                                  @NonNull View dependency) {
                // The shift is the snackbar's translation minus its height, capped at 0 so the
                // sheet only moves up. For example, a 120 px snackbar at translationY 0 gives
                // -120, lifting the sheet by its full height. Halfway in, at translationY 60, it
                // gives -60. At 150 it gives min(0, 30) = 0.
                float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
                // Only the bottom sheet is translated, not the RelativeLayout child that owns the
                // behavior. Returning true reports that a view was changed.
                mBottomSheetControlsView.setTranslationY(translationY);
                return true;
            }

            @Override
            public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull RelativeLayout child, @NonNull View dependency) {
                // When the snackbar leaves, the sheet is put back at its resting position.
                mBottomSheetControlsView.setTranslationY(0);
            }
        });
    }

    /**
     * This and the following on...Clicked methods are widget callbacks. Each is relayed unchanged
     * to every listener from getListeners(), in the order that list returns them.
     */
    @Override
    public void onJoinClicked() {
        for (Listener listener : getListeners()) {
            listener.onJoinClicked();
        }
    }

    @Override
    public void onAddCallClicked() {
        for (Listener listener : getListeners()) {
            listener.onAddCallClicked();
        }
    }

    @Override
    public void onAttTransferClicked() {
        // onAttTransferClicked maps to the listener's onAttendedTransferClicked. The
        // CallActionsView callback onAttendedTransferClicked further down maps to
        // onCompleteAttendedTransferClicked.
        for (Listener listener : getListeners()) {
            listener.onAttendedTransferClicked();
        }
    }

    @Override
    public void onRecordClicked() {
        for (Listener listener : getListeners()) {
            listener.onRecordClicked();
        }
    }

    @Override
    public void onHoldClicked() {
        for (Listener listener : getListeners()) {
            listener.onHoldClicked();
        }
    }

    @Override
    public void onSplitClicked() {
        for (Listener listener : getListeners()) {
            listener.onSplitClicked();
        }
    }

    @Override
    public void onTransferClicked() {
        for (Listener listener : getListeners()) {
            listener.onTransferClicked();
        }
    }

    @Override
    public void onCommandsButtonClicked() {
        for (Listener listener : getListeners()) {
            listener.onCommandsButtonClicked();
        }
    }

    @Override
    public void onCrmInfoClicked() {
        for (Listener listener : getListeners()) {
            listener.onCrmInfoClicked();
        }
    }

    @Override
    public void onActionClicked(Action action) {
        for (Listener listener : getListeners()) {
            listener.onActionClicked(action);
        }
    }

    private void executeDtmfAndClear(boolean clear) {
        for (Listener listener : getListeners()) {
            listener.executeDtmfAndClear(clear);
        }
    }

    @Override
    public void onKeypadButtonClicked() {
        // The keypad is only shown here. No listener is notified, and it stays visible until
        // hidden by dismiss, hideKeypad or back.
        mKeypadView.setVisibility(View.VISIBLE);
    }

    private void onViewClickListener() {
        for (Listener listener : getListeners()) {
            listener.onViewClickListener();
        }
    }

    protected void onCallInfoClicked() {
        for (Listener listener : getListeners()) {
            listener.onCallInfoClicked();
        }
    }

    @Override
    public void onAnswerClicked() {
        for (Listener listener : getListeners()) {
            listener.onAnswerClicked();
        }
    }

    @Override
    public void onAnswerVideoClicked() {
        for (Listener listener : getListeners()) {
            listener.onAnswerVideoClicked();
        }
    }

    @Override
    public void onIgnoreClicked() {
        for (Listener listener : getListeners()) {
            listener.onIgnoreClicked();
        }
    }

    @Override
    public void onRejectClicked(String rejectHeaders) {
        for (Listener listener : getListeners()) {
            listener.onRejectClicked(rejectHeaders);
        }
    }

    @Override
    public void onRetryClicked() {
        for (Listener listener : getListeners()) {
            listener.onRetryClicked();
        }
    }

    @Override
    public void onCloseClicked() {
        for (Listener listener : getListeners()) {
            listener.onCloseClicked();
        }
    }

    @Override
    public void onSwitchClicked() {
        for (Listener listener : getListeners()) {
            listener.onSwitchClicked();
        }
    }

    @Override
    public void onForwardClicked() {
        for (Listener listener : getListeners()) {
            listener.onForwardClicked();
        }
    }

    @Override
    public void onVerifiedClicked() {
        for (Listener listener : getListeners()) {
            listener.onVerifiedClicked();
        }
    }

    @Override
    public void onToggleEnrollmentClicked() {
        for (Listener listener : getListeners()) {
            listener.onToggleEnrollmentClicked();
        }
    }

    @Override
    public void onDismissClicked() {
        for (Listener listener : getListeners()) {
            listener.onDismissClicked();
        }
    }

    @Override
    public void onAttendedTransferClicked() {
        for (Listener listener : getListeners()) {
            // This callback maps to onCompleteAttendedTransferClicked, not to the listener's
            // onAttendedTransferClicked.
            listener.onCompleteAttendedTransferClicked();
        }
    }

    @Override
    public void onCancelTransferClicked() {
        for (Listener listener : getListeners()) {
            listener.onCancelTransferClicked();
        }
    }

    @Override
    public void onZrtpClicked() {
        for (Listener listener : getListeners()) {
            listener.onZrtpClicked();
        }
    }

    @Override
    public void onFullScreenClicked() {
        for (Listener listener : getListeners()) {
            listener.onFullScreenClicked();
        }
    }

    @Override
    public void onSpeakerClicked() {
        for (Listener listener : getListeners()) {
            listener.onSpeakerClicked();
        }
    }

    @Override
    public void onSecureInfoClicked() {
        for (Listener listener : getListeners()) {
            listener.onSecureInfoClicked();
        }
    }

    @Override
    public void onSasVerified(String otherPartyZid, boolean sasVerified) {
        // This only updates the bottom sheet: the verified flag and the ZRTP info text, which
        // shows the other party's ZID. No listener is notified.
        mBottomSheetControlsView.setPartyVerified(sasVerified);
        mBottomSheetControlsView.setZrtpInfoText(otherPartyZid);
    }

    @Override
    public void handleSecurity(SecurityStatus status, boolean additionalText) {
        mTopView.getCallInfoView().handleSecurity(status, additionalText);
    }

    @Override
    public void showSecureInfo(String secureInfo, boolean additionalText, boolean additionalTextValue) {
        mTopView.getCallInfoView().showSecureInfo(secureInfo, additionalText, additionalTextValue);
    }
}
