/*
 * Observes the audio mode on API 31 and later by wrapping the AudioManager mode-change listener in
 * a LiveData, so the system listener is registered only while the LiveData has an active observer.
 * startListening attaches a forever observer that logs and forwards each mode to the consumer.
 * Disposing the returned value removes that observer, and onInactive unregisters the system
 * listener once no observers remain.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;

import java.util.function.Consumer;

@RequiresApi(Build.VERSION_CODES.S)
public class AudioModeObserverApi31Impl extends AudioModeObserverApiBase {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioModeObserverApi31Impl.class);

    private final LiveData<AudioMode> mAudioModeLiveData;

    public AudioModeObserverApi31Impl(@NonNull AudioManager audioManager) {
        super(audioManager);
        mAudioModeLiveData =
                new LiveData<AudioMode>() {
                    // Held in a field so that onInactive removes the same listener instance that
                    // onActive registered.
                    private final AudioManager.OnModeChangedListener mOnModeChangedListener =
                            (mode) -> postValue(AudioMode.fromValue(mode));

                    @Override
                    protected void onActive() {
                        LOG.info("Starting audio mode observer");
                        // the mode may have changed while no one observed
                        setValue(AudioMode.fromValue(audioManager.getMode()));
                        audioManager.addOnModeChangedListener(
                                AndroidUtil.getContext().getMainExecutor(), mOnModeChangedListener);
                    }

                    @Override
                    protected void onInactive() {
                        LOG.info("Stopping audio mode observer");
                        audioManager.removeOnModeChangedListener(mOnModeChangedListener);
                    }
                };
    }

    @Override
    protected Disposable startListening(@NonNull Consumer<AudioMode> consumer) {
        final Observer<AudioMode> observer =
                (mode) -> {
                    LOG.info("Audio mode changed to %s", mode);
                    consumer.accept(mode);
                };
        // No lifecycle owner is involved, so the observer stays attached until the returned
        // Disposable removes it.
        mAudioModeLiveData.observeForever(observer);

        return Disposable.fromRunnable(() -> mAudioModeLiveData.removeObserver(observer));
    }
}
