/*
 * Inflates the bottom sheet layout, looks up each button once and forwards every click to one
 * optional listener; a click that comes while no listener is set does nothing. Which call buttons
 * show is set from outside: updateControls maps each CallFunctions flag to visible or gone. The
 * ZRTP panel is hidden at construction and shown by showZrtpGui only for a ZRTP audio stream with
 * a non-empty SAS. mPartyVerified is shared by setPartyVerified and showZrtpGui, and it decides
 * whether the verify button appears.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;

/**
 * The buttons at the bottom of the call screen: those of a ringing call (answer, answer with video,
 * ignore, reject, forward), hang up, those of an ended call (retry, close), switching calls,
 * completing or cancelling an attended transfer, and the ZRTP verification of the other party.
 */
public class BottomSheetControlsView extends LinearLayout {

    /**
     * The reject and hang-up callbacks receive an origin string; every other callback takes no
     * arguments.
     */
    public interface OnClickListener {
        void onAnswerClicked();

        void onAnswerVideoClicked();

        void onIgnoreClicked();

        void onRejectClicked(String origin);

        void onHangupClicked(String origin);

        void onRetryClicked();

        void onCloseClicked();

        void onSwitchClicked();

        void onForwardClicked();

        void onVerifiedClicked();

        void onToggleEnrollmentClicked();

        void onDismissClicked();

        void onAttendedTransferClicked();

        void onCancelTransferClicked();

        void onZrtpClicked();
    }

    /**
     * Passed as the origin with reject and hang-up clicks from this view.
     */
    private static final String ORIGIN = "bottom sheet";

    private final View mAnswer;
    private final View mAnswerVideo;
    private final View mIgnore;
    private final View mReject;
    private final View mForward;
    private final View mHangup;
    private final View mRetry;
    private final View mClose;
    private final View mSwitch;
    private final View mCompleteTransfer;
    private final View mCancelTransfer;
    private final View mZrtpControls;
    private final TextView mZrtpInfo;
    private final View mVerify;
    private final View mEnrollment;
    /**
     * Kept across showZrtpGui calls, so the verify button stays hidden when the panel is shown
     * again after the party was marked verified.
     */
    private boolean mPartyVerified;
    @Nullable
    private OnClickListener mListener;

