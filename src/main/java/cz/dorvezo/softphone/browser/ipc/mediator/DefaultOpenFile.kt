/*
 * Handles an IPC request to open a file stream. The stream and its descriptor are wrapped together
 * and then handled in one of two ways. They are copied into a hash-named cache file and shown in
 * the in-app media viewer or a system viewer. Or they are saved to Downloads after a storage
 * permission request. Failures reach the user as long toasts rather than exceptions.
 */
package cz.dorvezo.softphone.browser.ipc.mediator

import android.content.Context
import android.content.Intent
import android.net.Uri
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.softphone.browser.ipc.jni.IPCFileOpenDescriptor
import cz.dorvezo.softphone.message.ShowMediaActivity
import cz.dorvezo.softphone.message.data.FileHandlingStrategy
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.util.Permissions
import cz.dorvezo.util.ToastUtil
import java.io.InputStream
import java.io.Serializable

/**
 * Implements [IPCCapability.OpenFile] by opening the media in the same way as when we open media
 * received via ongoing regular conversation.
 */
class DefaultOpenFile(
    private val context: Context
) : IPCCapability.OpenFile {

    override fun onOpenFile(
        inputStream: InputStream,
        fileInfo: IPCFileOpenDescriptor,
        handlingStrategy: FileHandlingStrategy
    ) {
        val source = FileSource(fileInfo, inputStream)
        when (handlingStrategy) {
            FileHandlingStrategy.OpenInApp,
            FileHandlingStrategy.OpenBySystem -> showMedia(source, handlingStrategy)

            FileHandlingStrategy.SaveToDisk -> saveMedia(source)

            else -> {}
        }
    }

    private fun showMedia(
        source: FileSource,
        handlingStrategy: FileHandlingStrategy = FileHandlingStrategy.OpenInApp
    ) {
        // Both viewers get a URI for the cached copy, not the raw stream. A null URI means the
        // copy into the cache failed.
        val uri = saveToCache(source)
        if (uri == null) {
            ToastUtil.longToast(R.string.file_corrupted_not_supported)
            return
        }

        val intent = when (handlingStrategy) {
            FileHandlingStrategy.OpenInApp -> {
                // Open media in app's built-in apps
                val intent = Intent(context, ShowMediaActivity::class.java)
                intent.putExtra("extra_title", source.fileName)
                // The in-app viewer receives a one-element list holding the cached URI.
                intent.putExtra("media_list", arrayListOf(uri) as Serializable)
                intent.putExtra("media_index", -1)
                intent
            }

            else -> {
                // Open media via a system intent
                val intent = Intent(Intent.ACTION_VIEW)
                // Read permission is granted so the receiving app can open the cached file's URI.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.setDataAndType(uri, source.mimeType)
                intent
            }
        }

        // resolveActivity returns null when no installed activity handles the intent, for example
        // no app for the MIME type, and then a toast is shown instead.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            ToastUtil.longToast(R.string.error_loading_app)
        }
    }

    private fun saveMedia(source: FileSource) {
        // We are storing into "Downloads".
        Permissions.STORAGE.request { result ->
            if (result.allGranted()) {
                val uri = FileStorageManager.getInstance()
                    .save(
                        /* from = */ source.content,
                        /* name = */ source.fileName,
                        /* toLocation = */ 4,
                        /* pathType = */ 0
                    )

                // A null URI from save is treated like an unreadable file.
                if (uri != null) {
                    ToastUtil.longToast(
                        R.string.file_saved_to_downloads,
                        Utils.ellipsize(source.fileName, 20, 10)
                    )
                } else {
                    ToastUtil.longToast(R.string.file_corrupted_not_supported)
                }
            } else {
                ToastUtil.longToast(R.string.permission_storage_denied)
            }
        }
    }

    /**
     * Saves the [source] into a cache directory so that it can be opened via any app.
     */
    private fun saveToCache(source: FileSource): Uri? {
        val fileStorageManager = FileStorageManager.getInstance()

        // We use 'sha256' as filename to automatically deduplicate files with the same content.
        val filename = source.fileInfo.sha256 + "." + source.fileInfo.name.substringAfterLast('.')
        val cacheFile = fileStorageManager.getCacheFile(KEY, filename)

        // An existing file with the same hash is reused without reading the incoming stream.
        if (!cacheFile.exists()) {
            FileUtil.makeParentDirs(cacheFile)
            cacheFile.createNewFile()

            // Both streams are closed by use whether or not the copy succeeds, and any exception
            // is captured in the result instead of propagating.
            val result = runCatching {
                cacheFile.outputStream().use { copyTo ->
                    source.content.use { copyFrom ->
                        copyFrom.copyTo(copyTo)
                    }
                }
            }

            // The partially written file is deleted so a later call with the same hash does not
            // reuse it as a complete copy.
            if (result.isFailure) {
                cacheFile.delete()
                return null
            }
        }

        return fileStorageManager.getUri(cacheFile)
    }

    /**
     * Pairs the descriptor with its content stream. The properties read straight through to the
     * descriptor.
     */
    private data class FileSource(
        val fileInfo: IPCFileOpenDescriptor,
        val content: InputStream,
    ) {
        val fileName: String get() = fileInfo.name
        val mimeType: String? get() = fileInfo.mimeType
        val fileSize: Int? get() = fileInfo.size
    }

    companion object {
        private const val KEY = "_ipc_open_file_"
    }
}
