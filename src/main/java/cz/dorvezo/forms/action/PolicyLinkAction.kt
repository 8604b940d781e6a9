/*
 * Abstract action, built from a Json.Dict like any Action, that subclasses use to show the privacy
 * policy. getDefaultAddress supplies the whitelabel link, and a subclass passes some URL to
 * openUrl. openUrl either starts a viewing activity or shows a toast.
 */
package cz.dorvezo.forms.action

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.cloudsoftphone.whitelabel.schema.WhitelabelSchema
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.WhitelabelUtil

/**
 * This action provides the privacy policy URL address from the whitelabel configuration and allows opening it in a browser.
 */
abstract class PolicyLinkAction(dict: Json.Dict) : Action(dict) {

    companion object {
        private val LOG: Log = createLog(PolicyLinkAction::class.java)
    }

    /**
     * Open so that subclasses can supply another address. An empty result reaches openUrl as
     * unavailable.
     */
    protected open fun getDefaultAddress(): String? {
        val context = AndroidUtil.getContext()
        return WhitelabelUtil.getResValue(context, WhitelabelSchema.privacyPolicyLink, "")
    }

    protected fun openUrl(url: String?) {
        // A null or empty URL skips opening and shows the long "unavailable" toast instead.
        if (url != null && !TextUtils.isEmpty(url)) {
            doOpenUrl(url)
            return
        }
        ToastUtil.longToast(R.string.privacy_policy_unavailable)
    }

    private fun doOpenUrl(url: String) {
        LOG.info("Opening privacy policy url: $url")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Checking resolveActivity first avoids calling startActivity with no handler, which would
        // throw ActivityNotFoundException. Instead, the user sees a toast that names the URL.
        if (intent.resolveActivity(AndroidUtil.getContext().packageManager) != null) {
            AndroidUtil.getContext().startActivity(intent)
        } else {
            LOG.error("No application can open URL: $url")
            ToastUtil.shortToast(
                AndroidUtil.getResources().getString(R.string.forms_action_link_unhandled, url)
            )
        }
    }
}
