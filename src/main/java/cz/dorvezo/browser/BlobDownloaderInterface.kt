/*
 * Fetches the content of a blob: URL inside a WebView and hands it back to Kotlin as a data URL
 * string. A caller registers a listener, then injected script downloads the blob with
 * XMLHttpRequest, reads it with FileReader and calls onFileDownloaded or onFileDownloadError on
 * this object through the JavaScript bridge. Those bridge calls relaunch on the main scope and
 * notify every listener in resultListeners. The per-request listeners ignore results for other
 * blob URLs.
 */
package cz.dorvezo.browser

import android.webkit.JavascriptInterface
import android.webkit.WebView
import cz.dorvezo.commons.Disposable
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.LinkedHashSet
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class BlobDownloaderInterface : WebViewClientWrapper() {
    private val interfaceName = "BlobDownloaderAndroid"


    override fun getInterfaceName(): String {
        return interfaceName;
    }

    /**
     * Suspends until the listener registered by getDataUrl fires, then resumes with the data URL,
     * or with null on error.
     */
    suspend fun getDataUrlSuspend(view: WebView, blobData: BlobData): String? {
        return suspendCoroutine { continuation ->
            getDataUrl(view, blobData) { blobUrl ->
                continuation.resume(blobUrl)
            }
        }
    }

    // Delivers the result for this blob once to onResult, then removes its listener
    fun getDataUrl(view: WebView, blobData: BlobData, onResult: (String?)->Unit) {
        var disposable: Disposable? = null
        // Registered before the script runs, so the result cannot arrive unobserved. disposable is
        // already assigned when the listener runs, because results are delivered later through
        // MainScope. Matching is by blob URL only, so every pending request for the same URL
        // receives the first result.
        disposable = addListener { blob, data ->
            if (blob == blobData.blobUrl) {
                onResult(data)
                disposable?.dispose()
            }
        }
        getDataUrl(view, blobData)
    }

    fun getDataUrl(view: WebView, blobData: BlobData) {
        startBase64BlobDownload(view, blobData);
    }

    /**
     * listener expects result, in case of error second param should be null,
     * else it contains base64data
     */
    fun addListener(listener: (String, String?) -> Unit): Disposable {
        resultListeners.add(listener)
        return Disposable.fromRunnable { removeListener(listener) }
    }

    fun removeListener(listener: (String, String?) -> Unit) {
        resultListeners.remove(listener)
    }

    private fun startBase64BlobDownload(view: WebView, blobData: BlobData) {
        val js = """
            javascript: var xhr = new XMLHttpRequest();
            xhr.open('GET', '${blobData.blobUrl}', true);
            xhr.setRequestHeader('Content-type', '${blobData.mimeType};charset=UTF-8');
            xhr.responseType = 'blob';
            xhr.onload = function(e) {
                if (this.status == 200) {
                    var blobFile = this.response;
                    var reader = new FileReader();
                    reader.readAsDataURL(blobFile);
                    reader.onloadend = function() {
                        base64data = reader.result;
                        ${interfaceName}.onFileDownloaded('${blobData.blobUrl}', base64data);
                    }
                } else {
                    ${interfaceName}.onFileDownloadError('${blobData.blobUrl}');
                }
            }
            xhr.onerror = function(e) {
                ${interfaceName}.onFileDownloadError('${blobData.blobUrl}');
            }
            xhr.send();
        """.trimIndent()
        view.evaluateJavascript(js, null)
    }

    /**
     * Keeps listeners in the order they were added, and adding the same function instance twice
     * stores it once.
     */
    private val resultListeners = LinkedHashSet<(String, String?) -> Unit>()

    @JavascriptInterface
    fun onFileDownloaded(blob: String, base64Data: String) {
        // Bridge calls arrive off the main thread, so launching on MainScope moves listener calls
        // onto the main thread.
        MainScope().launch {
            // Iterates over a copy because listeners dispose themselves during delivery, which
            // removes entries from the set.
            resultListeners.toList().forEach { listener ->
                listener(blob, base64Data)
            }
        }
    }

    @JavascriptInterface
    fun onFileDownloadError(blob: String) {
        MainScope().launch {
            resultListeners.toList().forEach { listener ->
                listener(blob, null)
            }
        }
    }

    data class BlobData(val blobUrl: String, val mimeType: String)
}
