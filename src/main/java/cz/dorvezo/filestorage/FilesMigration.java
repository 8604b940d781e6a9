/*
 * Schedules and tracks the moving of call and voice recordings into the app's file storage through
 * WorkManager. Internal legacy files sit in one fixed directory under the app's files dir, and
 * that directory is passed to RecordingsMigrationWorker as a path string. External DocumentFiles
 * are not a type work Data can carry, so they go into a static list that the worker reads in the
 * same process. Both kinds are enqueued under one unique work name, so they run one after another.
 * A shared observer, registered once per batch, empties the static list when external work
 * finishes and unregisters itself once every tagged request has finished.
 */
package cz.dorvezo.filestorage;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.filestorage.FilePathManager;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.util.ApplicationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FilesMigration {

    private static final String RECORDINGS_MIGRATION_WORK_NAME = "recordings_migration";
    private static final String RECORDINGS_MIGRATION_WORK_EXTERNAL = "recordings_migration_external";
    private static final String RECORDINGS_MIGRATION_WORK_INTERNAL = "recordings_migration_internal";
    /**
     * Resolved once, when the class loads, from the app context. It is both the directory
     * migrateInternalLegacyFiles inspects and the SOURCE_BASE_PATH given to the worker.
     */
    private static final String LEGACY_RECORDINGS_PATH = FilePathManager.constructPath(
            AndroidUtil.getContext().getFilesDir().getAbsolutePath(), ApplicationUtil.getApplicationName(),
            "recordings");
    /**
     * Matches work that carries either migration tag. Both the live observer and the blocking
     * isMigrationInProgress lookup use it, so both see internal and external requests.
     */
    private final WorkQuery mWorkQuery = WorkQuery.Builder.fromTags(
            Arrays.asList(RECORDINGS_MIGRATION_WORK_EXTERNAL, RECORDINGS_MIGRATION_WORK_INTERNAL)).build();

    // recordings handed over to the external migration worker
    static volatile List<DocumentFile> sPendingRecordings = new ArrayList<>();

    /**
     * True while the observer from initWorkObserver is registered. That observer resets it once
     * all tagged work has finished, so the next migration registers a fresh observer.
     */
    private boolean mIsWorkObserved;

    /**
     * The worker copies this list before iterating, because the observer in initWorkObserver may
     * clear it as soon as the external work finishes.
     */
    static synchronized List<DocumentFile> getPendingRecordings() {
        return sPendingRecordings;
    }

    void clearPendingRecordings() {
        sPendingRecordings.clear();
    }

    /*
     * Registers a listener for workInfos in order to trigger cleanup stuff,
     * after migrations are finished.
     */
    private void initWorkObserver() {
        if (mIsWorkObserved) {
            return; // the observer is registered just once
        }
        mIsWorkObserved = true;
        final WorkManager workManager = WorkManager.getInstance(AndroidUtil.getContext());
        // Finished records are pruned so they stop counting toward the all-finished check in the
        // observer below.
        workManager.pruneWork(); // clear finished work
        final LiveData<List<WorkInfo>> workInfos = workManager.getWorkInfosLiveData(mWorkQuery);
        workInfos.observeForever(new Observer<List<WorkInfo>>() {

            boolean isAllDone;

            @Override
            public void onChanged(List<WorkInfo> workInfo) {
                // An empty list returns without changing anything, so the observer stays
                // registered instead of treating the batch as done.
                if (workInfo == null || workInfo.isEmpty()) {
                    return;
                }
                isAllDone = true;
                for (WorkInfo info : workInfo) {
                    // Any finished external request clears the handed-over files, whether it
                    // succeeded, failed or was cancelled. A single unfinished request of either
                    // tag keeps the observer alive.
                    if (info.getState().isFinished()) {
                        if (info.getTags().contains(RECORDINGS_MIGRATION_WORK_EXTERNAL)) {
                            // once external migration is finished we delete pending uris
                            clearPendingRecordings();
                        }
                    } else {
                        isAllDone = false;
                    }
                }
                // Once all migrations are finished we remove observer
                if (isAllDone) {
                    workInfos.removeObserver(this);
                    mIsWorkObserved = false;
                }
            }
        });
    }

    /**
     * Checks if the user used internal storage for recordings and migrates them if so
     */
    public void migrateInternalLegacyFiles() {
        final File recordingsDir = new File(LEGACY_RECORDINGS_PATH);
        // listFiles returns null when the directory is missing or unreadable, so a non-null,
        // non-empty result means at least one entry exists. Entries that are not recordings are
        // filtered out later by the worker.
        if (recordingsDir.listFiles() != null && recordingsDir.listFiles().length > 0) {
            FilesMigration.this.migrateInternalRecordings();
        }
    }

    public boolean isMigrationInProgress(String tag) {
        boolean isMigrationInProgress = false;
        WorkManager workManager = WorkManager.getInstance(AndroidUtil.getContext());
        List<WorkInfo> workInfo = null;
        try {
            // Blocks until WorkManager answers. Any failure of the lookup leaves workInfo null,
            // and the method then reports that no migration is in progress.
            workInfo = workManager.getWorkInfos(mWorkQuery).get();
        } catch (Exception e) {
        }
        if (workInfo != null && !workInfo.isEmpty()) {
            for (WorkInfo info : workInfo) {
                if (!info.getState().isFinished()) {
                    // With a null tag, any unfinished migration counts. With a tag, only
                    // unfinished work carrying that tag counts, so a running internal migration
                    // does not stop an external one from being enqueued.
                    if (tag != null && !info.getTags().contains(tag)) {
                        //not our migration, move on
                        continue;
                    }
                    isMigrationInProgress = true;
                    break;
                }
            }
        }

        return isMigrationInProgress;
    }

    /**
     * Checks pre-conditions for migration of recordings on Android.
     *
     * @return true if a migration should be started
     */
    public boolean checkUserPendingMigration() {
        String recordingPath = Instance.preferences.recordingStorage.get();
        // The path counts as already set when it contains either form returned by
        // getExpandableRecordingPath. Only otherwise is the call history consulted.
        if (!recordingPath.contains(
                FileStorageManager.getInstance().getExpandableRecordingPath(true)) && // if our preference is not set to the default path
                !recordingPath.contains(
                        FileStorageManager.getInstance().getExpandableRecordingPath(false)) /* nor expandable folder */) {
            // and if we have any history records with files
            // migration should be done
            final CallEventQuery criteria = new CallEventQuery();
            final EventPaging paging = new EventPaging();
            criteria.withRecording = true;
            // Only totalCount is needed, so a single event is fetched.
            paging.limit = 1;
            EventFetchResult result = Instance.Events.fetch(criteria, paging);
            if (result.totalCount > 0) {
                return true;
            } else {
                // no recordings in history, we set just default path
                Instance.preferences.recordingStorage.reset();
                Instance.preferences.recordingStorage.set(
                        FileStorageManager.getInstance().getExpandableRecordingPath(true));
            }
        }
        return false;
    }

    private void migrateInternalRecordings() {
        if (isMigrationInProgress(RECORDINGS_MIGRATION_WORK_INTERNAL)) {
            return;
        }
        initWorkObserver();
        final WorkManager workManager = WorkManager.getInstance(AndroidUtil.getContext());
        final Data data = new Data.Builder()
                .putInt(RecordingsMigrationWorker.STORAGE_TYPE, FileStorage.INTERNAL)
                .putString(RecordingsMigrationWorker.SOURCE_BASE_PATH, LEGACY_RECORDINGS_PATH)
                .build();
        final OneTimeWorkRequest migrationInternalWorkRequest = new OneTimeWorkRequest.Builder(
                RecordingsMigrationWorker.class)
                .addTag(RECORDINGS_MIGRATION_WORK_INTERNAL)
                .setInputData(data)
                .build();

        // Internal and external requests share this unique name. APPEND_OR_REPLACE queues the new
        // request after any unfinished one, and starts a fresh chain if the previous one failed or
        // was cancelled.
        workManager.enqueueUniqueWork(RECORDINGS_MIGRATION_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE,
                migrationInternalWorkRequest);
    }

    public void migrateExternalRecordings(List<DocumentFile> pendingRecordings,
                                          MigrationAwareFileStorageManager.MigrationListener migrationListener) {
        if (isMigrationInProgress(RECORDINGS_MIGRATION_WORK_EXTERNAL)) {
            return;
        }
        initWorkObserver();
        // Files from an earlier call are dropped, so the worker processes only this batch. This
        // has to happen before enqueueing, because the worker reads the list when it runs.
        clearPendingRecordings();
        // hand the files over to the worker
        sPendingRecordings.addAll(pendingRecordings);
        // The current preference is the destination. The worker uses it to pick the storage
        // variant and to build the new path stored in the call history.
        final String targetPath = Instance.preferences.recordingStorage.get();
        final WorkManager workManager = WorkManager.getInstance(AndroidUtil.getContext());
        final Data data = new Data.Builder()
                .putInt(RecordingsMigrationWorker.STORAGE_TYPE, FileStorage.EXTERNAL)
                .putString(RecordingsMigrationWorker.TARGET_BASE_PATH, targetPath)
                .build();

        final OneTimeWorkRequest migrationExternalWorkRequest = new OneTimeWorkRequest.Builder(
                RecordingsMigrationWorker.class)
                .addTag(RECORDINGS_MIGRATION_WORK_EXTERNAL)
                .setInputData(data)
                .build();

        workManager.enqueueUniqueWork(RECORDINGS_MIGRATION_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE,
                migrationExternalWorkRequest);

        if (migrationListener != null) {
            // The listener follows only this request, by its id. Through its lifecycle owner it
            // stops receiving updates once that owner is destroyed.
            LiveData<WorkInfo> work = workManager.getWorkInfoByIdLiveData(migrationExternalWorkRequest.getId());
            work.observe(migrationListener.getLifecycleOwner(), migrationListener);
        }
    }

}
