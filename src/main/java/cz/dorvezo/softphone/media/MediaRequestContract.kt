/*
 * Launches MediaActivity to pick or capture media and returns the chosen items. The caller picks a
 * Params variant for camera, document or gallery. That variant writes a numeric source type and
 * its options into the launch intent. The result is read back from the "gallery_item_list"
 * parcelable array extra.
 */
package cz.dorvezo.softphone.media

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import cz.dorvezo.softphone.message.data.GalleryItem

class MediaRequestContract : ActivityResultContract<MediaRequestContract.Params, List<GalleryItem>>() {

    override fun createIntent(context: Context, input: Params): Intent {
        // The intent is filled in place by the chosen Params variant before it is returned.
        return Intent(context, MediaActivity::class.java).also(input::setup)
    }

    /**
     * A null intent or a missing extra gives an empty list, and each element is cast to
     * GalleryItem, so any other type throws ClassCastException.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): List<GalleryItem> {
        return (intent?.getParcelableArrayExtra("gallery_item_list")
            ?.map { it as GalleryItem }
            ?: emptyList())
    }


    /**
     * Each variant writes its own "_media_source_type" value, 0 for document, 1 for gallery and 2
     * for camera, plus only the flags that apply to it.
     */
    sealed interface Params {
        fun setup(intent: Intent)

        data class Camera(
            val enableImage: Boolean = true,
            val enableVideo: Boolean = true,
            val cropAfter: Boolean = false,
        ) : Params {
            override fun setup(intent: Intent) {
                intent.putExtra("_media_source_type", 2)
                intent.putExtra("_enable_image", enableImage)
                intent.putExtra("_enable_video", enableVideo)
                intent.putExtra("_crop_after", cropAfter)
            }
        }

        /**
         * Unlike the other variants, title has no default here and no image, video or crop flags
         * are written.
         */
        data class Document(
            val title: String,
            val enableAudio: Boolean,
        ) : Params {
            override fun setup(intent: Intent) {
                intent.putExtra("_media_source_type", 0)
                intent.putExtra("_enable_audio", enableAudio)
                intent.putExtra("_title", title)
            }
        }

        /**
         * Only this variant can restrict selection to a single image, and an empty title is still
         * written as an extra.
         */
        data class Gallery(
            val title: String = "",
            val singleImage: Boolean = false,
            val enableImage: Boolean = true,
            val enableVideo: Boolean = true,
            val cropAfter: Boolean = false,
        ) : Params {
            override fun setup(intent: Intent) {
                intent.putExtra("_media_source_type", 1)
                intent.putExtra("_enable_image", enableImage)
                intent.putExtra("_enable_video", enableVideo)
                intent.putExtra("_single_image", singleImage)
                intent.putExtra("_crop_after", cropAfter)
                intent.putExtra("_title", title)
            }
        }
    }
}
