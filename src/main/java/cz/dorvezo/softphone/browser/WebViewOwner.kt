package cz.dorvezo.softphone.browser

import android.net.Uri
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.ali.Log
import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.browser.WebViewLogProvider
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.badge.BadgeAddress
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.softphone.app.ContactPickerOwner
import cz.dorvezo.softphone.browser.data.BrowserError
import cz.dorvezo.softphone.browser.ipc.capability.DefaultConferencingCapability
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.browser.ipc.jni.NativeExportLogsResultCallback
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultAppReset
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultContactSelect
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultDeviceInfo
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultOpenFile
import cz.dorvezo.softphone.browser.ipc.mediator.DefaultSelectFiles
import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorScope
import cz.dorvezo.softphone.browser.ipc.mediator.IPCScope
import cz.dorvezo.softphone.browser.ipc.mediator.IPCWebViewInterface
import cz.dorvezo.startup.Embryo
import cz.dorvezo.util.FileChooserOwner
import cz.dorvezo.util.Util
import cz.dorvezo.widget.DorvezoWebView
import java.io.File
import java.util.Optional

/**
 * Holds the web view of a web tab: loads the web app of its [Scope], runs the `app://` commands
 * of its pages, reports load errors, and (when the scope allows it) serves the web app's requests
 * through the [NativeIPCMediator]: device info, conference state, contact pick, file open and
 * select, URL opening and app reset.
 */
class WebViewOwner(
    private val activity: FragmentActivity,
    contactPickerOwner: ContactPickerOwner?,
    fileChooserOwner: FileChooserOwner?,
    lifecycleOwner: LifecycleOwner,
    private val scope: Scope,
    private val onUrlChanged: (String) -> Unit,
    private val onError: (BrowserError) -> Unit,
    private val onErrorCleared: () -> Unit,
) : IPCMediatorScope, IPCCapability.UrlHandling, DefaultLifecycleObserver {

    data class Scope(
        val managerId: String,
        val baseUrl: String,
        val ipcUseCase: ManagerUsecase,
        val badgeAddress: BadgeAddress,
        val networkScope: IPCScope,
        val allowIpc: Boolean,
    )

    private val urlCommandService = Embryo.getService(UrlCommandService::class.java)
    private val webView = DorvezoWebView(activity)
    private val webPlayerHandler = FullScreenWebPlayerHandler(webView, activity)
    private val capabilities: List<IPCCapability> = listOfNotNull(
        DefaultDeviceInfo(activity),
        if (scope.ipcUseCase == ManagerUsecase.Conferencing) DefaultConferencingCapability() else null,
        contactPickerOwner?.let { DefaultContactSelect(it.contactPicker) },
        DefaultOpenFile(activity),
        fileChooserOwner?.let { DefaultSelectFiles(activity, it.fileChooser) },
        DefaultAppReset(activity),
        this,
    )
    private var mediator: NativeIPCMediator? = null
    private var ipcInterface: IPCWebViewInterface? = null
    private var pageFailed = false

    init {
        webView.webChromeClient =
            ChromeClientHandler(scope.managerId, lifecycleOwner, fileChooserOwner, webPlayerHandler).webChromeClient
        webView.setWebViewClient(Client())
        webView.addUrlListener { url -> onUrlChanged(url) }
        if (scope.allowIpc) {
            val mediator = NativeIPCMediator(this) { message -> ipcInterface?.sendMessage(message) }
            ipcInterface = IPCWebViewInterface(webView, scope.networkScope.name) { message -> mediator.receive(message) }
            this.mediator = mediator
        }
        lifecycleOwner.lifecycle.addObserver(this)
        loadUrl(scope.baseUrl)
    }

    fun installTo(container: ViewGroup) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        container.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun reload() {
        webView.reload()
    }

    fun tryHandleBackPressed(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    fun tryHandleForwardPressed(): Boolean {
        if (!webView.canGoForward()) return false
        webView.goForward()
        return true
    }

    /**
     * Opens in this tab the page that [command] names within the web app.
     */
    fun handleUrlCommand(command: UrlCommandService.URLCommand) {
        loadUrl(command.mergeWithBaseline(Uri.parse(scope.baseUrl)).toString())
    }

    /**
     * Shares the web app's console log.
     */
    fun exportLogs() {
        mediator?.exportLogs(object : NativeExportLogsResultCallback {
            override fun onLogsExported(logs: File) {
                Util.shareFile(activity, Util.ShareFileRequest.Builder()
                    .setUri(FileStorageManager.getInstance().getUri(logs))
                    .setMimeType("text/plain")
                    .setTitle(activity.getString(R.string.menu_share_logs))
                    .build())
            }

            override fun onExportFailed(reason: String) {
                LOG.warning("Export of the logs of %s failed: %s", scope.managerId, reason)
            }
        })
    }

    fun onUnselected() {
        webPlayerHandler.onPaused()
    }

    override fun onResume(owner: LifecycleOwner) {
        webView.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        webView.onPause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        ipcInterface?.close()
        mediator?.close()
        webView.destroy()
    }

    // IPCMediatorScope

    override fun getIPCCapabilities(): List<IPCCapability> = capabilities

    override fun getWebViewToken(): String = scope.managerId

    override fun getManagerUsecase(): ManagerUsecase = scope.ipcUseCase

    override fun getBadgeAddress(): Optional<BadgeAddress> = Optional.of(scope.badgeAddress)

    // IPCCapability.UrlHandling

    override fun onOpenURL(uri: Uri) {
        if (!tryRunCommand(uri)) {
            Util.openUrl(activity, uri)
        }
    }

    private fun tryRunCommand(uri: Uri): Boolean {
        val command = urlCommandService.parseURLCommand(uri) ?: return false
        return urlCommandService.tryHandleCommand(activity, command)
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            if (tryRunCommand(url)) return true
            if (url.scheme != "http" && url.scheme != "https") {
                Util.openUrl(activity, url)
                return true
            }
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
            pageFailed = false
            ipcInterface?.setupChannel()
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (!pageFailed) onErrorCleared()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            LOG.warning("Loading %s failed: %s", request.url, error.description)
            pageFailed = true
            onError(
                when (error.errorCode) {
                    WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT -> BrowserError.NoInternet
                    else -> BrowserError.Other
                }
            )
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LOG.warning("Certificate of %s not trusted: %s", error.url, error)
            pageFailed = true
            onError(BrowserError.SSLError(handler))
        }
    }

    private companion object {
        val LOG: Log = WebViewLogProvider.createLog(WebViewOwner::class.java)
    }
}
