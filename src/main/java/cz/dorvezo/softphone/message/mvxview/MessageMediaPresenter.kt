/*
 * Keeps an ordered set of picked media items for a message draft and runs each new item through
 * verification and, for oversized images, compression, ending in READY or ERROR. Items live in
 * mediaMap keyed by id, and every change is copied into the LiveData that the preview observes.
 * Limits come from the account's mmmsg settings; updateAccount resets all items to PENDING and
 * reprocesses them under the new limits. Work runs in a supervisor scope tied to the owner's
 * lifecycle, with file access moved to Dispatchers.Default, and each item's current job is kept so
 * that deleting the item cancels its work.
 */
package cz.dorvezo.softphone.message.mvxview

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.internal.MediaType
import cz.dorvezo.libsoftphone.media.compressors.CompressorFileParams
import cz.dorvezo.libsoftphone.media.compressors.ImageCompressor
import cz.dorvezo.softphone.message.data.GalleryItem
import cz.dorvezo.softphone.message.data.MediaItem
import cz.dorvezo.util.Types
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Presenter for message media selection. It validates media items, compresses images if needed,
 * manage media items list for preview.
 */

class MessageMediaPresenter(
    owner: LifecycleOwner,
    accountId: String?,
) : BaseObservablePresenterMvx<MessageMediaPresenter.Listener>(owner) {

    /**
     * The SupervisorJob is a child of the lifecycle job, so all processing stops with the owner. A
     * failing item does not cancel the others.
     */
    private val processingScope = CoroutineScope(
        owner.lifecycleScope.coroutineContext + SupervisorJob(owner.lifecycleScope.coroutineContext[Job])
    )
    /**
     * Holds the latest Deferred per item id. The verify job is overwritten by the compress job
     * when the item moves on.
     */
    private val processingJobs = mutableMapOf<String, Job>()
    private val imageCompressor = ImageCompressor()

    private var mmmsgProperties = MmmsgProperties.EMPTY
    private var compressionParams = ImageCompressor.CompressionParams(null, null, "")

    /**
     * A linked map keeps the order in which items were added. putAll on an existing key updates
     * the state in place without moving it.
     */
    private val mediaMap = linkedMapOf<String, MediaItemState>()
    private val mediaItemsInfo = MutableLiveData<List<MediaItemState>>()

    /**
     * Must stay below the property declarations, because refreshMediaItems reads mediaMap,
     * processingScope and mediaItemsInfo.
     */
    init {
        updateAccount(accountId)
    }

    /**
     * Reprocesses everything already picked, because a new account can change which files pass the
     * size checks.
     */
    fun updateAccount(accountId: String?) {
        mmmsgProperties = getMmmsgProperties(accountId)
        compressionParams = mmmsgProperties.toCompressionParams()
        refreshMediaItems()
    }

    val maxUploadSizeBytes: Int? get() = mmmsgProperties.maxUploadSizeBytes
    val maxImageUploadSizeBytes: Int? get() = mmmsgProperties.maxImageSizeBytes

    val mediaItemsInfoLiveData: LiveData<List<MediaItemState>> get() = mediaItemsInfo
    fun getMediaItemsInfo(): List<MediaItemState> = mediaItemsInfo.value.orEmpty()
    val galleryItems: List<GalleryItem>
        get() = mediaItemsInfo.value?.map { GalleryItem(it.mediaItem.uri) }.orEmpty()

    /**
     * Reads the published list, so it reflects the last updateMediaItemsData call rather than the
     * map itself.
     */
    fun hasMediaItems(): Boolean = !mediaItemsInfo.value.isNullOrEmpty()

    fun addMedia(item: GalleryItem) {
        addMedia(listOf(item))
    }

    fun addMedia(items: List<GalleryItem>) {
        if (items.isEmpty()) return
        addMediaItems(items.map { createMediaItemState(it) })
    }

    fun deleteMediaItem(item: MediaItem) {
        mediaMap.remove(item.id)
        // Cancelling the Deferred makes process drop this item from its result list instead of
        // publishing it.
        processingJobs.remove(item.id)?.cancel()
        updateMediaItemsData()
    }

    fun clearErrorMediaItems() {
        // filter builds a separate map, so deleting entries during forEach does not change the map
        // being iterated.
        mediaMap.filter { it.value.processState.isError() }.forEach {
            deleteMediaItem(it.value.mediaItem)
        }
        // Publishes once more so that the list is also emitted when no item was in error.
        updateMediaItemsData()
    }

    fun clearAllMediaItems() {
        // cancelChildren stops running work but leaves the scope's job alive, so later launches
        // still run.
        cancelMediaItemsProcessing()
        mediaMap.clear()
        updateMediaItemsData()
    }

    private fun addMediaItems(items: List<MediaItemState>) {
        // Items whose id is already present are skipped. The return inside let leaves
        // addMediaItems when nothing is new.
        items.filter { !mediaMap.containsKey(it.mediaItem.id) }.let { addedItems ->
            if (addedItems.isEmpty()) return
            mediaMap.putAll(addedItems.associateBy { it.mediaItem.id })
            updateMediaItemsData()
            processMediaItems(addedItems)
        }
    }

    private fun refreshMediaItems() {
        // Copies the states before clearAllMediaItems empties the map. PENDING makes them look
        // freshly added.
        val oldItems = mediaMap.values.map { it.copy(processState = ProcessState.PENDING) }
        clearAllMediaItems()
        addMediaItems(oldItems)
    }

    private fun processMediaItems(mediaItems: List<MediaItemState>) {
        processingScope.launch {
            // Every item is shown as IN_PROCESS before any file is read, so the preview reflects
            // the work at once.
            mediaMap.putAll(mediaItems.map { it.copy(processState = ProcessState.IN_PROCESS) }
                .associateBy { it.mediaItem.id })
            updateMediaItemsData()
            verifyMediaItems(mediaItems).let {
                compressMediaItems(it)
            }
        }
    }

    private suspend fun verifyMediaItems(items: List<MediaItemState>): List<MediaItemState> {
        return process(items) { verify(it) }
    }

    private suspend fun compressMediaItems(items: List<MediaItemState>): List<MediaItemState> {
        val filteredItems = items.filter {
            // verify leaves an item IN_PROCESS only when it is an image over the limits. READY and
            // ERROR items pass through untouched.
            it.processState == ProcessState.IN_PROCESS && it.mediaItem.mediaType == MediaType.IMAGE
        }
        if (filteredItems.isEmpty()) return emptyList()
        return process(filteredItems) { compress(it) }
    }

    // Runs the action for every item concurrently and publishes each result as soon as it is ready.
    private suspend fun process(
        items: List<MediaItemState>,
        action: suspend (MediaItemState) -> MediaItemState,
    ): List<MediaItemState> =
        coroutineScope {
            items.map { item ->
                async {
                    // The map update and the publish run after withContext returns, on the scope's
                    // dispatcher.
                    action(item).also {
                        mediaMap[item.mediaItem.id] = it
                        updateMediaItemsData()
                    }
                }.also { processingJobs[item.mediaItem.id] = it }
            }.mapNotNull { deferred ->
                deferred.join()
                // join does not throw on cancellation, while await would. Checking isCancelled
                // first keeps a deleted item from failing the whole batch.
                if (deferred.isCancelled) null else deferred.await()
            }
        }

    private suspend fun verify(mediaItemState: MediaItemState): MediaItemState {
        return withContext(Dispatchers.Default) {
            val updatedItem = updateMetadata(mediaItemState.mediaItem)
            val updatedProcessState = getProcessState(updatedItem)
            mediaItemState.copy(
                mediaItem = updatedItem, processState = updatedProcessState
            )
        }
    }

    /**
     * IN_PROCESS here means "needs compression". Oversized or unsized non-images go straight to
     * ERROR.
     */
    private fun getProcessState(mediaFile: MediaItem): ProcessState {
        return when {
            isSizeValid(mediaFile) -> ProcessState.READY
            mediaFile.mediaType == MediaType.IMAGE -> ProcessState.IN_PROCESS
            else -> ProcessState.ERROR
        }
    }

    private suspend fun compress(mediaItem: MediaItemState): MediaItemState {
        return withContext(Dispatchers.Default) {
            // A null file from compressImage, or a null Uri for it, ends as ERROR.
            val compressedUri = compressImage(mediaItem.mediaItem.uri)?.let { FileStorageManager.getInstance().getUri(it) }
            compressedUri?.let {
                mediaItem.copy(
                    mediaItem = updateMetadata(mediaItem.mediaItem.copy(uri = it)),
                    processState = ProcessState.READY
                )
            } ?: run {
                mediaItem.copy(processState = ProcessState.ERROR)
            }
        }
    }

    private fun updateMetadata(mediaItem: MediaItem): MediaItem {
        return with(mediaItem) { copy(metaData = metaData.copy(getFileName(uri), getFileSize(uri))) }
    }

    private fun compressImage(uri: Uri): File? {
        // Keeps the source base name and swaps the extension for the preferred format, e.g.
        // "photo.png" becomes "photo." plus that format's extension.
        val fileName = FileUtil.getFileNameWithoutExtension(
            FileUtil.getFileNameFromUri(
                AndroidUtil.getContext(),
                uri
            )
        ) +
                "." +
                compressionParams.preferredImageFormat.toExtension()
        val cachedFile: File = FileStorageManager.getInstance().createCacheFile(fileName) ?: return null
        // The source is first copied into the cache file, and the compressor then works on that
        // copy.
        val uriInputStream = FileStorageManager.getInstance().getInputStream(uri)
        uriInputStream?.use {
            FileUtil.copy(it, FileOutputStream(cachedFile))
        }
        val compressorParams = CompressorFileParams(cachedFile)
        try {
            imageCompressor.compress(
                compressorParams,
                compressionParams
            )
        } catch (_: Exception) {
            return null
        }
        return compressorParams.resultFile
    }

    private fun getFileName(uri: Uri): String {
        val fileName: String? = if (isVirtualFile(uri)) {
            FileUtil.getVirtualFileNameFromUri(AndroidUtil.getContext(), uri)
        } else {
            FileUtil.getFileNameFromUri(AndroidUtil.getContext(), uri)
        }
        return fileName
            ?: AndroidUtil.getResources().getString(R.string.unknown_file_name)
    }

    private fun getFileSize(uri: Uri) = with(FileStorageManager.getInstance()) {
        if (isVirtualFile(uri)) getVirtualFileSize(uri) else getFileSize(uri)
    }

    private fun isVirtualFile(uri: Uri): Boolean = FileUtil.isVirtualFile(uri)

    private fun isSizeValid(mediaItem: MediaItem): Boolean {
        // Without metadata nothing is valid: an image is sent to compression, and any other file
        // becomes ERROR.
        if (mediaItem.metaData.isEmpty()) return false
        return when (mediaItem.mediaType) {
            MediaType.IMAGE -> isImageSizeValid(mediaItem)
            else -> isOtherSizeValid(mediaItem)
        }
    }

    private fun isOtherSizeValid(mediaItem: MediaItem): Boolean =
        mmmsgProperties.maxUploadSizeBytes?.let { it > mediaItem.metaData.fileSize  } ?: true

    private fun isImageSizeValid(mediaItem: MediaItem): Boolean {
        // Any positive resolution limit forces compression, whatever the file size.
        if ((compressionParams.maxResolution ?: 0) > 0) return false
        // With a limit of 512000 bytes, a file of 512000 or more bytes fails and is compressed. A
        // 400000-byte file passes.
        if ((compressionParams.maxSizeBytes ?: 0) > 0 && compressionParams.maxSizeBytes!! <= mediaItem.metaData.fileSize) {
            return false
        }
        return true
    }

    private fun getMmmsgProperties(accountId: String?): MmmsgProperties {
        if (accountId.isNullOrEmpty()) return MmmsgProperties.EMPTY
        val account = Instance.Registration.getAccount(accountId) ?: return MmmsgProperties.EMPTY
        // Settings are in kilobytes. "2048" gives 2048 * 1024 = 2097152 bytes, and a missing or
        // non-numeric value gives null.
        val maxUploadSizeBytes =
            Types.toInt(account.getString("mmmsgMaxUploadSizeInKilobytes"))?.times(
                KILOBYTE_TO_BYTE
            )
        val maxImageSizeBytes =
            Types.toInt(account.getString("mmmsgMaxImageSizeInKilobytes"))?.times(
                KILOBYTE_TO_BYTE
            )
        return MmmsgProperties(
            maxUploadSizeBytes = maxUploadSizeBytes,
            maxImageSizeBytes = if (maxUploadSizeBytes != null && maxImageSizeBytes != null) {
                minOf(
                    maxUploadSizeBytes,
                    maxImageSizeBytes
                )
            } else
                maxImageSizeBytes ?: maxUploadSizeBytes,
            maxImageResolution = Types.toInt(account.getString("mmmsgImageResolution")),
            preferredCompressFormats =
            Types.toString(account.getString("mmmsgImageCompressionPreferredFormat"))
        )
    }

    private fun updateMediaItemsData() {
        // A snapshot copy is posted, so observers never see the map change under them.
        mediaItemsInfo.value = mediaMap.values.toList()
    }

    private fun cancelMediaItemsProcessing() {
        processingScope.coroutineContext.cancelChildren()
        processingJobs.clear()
    }

    private fun createMediaItemState(item: GalleryItem) =
        MediaItemState(
            mediaItem = MediaItem(
                uri = item.uri, mediaType = item.mediaType
            ), processState = ProcessState.PENDING
        )

    data class MediaItemState(val mediaItem: MediaItem, val processState: ProcessState)

    private data class MmmsgProperties(
        val maxUploadSizeBytes: Int?,
        val maxImageSizeBytes: Int?,
        val maxImageResolution: Int?,
        val preferredCompressFormats: String?
    ) {
        companion object {
            val EMPTY = MmmsgProperties(null, null, null, null)
        }

        fun toCompressionParams() =
            ImageCompressor.CompressionParams(
                maxImageSizeBytes, maxImageResolution, preferredCompressFormats
            )
    }

    enum class ProcessState {
        PENDING,
        READY,
        IN_PROCESS,
        ERROR;

        /**
         * PENDING and IN_PROCESS both count as still working.
         */
        fun isInProcess() = this == PENDING || this == IN_PROCESS
        fun isError() = this == ERROR
        fun isReady() = this == READY
    }

    interface Listener

    companion object {
        private val LOG = Log(MessageMediaPresenter::class.java)
        private const val KILOBYTE_TO_BYTE = 1024
    }
}
