/*
 * A WebView that applies fixed settings, registers each instance in a companion tracker so all
 * live views can be torn down together, and routes navigation through a
 * BackStackObservingWebViewClient that passes every URL change to registered listeners. Clients
 * supplied by callers are handed to a WebViewInterfaceHolder, so the holder's main client stays
 * installed on the view. Downloads go through a downloader that shares the blob interface with the
 * holder. Navigation calls are wrapped so the back/forward state can be dumped before and after,
 * gated by a companion flag.
 */
package cz.dorvezo.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.WebViewContextWrapper
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import cz.dorvezo.ali.Log
import cz.dorvezo.browser.BackStackObservingWebViewClient
import cz.dorvezo.browser.BlobDownloaderInterface
import cz.dorvezo.browser.WebViewLogProvider
import cz.dorvezo.commons.Disposable
import cz.dorvezo.content.GuiContext
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.SDK
import cz.dorvezo.libsoftphone.internal.ListenerHolder
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.InstanceTracker
import cz.dorvezo.util.pdf_viewer.PdfViewer
import cz.dorvezo.widget.webview.DorvezoWebViewFileDownloader
import cz.dorvezo.widget.webview.WebViewInterfaceHolder

import java.util.function.Consumer

class DorvezoWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : WebView(WebViewContextWrapper.wrap(context), attrs, defStyleAttr, defStyleRes), WebViewLifecycle {
    /**
     * Fetched once at construction and only read when deciding whether remote debugging is
     * enabled.
     */
    private val provisioningService = Embryo.getService(ProvisioningService::class.java)
    private val urlListeners = ListenerHolder<Consumer<String>>()
    /**
     * getHandler() returns null until the view is attached, so a main-looper Handler is used
     * instead. The history operation is ignored: each URL change goes to every listener, then the
     * state is dumped.
     */
    private val backStackObservingWebViewClient = BackStackObservingWebViewClient(getHandler() ?: Handler(Looper.getMainLooper())) { _: BackStackObservingWebViewClient.HistoryOperation, url: String ->
        urlListeners.apply { consumer: Consumer<String> -> consumer.accept(url) }
        dumpState("urlChanged($url)")
    }

    private val blobDownloaderInterface: BlobDownloaderInterface = BlobDownloaderInterface()
    /**
     * The holder owns the main client and both interfaces; init installs that client and injects
     * the interfaces, and destroy removes them.
     */
    private val webViewInterfaceHolder: WebViewInterfaceHolder = WebViewInterfaceHolder(backStackObservingWebViewClient, blobDownloaderInterface)
    private val downloadListener: DorvezoWebViewFileDownloader = DorvezoWebViewFileDownloader(this, blobDownloaderInterface)

    init {
        // Paired with the removal at the end of destroy; destroyAllWebViews reaches instances only
        // through this tracker.
        sInstances.add(this)

        val webSettings = this.getSettings()

        webSettings.setJavaScriptEnabled(true)
        webSettings.setBuiltInZoomControls(true)
        webSettings.setSupportZoom(true)
        // The user agent is read only once Instance is initialized; a null or empty value keeps
        // the WebView's default.
        if (Instance.isInitialized()) {
            val userAgent = GuiContext.instance().webUserAgent.get()
            if (!TextUtils.isEmpty(userAgent)) {
                webSettings.setUserAgentString(userAgent)
            }
        }

        webSettings.setAllowUniversalAccessFromFileURLs(false)
        webSettings.setDomStorageEnabled(true)

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)

        this.setFocusableInTouchMode(true)
        this.setFocusable(true)

        // setWebContentsDebuggingEnabled is static, so each new instance sets it again for every
        // WebView in the process.
        val enableDebugging = shouldEnableWebViewDebugging()
        setWebContentsDebuggingEnabled(enableDebugging)
        LOG.info("Remote debugging enabled: $enableDebugging")

        setDownloadListener(downloadListener)

