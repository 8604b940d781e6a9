/*
 * Shows live statistics for the call that GuiCallHandler marks as controlled, in a bottom sheet
 * that refreshes itself once per second. onCreateView binds the rows and calls refresh. refresh
 * fills state, account, diversion, codec, network, jitter, packet loss, round-trip time and signal
 * bars, then reposts itself on the shared AndroidUtil handler. The pending repost is removed on
 * dismiss and on destroy, and the sheet closes itself when the call reaches a final state.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.widget.CallInfoItem;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

public class CallInfoDialog
        extends BaseDialogFragment
        implements
        Listeners.OnCallStateChanged
{
    private CallInfoItem mCallStateView;
    private CallInfoItem mCodecView;
    private CallInfoItem mNetworkView;
    private CallInfoItem mSignalStrengthView;
    private CallInfoItem mAccountView;
    private CallInfoItem mCalledLabelView;
    private CallInfoItem mJitterView;
    private CallInfoItem mPacketLossView;
    private CallInfoItem mRoundTripTimeView;
    
    
    /**
     * A single fixed Runnable instance, so removeCallbacks can find and cancel the exact post made
     * by refresh.
     */
    final Runnable mRefreshRunnable = this::refresh;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.call_info_screen, null);
        mSignalStrengthView = root.findViewById(R.id.signal_strength);
        mCallStateView = root.findViewById(R.id.call_state);
        mNetworkView = root.findViewById(R.id.network);
        mCodecView = root.findViewById(R.id.codecs);
        mAccountView = root.findViewById(R.id.account);
        mCalledLabelView = root.findViewById(R.id.called_label);
        mJitterView = root.findViewById(R.id.jitter);
        mPacketLossView = root.findViewById(R.id.packet_loss);
        mRoundTripTimeView = root.findViewById(R.id.round_trip_time);
        refresh();
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        super.onDismiss(dialog);
    }
    
    @Override
    public void onDestroy() {
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        super.onDestroy();
    }

    @Override
    public void onCallStateChanged(CallEvent callEvent, Call.State state) {
        // Only these end or failure states dismiss the sheet. Any other state leaves it open, and
        // the next timed refresh picks up the change.
        switch (state) {
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
            case Error:
            case Unauthorized:
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                dismiss();
                break;
            default:
                break;
        }
    }
    
    public void refresh() {
        CallEvent controlledCall = Embryo.getService(GuiCallHandler.class).getControlledCall();
        // With no controlled call the method returns before reposting, so the one-second polling
        // stops until refresh is called again.
        if (controlledCall == null) return;

        setCallState(controlledCall);
        mAccountView.setInfoText(controlledCall.getAccountName());
        String diversionHeader = controlledCall.getAttribute("Diversion");
        // The called label row is shown only when the call carries a non-empty Diversion attribute
        // and the account enables that header; otherwise the row is hidden.
        if (!TextUtils.isEmpty(diversionHeader) && AccountUtil.isAccountLevelDiversionHeaderEnabled(controlledCall.getAccountId())) {
            mCalledLabelView.setVisibility(View.VISIBLE);
            mCalledLabelView.setInfoText(diversionHeader);
        } else {
            mCalledLabelView.setVisibility(View.GONE);
        }
        Call.Statistics stats = Instance.Calls.getStatistics(controlledCall);
        setCodec(controlledCall);
        setBars(signalBarsFromPacketLoss(stats.jitterBufferPacketLossPercentage, stats.meteredNetworkJitter));
        String networkName = Types.getString(controlledCall.transients.get("netInterfaceName"));
        mNetworkView.setInfoText(!TextUtils.isEmpty(networkName) ? networkName : getString(R.string.lbl_na));
        mNetworkView.setInfoContentDescription(TextUtils.isEmpty(networkName) ? getString(R.string.lbl_na_cd) : networkName);
        // meteredNetworkJitter is divided by 1000 for display in ms; for example, 45000 shows "45
        // ms".
        mJitterView.setInfoText(String.format(LocaleUtil.getDefaultFormatLocale(),"%d ms", stats.meteredNetworkJitter / 1000L));
        mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, stats.jitterBufferPacketLossPercentage));
        // A negative average round-trip time is shown as not available.
        mRoundTripTimeView.setInfoText(stats.avgRoundTripTimeInMilliseconds >= 0 ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", stats.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na));
        mRoundTripTimeView.setInfoContentDescription(stats.avgRoundTripTimeInMilliseconds >= 0 ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", stats.avgRoundTripTimeInMilliseconds) : getString(R.string.lbl_na_cd));
        // Posting at the end schedules the next pass, and each refresh adds one new post.
        AndroidUtil.handler.postDelayed(mRefreshRunnable, 1000L);
    }

    private void setCallState(CallEvent call) {
        String callState = InstanceExt.Calls.formatHoldStates(call, () -> getString(R.string.on_hold),
                () -> getString(R.string.placed_on_hold), () -> getString(R.string.on_hold),
                () -> Instance.Calls.getState(call).toString(), "");
        mCallStateView.setInfoText(callState);
    }
    
    private void setCodec(CallEvent call) {
        Json codecs = call.transients.get("codecs");
        String codec = null;

        // Audio and video names are joined as audio/video, e.g. "OPUS/H264". If only one side
        // resolves, that name is used alone; if neither does, the row shows not available.
        if (codecs != null) {
            
            Json audioCodecsInfo = codecs.asDict().get("audio");
            if (audioCodecsInfo != null) {
                codec = getCodec(audioCodecsInfo, Instance.System.getAudioCodecs());
            }
            
            Json videoCodecsInfo = codecs.asDict().get("video");
            if (videoCodecsInfo != null) {
                String videoCodec = getCodec(videoCodecsInfo, Instance.System.getVideoCodecs());
                if (codec == null)
                    codec = videoCodec;
                else if (videoCodec != null)
                    codec = String.format("%s/%s",codec,videoCodec);
            }
        }
        
        if (codec == null) {
            mCodecView.setInfoText(getString(R.string.lbl_na));
            mCodecView.setInfoContentDescription(getString(R.string.lbl_na_cd));
        }
        else {
            mCodecView.setInfoText(codec);
            mCodecView.setInfoContentDescription(codec);
        }
    }
    
    /**
     * Looks up the "out" payload number in the given codec list and returns the first match's
     * short display name, or null when nothing matches.
     */
    private String getCodec(Json codecsInfo,CodecInfo[] available) {
        String out = Types.getString(codecsInfo.asDict().get("out"));
        for (CodecInfo c: available) {
            if (c.payloadNumber.equals(out))
                return c.displayNameShort;
        }
        return null;
    }
    
    /**
     * Adds a penalty of one per 5 percent packet loss and one per 66 ms of jitter, then maps lower
     * penalties to more bars. Example: 12 percent loss and jitter 150000 give jitterMs 150 and a
     * penalty of 2 + 2 = 4, so 3 bars.
     */
    private int signalBarsFromPacketLoss(int packetLoss,long jitter) {
        long jitterMs = (int) ((double) jitter / 1000);
        // A jitter of 1000 ms or more is counted as zero penalty.
        jitterMs = jitterMs >= 1000 ? 0 : jitterMs;
        // Packet loss and jitter both add to the penalty
        int iSignalBars = packetLoss / 5 + (int)(jitterMs / 66);
        if (iSignalBars < 2) return 5;
        if (iSignalBars < 4) return 4;
        if (iSignalBars < 5) return 3;
        if (iSignalBars < 6) return 2;
        return 1;
    }
    
    /**
     * Values 1 to 5 pick the matching icon, while 0 or anything else shows signal_0. The number
     * itself becomes the content description.
     */
    public void setBars(int bars) {
        int resId;
        switch (bars) {
            case 1:
                resId = R.drawable.signal_1;
                break;
            case 2:
                resId = R.drawable.signal_2;
                break;
            case 3:
                resId = R.drawable.signal_3;
                break;
            case 4:
                resId = R.drawable.signal_4;
                break;
            case 5:
                resId = R.drawable.signal_5;
                break;
            case 0:
            default:
                resId = R.drawable.signal_0;
                break;
        }
        mSignalStrengthView.setInfoDrawable(resId,String.valueOf(bars));
    }
}
