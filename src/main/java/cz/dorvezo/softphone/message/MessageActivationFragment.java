/*
 * Loads the activation page in a WebView dialog and waits for the page to report success through a
 * JavaScript bridge named "AndroidInterface". onCreateView configures the WebView, fills in the
 * URL parameters from the default account's XML, and loads the result. The nested client injects
 * the communicator asset each time a page starts loading. A message of exactly "true" starts the
 * activation agent and closes the dialog.
 */
package cz.dorvezo.softphone.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.StringUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.widget.DorvezoWebView;

import java.io.IOException;

/**
 * Fragment showing URL asking the user to activate their account.
 * Loads the URL into a WebView and waits for a success message from the page.
 * If the success message is received, starts the activation agent.
 *
 * The communication script (from Asset "communicator.js")
 * is injected into the WebView when a page starts loading.
 */
public class MessageActivationFragment extends DialogFragment {

    private static final Log LOG = new Log(MessageActivationFragment.class);

    private DorvezoWebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new DorvezoWebView(requireContext());
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        mWebView.setWebViewClient(new ActivationWebViewClient());
        String url = MessageUtil.getActivationPageUrl();
        // An empty or null activation URL dismisses the dialog.
        if (TextUtils.isEmpty(url)) {
            dismiss();
        }

        final SoftphoneGuiContext context = SoftphoneGuiContext.instance();
        final String substitutedUrl = context.replaceUrlParameters(url, Instance.Registration.getDefaultAccount().getXml());
        mWebView.loadUrl(substitutedUrl);
        // Exposes this fragment's @JavascriptInterface methods to page scripts under the name
        // AndroidInterface, so a page can call AndroidInterface.onMessage.
        mWebView.addJavascriptInterface(this, "AndroidInterface");
        return mWebView;
    }

    @JavascriptInterface
    public void onMessage(String messageText) {
        LOG.info(String.format("Got message from WebView: \"%s\"", messageText));
        // Any text other than exactly "true" (case-sensitive) is logged and then ignored.
        if (!"true".equals(messageText)) {
            return;
        }

        // JavaScript interface methods run on a WebView background thread, not the UI thread, so
        // starting the agent and dismissing are posted through AndroidUtil.handler.
        AndroidUtil.handler.post(() -> {
            MessageUtil.startActivationAgent();
            dismiss();
        });
    }

    public class ActivationWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // onPageStarted can fire after the fragment is detached, when getContext() is null and
            // no assets can be opened.
            if (getContext() == null) {
                LOG.warning("Fragment doesn't have context, will not inject activation script!");
                return;
            }

            try {
                final String communicatorJs =
                        StringUtil.readInputStreamToString(
                                getContext().getAssets().open("communicator.js"));
                // The script text is used as a format string with "Dorvezo" as its first two
                // arguments, so any literal percent sign in the asset must be written as %%.
                final String jsCode = "javascript:" + String.format(communicatorJs, "Dorvezo", "Dorvezo");
                // Runs on every page start, including redirects, so each newly loading page gets
                // the script again.
                view.evaluateJavascript(jsCode, null);
            } catch (IOException e) {
                LOG.fail("Failed to read communicator JavaScript: %s", e);
            }
        }
    }
}