        // Calls super directly, because the override below would pass the client to the holder
        // instead of installing it.
        super.setWebViewClient(webViewInterfaceHolder.getMainWebViewClient())
        webViewInterfaceHolder.injectInterfaces(this)
    }

    /**
     * The returned Disposable is what removes the listener again.
     */
    fun addUrlListener(listener: Consumer<String>): Disposable {
        return urlListeners.add(listener)
    }

    /**
     * A caller's client becomes the holder's parent client instead of replacing the installed main
     * client.
     */
    override fun setWebViewClient(client: WebViewClient) {
        webViewInterfaceHolder.replaceParentClient(client)
    }

    override fun loadUrl(url: String) {
        logging("loadUrl($url)") { super.loadUrl(url) }
    }

    override fun goBack() {
        logging("goBack") { super.goBack() }
    }

    override fun goForward() {
        logging("goForward") { super.goForward() }
    }

    override fun goBackOrForward(steps: Int) {
        logging("goBackOrForward($steps)") { super.goBackOrForward(steps) }
    }

    private fun shouldEnableWebViewDebugging(): Boolean {
        return SDK.debug || provisioningService.isTestBuild() || provisioningService.isTestProvisioning()
    }

    fun setOnPdfRenderListener(listener: PdfViewer.OnPdfRenderListener?) {
        downloadListener.pdfRenderListener = listener
    }

    /**
     * Teardown order matters: history is cleared and a blank page loaded before pausing, and the
     * interfaces are removed before super.destroy, after which the WebView must not be used. The
     * tracker entry goes last.
     */
    override fun destroy() {
        clearHistory()
        loadUrl("about:blank")
        onPause()
        removeAllViews()
        destroyDrawingCache()
        webViewInterfaceHolder.removeInterfaces(this)
        super.destroy()
        sInstances.remove(this)
    }

    private fun dumpCurrentState(message: String) {
        val builder = StringBuilder()
        builder.append("BackStack Session Dump:\n")
        builder.append("  message: $message\n")
        builder.append("  url: ${getUrl()}\n")
        builder.append("  lastUrl: ${backStackObservingWebViewClient.lastUrl}\n")
        builder.append("  backForwardList:\n")
        val backForwardList = copyBackForwardList()
        val size = backForwardList.getSize()
        // The entry at getCurrentIndex is marked with "*"; for size 3 and current index 1 the
        // lines begin " ", "*", " ". Null items are skipped.
        for (i in 0..<size) {
            val item = backForwardList.getItemAtIndex(i)
            if (item != null) {
                builder.append("    ").append(if (i == backForwardList.getCurrentIndex()) "*" else " ").append(" ").append(item.getUrl()).append("\n")
            }
        }
        builder.append("  canGoBack: ${canGoBack()}\n")
        builder.append("  canGoForward: ${canGoForward()}\n")
        LOG.debug(builder.toString())
    }

    /**
     * Inline so each wrapped super call keeps its plain form; finally makes the AFTER dump run
     * even when the block throws.
     */
    private inline fun <T> logging(message: String, block: () -> T): T {
        try {
            dumpState("BEFORE: $message")
            return block.invoke()
        } finally {
            dumpState("AFTER: $message")
        }
    }

    private fun dumpState(message: String) {
        if (VERBOSE_LOGGING) {
            dumpCurrentState(message)
        }
    }

    companion object {
        /**
         * While false, every dumpState call, including those from logging and the URL callback,
         * does nothing.
         */
        private val VERBOSE_LOGGING = false
        private val LOG: Log = WebViewLogProvider.createLog(DorvezoWebView::class.java)
        private val sInstances: InstanceTracker<DorvezoWebView> = InstanceTracker()

        /**
         * Destroys every DorvezoWebView instance that is still alive.
         */
        @JvmStatic
        fun destroyAllWebViews() {
            sInstances.accept { obj: DorvezoWebView -> obj.destroy() }
        }

        @JvmStatic
        fun destroySession() {
            destroyAllWebViews()
            val webStorage = WebStorage.getInstance()
            webStorage.deleteAllData()

            CookieManager.getInstance().removeAllCookies { _: Boolean? -> CookieManager.getInstance().flush() }
        }
    }
}
