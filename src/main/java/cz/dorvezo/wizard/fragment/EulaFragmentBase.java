/*
 * Wizard step that shows the licence agreement in a web view and records the user's agreement. The
 * view comes from getLayoutRes and gets a WebViewClient that sends mailto and tel links to
 * Util.openUrl and hides the progress bar after loading. loadPage then fills it with the themed
 * EULA HTML, with %appname% replaced by the application name. Agreeing sets eulaAgreed, which
 * hides the step from then on, and calls Instance.Registration.updateAll. Subclasses can swap the
 * layout or the page loading through the protected methods.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.widget.DorvezoWebView;

public class EulaFragmentBase extends WizardFragment {
    private DorvezoWebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // getEulaView must run before loadPage, because it assigns mWebView, which loadPage writes
        // into.
        View eulaView = getEulaView();
        loadPage();
        return eulaView;
    }

    @Override
    public boolean shouldBeShown() {
        return !GuiContext.instance().eulaAgreed.get();
    }

    @Override
    public boolean onAgree() {
        GuiContext.instance().eulaAgreed.set(true);
        Instance.Registration.updateAll();
        return true;
    }

    protected View getEulaView() {
        // Inflated with a null parent, so the layout parameters of its root are not resolved
        // against the container.
        final View eulaView = requireActivity().getLayoutInflater().inflate(getLayoutRes(), null);
        mWebView = eulaView.findViewById(R.id.eula_web_web);
        final ProgressBar pbar = eulaView.findViewById(R.id.progress_bar);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    // cannot delegate sending mail or calling to the embedded web view
                    Util.openUrl(view.getContext(), url);
                    return true;
                } else {
                    // Any other URL gets the default handling and loads inside the web view.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is hidden 100 ms after the page finishes, through a delayed
                // post on AndroidUtil.handler.
                AndroidUtil.handler.postDelayed(() -> pbar.setVisibility(View.GONE), 100);
            }
        };
        mWebView.setWebViewClient(webViewClient);
        return eulaView;
    }

    @Override
    public String getNextButtonText() {
        return AndroidUtil.getResources().getString(R.string.agree);
    }

    protected void loadPage() {
        String html = Util.getEulaFromTheme().replace("%appname%", ApplicationUtil.getApplicationName());
        // With a null base URL the content loads as about:blank, so relative links in the HTML
        // resolve against no server.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    protected int getLayoutRes() {
        return R.layout.eula_layout;
    }

    protected DorvezoWebView getWebView() {
        return mWebView;
    }

    @Override
    public String getHiveID() {
        return "eula";
    }
}
