/*
 * Downloads a file a web page offers, either fetched over HTTP with an optional cookie or decoded
 * from a data URL, and saves it under the requested name in the public Downloads folder. download
 * queues the work on a background thread shared by every downloader. The outcome is posted to the
 * main handler as onDownloadComplete or onDownloadFailed. A request is made through its Builder,
 * which holds the URI, the file name and an optional cookie.
 */
package cz.dorvezo.util

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * Downloads a file that a web page offers (an http(s) or a data: URL) into the device's
 * Downloads folder, off the main thread; the callback is told on the main thread.
 */
class WebFileDownloader(private val callback: OnDownloadCallback) {

    interface OnDownloadCallback {
        fun onDownloadComplete(fileData: FileData)
        fun onDownloadFailed(reason: String)
    }

    class FileData(val fileName: String)

    class DownloadRequest private constructor(val uri: Uri, val fileName: String, val cookie: String?) {
        class Builder(private val uri: Uri, private val fileName: String) {
            private var cookie: String? = null

            fun setCookie(cookie: String?) = apply { this.cookie = cookie }

            fun build() = DownloadRequest(uri, fileName, cookie)
        }
    }

    fun download(request: DownloadRequest) {
        EXECUTOR.execute {
            try {
                // use closes the source, the HTTP body included, once saving ends or throws.
                // Success is posted only after that.
                openSource(request).use { input -> save(request.fileName, input) }
                AndroidUtil.handler.post { callback.onDownloadComplete(FileData(request.fileName)) }
            } catch (e: Exception) {
                LOG.warning("Download of %s failed: %s", request.fileName, e)
                // Any exception, whether a bad status or a failed write, reaches the callback as
                // its message, or as its toString when it has no message.
                AndroidUtil.handler.post { callback.onDownloadFailed(e.message ?: e.toString()) }
            }
        }
    }

    private fun openSource(request: DownloadRequest): InputStream {
        val uri = request.uri
        if (uri.scheme == "data") {
            // data:[<mediatype>][;base64],<data>
            val text = uri.toString()
            // For 'data:text/plain,a%20b' the header is 'data:text/plain' and the data decodes to
            // 'a b'. URLDecoder also turns '+' into a space, and a header ending in ';base64'
            // makes the data Base64 instead.
            val comma = text.indexOf(',')
            if (comma < 0) throw IOException("Malformed data URL")
            val header = text.substring(0, comma)
            val data = text.substring(comma + 1)
            val bytes = if (header.endsWith(";base64")) Base64.decode(data, Base64.DEFAULT)
            else URLDecoder.decode(data, "UTF-8").toByteArray()
            return bytes.inputStream()
        }
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        request.cookie?.let { connection.setRequestProperty("Cookie", it) }
        // Reading responseCode sends the request, so the cookie must be set before it. Any status
        // outside 200 to 299 fails the download.
        if (connection.responseCode !in 200..299) {
            throw IOException("HTTP ${connection.responseCode}")
        }
        return connection.inputStream
    }

    private fun save(fileName: String, input: InputStream) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = AndroidUtil.getContext().contentResolver
            // From Android 10 the file is inserted through MediaStore into the shared Downloads
            // collection.
            val values = ContentValues().apply { put(MediaStore.Downloads.DISPLAY_NAME, fileName) }
            val target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Cannot create $fileName")
            (resolver.openOutputStream(target) ?: throw IOException("Cannot write $fileName")).use { input.copyTo(it) }
        } else {
            @Suppress("DEPRECATION")
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Before Android 10 the file is written straight into the folder, and a file of the
            // same name is overwritten.
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create $directory")
            FileOutputStream(File(directory, fileName)).use { out: OutputStream -> input.copyTo(out) }
        }
    }

    private companion object {
        private val LOG = Log(WebFileDownloader::class.java)
        /**
         * A single thread serves every downloader, so downloads run one at a time in the order
         * they were requested.
         */
        private val EXECUTOR = Executors.newSingleThreadExecutor()
    }
}
