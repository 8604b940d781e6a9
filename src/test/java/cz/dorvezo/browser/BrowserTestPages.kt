/*
 * Supplies fakes for web-view tests. serve starts an HTTP server on a free loopback port that
 * answers each path from a fixed map, and url builds addresses against that port. request and
 * error build the objects a web view client receives. Two Robolectric shadows stand in for
 * PdfRenderer and its pages: the renderer reads the page count from the document's text when
 * constructed, and openPage builds a page whose shadow reports 200 by 200 and draws nothing.
 */
package cz.dorvezo.browser

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.InetSocketAddress

/** Pages for the app's web views: a local HTTP server serves them; the requests and errors a web view reports. */
object BrowserTestPages {
    /** serves [files] (path to content type and bytes) on this machine */
    fun serve(files: Map<String, Pair<String, ByteArray>>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path goes through this one context; a path missing from the map gets 404, type
            // text/plain and an empty body.
            createContext("/") { exchange ->
                val file = files[exchange.requestURI.path]
                exchange.responseHeaders.add("Content-Type", file?.first ?: "text/plain")
                // A length of -1 tells the JDK server that no body follows, which matches the
                // empty write for a missing file; a mapped file of zero bytes sends 0, which this
                // server takes as chunked.
                exchange.sendResponseHeaders(if (file == null) 404 else 200, file?.second?.size?.toLong() ?: -1)
                // Closing the response body through use ends the exchange.
                exchange.responseBody.use { it.write(file?.second ?: ByteArray(0)) }
            }
            start()
        }

    /**
     * Port 0 let the system pick the port, so this reads the port actually bound.
     */
    fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

    /**
     * A main-frame GET with a gesture, not a redirect and with no headers; only the URL varies.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    fun error(code: Int, description: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = description
    }

    /** Robolectric can't run the platform's PDF renderer: this one reads the page count and draws blank pages */
    @Implements(PdfRenderer::class)
    class ShadowPdfRenderer {
        @RealObject
        private lateinit var renderer: PdfRenderer
        private var pages = 0

        @Implementation
        fun __constructor__(input: ParcelFileDescriptor) {
            // Reads the whole descriptor as text; closing the stream also closes the descriptor.
            val pdf = ParcelFileDescriptor.AutoCloseInputStream(input).use { String(it.readBytes()) }
            // Takes the first "/Count N" in the text, so a file containing "/Count 3" reports 3
            // pages; with no such entry the !! throws.
            pages = Regex("/Count (\\d+)").find(pdf)!!.groupValues[1].toInt()
        }

        @Implementation
        fun getPageCount() = pages

        /**
         * Builds the page by reflection so that ShadowPdfPage's constructor runs with this
         * renderer and index.
         */
        @Implementation
        fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index))

        /**
         * Nothing to release, since the descriptor was closed in the constructor.
         */
        @Implementation
        fun close() = Unit
    }

    /**
     * Every page reports 200 by 200 whatever its index, and render leaves the bitmap as it was.
     */
    @Implements(PdfRenderer.Page::class)
    class ShadowPdfPage {
        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) = Unit

        @Implementation
        fun getWidth() = 200

        @Implementation
        fun getHeight() = 200

        @Implementation
        fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = Unit

        @Implementation
        fun close() = Unit
    }
}
