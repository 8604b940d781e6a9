/*
 * Chooses the EULA wizard step: with no EULA URL it marks the EULA as agreed, refreshes all
 * registrations and shows no fragment; otherwise it shows CloudEulaFragment when a WebView is
 * available.
 */
package cz.dorvezo.cloudsoftphone.wizard

import android.text.TextUtils
import cz.dorvezo.content.GuiContext
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.util.Util
import cz.dorvezo.wizard.GuiSoftphoneWizardFragmentServiceImpl
import cz.dorvezo.wizard.fragment.EulaFragmentBase

class CloudphoneWizardFragmentServiceImpl : GuiSoftphoneWizardFragmentServiceImpl() {
    override fun newEulaFragmentInstance(): EulaFragmentBase? {
        if (TextUtils.isEmpty(GuiContext.instance().eulaUrl.get())) {
            // cannot show if url is missing
            GuiContext.instance().eulaAgreed.set(true)
            Instance.Registration.updateAll()
            return null
        } else {
            // Without a WebView no fragment is returned, and unlike the missing-URL case
            // eulaAgreed is left unchanged.
            return if (!Util.isWebViewAvailable(this)) null else CloudEulaFragment()
        }
    }
}
