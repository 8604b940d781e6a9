/*
 * Runs one recordings migration request from FilesMigration, taking the internal or external
 * branch according to the STORAGE_TYPE input. Each candidate is checked against the call or voice
 * recording name pattern and copied through FileStorageManager unless a file of that name is
 * already in the target. Its source is deleted only after the copy can be looked up again. Call
 * recordings moved from external storage also get their call history entry pointed at the new
 * path. Progress is published as a percentage through setProgressAsync and, once a privileged
 * foreground service is seen active, shown in an ongoing notification that is cancelled two
 * seconds after completion.
 */
package cz.dorvezo.filestorage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.filestorage.FilePathManager;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Moves app recordings into the storage managed by FileStorageManager.
 */
public class RecordingsMigrationWorker extends Worker {

    private static final Log LOG = new Log(RecordingsMigrationWorker.class);

    public static final String PROGRESS = "progress";
    public static final String STORAGE_TYPE = "storage_type";
    public static final String SOURCE_BASE_PATH = "source_base_path";
    public static final String TARGET_BASE_PATH = "target_base_path";
    /**
     * One fixed id, so each foreground update replaces the same notification and the final cancel
     * removes it.
     */
    private static final int NOTIFICATION_ID = 110000;
    public static final String NOTIFICATION_CHANNEL_ID = LOG.tag;
    /**
     * Call recording names are rec_, three groups of four digits, @, then two groups of six
     * digits, with a .wav extension. updateRecordingAttribute relies on this layout when it splits
     * the name.
     */
    private static final String CALL_RECORDING_NAME_FORMAT = "rec_\\d{4}_\\d{4}_\\d{4}@\\d{6}_\\d{6}\\.wav";
    /**
     * Voice recording names are rec_, eight digits, an underscore and six digits, with a .ogg
     * extension. They get no history update and are only moved.
     */
    private static final String VOICE_RECORDING_NAME_FORMAT = "rec_\\d{8}_\\d{6}\\.ogg";

    /**
     * Latches to true at the first progress update made while the privileged service is active.
     * Later updates keep refreshing the foreground notification even if that service stops.
     */
    private boolean mIsInitForeground;
    private final NotificationManager mNotificationManager;

    public RecordingsMigrationWorker(Context context, WorkerParameters params) {
        super(context, params);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from Android O on; earlier versions post the
        // notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        // Publishes 0 percent (0 of 1) as soon as the worker is constructed, before doWork runs.
        postProgress(1, 0);
    }

    private ForegroundInfo createForegroundInfo(int max, int progress, String progressText) {

        final Context appContext = getApplicationContext();

        final String title = AndroidUtil.getText("dorvezo_migration_recordings_title");
        final Notification notification = new NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(progressText)
                .setSmallIcon(R.drawable.ic_migration_black)
                .setOngoing(true)
                .setProgress(max, progress, false)
                .build();

        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }

