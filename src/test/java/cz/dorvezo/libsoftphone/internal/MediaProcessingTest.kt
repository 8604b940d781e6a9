package cz.dorvezo.libsoftphone.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.libsoftphone.media.MediaProcessorJNI
import cz.dorvezo.libsoftphone.media.data.ImageProcessingParamsJNI
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI
import cz.dorvezo.libsoftphone.media.data.MediaProcessingResultData
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/**
 * The engine has an image compressed before it sends it (media.MediaProcessorJNI, as the native side calls it):
 * the SDK's image processor scales it down and encodes it in the format asked for, off the main thread.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "cz/dorvezo/libsoftphone/SdkTestManifest.xml")
class MediaProcessingTest {

    @Before
    fun newProcess() = SdkTestApp.newProcess()

    @Test
    fun anImageToSendIsScaledDownAndEncodedAsAsked() {
        val app = EngineTestApp.start()
        EngineTestApp.idle()
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val input = MediaInfoJNI().apply { sourceDescriptor = MediaInfoJNI.SourceDescriptor().apply { path = photo.path; fileName = photo.name } }
        val params = ImageProcessingParamsJNI().apply { maxImageResolution = 100; preferredCompressFormats = "webp,jpeg" }
        var result: MediaProcessingResultData? = null

        MediaProcessorJNI::class.java.getDeclaredMethod("compressImage", MediaInfoJNI::class.java, ImageProcessingParamsJNI::class.java,
            OnMediaProcessingResult::class.java).apply { isAccessible = true }
            .invoke(null, input, params, OnMediaProcessingResult { result = it })
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (result != null) break
            Thread.sleep(10)
        }

        assertEquals(MediaProcessingResultData.Status.Success, result!!.status)
        assertEquals("photo.webp", result!!.fileName)
        val compressed = BitmapFactory.decodeFile(result!!.file.path)
        assertEquals(100 to 50, compressed.width to compressed.height)
    }
}
