/*
 * Handles downloads started from a WebView by showing PDF responses in an in-place viewer and
 * saving everything else to storage. onDownloadStart first releases any earlier viewer. For a PDF
 * it then builds a screen-sized PdfViewer. For anything else, on a main-thread coroutine, it turns
 * blob URLs into data URLs through the blob interface and passes the URI to downloadWebFile. That
 * path asks for write permission below Android Q, works out a file name from Content-Disposition,
 * the URL or the MIME type, and hands a request carrying cookies to WebFileDownloader, reporting
 * start and outcome with toasts.
 */
package cz.dorvezo.widget.webview

import android.Manifest
import android.net.Uri
import android.os.Build
import android.util.Size
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebView

import androidx.core.net.toUri

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.browser.BlobDownloaderInterface
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.WebFileDownloader
import cz.dorvezo.util.pdf_viewer.PdfViewer
import cz.dorvezo.util.pdf_viewer.PdfViewerInterface

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class DorvezoWebViewFileDownloader(
    private val webView: WebView,
    private val blobDownloaderInterface: BlobDownloaderInterface
) : DownloadListener {

    private companion object {
        private const val BLOB_FILE_PREFIX = "blob:"
        private const val MIME_PDF = "application/pdf"
    }

    /**
     * Read when each PdfViewer is created, so setting it later does not reach a viewer that is
     * already loading.
     */
    var pdfRenderListener: PdfViewer.OnPdfRenderListener? = null
    /**
     * Keeps only the latest viewer so that the next download can release it.
     */
    private var pdfViewer: PdfViewerInterface? = null

    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        // Runs for every download, so a non-PDF download also closes a PDF shown earlier.
        pdfViewer?.release()
        // An exact string match, so a MIME type with parameters or different casing takes the
        // file-download path.
        if(MIME_PDF == mimetype){
            val viewer = PdfViewer.create(
                webView,
                Size(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight()),
                null
            )
            viewer.setListener(pdfRenderListener)
            viewer.loadPdf(url)
            pdfViewer = viewer
        }else{
            // Each non-PDF download gets its own main-thread scope, so the suspending blob
            // conversion runs outside the listener callback.
            val scope = MainScope()
            scope.launch {
                // Blob URLs have to be converted to data URLs before they can be downloaded
                val dataUrl: String? = if (url.startsWith(BLOB_FILE_PREFIX)) {
                    blobDownloaderInterface.getDataUrlSuspend(
                        webView,
                        BlobDownloaderInterface.BlobData(url, mimetype)
                    )
                }else{
                    url
                }
                // A null result from the blob conversion ends in the error toast. The original
                // URL, not the data URL, is still used for naming and cookie lookup.
                dataUrl?.toUri()?.let {
                    downloadWebFile(url, it, contentDisposition, mimetype)
                } ?: ToastUtil.longToast(R.string.file_download_error)
            }
        }
    }

    private fun downloadWebFile(url: String, dataUri: Uri, contentDisposition: String, mimeType: String) {
        // Below Android Q the write permission is requested first; if it is denied, nothing is
        // downloaded and no toast appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE).request { result ->
                if(result.allGranted()) {
                    downloadFileUsingWebDownloader(url, dataUri, contentDisposition, mimeType)
                }
            }
        }else{
            downloadFileUsingWebDownloader(url, dataUri, contentDisposition, mimeType)
        }
    }

    private fun downloadFileUsingWebDownloader(
        url: String,
        dataUri: Uri,
        contentDisposition: String,
        mimetype: String
    ) {
        val fileName = createFileName(url, contentDisposition, mimetype)
        val webFileDownloader = WebFileDownloader(object :
            WebFileDownloader.OnDownloadCallback {
            override fun onDownloadComplete(fileData: WebFileDownloader.FileData) {
                ToastUtil.longToast(R.string.file_downloaded_message, fileData.fileName)
            }

            override fun onDownloadFailed(reason: String) {
                ToastUtil.longToast(R.string.error_downloading_file_1, reason)
            }
        })

        // Cookies come from the page URL, so for a blob download they are those stored for its
        // blob: URL.
        val request = WebFileDownloader.DownloadRequest.Builder(dataUri, fileName)
            .setCookie(CookieManager.getInstance().getCookie(url))
            .build()
        webFileDownloader.download(request)
        // Shown as soon as the request is handed over, before either callback fires.
        ToastUtil.longToast(R.string.downloading_file, fileName)
    }

    /**
     * For example, the header `attachment; filename="report.pdf"` splits on ';' into "
     * filename=\"report.pdf\"", and the value after '=' is "\"report.pdf\"". On a normal URL its
     * quotes are stripped, giving report.pdf. `filename*=` does not match, and a value that itself
     * contains '=' is cut at that sign.
     */
    private fun createFileName(
        downloadUrl: String,
        contentDisposition: String,
        mimetype: String
    ): String {
        val contentDispositionList =
            contentDisposition.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var priFileName: String? = null
        for (s in contentDispositionList) {
            if (s.trim { it <= ' ' }.startsWith("filename=")) {
                priFileName = s.trim { it <= ' ' }
                    .split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().getOrNull(1)
                break
            }
        }

        // A data URL has no usable path segment, so only the header name or an untitled default
        // named after the MIME type can be used.
        return if(URLUtil.isDataUrl(downloadUrl)){
            val dataFileName = priFileName?.let { lastPathComponent(it) }
            if(dataFileName.isNullOrEmpty()) {
                FileUtil.parseFileName(webView.context.getString(R.string.untitled_file_name), mimetype)
            } else {
                dataFileName
            }
        } else {
            priFileName = if(priFileName.isNullOrEmpty()) {
                Uri.parse(downloadUrl).lastPathSegment
            } else {
                priFileName
            }
            if(priFileName.isNullOrEmpty()) {
                // The last fallback is Android's own guess from the URL, header and MIME type.
                priFileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype)
            }
            if (priFileName != null) {
                // Drops directory parts and rejects dot names, so "../x/a.txt" becomes "a.txt" and
                // "dir/" falls back to the untitled name.
                lastPathComponent(priFileName.replace("^\"|\"$".toRegex(), ""))
                    ?: FileUtil.parseFileName(webView.context.getString(R.string.untitled_file_name), mimetype)
            } else {
                FileUtil.parseFileName(webView.context.getString(R.string.untitled_file_name), mimetype)
            }
        }
    }

    /**
     * Both separators are handled, e.g. "C:\\tmp\\x.bin" gives "x.bin". An empty result, ".", or
     * ".." returns null.
     */
    private fun lastPathComponent(fileName: String): String? {
        val name = fileName.substringAfterLast('/').substringAfterLast('\\')
        return name.takeUnless { it.isEmpty() || it == "." || it == ".." }
    }
}
