/*
 * Decides whether linkup messaging is on by requiring a WebView, the global preference with a
 * non-empty UI host, and per-account settings to all agree.
 */
package cz.dorvezo.softphone.browser.linkupmessaging

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.util.AccountExt
import cz.dorvezo.util.AccountUtil
import cz.dorvezo.util.Util

object LinkupMessagingUtil {
    @JvmStatic
    fun isLinkupMessagingEnabled(): Boolean {
        // Kept as lambdas so the return line's && chain reads the context and accounts only after
        // earlier checks pass.
        val enabledPreference = {
            val context = SoftphoneGuiContext.instance()
            val enabled = context.linkupMessagingEnabled.get()

            enabled && context.linkupMessagingUIHost.get().isNotEmpty()
        }
        val enabledAccountPreference = {
            AccountExt.filterAccounts(AccountExt.AccountFilter.All) {
                // Accounts without this property set are skipped and cannot block enabling.
                it.getBoolProp("linkupMessagingEnabled").isPresent
            }.allMatch { AccountUtil.isLinkupMessagingEnabled(it.id) }
        }

        return Util.isWebViewAvailable(AndroidUtil.getContext()) && enabledPreference() && enabledAccountPreference()
    }
}