    private void createChannel() {
        final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                AndroidUtil.getText("dorvezo_notification_channel_migration"),
                NotificationManager.IMPORTANCE_LOW);
        // Low importance with no lights, vibration, sound or badge keeps the repeated progress
        // updates silent.
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        mNotificationManager.createNotificationChannel(channel);
    }

    @Override
    public Result doWork() {
        return migrateRecordings();
    }

    private Result migrateRecordings() {
        // A missing key yields the default -1, so a request without a storage type fails at once.
        // Any value other than INTERNAL or EXTERNAL also falls through to failure.
        final int type = getInputData().getInt(STORAGE_TYPE, -1);
        if (type == -1) {
            return Result.failure();
        }

        switch (type) {
            case FileStorage.INTERNAL:
                return migrateInternalRecordings();
            case FileStorage.EXTERNAL:
                return migrateExternalRecordings();
        }

        return Result.failure();
    }

    private Result migrateInternalRecordings() {
        final String sourceBasePath = getInputData().getString(SOURCE_BASE_PATH);
        if (sourceBasePath == null) {
            return Result.failure();
        }
        final File dir = new File(sourceBasePath);
        if (dir.exists()) {
            final File[] files = dir.listFiles();
            if (files != null) {
                int processedFiles = 0;
                int countTotal = files.length;
                for (File file : files) {
                    // Entries that match neither name format count as processed but are not moved,
                    // and no progress is posted for them.
                    if (!(isAppRecordingFile(file, false) || isAppRecordingFile(file, true))) {
                        processedFiles++;
                        continue;
                    }
                    // we check if there is no recording with same filename and if not we copy it there into default storage
                    if (FileStorageManager.getInstance()
                            .getFile(file.getName(), FileStorage.RECORDINGS, FileStorage.INTERNAL) == null) {
                        // Reached only when no file of this name exists in the target yet. A
                        // failed save keeps the source and moves on to the next entry.
                        if (FileStorageManager.getInstance().save(file, FileStorage.RECORDINGS, FileStorage.INTERNAL) == null) {
                            processedFiles++;
                            postProgress(countTotal, processedFiles);
                            LOG.error("error of saving file : " + file.getName());
                            continue;
                        }
                        // the source is deleted only once the copy is present
                        if (FileStorageManager.getInstance()
                                .getFile(file.getName(), FileStorage.RECORDINGS, FileStorage.INTERNAL) != null) {
                            // The second getFile confirms the copy exists before the source is
                            // deleted. If the copy cannot be found, the original stays in place.
                            file.delete();
                        }
                        processedFiles++;
                        postProgress(countTotal, processedFiles);
                        continue;
                    }
                    // A name already present in the target is skipped, and its source is kept.
                    processedFiles++;
                }
            }
        }
        // Forces 100 percent even when nothing was moved or the directory was missing, and that
        // case still reports success.
        postProgress(1, 1);
        // the notification is cancelled after a short delay
        AndroidUtil.handler.postDelayed(() -> mNotificationManager.cancel(NOTIFICATION_ID), 2000);
        // finish migration
        return Result.success();
    }

    private Result migrateExternalRecordings() {
        // A copy is taken because the observer in FilesMigration may clear the shared list while
        // this work is running or when it finishes.
        final List<DocumentFile> mPendingRecordings = new ArrayList<>(FilesMigration.getPendingRecordings());
        // With no handed-over files the work fails. This happens, for example, when the worker
        // runs in a new process where the static list starts out empty.
        if (mPendingRecordings.isEmpty()) {
            return Result.failure();
        }
        final String targetPath = getInputData().getString(TARGET_BASE_PATH);
        if (targetPath == null) {
            return Result.failure();
        }
        // The variant is 2 when the target path contains the getExpandableRecordingPath(false)
        // path and 0 otherwise. Every lookup and save below uses this variant together with
        // category 1.
        int storageType = 0;
        if (targetPath.contains(FileStorageManager.getInstance().getExpandableRecordingPath(false))) {
            storageType = 2;
        }
        int processedFiles = 0;
        int countTotal = mPendingRecordings.size();
        for (DocumentFile recording : mPendingRecordings) {
            if (!(isAppRecordingFile(recording, false) || isAppRecordingFile(recording, true))) {
                processedFiles++;
                continue;
            }
            final String fileName = recording.getName();
            // we check if there is no recording with same filename and if not we copy it there into default storage
            if (FileStorageManager.getInstance()
                    .getFile(fileName, 1, storageType) == null) {
                // The copy is saved from the document's Uri under the same file name. On failure
                // the source is kept and no progress is posted for it.
                if (FileStorageManager.getInstance().save(recording.getUri(), fileName,
                        1, storageType) == null) {
                    processedFiles++;
                    LOG.error("error of saving file : " + fileName);
                    continue;
                }
                // Only call recordings get a history update. That update is posted to the main
                // handler, so it may run after the source has been deleted and after this loop has
                // moved on.
                if (isAppRecordingFile(recording, true)) {
                    final String newRecordingPath = FilePathManager.constructPath(targetPath, fileName);
                    updateRecordingAttribute(newRecordingPath, fileName, success -> {
                        if (!success) {
                            LOG.error("error of updating attribute file : " + fileName);
                        }
                    });
                }
                // the source is deleted only once the copy is present
                if (FileStorageManager.getInstance()
                        .getFile(fileName, 1, storageType) != null) {
                    recording.delete();
                }
                processedFiles++;
                postProgress(countTotal, processedFiles);
                continue;
            }
            processedFiles++;
        }
        // Ends at 100 percent however many files were skipped or failed, and the work still
        // reports success.
        postProgress(countTotal, countTotal);
        // the notification is cancelled after a short delay
        AndroidUtil.handler.postDelayed(() -> mNotificationManager.cancel(NOTIFICATION_ID), 2000);
        // finish migration
        return Result.success();
    }

    private void updateRecordingAttribute(String newRecordingPath, String fileName, AttributeCallback callback) {
        // Runs on the main handler. The callback receives false when the date cannot be parsed or
        // when the found event's recording path does not end with this file name; it is not called
        // at all when no event matches.
        AndroidUtil.handler.post(() -> {
            // For a name of the form rec_A_B_C@D_E, dropping the extension and the rec_ prefix and
            // splitting on _, | or @ gives five parts. Index 1 becomes the remote user pattern,
            // and indexes 3 and 4 together give the twelve digits read as yyMMddkkmmss.
            final String[] recoInfo = FileUtil.getFileNameWithoutExtension(fileName).replace("rec_", "").split
                    ("[_|@]");
            Date date = null;
            try {
                // The appended zone text feeds the z pattern letter. A ParseException leaves date
                // null, which is reported as failure just below.
                date = new SimpleDateFormat("yyMMddkkmmssz", Locale.ENGLISH)
                        .parse(recoInfo[3] + recoInfo[4] + "GMT 00:00");
            } catch (ParseException e) {
            }
            if (date == null) {
                callback.onUpdate(false);
                return;
            }
            final CallEventQuery criteria = new CallEventQuery();
            final EventPaging paging = new EventPaging();
            criteria.streamKey = StreamQuery.legacyCallHistoryStreamKey();
            criteria.withRecording = true;
            criteria.remoteUserPattern = recoInfo[1];
            criteria.newerThan = Timestamp.fromDate(date);
            // With newerThan set to the time in the name and a limit of 1, at most one legacy call
            // history event that has a recording for that remote user is returned.
            paging.order = 0;
            paging.limit = 1;
            EventFetchResult result = Instance.Events.fetch(criteria, paging);
            if (result.events.length > 0) {
                final CallEvent event = (CallEvent) result.events[0];
                final String oldRecordingPath = event.getAttribute("recording");
                // The event is accepted only when its current recording attribute ends with this
                // file name. This rejects a different call that merely falls after the recording
                // time.
                if (oldRecordingPath != null && oldRecordingPath.endsWith(fileName)) {
                    event.updateRecordingFilePath(newRecordingPath);
                    callback.onUpdate(true);
                } else {
                    callback.onUpdate(false);
                }
            }
        });
    }

    /**
     * Checks if given file is one of our recordings
     *
     * @param file file to check
     * @param isCallRecording whether to match the call recording name format
     * @return true if the file is recording
     */
    private boolean isAppRecordingFile(DocumentFile file, boolean isCallRecording) {
        if (!file.isFile()) {
            return false;
        }
        // This variant judges the file by the provider's MIME type, while the File variant below
        // judges it by the file name through FileUtil.
        if (MediaType.fromMimeType(file.getType()) != MediaType.AUDIO) {
            return false;
        }
        return file.getName().matches(isCallRecording ? CALL_RECORDING_NAME_FORMAT : VOICE_RECORDING_NAME_FORMAT);
    }

    /**
     * Checks if given file is one of our recordings
     *
     * @param file file to check
     * @param isCallRecording whether to match the call recording name format
     * @return true if the file is recording
     */
    private boolean isAppRecordingFile(File file, boolean isCallRecording) {
        if (!file.isFile()) {
            return false;
        }
        if (FileUtil.getMediaType(file.getName()) != MediaType.AUDIO) {
            return false;
        }
        return file.getName().matches(isCallRecording ? CALL_RECORDING_NAME_FORMAT : VOICE_RECORDING_NAME_FORMAT);
    }

    private void postProgress(int max, int progress) {
        // A zero maximum would divide by zero, so such a call is ignored.
        if (max == 0) {
            return;
        }

        // The percentage is truncated: 2 of 3 gives 66.67 and is stored as 66.
        final Data progressData = new Data.Builder().putInt(PROGRESS, (int) (progress / (float) max * 100f)).build();
        setProgressAsync(progressData);
        // once the foreground notification is started, it keeps being updated
        if (mIsInitForeground || isPrivilegedActive()) {
            mIsInitForeground = true;
            // The progress bar shows the raw counts, and the text shows the same truncated
            // percentage followed by a percent sign.
            setForegroundAsync(createForegroundInfo(max, progress,
                    (int) (progress / (float) max * 100f) + " %"));
        }
    }

    /**
     * @return whether the process runs a privileged foreground service; PrivilegedManager is asked on the
     * main thread, which it requires, while the worker runs on its own
     */
    private static boolean isPrivilegedActive() {
        final FutureTask<Boolean> task = new FutureTask<>(() -> PrivilegedManager.getInstance().isActive());
        // On the main thread the task runs inline, since posting it there and then waiting in get
        // would block the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            AndroidUtil.handler.post(task);
        }
        try {
            // Blocks the worker thread until the main thread has run the task. An interrupt or an
            // exception from isActive yields false, and the notification then stays off.
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }
    }

    /**
     * Callback for legacy recordings metadata update
     */
    private interface AttributeCallback {
        void onUpdate(boolean isSuccess);
    }
}
