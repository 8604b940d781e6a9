/*
 * Describes one media attachment by URI, type and optional file metadata; the id defaults to the
 * URI's string form, so two items with the same URI get equal ids.
 */
package cz.dorvezo.softphone.message.data

import android.net.Uri

import cz.dorvezo.libsoftphone.filestorage.FileUtil
import cz.dorvezo.libsoftphone.internal.MediaType

data class MediaItem(
    val uri: Uri,
    val mediaType: MediaType,
    val metaData: MetaData = MetaData(),
    val id: String = uri.toString()
) {
    data class MetaData(
        val fileName: String = "",
        val fileSize: Long = -1
    ) {
        val fileExtension: String
            get() = FileUtil.getFileExtension(fileName)

        /**
         * Metadata counts as empty when either field keeps its default, so a name with a size of
         * -1 is still empty.
         */
        fun isEmpty(): Boolean = fileName.isEmpty() || fileSize == -1L
    }
}
