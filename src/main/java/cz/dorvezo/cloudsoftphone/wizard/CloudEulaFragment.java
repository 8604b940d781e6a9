package cz.dorvezo.cloudsoftphone.wizard;

import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.wizard.fragment.EulaFragmentBase;

/**
 * The EULA page of Cloud Softphone: the provider's EULA from the address the provisioning gives.
 */
public class CloudEulaFragment extends EulaFragmentBase {

    @Override
    protected int getLayoutRes() {
        return R.layout.eula_web;
    }

    @Override
    protected void loadPage() {
        // The setting is read when the page loads, not when the fragment is created.
        getWebView().loadUrl(GuiContext.instance().eulaUrl.get());
    }
}
