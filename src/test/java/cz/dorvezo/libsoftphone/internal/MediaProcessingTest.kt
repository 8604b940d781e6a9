/*
 * Checks the engine's image compression path from end to end. A 400 by 200 PNG is written to the
 * app's cache and described in a MediaInfoJNI, with a size cap of 100 and a list of preferred
 * formats. The test hands it to MediaProcessorJNI's compressImage by reflection, the way the
 * native side reaches it. The result comes back through the OnMediaProcessingResult callback off
 * the main thread, so the test idles the app until the callback has set the result and only then
 * asserts.
 */
package cz.dorvezo.libsoftphone.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.media.MediaProcessorJNI
import cz.dorvezo.libsoftphone.media.data.ImageProcessingParamsJNI
import cz.dorvezo.libsoftphone.media.data.MediaInfoJNI
import cz.dorvezo.libsoftphone.media.data.MediaProcessingResultData
import cz.dorvezo.libsoftphone.media.data.OnMediaProcessingResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The engine has an image compressed before it sends it (media.MediaProcessorJNI, as the native side calls it):
 * the SDK's image processor scales it down and encodes it in the format asked for, off the main thread.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaProcessingTest {

    @Test
    fun anImageToSendIsScaledDownAndEncodedAsAsked() {
        val app = AppStart.startProvisioned(AppStart.PROVISIONING)
        val photo = File(app.cacheDir, "photo.png")
        // A blank ARGB bitmap encoded as PNG at quality 100; only its 2:1 shape matters, for the
        // size check at the end.
        photo.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val input = MediaInfoJNI().apply { sourceDescriptor = MediaInfoJNI.SourceDescriptor().apply { path = photo.path; fileName = photo.name } }
        val params = ImageProcessingParamsJNI().apply { maxImageResolution = 100; preferredCompressFormats = "webp,jpeg" }
        var result: MediaProcessingResultData? = null

        // compressImage is not public, so it is looked up by its exact parameter types and made
        // accessible; invoke gets null as its receiver, which Java reflection accepts only for a
        // static method.
        MediaProcessorJNI::class.java.getDeclaredMethod("compressImage", MediaInfoJNI::class.java, ImageProcessingParamsJNI::class.java,
            OnMediaProcessingResult::class.java).apply { isAccessible = true }
            .invoke(null, input, params, OnMediaProcessingResult { result = it })
        AppStart.idleUntil { result != null }

        assertEquals(MediaProcessingResultData.Status.Success, result!!.status)
        // webp comes first in the preference list, so the output keeps the input's base name with
        // that extension.
        assertEquals("photo.webp", result!!.fileName)
        val compressed = BitmapFactory.decodeFile(result!!.file.path)
        // Scaling 400 by 200 by 100/400 gives 100 by 50, so the larger side is held to
        // maxImageResolution and the aspect ratio is kept.
        assertEquals(100 to 50, compressed.width to compressed.height)
    }
}
