/*
 * Builds a chain of WebViewClientWrapper objects in which each wrapper's parent is the one
 * registered before it, and the first wrapper's parent is a base WebViewClient.
 * getMainWebViewClient returns the outermost, last wrapper for installing on a WebView, and
 * replaceParentClient swaps the base at the bottom. The same wrappers are added to and removed
 * from a WebView as JavaScript interfaces under their own names.
 */
package cz.dorvezo.widget.webview

import android.webkit.WebView
import android.webkit.WebViewClient

import cz.dorvezo.ali.Log
import cz.dorvezo.browser.WebViewClientWrapper
import cz.dorvezo.browser.WebViewLogProvider

class WebViewInterfaceHolder(vararg wrappers: WebViewClientWrapper) {

    /**
     * The bottom of the chain, a plain WebViewClient until replaceParentClient swaps it.
     */
    private var webViewClient = WebViewClient()
    private val interfaces = mutableListOf<WebViewClientWrapper>()

    init {
        wrappers.forEach {
            registerInterface(it)
        }
    }

    // Chains the wrapper to the last registered one; the first wrapper delegates to webViewClient
    private fun registerInterface(webInterface: WebViewClientWrapper) {
        interfaces.run {
            if (isEmpty()) {
                webInterface.replaceParentClient(webViewClient)
            } else {
                webInterface.replaceParentClient(this.last())
            }
            add(webInterface)
        }
    }

    fun injectInterfaces(webView: WebView) {
        for (i in interfaces) {
            LOG.info("Injecting JS interface ${i.interfaceName}")
            webView.addJavascriptInterface(i, i.interfaceName)
        }
    }

    fun removeInterfaces(webView: WebView) {
        for (i in interfaces) {
            LOG.info("Removing JS interface ${i.interfaceName}")
            webView.removeJavascriptInterface(i.interfaceName)
        }
    }

    fun getMainWebViewClient(): WebViewClient {
        return interfaces.run {
            if (isEmpty()) webViewClient else this.last()
        }
    }

    /**
     * Only the first wrapper is relinked; the later ones keep pointing at their predecessors, so
     * the chain order stays the same.
     */
    fun replaceParentClient(webViewClient: WebViewClient) {
        this.webViewClient = webViewClient
        if (interfaces.isNotEmpty()) {
            interfaces.first().replaceParentClient(webViewClient)
        }
    }

    private companion object {
        val LOG: Log = WebViewLogProvider.createLog(WebViewInterfaceHolder::class.java)
    }
}
