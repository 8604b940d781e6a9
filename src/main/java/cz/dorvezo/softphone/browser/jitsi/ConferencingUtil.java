/*
 * Decides whether conferencing is offered and which screen hosts it, reading every setting from
 * the shared SoftphoneGuiContext singleton. isEnabled gates the feature, getFragment picks the
 * screen by conferencingType, and isChimeConferencingEnabled requires both the gate and the
 * "chime" type.
 */
package cz.dorvezo.softphone.browser.jitsi;

import android.content.Context;
import android.text.TextUtils;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.browser.WebTabFragment;
import cz.dorvezo.softphone.browser.data.WebTabUseCase;
import cz.dorvezo.softphone.chime.fragment.ChimeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Util;

public class ConferencingUtil {

    private static final String CONFERENCING_TYPE_JITSI = "jitsi";
    private static final String CONFERENCING_TYPE_CHIME = "chime";

    public static boolean isEnabled(Context context) {
        // autoProvisioned is true when conferencingUIHost is empty. That case then needs a
        // management host, while a set UI host needs a WebView instead.
        boolean autoProvisioned = TextUtils.isEmpty(SoftphoneGuiContext.instance().conferencingUIHost.get());
        if (!SoftphoneGuiContext.instance().conferencingEnabled.get()) return false;
        if (TextUtils.isEmpty(Instance.Registration.getDefaultAccountId())) return false;
        if (autoProvisioned && TextUtils.isEmpty(SoftphoneGuiContext.instance().conferencingManagementHost.get()))
            return false;
        if (!autoProvisioned && !Util.isWebViewAvailable(context)) return false;
        // Only accounts carrying a "conferencingEnabled" property are checked, and each must have
        // conferencing enabled; with no such account, allMatch yields true.
        return AccountExt.filterAccounts(AccountExt.AccountFilter.All, info -> info.getBoolProp("conferencingEnabled").isPresent()).allMatch(accountId -> AccountUtil.isConferencingEnabled(accountId.getId()));
    }

    public static HomeFragment getFragment(){
        // Any type other than "jitsi" (case ignored), "chime" included, yields a ChimeFragment.
        return SoftphoneGuiContext.instance().conferencingType.get().equalsIgnoreCase(CONFERENCING_TYPE_JITSI)
                ? WebTabFragment.create(WebTabUseCase.TogetherConference)
                : new ChimeFragment();
    }

    public static boolean isChimeConferencingEnabled(Context context) {
        return isEnabled(context) && SoftphoneGuiContext.instance().conferencingType.get().equalsIgnoreCase(CONFERENCING_TYPE_CHIME);
    }

}