    /**
     * The inflated layout must contain every id looked up below, because each handler is set on
     * the found view without a null check.
     */
    public BottomSheetControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.bottom_sheet_controls, this);
        mAnswer = findViewById(R.id.call_answer);
        mAnswerVideo = findViewById(R.id.call_answer_video);
        mIgnore = findViewById(R.id.call_ignore);
        mReject = findViewById(R.id.call_reject);
        mForward = findViewById(R.id.call_forward);
        mHangup = findViewById(R.id.call_hangup);
        mRetry = findViewById(R.id.call_retry);
        mClose = findViewById(R.id.call_close);
        mSwitch = findViewById(R.id.call_switch);
        mCompleteTransfer = findViewById(R.id.call_complete_transfer);
        mCancelTransfer = findViewById(R.id.call_cancel_transfer);
        mZrtpControls = findViewById(R.id.zrtp_controls);
        mZrtpInfo = findViewById(R.id.zrtp_info);
        mVerify = findViewById(R.id.zrtp_verify);
        mEnrollment = findViewById(R.id.zrtp_enrollment);

        // Each handler reads mListener when the click happens, so a listener set or replaced later
        // takes effect without rewiring, and a null listener makes the click do nothing.
        mAnswer.setOnClickListener(v -> { if (mListener != null) mListener.onAnswerClicked(); });
        mAnswerVideo.setOnClickListener(v -> { if (mListener != null) mListener.onAnswerVideoClicked(); });
        mIgnore.setOnClickListener(v -> { if (mListener != null) mListener.onIgnoreClicked(); });
        mReject.setOnClickListener(v -> { if (mListener != null) mListener.onRejectClicked(ORIGIN); });
        mForward.setOnClickListener(v -> { if (mListener != null) mListener.onForwardClicked(); });
        mHangup.setOnClickListener(v -> { if (mListener != null) mListener.onHangupClicked(ORIGIN); });
        mRetry.setOnClickListener(v -> { if (mListener != null) mListener.onRetryClicked(); });
        mClose.setOnClickListener(v -> { if (mListener != null) mListener.onCloseClicked(); });
        mSwitch.setOnClickListener(v -> { if (mListener != null) mListener.onSwitchClicked(); });
        mCompleteTransfer.setOnClickListener(v -> { if (mListener != null) mListener.onAttendedTransferClicked(); });
        mCancelTransfer.setOnClickListener(v -> { if (mListener != null) mListener.onCancelTransferClicked(); });
        mZrtpInfo.setOnClickListener(v -> { if (mListener != null) mListener.onZrtpClicked(); });
        mVerify.setOnClickListener(v -> { if (mListener != null) mListener.onVerifiedClicked(); });
        mEnrollment.setOnClickListener(v -> { if (mListener != null) mListener.onToggleEnrollmentClicked(); });
        // The dismiss button needs only its click handler, so it is not kept in a field.
        findViewById(R.id.zrtp_dismiss).setOnClickListener(v -> { if (mListener != null) mListener.onDismissClicked(); });
        // The ZRTP panel starts hidden until showZrtpGui finds a SAS to show.
        hideZrtpViews();
    }

    /**
     * This overloads View.setOnClickListener, because the parameter is this view's own interface.
     * It replaces any earlier listener, and null silences every button.
     */
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    /**
     * A null argument leaves every button as it was and does not hide them. For example, answer
     * true and hangup false make answer VISIBLE and hang-up GONE.
     */
    public void updateControls(@Nullable CallFunctions functions) {
        if (functions == null)
            return;
        show(mAnswer, functions.answer);
        show(mAnswerVideo, functions.answer_video);
        show(mIgnore, functions.ignore);
        show(mReject, functions.reject);
        show(mForward, functions.forward);
        show(mHangup, functions.hangup);
        show(mRetry, functions.retry);
        show(mClose, functions.close);
        show(mSwitch, functions.switchButton);
        // Both transfer buttons follow the same flag, so complete and cancel appear and disappear
        // together.
        show(mCompleteTransfer, functions.performAttTransfer);
        show(mCancelTransfer, functions.performAttTransfer);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no space in the vertical layout.
     */
    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isPartyVerified() {
        return mPartyVerified;
    }

    /**
     * Only the verify button changes here; the panel's own visibility is left to showZrtpGui and
     * hideZrtpViews.
     */
    public void setPartyVerified(boolean verified) {
        mPartyVerified = verified;
        show(mVerify, !verified);
    }

    /**
     * Sets the text only. The panel stays hidden or shown as it was.
     */
    public void setZrtpInfoText(String text) {
        mZrtpInfo.setText(text);
    }

    /**
     * The panel's text and mPartyVerified are kept, so a later showZrtpGui starts from them.
     */
    public void hideZrtpViews() {
        mZrtpControls.setVisibility(GONE);
    }

    /**
     * Shows the short authentication string of a ZRTP secured call for the user to compare with
     * the other party's, with the buttons to confirm it, and for a PBX in the middle to trust it.
     */
    public void showZrtpGui(CallEvent call, @Nullable SecurityStatus status) {
        // On any early return the views are untouched. For example, a key exchange other than
        // ZRTP, or missing ZRTP data, leaves an already visible panel as it was.
        if (status == null || status.audio.keyExchange != SecurityStatus.KeyExchange.ZRTP || status.audio.zrtp == null)
            return;
        final SecurityStatus.Zrtp zrtp = status.audio.zrtp;
        // Uses confirmInfoSas when confirmInfoValid is set, else confirmInfoFromMitmSas.
        final String sas = zrtp.confirmInfoValid ? zrtp.confirmInfoSas : zrtp.confirmInfoFromMitmSas;
        // a SAS the user dismissed is no longer reported
        if (sas.isEmpty())
            return;
        mZrtpInfo.setText(sas);
        // Uses the stored flag, so a party that is already verified gets no verify button.
        show(mVerify, !mPartyVerified);
        // The enrollment button appears only when zrtp.mitm is set.
        show(mEnrollment, zrtp.mitm);
        mZrtpControls.setVisibility(VISIBLE);
    }

    /**
     * @param rect takes where the hang-up button is on the screen
     */
    public void calculateEndCallButtonLocation(Rect rect) {
        // Fills rect with the visible part of the hang-up button in screen coordinates.
        mHangup.getGlobalVisibleRect(rect);
    }
}
