/*
 * Runs the recordings migration through MigrationAwareFileStorageManager and checks where each
 * picked file ends up. WorkManager is initialized by hand first, because the migration runs as a
 * WorkManager job. The ogg MIME mapping is added so the picked files report an audio type. The
 * listener is bound to a lifecycle owner held in RESUMED, as an open wizard step would be, and the
 * test idles until onComplete has set its result.
 */
package cz.dorvezo.libsoftphone.internal

import android.app.Application
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.Configuration
import androidx.work.WorkManager
import cz.dorvezo.filestorage.MigrationAwareFileStorageManager
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.filestorage.FileStorage
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The recordings the user picks in the welcome wizard's migration step move into the recordings storage in a
 * WorkManager job (filestorage.RecordingsMigrationWorker) that reports its progress to the step.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingsMigrationTest {

    @Test
    fun theChosenRecordingsMoveIntoTheRecordingsStorage() {
        val app = AppStart.startProvisioned(AppStart.PROVISIONING)
        // what the start-up initializer of the app's manifest does (Robolectric names its process differently)
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
        // Robolectric's MimeTypeMap holds no mapping until one is added, and DocumentFile.fromFile
        // takes a file's type from its extension through it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg")
        val folder = File(app.cacheDir, "old recordings").apply { mkdirs() }
        val recording = File(folder, "rec_20240102_101010.ogg").apply { writeText("voice") }
        // Same folder and extension as the recording but not named like one; the test expects it
        // to be left where it is.
        val other = File(folder, "notes.ogg").apply { writeText("not ours") }
        val step = object : LifecycleOwner {
            // The registry starts out RESUMED, so the listener's owner counts as active from the
            // first callback.
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        var completed: Boolean? = null

        MigrationAwareFileStorageManager.getInstance().migrateExternalRecordings(listOf(recording, other).map { DocumentFile.fromFile(it) },
            object : MigrationAwareFileStorageManager.MigrationListener(step) {
                override fun onProgress(percent: Int) {}
                override fun onComplete(success: Boolean) { completed = success }
            })
        // The job reports away from the test's thread, so idling goes on until onComplete has run,
        // whether it reports success or not.
        AppStart.idleUntil { completed != null }

        assertEquals(true, completed)
        // The moved file keeps its name in the internal recordings storage and its content is
        // unchanged.
        assertEquals("voice", FileStorageManager.getInstance().getFile(recording.name, FileStorage.RECORDINGS, FileStorage.INTERNAL).readText())
        // Moved, not copied: the source file is gone, while notes.ogg below is still there.
        assertFalse(recording.exists())
        assertTrue(other.exists())
    }
}
