/*
 * Supplies ListView rows, one per account id, showing the account name, a status line, voicemail
 * counts, a DND/auto indicator and a highlight for the default account. getView reads live
 * registration, network and voicemail state on every bind, so calling it again refreshes a row.
 * setRegistrationState colours the account oval's stroke and title either with one fixed colour or
 * with an endlessly reversing colour animation. That animator is stored in the oval view's tag,
 * and a shared attach-state listener starts it when the view is attached and cancels it when
 * detached, so recycled or off-screen rows do not keep animating.
 */
package cz.dorvezo.softphone.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.DndAutoView;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.widget.NoThemeAppCompatTextView;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SelectAccountWithStatusAdapter extends BaseAdapter {

    /**
     * Row positions index straight into this array; getItem returns null and getItemId returns 0,
     * so callers identify rows by position alone.
     */
    private final String[] mAccounts;
    private final LayoutInflater mLayoutInflater;
    /**
     * Holds only the most recently created animator; each row's own animator lives in its oval
     * view's tag.
     */
    private ValueAnimator mValueAnimator;
    /**
     * Shared by all rows: it restarts a tagged animator that is not running when its view is
     * attached, and cancels it on detach.
     */
    private final View.OnAttachStateChangeListener mAnimatorAttachListener =
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (v.getTag() instanceof ValueAnimator
                            && !((ValueAnimator) v.getTag()).isStarted()) {
                        ((ValueAnimator) v.getTag()).start();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (v.getTag() instanceof ValueAnimator) {
                        ((ValueAnimator) v.getTag()).cancel();
                    }
                }
            };

    public SelectAccountWithStatusAdapter(
            @NonNull LayoutInflater layoutInflater, @NonNull String[] accounts) {
        mAccounts = accounts;
        mLayoutInflater = layoutInflater;
    }

    @Override
    public int getCount() {
        return mAccounts.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectAccountViewHolder holder;
        // View holder pattern: child views are looked up once per inflated row and reused when the
        // row is recycled.
        if (convertView == null) {
            convertView =
                    mLayoutInflater.inflate(R.layout.select_account_with_status_item, parent, false);
            holder = new SelectAccountViewHolder();
            holder.mAccount = convertView.findViewById(R.id.tvSelectAccountView);
            holder.mAccountLayout = convertView.findViewById(R.id.account_oval);
            holder.mState = convertView.findViewById(R.id.state);
            holder.mVoicemail = convertView.findViewById(R.id.voicemail);
            holder.mDndAutoView = convertView.findViewById(R.id.dnd_auto_view);
            convertView.setTag(holder);
        } else {
            holder = (SelectAccountViewHolder) convertView.getTag();
        }
        String accountId = mAccounts[position];
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        Voicemail.Record voicemail = Instance.Registration.getVoicemail(accountId);
        // Counts default to 0 when the account has no voicemail record.
        int nUnseen = (voicemail != null) ? voicemail.newMessages : 0;
        int nSeen = (voicemail != null) ? voicemail.oldMessages : 0;
        AccountUtil.getAccountName(accountId).ifPresent(holder.mAccount::setText);
        holder.mDndAutoView.checkForDndAndAuto(accountId);
        RegistrationState registrationState =
                Instance.Registration.getRegistrationState(accountId);
        // Status priority: no network overrides everything. NotRegistered is refined by the SSID
        // check and then the communication check. Registered with forwarding shows a forwarding
        // label. Otherwise the registration state's own label is shown.
        String accountState = registrationState.getLabel();

        if (Instance.Network.get() == Network.None) {
            accountState = AndroidUtil.getResources().getString(R.string.alert_no_network);
        } else if (registrationState == RegistrationState.NotRegistered) {
            if (!SoftphoneGuiContext.instance().isCurrentWifiSSIDAllowed(accountId)) {
                accountState = AndroidUtil.getResources().getString(R.string.not_on_configure_ssid);
            } else if (!SoftphoneGuiContext.instance().isCommunicationAllowed(accountId)) {
                accountState = AndroidUtil.getResources().getString(R.string.network_not_allowed);
            }
        } else if (registrationState == RegistrationState.Registered
                && AccountUtil.isAccountForwardingEnabled(accountId)) {
            accountState = getAccountForwardingLabel(accountId);
        }

        holder.mState.setText(accountState);
        setRegistrationState(
                holder.mAccountLayout, holder.mAccount, registrationState, accountId);

        // The voicemail line is shown whenever a record exists, even when both counts are 0.
        if (voicemail != null) {
            holder.mVoicemail.setText(
                    AndroidUtil.getResources()
                            .getString(R.string.voicemail_new_old, nUnseen, nSeen));
            holder.mVoicemail.setVisibility(View.VISIBLE);
        } else {
            holder.mVoicemail.setVisibility(View.GONE);
        }
        // Objects.equals also copes with a null default account id, which simply leaves every row
        // transparent.
        convertView.setBackgroundColor(
                Objects.equals(defaultAccountId, accountId)
                        ? AndroidUtil.getColor(R.color.menu_pressed_color)
                        : Color.TRANSPARENT);

        return convertView;
    }

    /**
     * A single colour is applied statically; any other size from
     * Utils.getRegistrationStateColorArray animates between its first two entries.
     */
    public void setRegistrationState(
            View view, TextView accountTitle, RegistrationState state, String accountId) {
        List<Integer> colorArrayState = Utils.getRegistrationStateColorArray(state);
        if (colorArrayState.size() == 1) {
            // A recycled row may still carry an animator from an earlier binding, so it is ended
            // and the tag is cleared before a fixed colour is applied.
            if (view.getTag() instanceof ValueAnimator) {
                ((ValueAnimator) view.getTag()).end();
                view.setTag(null);
            }
            int color = colorArrayState.get(0);
            // Error colour when the account's current Wi-Fi SSID or communication is not allowed;
            // the forwarding check runs after it, so forwarding colour wins for a registered
            // account.
            if (!TextUtils.isEmpty(accountId)
                    && (!SoftphoneGuiContext.instance().isCurrentWifiSSIDAllowed(accountId)
                            || !SoftphoneGuiContext.instance().isCommunicationAllowed(accountId))) {
                color = Theme.getColorInt("@status_error");
            }
            if (state == RegistrationState.Registered
                    && AccountUtil.isAccountForwardingEnabled(accountId)) {
                color = Theme.getColorInt("@status_forwarding");
            }
            // The oval's background must be a GradientDrawable for the stroke to be set.
            GradientDrawable accountLayoutUnwrapped = (GradientDrawable) view.getBackground();
            accountLayoutUnwrapped.setStroke(Units.dp(1), color);
            accountTitle.setTextColor(color);
        } else {
            // The old animator is ended here; its tag entry is overwritten below.
            if (view.getTag() instanceof ValueAnimator) {
                ((ValueAnimator) view.getTag()).end();
            }
            mValueAnimator = new ValueAnimator();
            mValueAnimator.setIntValues(colorArrayState.get(0), colorArrayState.get(1));
            mValueAnimator.setEvaluator(new ArgbEvaluator());
            mValueAnimator.addUpdateListener(
                    animation -> {
                        int animatedValue = (Integer) animation.getAnimatedValue();
                        GradientDrawable accountLayoutUnwrapped =
                                (GradientDrawable) view.getBackground();
                        accountLayoutUnwrapped.setStroke(Units.dp(1), animatedValue);
                        accountTitle.setTextColor(animatedValue);
                    });
            // REVERSE with INFINITE runs from the first colour to the second in 600 ms and back
            // again, until the animator is ended or cancelled.
            mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(600);
            view.setTag(mValueAnimator);
            // Removing before adding keeps the listener registered once per view, however many
            // times the row is rebound.
            view.removeOnAttachStateChangeListener(mAnimatorAttachListener);
            view.addOnAttachStateChangeListener(mAnimatorAttachListener);
            mValueAnimator.start();
        }
    }

    /**
     * Unconditional forwarding takes priority, then no-answer together with busy, then each alone;
     * for example {forwardingNoAnswerEnabled, forwardingBusyEnabled} yields the combined label. An
     * empty string is returned when none match.
     */
    private String getAccountForwardingLabel(String accountId) {
        String accountState = "";
        Set<String> accountForwardingEnabled = AccountUtil.getAccountForwardingEnabled(accountId);
        if (accountForwardingEnabled.contains("forwardingEnabled")) {
            accountState = AndroidUtil.getResources().getString(R.string.account_forwarding);
        } else if (accountForwardingEnabled.contains("forwardingNoAnswerEnabled")
                && accountForwardingEnabled.contains("forwardingBusyEnabled")) {
            accountState =
                    AndroidUtil.getResources()
                            .getString(R.string.account_forwarding_forwarding_no_answer_and_busy);
        } else if (accountForwardingEnabled.contains("forwardingNoAnswerEnabled")) {
            accountState = AndroidUtil.getResources().getString(R.string.account_forwarding_no_answer);
        } else if (accountForwardingEnabled.contains("forwardingBusyEnabled")) {
            accountState = AndroidUtil.getResources().getString(R.string.account_forwarding_busy);
        }
        return accountState;
    }

    /**
     * Child views cached in a row's tag by getView.
     */
    public static class SelectAccountViewHolder {
        public NoThemeAppCompatTextView mAccount;
        public ViewGroup mAccountLayout;
        public TextView mState;
        public TextView mVoicemail;
        public DndAutoView mDndAutoView;
    }
}
