/*
 * Records voice messages for the message screen. It requests audio and storage permissions and
 * records into a timestamped cache file through the shared recording engine. On stop it saves that
 * file and passes the resulting Uri to every listener. Recording state is read from the engine
 * itself, while mIsRecording only mirrors it for observers. A recording still running at
 * ON_DESTROY is stopped and saved the same way.
 */
package cz.dorvezo.softphone.message.mvxview;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.camera.CameraFileNameFormatter;
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.util.ToastUtil;

import java.io.File;
import java.time.Instant;

public class VoiceRecorderPresenter extends BaseObservablePresenterMvx<VoiceRecorderPresenter.Listener> {
    /**
     * Starts as false. It becomes true only after the engine confirms a start, and false again on
     * a failed start, denied permission or stop.
     */
    private final MutableLiveData<Boolean> mIsRecording = new MutableLiveData<>(false);
    private final Permission mRecorderPermission = Permission.fromStrings(RECORD_AUDIO,
            READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);

    public VoiceRecorderPresenter(@NonNull LifecycleOwner lifecycleOwner) {
        super(lifecycleOwner);
    }

    public interface Listener {
        void onRecordingComplete(Uri uri);
    }

    /**
     * Cache file of the current or last recording. startVoiceRecording writes it, and
     * stopVoiceRecording reads it, running only while the engine reports a recording.
     */
    private File mTempRecordingFile;

    @Override
    public void onLifecycleEvent(@NonNull LifecycleOwner owner, Lifecycle.Event event) {
        if (event.equals(Lifecycle.Event.ON_DESTROY))
            stopVoiceRecording();
    }

    public boolean isVoiceRecording() {
        return Instance.Recording.isRecording();
    }

    public LiveData<Boolean> getIsVoiceRecording() {
        return mIsRecording;
    }

    public void startVoiceRecording() {
        if (isVoiceRecording())
            return;

        if (!mRecorderPermission.isGranted()) {
            // The callback calls startVoiceRecording again once every permission is granted, so
            // the second pass reaches the file and engine setup. A denial resets the flag and
            // shows a toast instead.
            mRecorderPermission.request(aggregatePermissionResult -> {
                if (!aggregatePermissionResult.allGranted()) {
                    mIsRecording.setValue(false);
                    ToastUtil.longToast(R.string.missing_permission);
                    return;
                }
                if (mRecorderPermission.isGranted())
                    startVoiceRecording();
            });
            return;
        }

        FileStorage fileStorageManager = FileStorageManager.getInstance();
        // The file name is built from the current time plus .ogg, the container for the opus codec
        // requested from the engine below.
        String filename = CameraFileNameFormatter.getCapturedRecordingName(Instant.now()) + ".ogg";
        mTempRecordingFile = fileStorageManager.createCacheFile(filename);
        mTempRecordingFile.deleteOnExit();

        if (Instance.Recording.start(mTempRecordingFile, "opus")) {
            mIsRecording.setValue(true);
            // Playback through RecordingPlayer is stopped once recording begins. On a failed
            // start, listeners receive a null Uri instead.
            getService(RecordingPlayer.class).stop(false);
        } else {
            mIsRecording.setValue(false);
            for (Listener listener : getListeners()) {
                listener.onRecordingComplete(null);
            }
        }
    }

    public void stopVoiceRecording() {
        if (!isVoiceRecording())
            return;

        String responseName = Instance.preferences.recordingStorage.get();
        int flags = 0;

        // internal recording storage uses save flag 2
        if (responseName.contains("recording(internal)"))
            flags |= 2;

        // The engine is stopped before save() so the file is complete when it is stored. The Uri
        // returned by save() is what listeners receive.
        Instance.Recording.stop();
        Uri uri = FileStorageManager.getInstance().save(mTempRecordingFile, 1, flags);
        mIsRecording.setValue(false);

        for (Listener listener : getListeners()) {
            listener.onRecordingComplete(uri);
        }
    }
}
