/*
 * Exercises the move of recordings kept outside the app into its recordings storage. The first
 * test calls `MigrationAwareFileStorageManager` directly and the second goes through the welcome
 * wizard's migration step. Both start a provisioned app and must initialize WorkManager themselves
 * before any work is enqueued. Progress and completion reach a `MigrationListener` bound to a
 * lifecycle owner. The first test checks which files move and which stay. The second feeds the
 * wizard a tree URI answered by the `OldFolder` provider, recreates the wizard mid-move and waits
 * until no job is enqueued or running.
 */
package cz.dorvezo.libsoftphone.internal

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import cz.dorvezo.filestorage.MigrationAwareFileStorageManager
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.RemoteSide
import cz.dorvezo.libsoftphone.filestorage.FileStorage
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.media.SAFContracts
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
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
        // Robolectric's MIME map starts empty, so the ogg type is registered before the files are
        // wrapped as documents.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg")
        val folder = File(app.cacheDir, "old recordings").apply { mkdirs() }
        val recording = File(folder, "rec_20240102_101010.ogg").apply { writeText("voice") }
        // Same extension as the recording but a name not in the recording form; it must stay where
        // it is.
        val other = File(folder, "notes.ogg").apply { writeText("not ours") }
        // A hand-built owner already in RESUMED stands in for the wizard step, so the listener has
        // an active owner without a real activity.
        val step = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        // Stays null until `onComplete` runs; the wait below ends on either outcome and the
        // assertion then demands true.
        var completed: Boolean? = null

        MigrationAwareFileStorageManager.getInstance().migrateExternalRecordings(listOf(recording, other).map { DocumentFile.fromFile(it) },
            object : MigrationAwareFileStorageManager.MigrationListener(step) {
                override fun onProgress(percent: Int) {}
                override fun onComplete(success: Boolean) { completed = success }
            })
        AppStart.idleUntil { completed != null }

        assertEquals(true, completed)
        // The moved copy is looked up by the source's name in internal recordings storage and must
        // keep its content.
        assertEquals("voice", FileStorageManager.getInstance().getFile(recording.name, FileStorage.RECORDINGS, FileStorage.INTERNAL).readText())
        // The matching source is removed after the move, while the non-matching file is untouched.
        assertFalse(recording.exists())
        assertTrue(other.exists())
    }

    @Test
    fun theWizardTurnedWhileTheChosenRecordingsMoveGoesOnHome() {
        // Inserted right before provCode in the standard provisioning, this sets the wizard's
        // initial steps to Migration.
        val steps = "<initialWizardSteps>Migration</initialWizardSteps><provCode>"
        val app = AppStart.startProvisioned(AppStart.PROVISIONING.replace("<provCode>", steps))
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
        // an older version kept the recording of a call in a folder of the user's
        RemoteSide.hangup(RemoteSide.call("work", "sip:+420111@sip.example.com", false).apply { setAttribute("recording", "rec.ogg") })
        Instance.preferences.recordingStorage.set(File(app.cacheDir, "old recordings").path)
        // Registers `OldFolder` under the shared documents authority, so the tree URI handed to
        // the wizard below resolves through it.
        Robolectric.setupContentProvider(OldFolder::class.java, SAFContracts.SHARED_DOCUMENTS_AUTHORITY)
        WelcomeWizardActivity.getWizardDoneFile(app).delete()
        val wizard = AppStart.launch(Intent(app, WelcomeWizardActivity::class.java))
        // Next asks for confirmation; its positive button leads to the folder picker, whose
        // request the result below answers.
        wizard.findViewById<Button>(cz.dorvezo.gui.R.id.next).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppStart.idle()
        // the user picks the old folder; the step shows the move's progress
        shadowOf(wizard).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri(SAFContracts.SHARED_DOCUMENTS_AUTHORITY, "primary:old")))
        // The progress layout shows once the picked folder arrives, that is, once the move has
        // started.
        assertTrue(wizard.findViewById<View>(cz.dorvezo.gui.softphone.R.id.migration_progress_layout).isShown)
        // turned then, the wizard goes on past the step, the move going on in the background
        assertTrue(AppStart.recreate(wizard).isFinishing)
        assertTrue(AppStart.follow() is HomeActivity)
        // Ends only when WorkManager has no enqueued or running work, so the job runs to its end
        // after the wizard is gone.
        AppStart.idleUntil { WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get().isEmpty() }
    }

    /** The old folder the system's picker shows, with one recording. */
    class OldFolder : ContentProvider() {
        override fun onCreate() = true
        /**
         * Always one row, with every requested column holding the same file name, so the folder
         * lists one document; projection must not be null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(projection!!.map { "rec_20240102_101010.ogg" }) }
        override fun getType(uri: Uri) = "audio/ogg"
        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
