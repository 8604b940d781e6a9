/*
 * Shows the state of one call in a single inflated layout: caller name and number, account title,
 * call state, hold text, an elapsed-time chronometer, HD and swap indicators, rate text, incoming
 * and outgoing audio level bars, and per-stream encryption locks. updateCallInfo pushes a CallInfo
 * snapshot into the text and visibility of these children. The chronometer, energy bars, rate and
 * security locks are driven by their own public methods. handleSecurity keeps the status in
 * mSecurityStatus. Tapping a lock records which stream was tapped and notifies the listener, and
 * the three-argument showSecureInfo later reads both to build a dialog.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.util.ViewUtil;

public class CallInfoView extends RelativeLayout {

    private final AppCompatTextView mNameView;
    private final TextView mNumberView;
    private final TextView mIncomingAccountTitle;
    private final Chronometer mCallElapsedTimeView;
    private final TextView mHoldTextView;
    private final ImageView mInfoView;
    private final TextView mHdTextView;
    private final ImageView mInEnergyBars;
    private final ImageView mOutEnergyBars;
    private final ImageView mSwapCallView;
    private final TextView mRateTextView;
    private final TextView mCallStateView;
    private final SecurityLockView mAudioStreamView;
    private final SecurityLockView mVideoStreamView;

    /**
     * Last status accepted by handleSecurity, read by the dialog in showSecureInfo, which needs it
     * set beforehand; it is not cleared or replaced when handleSecurity returns early.
     */
    private SecurityStatus mSecurityStatus;

    /**
     * Set by setConferenceMode; when true, startEventElapsedTime stops and hides the timer instead
     * of starting it.
     */
    private boolean mIsConferenceMode;
    private boolean mIsRecordingTimeStarted;

    /**
     * Five drawables per direction, indexed by the bar level 0 to 4 from getScaledEnergy;
     * setEnergyBars ignores levels outside that range.
     */
    private final int[] mOutBarsIndicator = {R.drawable.bar_0, R.drawable.bar_1, R.drawable.bar_2, R.drawable.bar_3, R.drawable.bar_4};
    private final int[] mInBarsIndicator = {R.drawable.in_bar_0, R.drawable.in_bar_1, R.drawable.in_bar_2, R.drawable.in_bar_3, R.drawable.in_bar_4};

    private OnSecureInfoClickListener mOnSecureInfoClickListener;

    public enum StreamType {
        AUDIO,
        VIDEO
    }

    /**
     * Stream whose lock was tapped last, which chooses the stream and the title shown by the
     * dialog; it stays null until a lock is tapped.
     */
    private StreamType mStreamType;

    public CallInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.call_info, this);

        mNameView = findViewById(R.id.name_field);
        mNumberView = findViewById(R.id.number_field);
        mIncomingAccountTitle = findViewById(R.id.incoming_account_title);
        mCallElapsedTimeView = findViewById(R.id.call_time);

        mHoldTextView = findViewById(R.id.hold_view);

        mInfoView = findViewById(R.id.call_info);
        mHdTextView = findViewById(R.id.hd_voice);
        CheatSheet.setup(mInfoView);

        mInEnergyBars = findViewById(R.id.in_energy_bars);
        mOutEnergyBars = findViewById(R.id.out_energy_bars);

        mSwapCallView = findViewById(R.id.swap_call);

        mRateTextView = findViewById(R.id.call_rate);
        mCallStateView = findViewById(R.id.call_state);
        mAudioStreamView = findViewById(R.id.audio_secure_layout);
        mVideoStreamView = findViewById(R.id.video_secure_layout);
        // A lock tap only records the stream and notifies the listener; the dialog itself is built
        // by the public showSecureInfo overload.
        mAudioStreamView.setOnClickListener(view -> showSecureInfo(StreamType.AUDIO));
        mVideoStreamView.setOnClickListener(view -> showSecureInfo(StreamType.VIDEO));
    }

    /**
     * Conference mode hides the timer and uses the conference dimensions for the name auto-size
     * range and for the number and account title; normal mode shows the timer and uses the normal
     * dimensions, and the number and title always share one size.
     */
    private void setConferenceMode(boolean show) {
        mIsConferenceMode = show;
        Resources res = getResources();
        if (show) {
            mCallElapsedTimeView.setVisibility(GONE);
            setAutoSizeText(mNameView, R.dimen.call_name_min_text_size_conference, R.dimen.call_name_text_size_conference);
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
            mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
        } else {
            mCallElapsedTimeView.setVisibility(VISIBLE);
            setAutoSizeText(mNameView, R.dimen.call_name_min_text_size_normal, R.dimen.call_name_text_size_normal);
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
            mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
        }
    }

    /**
     * Lets the name shrink to fit, uniformly between the two dimension values in pixels, in 1 px
     * steps.
     */
    private void setAutoSizeText(final AppCompatTextView textView, int minTextSizeResource, int maxTextSizeResource) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            textView,
            AndroidUtil.getDimension(minTextSizeResource),
            AndroidUtil.getDimension(maxTextSizeResource),
            1, // step size
            TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * base is the Chronometer base, an elapsedRealtime instant the count runs from. In conference
     * mode the timer is stopped and hidden rather than started, so setConferenceMode must run
     * first for the mode to count.
     */
    public void startEventElapsedTime(long base) {
        if (!mIsConferenceMode) {
            setElapsedTimeVisibility(VISIBLE);
            mCallElapsedTimeView.setBase(base);
            mCallElapsedTimeView.start();
        } else {
            stopEventElapsedTime();
        }
    }

    public void stopEventElapsedTime() {
        mCallElapsedTimeView.stop();
        // Clearing the text drops the last shown time so it does not reappear when the view is
        // shown again.
        mCallElapsedTimeView.setText("");
        setElapsedTimeVisibility(GONE);
    }

    private void setElapsedTimeVisibility(int visibility) {
        mCallElapsedTimeView.setVisibility(visibility);
    }

    /**
     * Order matters: changeHoldState runs last, so its choice of timer visibility overrides the
     * one made by setConferenceMode.
     */
    public void updateCallInfo(CallInfo callInfo) {
        displayIfCallHd(callInfo.isCallHd());
        setConferenceMode(callInfo.isConferenceMode());
        showSwapCall(callInfo.isShowSwapCall());
        setIncomingAccountTitle(callInfo.getIncomingAccountTitle());
        setCurrentCallState(callInfo.getCurrentCallState());
        setUsername(callInfo.getCallUsername());
        setUserNumber(callInfo.getCallNumber());
        changeHoldState(callInfo.getCallHoldState());
    }

    private void showSwapCall(boolean isConferenced) {
        mSwapCallView.setVisibility(isConferenced ? View.VISIBLE : View.GONE);
    }

    private void setUsername(String username) {
        mNameView.setText(username);
    }

    private void setUserNumber(String userNumber) {
        mNumberView.setText(userNumber);
    }

    private void setIncomingAccountTitle(String title) {
        mIncomingAccountTitle.setText(title);
    }

    private void setCurrentCallState(String currentCallState) {
        mCallStateView.setText(currentCallState);
    }

    private void displayIfCallHd(boolean isCallHd){
        mHdTextView.setVisibility(isCallHd? View.VISIBLE : View.GONE);
    }

    /**
     * text must not be null. Non-empty text shows the hold label and hides the timer; empty text
     * hides the label and shows the timer again.
     */
    public void changeHoldState(String text) {
        mHoldTextView.setText(text);
        mHoldTextView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        mCallElapsedTimeView.setVisibility(text.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns without touching the locks when the status is null or audio is unencrypted, so an
     * encrypted video stream is then not shown either. Only streams marked active get their lock
     * updated; inactive ones keep their previous image and visibility.
     */
    public void handleSecurity(SecurityStatus securityStatus, boolean showActiveUserState) {
        if (securityStatus == null || securityStatus.audio.state == SecurityStatus.State.Unencrypted)
            return;

        mSecurityStatus = securityStatus;

        if (securityStatus.audio.active)
            handleSecurity(securityStatus.audio, mAudioStreamView, showActiveUserState);
        if (securityStatus.video != null && securityStatus.video.active)
            handleSecurity(securityStatus.video, mVideoStreamView, showActiveUserState);
    }

    /**
     * The lock shows plain locked or unlocked from the stream state unless the stream uses ZRTP
     * with non-null ZRTP data whose mitm flag is set. In that case, with showActiveUserState, bit
     * 0x10 of the ZRTP cache flags picks the green or red variant; without it, the plain locked
     * image is used. The label is the key-exchange name from getText.
     */
    public void handleSecurity(SecurityStatus.Stream stream, SecurityLockView infoView, boolean showActiveUserState) {
        boolean trusted = stream.keyExchange != SecurityStatus.KeyExchange.ZRTP || stream.zrtp == null || !stream.zrtp.mitm;

        int image;
        if (trusted)
            image = stream.state == SecurityStatus.State.Encrypted ? R.drawable.locked : R.drawable.unlocked;
        else if (showActiveUserState)
            image = (stream.zrtp.cache.flags & 0x10) != 0 ?
                R.drawable.locked_green_m :
                R.drawable.locked_red_m;
        else
            image = R.drawable.locked;

        infoView.setSecurityText(getText(stream.keyExchange));
        infoView.setSecureImage(image);
        infoView.setVisibility(View.VISIBLE);
    }

    public void hideSecurityLockViews() {
        mAudioStreamView.setVisibility(View.GONE);
        mVideoStreamView.setVisibility(View.GONE);
    }

    /**
     * A null key exchange is treated as None, so the label is never null; every case returns the
     * enum constant's own toString.
     */
    private String getText(SecurityStatus.KeyExchange keyExchange) {
        if (keyExchange == null)
            keyExchange = SecurityStatus.KeyExchange.None;

        switch (keyExchange) {
            case ZRTP: {
                return SecurityStatus.KeyExchange.ZRTP.toString();
            }

            case SDES: {
                return SecurityStatus.KeyExchange.SDES.toString();
            }

            case DTLS: {
                return SecurityStatus.KeyExchange.DTLS.toString();
            }

            case None:
            default: {
                return SecurityStatus.KeyExchange.None.toString();
            }
        }
    }

    public void setOnCallInfoClickListener(OnClickListener clickListener) {
        mInfoView.setOnClickListener(clickListener);
    }

    /**
     * Levels outside 0 to 4 are ignored, leaving the previous image and description in place;
     * otherwise the content description is the level as a digit, e.g. "3".
     */
    private void setEnergyBars(ImageView imageView, int scaledDb, int[] drawables) {
        if (scaledDb < 0 || scaledDb > 4) {
            return;
        }

        imageView.setImageDrawable(DrawableUtil.getRtlMirroredDrawable(AndroidUtil.getDrawable(drawables[scaledDb])));
        imageView.setContentDescription(String.valueOf(scaledDb));
    }

    /**
     * The bars are made visible before the level check, so they show even when the level is out of
     * range.
     */
    private void updateIncomingAudioEnergyBars(float inAudioEnergy) {
        mInEnergyBars.setVisibility(View.VISIBLE);
        int db = getScaledEnergy(inAudioEnergy);
        setEnergyBars(mInEnergyBars, db, mInBarsIndicator);
    }

    private void updateOutgoingAudioEnergyBars(float outAudioEnergy) {
        mOutEnergyBars.setVisibility(View.VISIBLE);
        int db = getScaledEnergy(outAudioEnergy);
        setEnergyBars(mOutEnergyBars, db, mOutBarsIndicator);
    }

    public void updateAudioEnergyBars(float inAudioEnergy, float outAudioEnergy) {
        updateIncomingAudioEnergyBars(inAudioEnergy);
        updateOutgoingAudioEnergyBars(outAudioEnergy);
    }

    public void hideAudioEnergyBars() {
        mInEnergyBars.setVisibility(View.GONE);
        mOutEnergyBars.setVisibility(View.GONE);
    }

    /**
     * Example: energy 1.0 gives log10 0, so 0/4 + 4 = 4; energy 0.0001 gives -4/4 + 4 = 3; energy
     * 1e-6 gives 2.5, truncated to 2; energy 100000 gives 5.25, truncated to 5, which
     * setEnergyBars ignores.
     */
    private int getScaledEnergy(float audioEnergy) {
        // Maps the energy logarithmically onto the bar levels; near-silence shows no bars
        double scaledDb = audioEnergy < 1e-06F ? 0.0 : (Math.log10(audioEnergy) / 4.0 + 4.0);
        return (int) scaledDb;
    }

    private void showSecureInfo(StreamType streamType) {
        mStreamType = streamType;
        if(mOnSecureInfoClickListener != null) {
            mOnSecureInfoClickListener.onSecureInfoClicked();
        }
    }

    /**
     * Requires a prior lock tap to set mStreamType, and handleSecurity to have stored
     * mSecurityStatus with ZRTP data on the streams. The SAS line always comes from the audio
     * stream: when its confirm info is invalid, the MITM SAS is wrapped in parentheses, otherwise
     * the confirmed SAS is used.
     */
    public void showSecureInfo(String sipURL, boolean showSipUrl, boolean signerVerified) {
        String msg;
        SecurityStatus.Stream stream = mSecurityStatus.audio;

        if (!stream.zrtp.confirmInfoValid)
            msg = '(' + stream.zrtp.confirmInfoFromMitmSas + ')';
        else
            msg = stream.zrtp.confirmInfoSas;

        SecurityStatus.Stream streamToShow = (mStreamType == StreamType.AUDIO) ? mSecurityStatus.audio : mSecurityStatus.video;
        int titleRes = (mStreamType == StreamType.AUDIO) ? R.string.audio_stream : R.string.video_stream;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(titleRes);

        boolean invalid = !streamToShow.zrtp.confirmInfoValid;
        StringBuilder message = new StringBuilder();

        // With invalid info the text is in parentheses, so more than 2 characters means the
        // parentheses enclose something; "()" alone is skipped.
        boolean show = (invalid && msg.length() > 2) || (!invalid && !TextUtils.isEmpty(msg));
        if(show) {
            message.append(msg);
            message.append("\n");
        }

        // The remote party line appears only for ZRTP streams and only when requested, falling
        // back to the unknown-party string for an empty URL.
        boolean isZrtp = streamToShow.keyExchange == SecurityStatus.KeyExchange.ZRTP;
        if(isZrtp && showSipUrl) {
            message.append(TextUtils.isEmpty(sipURL) ? AndroidUtil.getResources().getString(R.string.unknown_party) : sipURL);
            message.append("\n");
        }

        // Bit 0x10 of the cache flags selects which PBX string is shown, the same bit that picks
        // the green or red lock.
        if(streamToShow.zrtp.mitm && signerVerified) {
            if((streamToShow.zrtp.cache.flags & 0x10) != 0)
                message.append(AndroidUtil.getResources().getString(R.string.pbx_trusted));
            else
                message.append(AndroidUtil.getResources().getString(R.string.pbx_untrusted));
            message.append("\n");
        }

        // The cipher suite description always ends the message, without a trailing newline.
        message.append(streamToShow.cipherSuite.description);
        builder.setMessage(message.toString());
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Null hides the rate with INVISIBLE, so it keeps its space in the layout, unlike the GONE
     * used elsewhere.
     */
    public void setRateText(String rateText) {
        if (rateText != null) {
            mRateTextView.setText(rateText);
            mRateTextView.setVisibility(VISIBLE);
        } else {
            mRateTextView.setVisibility(INVISIBLE);
        }
    }

    public void setOnSecureInfoClickListener(OnSecureInfoClickListener listener) {
        mOnSecureInfoClickListener = listener;
    }

    public interface OnSecureInfoClickListener {
        void onSecureInfoClicked();
    }
}
