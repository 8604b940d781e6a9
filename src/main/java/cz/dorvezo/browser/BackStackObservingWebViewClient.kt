/*
 * Watches a WebView's navigation and forwards each change of URL, tagged with what caused it, to
 * an observer callback. On every page start it injects a script that wraps the page's history
 * methods and listens for popstate, so in-page navigations call back into onHistoryChanged through
 * the JavaScript bridge. Ordinary page starts and finishes arrive through the WebView client
 * callbacks instead. All three paths go through maybeTriggerUrlObserver, which uses lastUrlRef to
 * drop repeats of the same URL and then posts the observer call onto the given handler.
 */
package cz.dorvezo.browser

import android.graphics.Bitmap
import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cz.dorvezo.ali.Log
import cz.dorvezo.util.digestSHA1ToHex
import java.util.concurrent.atomic.AtomicReference

/**
 * A [WebViewClientWrapper] that injects a JavaScript proxy over the page's history API
 * and reports history navigations and page loads to [currentUrlObserver] on [handler].
 */
internal class BackStackObservingWebViewClient(
    private val handler: Handler,
    private val currentUrlObserver: (HistoryOperation, String) -> Unit
) : WebViewClientWrapper() {

    /**
     * Built from a fixed literal, so every instance has the same name. The injected script reaches
     * this object as window.<name>, so the script only works if the object is exposed to the page
     * under exactly this value.
     */
    private val interfaceName: String = "_${"BackStackObservingWebViewClient".digestSHA1ToHex()}_android"

    /**
     * Holds the last reported URL, so the observer is not triggered again when
     * several events report the same URL in a row.
     */
    private val lastUrlRef: AtomicReference<String?> = AtomicReference(null)

    override fun getInterfaceName(): String = interfaceName

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Injected again on each page start because a new document gets fresh history functions.
        // Each wrapper calls the real method first and reports window.location.href only after it
        // returns.
        val script = """
            (function() {
                window.history.pushState = new Proxy(window.history.pushState, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.$interfaceName.onHistoryChanged("pushState", window.location.href);
                    return result;
                  }
                });
                window.history.replaceState = new Proxy(window.history.replaceState, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.$interfaceName.onHistoryChanged("replaceState", window.location.href);
                    return result;
                  }
                });
                window.history.go = new Proxy(window.history.go, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.$interfaceName.onHistoryChanged("go", window.location.href);
                    return result;
                  }
                });
                window.history.back = new Proxy(window.history.back, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.$interfaceName.onHistoryChanged("back", window.location.href);
                    return result;
                  }
                });
                window.history.forward = new Proxy(window.history.forward, {
                  apply: (target, thisArg, argArray) => {
                    var result = target.apply(thisArg, argArray);
                    window.$interfaceName.onHistoryChanged("forward", window.location.href);
                    return result;
                  }
                });
                window.addEventListener("popstate", function() {
                    window.$interfaceName.onHistoryChanged("popstate", window.location.href);
                });
            })();
        """.trimIndent()
        LOG.info("Injecting JS history proxy")
        view.evaluateJavascript(script, null)
        try {
            maybeTriggerUrlObserver(HistoryOperation.PAGE_STARTED, url)
        } catch (e: Throwable) {
            LOG.error("Exception in onPageStarted: %s", e)
        }
    }

    /**
     * Called from page script, which WebView runs off the main thread. The atomic reference and
     * the handler post let that thread hand the URL to the observer safely. Strings other than the
     * known operation names map to UNKNOWN.
     */
    @JavascriptInterface
    fun onHistoryChanged(operation: String, url: String) {
        try {
            maybeTriggerUrlObserver(HistoryOperation.fromString(operation), url)
        } catch (e: Throwable) {
            LOG.error("Exception in onHistoryChanged($operation): %s", e)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        try {
            maybeTriggerUrlObserver(HistoryOperation.PAGE_FINISHED, url)
        } catch (e: Throwable) {
            LOG.error("Exception in onPageFinished: %s", e)
        }
    }

    /**
     * Only the URL is compared, not the operation. For example, pushState to /a followed by
     * PAGE_FINISHED for /a calls the observer once, with PUSH_STATE, while a later change to /b
     * and back to /a calls it twice more.
     */
    private fun maybeTriggerUrlObserver(operation: HistoryOperation, url: String) {
        if (lastUrlRef.getAndSet(url) == url) {
            return
        }
        // Exceptions thrown by the observer surface on the handler's thread, outside the try
        // blocks of the callers.
        handler.post {
            currentUrlObserver(operation, url)
        }
    }

    enum class HistoryOperation(val opName: String) {
        PUSH_STATE("pushState"),
        REPLACE_STATE("replaceState"),
        GO("go"),
        BACK("back"),
        FORWARD("forward"),
        POP_STATE("popstate"),
        PAGE_STARTED("pageStarted"),
        PAGE_FINISHED("pageFinished"),
        UNKNOWN("unknown");

        companion object {
            fun fromString(opName: String): HistoryOperation {
                return entries.find { it.opName == opName } ?: UNKNOWN
            }
        }
    }

    /**
     * Returns the most recent URL seen by any path, including repeats that were not reported. It
     * is null until the first event.
     */
    val lastUrl: String? get() = lastUrlRef.get()

    companion object {
        private val LOG: Log = WebViewLogProvider.createLog(BackStackObservingWebViewClient::class.java)
    }
}
