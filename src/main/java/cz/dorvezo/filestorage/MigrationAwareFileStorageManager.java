package cz.dorvezo.filestorage;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.util.List;

/**
 * The app's file storage, which also moves the call recordings of older versions into it.
 */
public class MigrationAwareFileStorageManager extends FileStorageManager {
    /**
     * The constructor is protected rather than private, so subclasses can still be made besides
     * the shared instance.
     */
    private static final Lazy<MigrationAwareFileStorageManager> sInstance = Lazy.of(MigrationAwareFileStorageManager::new);

    private final FilesMigration mFilesMigration = new FilesMigration();

    protected MigrationAwareFileStorageManager() {
    }

    public static MigrationAwareFileStorageManager getInstance() {
        return sInstance.get();
    }

    /**
     * @return whether recordings are kept where the user has to choose to move them from
     */
    public boolean checkUserPendingMigration() {
        return mFilesMigration.checkUserPendingMigration();
    }

    /**
     * Moves the recordings the user chose into the recordings storage, in the background.
     */
    public void migrateExternalRecordings(List<DocumentFile> pendingRecordings, MigrationListener migrationListener) {
        mFilesMigration.migrateExternalRecordings(pendingRecordings, migrationListener);
    }

    /**
     * Hears the progress of a migration while its lifecycle owner is active.
     */
    public abstract static class MigrationListener implements Observer<WorkInfo> {
        private final LifecycleOwner mLifecycleOwner;

        public MigrationListener(LifecycleOwner lifecycleOwner) {
            mLifecycleOwner = lifecycleOwner;
        }

        public LifecycleOwner getLifecycleOwner() {
            return mLifecycleOwner;
        }

        /**
         * @param percent how much of the recordings are moved
         */
        public abstract void onProgress(int percent);

        public abstract void onComplete(boolean success);

        /**
         * isFinished() is true for SUCCEEDED, FAILED and CANCELLED, so both a failure and a
         * cancellation report onComplete(false).
         */
        @Override
        public void onChanged(@NonNull WorkInfo workInfo) {
            if (workInfo.getState().isFinished()) {
                onComplete(workInfo.getState() == WorkInfo.State.SUCCEEDED);
            } else {
                // Defaults to 0 until the worker publishes PROGRESS, so onProgress(0) can arrive
                // while the work is still ENQUEUED or BLOCKED.
                onProgress(workInfo.getProgress().getInt(RecordingsMigrationWorker.PROGRESS, 0));
            }
        }
    }
}
