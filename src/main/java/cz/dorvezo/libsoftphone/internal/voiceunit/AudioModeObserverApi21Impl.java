/*
 * Detects audio mode changes on older Android versions by reading AudioManager.getMode every 150
 * ms on the shared handler. A mode is passed to the consumer only when it differs from the
 * previous reading. startListening begins the poll loop, and its Disposable stops the loop by
 * clearing mRunning and removing every callback posted with this instance's token.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;

import java.util.function.Consumer;

public class AudioModeObserverApi21Impl extends AudioModeObserverApiBase {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioModeObserverApi21Impl.class);

    private static final int POLLING_INTERVAL_MILLIS = 150;
    /**
     * Token for every poll posted by this instance, letting the Disposable remove pending polls
     * without touching other handler work.
     */
    private final Object mPostToken = new Object();
    private boolean mRunning = false;
    private boolean mScheduled = false;
    /**
     * Not reset when listening stops, so a new session reports its first reading only if it
     * differs from the last reading of the previous session; a wait begun while the mode stays
     * Normal hears nothing until the mode changes.
     */
    private AudioMode mCurrentAudioMode = AudioMode.Invalid;

    public AudioModeObserverApi21Impl(@NonNull AudioManager audioManager) {
        super(audioManager);
    }

    @Override
    protected Disposable startListening(@NonNull Consumer<AudioMode> consumer) {
        LOG.info("Starting audio mode observer");
        mRunning = true;
        schedule(consumer);
        return Disposable.fromRunnable(
                () -> {
                    LOG.info("Stopping audio mode observer");
                    mRunning = false;
                    AndroidUtil.handler.removeCallbacksAndMessages(mPostToken);
                    // Cleared because the removed poll will never run to clear it, and schedule
                    // would otherwise refuse to post again on the next start.
                    mScheduled = false;
                });
    }

    private void schedule(@NonNull Consumer<AudioMode> consumer) {
        if (!mRunning) {
            return;
        }

        if (mScheduled) {
            return;
        }

        AndroidUtil.handler.postAtTime(
                () -> {
                    // Cleared first so the schedule call at the end of this poll can post the next
                    // one.
                    mScheduled = false;
                    AudioMode mode;
                    try {
                        mode = AudioMode.fromValue(getAudioManager().getMode());
                        LOG.debug("Audio mode: " + mode);
                    } catch (Exception e) {
                        // A failed read counts as Invalid, which is reported as a change when the
                        // previous reading was a real mode.
                        mode = AudioMode.Invalid;
                        LOG.warning("Failed to get audio mode %s", e);
                    }

                    if (mode != mCurrentAudioMode) {
                        LOG.debug(
                                "Audio mode changed from %s to %s", mCurrentAudioMode, mode);
                        consumer.accept(mode);
                    }

                    mCurrentAudioMode = mode;
                    schedule(consumer);
                },
                mPostToken,
                SystemClock.uptimeMillis() + POLLING_INTERVAL_MILLIS);
        mScheduled = true;
    }
}
