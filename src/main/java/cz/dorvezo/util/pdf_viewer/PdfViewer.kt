/*
 * Downloads a PDF from a URL into a cache file of this viewer, draws each page into a PNG as wide
 * as pageSize and shows the pages in the web view as one HTML page of data-URI images. loadPdf
 * queues the download and render on one single-thread executor that every viewer shares, so loads
 * from several viewers run one after another. A new load cancels this viewer's previous job. The
 * result or the failure reaches the web view and the listener through a post to
 * AndroidUtil.handler. release cancels the job, drops the listener and deletes the file.
 */
package cz.dorvezo.util.pdf_viewer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Size
import android.webkit.WebView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Shows a PDF in a web view (which can't show PDFs itself): downloads it, draws its pages into
 * images as wide as the given size and loads them into the web view as one page.
 */
class PdfViewer private constructor(
    private val webView: WebView,
    private val pageSize: Size,
    private val cookie: String?
) : PdfViewerInterface {

    interface OnPdfRenderListener {
        fun onPdfRendered(pageCount: Int)
        fun onPdfRenderFailed(reason: String)
    }

    private var listener: OnPdfRenderListener? = null
    private var job: Future<*>? = null
    /**
     * identityHashCode gives each viewer its own cache file, and each download overwrites it.
     */
    private val file = File(webView.context.cacheDir, "pdf_viewer_${System.identityHashCode(this)}.pdf")

    override fun setListener(listener: OnPdfRenderListener?) {
        this.listener = listener
    }

    override fun loadPdf(url: String) {
        job?.cancel(true)
        job = EXECUTOR.submit {
            try {
                download(url)
                val pages = render()
                // The listener is read when the posted block runs, so after release no callback
                // arrives.
                AndroidUtil.handler.post {
                    webView.loadDataWithBaseURL(null, toHtml(pages), "text/html", "UTF-8", null)
                    listener?.onPdfRendered(pages.size)
                }
            } catch (e: InterruptedException) {
                // Both cancel(true) and the per-page interrupt check end here, with a log line and
                // no listener call.
                LOG.info("Rendering of %s cancelled", url)
            } catch (e: Exception) {
                LOG.warning("Rendering of %s failed: %s", url, e)
                AndroidUtil.handler.post { listener?.onPdfRenderFailed(e.message ?: e.toString()) }
            }
        }
    }

    override fun release() {
        job?.cancel(true)
        job = null
        listener = null
        file.delete()
    }

    private fun download(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        cookie?.let { connection.setRequestProperty("Cookie", it) }
        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    private fun render(): List<String> =
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            (0 until renderer.pageCount).map { index ->
                if (Thread.interrupted()) throw InterruptedException()
                renderer.openPage(index).use { page ->
                    val width = pageSize.width
                    // Integer math keeps the page's aspect ratio: a 612 by 792 point page at width
                    // 1080 gives 1080*792/612 = 1397.
                    val height = width * page.height / page.width
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // Fills the bitmap white first so that transparent parts of the page come out
                    // white in the PNG.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    val png = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
                    // Frees the pixels at once, since every page gets its own full-size bitmap.
                    bitmap.recycle()
                    // NO_WRAP keeps line breaks out of the base64 that goes into a data URI.
                    Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
                }
            }
        }

    /**
     * A zero body margin and block images at 100% width stack the pages edge to edge, scaled to
     * the web view's width.
     */
    private fun toHtml(pages: List<String>) = pages.joinToString(
        separator = "",
        prefix = "<html><body style=\"margin:0\">",
        postfix = "</body></html>"
    ) { "<img style=\"width:100%;display:block\" src=\"data:image/png;base64,$it\"/>" }

    companion object {
        private val LOG = Log(PdfViewer::class.java)
        private val EXECUTOR = Executors.newSingleThreadExecutor()

        /**
         * @param pageSize the pages are drawn as wide as this
         * @param cookie sent with the download, if any
         */
        @JvmStatic
        fun create(webView: WebView, pageSize: Size, cookie: String?): PdfViewerInterface =
            PdfViewer(webView, pageSize, cookie)
    }
}
