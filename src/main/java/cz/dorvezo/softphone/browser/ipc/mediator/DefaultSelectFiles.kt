/*
 * Serves an IPC file-selection request by launching the file chooser with WebView-style
 * parameters. The chosen files go back to a native callback as descriptors of cache copies. Each
 * chosen URI is copied into a new cache file. URIs whose name cannot be read, or whose copy fails,
 * are left out. The callback is closed via use after its single cancel, accept or fail call.
 */
package cz.dorvezo.softphone.browser.ipc.mediator

import android.content.Context
import android.net.Uri
import android.webkit.WebChromeClient.FileChooserParams
import cz.dorvezo.browser.FileChooserWebViewAdapter
import cz.dorvezo.browser.WebViewFileChooserParams
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.softphone.browser.ipc.jni.NativeFileSelectionResultCallback
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCFileSelectionDescriptor
import cz.dorvezo.util.FileChooser

/**
 * Implements [IPCCapability.SelectFiles] by utilizing AC2's file picker.
 */
class DefaultSelectFiles(
    private val context: Context,
    private val fileChooser: FileChooser,
) : IPCCapability.SelectFiles {

    override fun onSelectFiles(
        mimeTypes: Array<String>,
        maxFileCount: Int,
        callback: NativeFileSelectionResultCallback,
    ) {
        // Only a maxFileCount of exactly 1 selects single-file mode; any other value, including 0,
        // selects multiple mode.
        val params = WebViewFileChooserParams(
            acceptedMimeTypes = mimeTypes,
            mode = if (maxFileCount == 1) {
                FileChooserParams.MODE_OPEN
            } else {
                FileChooserParams.MODE_OPEN_MULTIPLE
            },
            null
        )

        FileChooserWebViewAdapter.launchFileChooserForWebView(fileChooser, {
            // A null result and an explicit cancel both map to cancel, while selecting nothing is
            // accepted as an empty list. Unknown errors pass their string form to fail.
            callback.use { callback ->
                if (it == null) {
                    callback.cancel()
                } else if (it is FileChooser.Result.Success) {
                    callback.accept(it.getNativeDescriptors())
                } else if (it is FileChooser.Result.Error) {
                    when (it) {
                        is FileChooser.Result.Error.Canceled -> callback.cancel()
                        is FileChooser.Result.Error.NoneSelected -> callback.accept(emptyList())
                        is FileChooser.Result.Error.Unknown -> callback.fail(it.toString())
                    }
                }
            }
        }, params)
    }

    /**
     * A single URI whose copy fails yields an empty list, so accept still gets a list.
     */
    private fun FileChooser.Result.Success.getNativeDescriptors()
        : List<NativeIPCFileSelectionDescriptor> =
        when (this) {
            is FileChooser.Result.Success.Single -> getNativeDescriptor(uri)?.let { listOf(it) }
                ?: emptyList()

            is FileChooser.Result.Success.Multiple -> uris.mapNotNull { getNativeDescriptor(it) }
        }

    private fun getNativeDescriptor(uri: Uri): NativeIPCFileSelectionDescriptor? {
        val filename = FileUtil.getFileNameFromUri(context, uri) ?: return null

        val fileStorageManager = FileStorageManager.getInstance()
        val cacheFile = fileStorageManager.createCacheFile(filename) ?: return null

        // The output stream is closed by use even when the failed save returns early.
        cacheFile.outputStream().use {
            if (!fileStorageManager.save(uri, it)) {
                return null
            }
        }

        return NativeIPCFileSelectionDescriptor(file = cacheFile)
    }
}
