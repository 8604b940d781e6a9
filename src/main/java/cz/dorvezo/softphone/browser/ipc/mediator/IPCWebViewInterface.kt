package cz.dorvezo.softphone.browser.ipc.mediator

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cz.dorvezo.ali.Log
import cz.dorvezo.browser.WebViewLogProvider

/**
 * Convenience wrapper for handling IPC between a JavaScript context and the Android view.
 *
 * This class will automatically register a handler using
 * [android.webkit.WebView.addJavascriptInterface] and expose it as `_AndroidInterface` and upon
 * close will unregister it.
 *
 * Below is a reference of how the JavaScript funcitons:
 * - define global interface port with a specific scope `window.<SCOPE> = { messageChannel:
 *   new MessageChannel() };`
 * - define message handler for the interface
 *   `window.<SCOPE>.messageChannel.port1.onmessage = (e) => window._AndroidInterface.onMessage(JSON.stringify(e.data))`
 * - sending a message from JS to Android
 *   `window.<SCOPE>.messageChannel.port1.postMessage(data);`
 *
 * This implementation allows for flexible use on the JS side, where the JS can just write to
 * a [MessagePort] and Android can receive it whenever a [android.os.Message] is posted onto
 * the port. Furthermore it is also possible to define multiple interfaces by reusing this
 * instance.
 *
 * Furthermore, upon closing this interface, it will handle any cleanup and some basic
 * defensive programming. It is worth noting that from the JavaScript side, there is no easy
 * way to remove the port that was initialized or deleting the `window.<SCOPE>` object. For that
 * reason, it also might be wise to pass a different scope from the linkup messaging if the
 * lifecycle of the web application is also different (e.g. linkup messaging scope and assistant
 * messaging scope).
 *
 * <p/>
 *
 * Therefore example usage can be:
 *
 * 1. Initialize the message scope âš ï¸ Make sure the scope is properly initialized before the
 *    JavaScript application expects it, this can be done on creation of the instance
 *    `IPCWebViewInterface(webView, "INTERFACE", _ -> {})`
 * 2. Send messages to the application with
 *    `IPCWebViewInterface.sendMessage("""{"Hello": "World"}""")`
 * 3. When the application is no longer needed `IPCWebViewInterface.close()`
 */
class IPCWebViewInterface(
    /** The [android.webkit.WebView] instance. */
    private val webView: WebView,
    /** The scope to expose the interface. */
    private val scope: String,
    /** A callback that is triggered on [onMessage]. */
    private val onMessageCallback: (String) -> Unit,
) : AutoCloseable {
    private val handler: Handler = Handler(Looper.getMainLooper())

    init {
        LOG.debug("Injecting `_AndroidInterface` into WebView")
        // This name must match the one used by the channel script and by close().
        webView.addJavascriptInterface(this, "_AndroidInterface")
    }

    /** Initialize the [MessageChannel] and set up the [MessagePort.onmessage] handler. */
    fun setupChannel() {
        // Both placeholders take the scope, which goes in as a raw JavaScript identifier, so it
        // must be a valid one.
        val script = MESSAGE_CHANNEL_TEMPLATE.format(scope, scope)

        LOG.debug("Setting up message channel $scope")
        // Running this again replaces window.<scope> with a fresh channel, so the earlier handler
        // stops receiving.
        webView.evaluateJavascript(script, null)
    }

    override fun close() {
        LOG.debug("Removing `_AndroidInterface` from WebView")
        // window.<scope> and its channel stay in the page.
        webView.removeJavascriptInterface("_AndroidInterface")
    }

    @JavascriptInterface
    fun onMessage(message: String) {
        // Posting keeps messages in arrival order and runs the callback off the bridge thread.
        handler.post { onMessageCallback(message) }
    }

    fun sendMessage(message: String) {
        // The message goes in as a JavaScript expression, not a string: {"Hello": "World"} reaches
        // the page as an object. Posting on port1 delivers to port2.
        webView.evaluateJavascript(
            MESSAGE_SEND_TEMPLATE.format(scope, message),
            /* resultCallback */ null,
        )
    }

    companion object {
        private val LOG = WebViewLogProvider.createLog(IPCWebViewInterface::class.java)
        private val MESSAGE_CHANNEL_TEMPLATE =
            """(function() {
    window.%s = { messageChannel: new MessageChannel() };
    window.%s.messageChannel.port1.onmessage = function(e) { window._AndroidInterface.onMessage(JSON.stringify(e.data)); };
})();"""

        private val MESSAGE_SEND_TEMPLATE =
            "window.%s.messageChannel.port1.postMessage(%s);"
    }
}
