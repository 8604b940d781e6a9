package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * This class is responsible for watching audio mode changes and notifying a single {@link Listener}
 * with the observations. Only one set operation can be being observed at once.
 */
public abstract class AudioModeObserverApiBase {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioModeObserverApiBase.class);

    private final AudioManager mAudioManager;
    private final Object mPostToken = new Object();
    private Disposable mListening = Disposable.disposed();

    public AudioModeObserverApiBase(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * Waits for the audio mode to change, returns either success or failure using the given
     * callbacks.
     *
     * @param timeoutMillis the time to wait for the mode to change before reporting failure
     * @param callback the listener to report success or failure to
     */
    public void waitForModeSwitch(long timeoutMillis, @NonNull Listener callback) {
        LOG.info("Waiting for audio mode switch");
        final AtomicReference<Disposable> disposableRef =
                new AtomicReference<>(Disposable.disposed());

        mListening.dispose();
        AndroidUtil.handler.removeCallbacksAndMessages(mPostToken);
        AndroidUtil.handler.postAtTime(
                () -> {
                    LOG.info("Audio mode switch timeout");
                    disposableRef.get().dispose();
                    tearDown();
                    callback.onAudioModeSwitchTimeout();
                },
                mPostToken,
                SystemClock.uptimeMillis() + timeoutMillis);

        disposableRef.set(
                startListening(
                        (newMode) -> {
                            LOG.debug("Audio mode changed to %s", newMode);
                            boolean result = callback.onAudioModeSwitchDetected(newMode);
                            if (result) {
                                disposableRef.get().dispose();
                                tearDown();
                            }
                        }));
        mListening = disposableRef.get();
    }

    /**
     * Stops the implementation from listening for audio mode changes and removes all callbacks
     * related to said listening.
     */
    protected void tearDown() {
        LOG.info("Tearing down audio mode observer");
        mListening.dispose();
        AndroidUtil.handler.removeCallbacksAndMessages(mPostToken);
    }

    /**
     * Starts listening for audio mode changes.
     *
     * <p><b>IMPORTANT:</b> Implementations of this method need to make sure that the {@link
     * Listener}'s update callbacks are called on the main thread.
     */
    protected abstract Disposable startListening(@NonNull Consumer<AudioMode> consumer);

    /** Receives updates related to a mode switch. */
    public interface Listener {
        /**
         * Audio mode was detected
         *
         * @param mode audio mode that was detected
         * @return true if this mode is handled and the operation is finished, false otherwise
         */
        boolean onAudioModeSwitchDetected(@NonNull AudioMode mode);

        /**
         * Audio mode which is now in effect was not what was expected. After this method is called,
         * this interface will change to an invalid state.
         */
        void onAudioModeSwitchTimeout();
    }
}
