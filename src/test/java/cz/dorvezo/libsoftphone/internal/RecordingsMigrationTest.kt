package cz.dorvezo.libsoftphone.internal

import android.app.Application
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.Configuration
import androidx.work.WorkManager
import cz.dorvezo.filestorage.MigrationAwareFileStorageManager
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.libsoftphone.filestorage.FileStorage
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/**
 * The recordings the user picks in the welcome wizard's migration step move into the recordings storage in a
 * WorkManager job (filestorage.RecordingsMigrationWorker) that reports its progress to the step.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/libsoftphone/SdkTestManifest.xml")
class RecordingsMigrationTest {

    @Before
    fun newProcess() = SdkTestApp.newProcess()

    @Test
    fun theChosenRecordingsMoveIntoTheRecordingsStorage() {
        val app = EngineTestApp.start()
        EngineTestApp.idle()
        // what the start-up initializer of the app's manifest does (Robolectric names its process differently)
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg")
        val folder = File(app.cacheDir, "old recordings").apply { mkdirs() }
        val recording = File(folder, "rec_20240102_101010.ogg").apply { writeText("voice") }
        val other = File(folder, "notes.ogg").apply { writeText("not ours") }
        val step = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        var completed: Boolean? = null

        MigrationAwareFileStorageManager.getInstance().migrateExternalRecordings(listOf(recording, other).map { DocumentFile.fromFile(it) },
            object : MigrationAwareFileStorageManager.MigrationListener(step) {
                override fun onProgress(percent: Int) {}
                override fun onComplete(success: Boolean) { completed = success }
            })
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (completed != null) break
            Thread.sleep(10)
        }

        assertEquals(true, completed)
        assertEquals("voice", FileStorageManager.getInstance().getFile(recording.name, FileStorage.RECORDINGS, FileStorage.INTERNAL).readText())
        assertFalse(recording.exists())
        assertTrue(other.exists())
    }
}
