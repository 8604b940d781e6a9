/*
 * Keeps the startup lifecycle State in a private file as a Java-serialized enum. A failed save is
 * logged and ignored. A failed load is logged and gives Morula.
 */
package cz.dorvezo.startup

import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.filestorage.FileStorage
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class StartupLifecycleStorage {
    /**
     * The Result is returned to the caller and the failure is never rethrown.
     */
    fun saveState(state: StartupLifecycle.State) = runCatching {
        ObjectOutputStream(getSavedStateFile().outputStream()).use { it.writeObject(state) }
    }.onFailure {
        LOG.error("Failed to save startup lifecycle state : $state, $it")
    }

    /**
     * A missing file, a corrupt stream or a cast failure all end up as Morula.
     */
    fun loadState(): StartupLifecycle.State = runCatching {
        ObjectInputStream(getSavedStateFile().inputStream()).use { it.readObject() as StartupLifecycle.State }
    }.onFailure {
        LOG.error("Failed to read startup lifecycle state: $it")
    }.getOrDefault(StartupLifecycle.State.Morula)

    /**
     * Uses an existing file from BACKUP or INTERNAL storage, or else creates a private BACKUP
     * file. A newly created empty file makes loadState fail with EOF and return Morula.
     */
    private fun getSavedStateFile(): File = with(FileStorageManager.getInstance()) {
        val file = getFile(STATE_FILE_NAME, FileStorage.BACKUP, FileStorage.INTERNAL)
        file ?: createPrivateFile(STATE_FILE_NAME, FileStorage.BACKUP)!!
    }

    private companion object {
        @Deprecated("Testing only")
        const val STATE_FILE_NAME = "startup_lifecycle_state.ser"
        @Deprecated("Testing only")
        val LOG: Log = Embryo.createLog(StartupLifecycleStorage::class.java)
    }
}
