/*
 * Turns native requests for an audio mode into AudioManager mode changes and reports the outcome
 * through the @JNI success and failure methods. setMode first arms a wait on the observer chosen
 * in onCreate. It then decides whether to write the mode itself, leave it blocked by an InCall
 * state, leave it to the Telecom connection service, or skip it. The wait's timeout handler may
 * re-enter setMode with enforce set, which bypasses those checks and writes the mode directly.
 * onCreate must run before setMode, because mObserver is assigned only there.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

public class AudioModeManager extends VoiceUnitManager {
    private static final Log LOG = VoiceUnitManager.LOG.scopedFor(AudioModeManager.class);

    /**
     * How long each wait, including an enforced retry, gives the mode to change before the timeout
     * handler checks it.
     */
    private static final long MODE_SWITCH_TIMEOUT_MILLIS = 500; // milliseconds

    private final AudioManager mAudioManager;
    /**
     * Chosen by SDK level in onCreate and reused for every request; each waitForModeSwitch call
     * disposes the previous listening and removes its pending timeout.
     */
    private AudioModeObserverApiBase mObserver;
    @JNI
    public AudioModeManager() {
        mAudioManager = AndroidUtil.getSystemService(AudioManager.class);
    }

    @JNI
    protected void setMode(AudioMode mode) {
        setMode(mode, false);
    }

    /**
     * With enforce false a request can take two passes. For example, a target of InCommunication
     * while a Telecom connection service exists arms a 500 ms wait and returns. If the mode is
     * still not InCommunication at timeout, forceSetMode runs a second pass that writes it, and
     * that pass's timeout reports failure instead of retrying.
     */
    private void setMode(AudioMode targetMode, boolean enforce) {
        LOG.info("Mode switch requested, new mode: %s (enforce: %b)", targetMode, enforce);
        AudioMode oldMode = getMode();
        if (oldMode == targetMode) {
            // Posted to the handler, so success is reported later on the handler's thread rather
            // than inside this call; no new wait is armed on this path.
            AndroidUtil.handler.post(() -> reportSuccess(targetMode, targetMode));
            return;
        }

        // Returns without arming a wait, so neither success nor failure is reported for this
        // request.
        if (targetMode == AudioMode.Normal && TelecomUtil.hasExternalCall()) {
            LOG.info("Not switching audio mode to normal, because external call was detected...");
            return;
        }

        // Armed before the forbidden and Telecom checks, so that even when this pass leaves the
        // change to someone else, the timeout still checks the result and can trigger the enforced
        // retry.
        mObserver.waitForModeSwitch(
                MODE_SWITCH_TIMEOUT_MILLIS,
                new AudioModeObserverApiBase.Listener() {
                    @Override
                    public boolean onAudioModeSwitchDetected(@NonNull AudioMode mode) {
                        LOG.info("Audio mode switch detected, new mode: %s, target mode: %s", mode, targetMode);
                        // Returning false keeps the wait running, so an intermediate mode that is
                        // not the target does not end it.
                        if (mode == targetMode) {
                            reportSuccess(oldMode, mode);
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public void onAudioModeSwitchTimeout() {
                        AudioMode mode = getMode();
                        LOG.info("Audio mode switch timeout, current mode: %s, target mode: %s", mode, targetMode);
                        if (mode == targetMode) {
                            reportSuccess(oldMode, targetMode);
                        } else if (!enforce && shouldEnforceTargetMode(targetMode)) {
                            forceSetMode(targetMode);
                        } else {
                            reportFailure(mode, targetMode);
                        }
                    }
                });

        // An InCall starting mode blocks a non-enforced write; the wait armed above still runs and
        // reaches its timeout handler.
        if (isModeSwitchForbidden(oldMode)) {
            if (enforce) {
                LOG.warning("Audio mode switch is forbidden, forcing audio mode switch.");
            } else {
                LOG.warning("Audio mode switch is forbidden. Will not change mode.");
                return;
            }
        }

        if (ConnectionService.hasInstance()) {
            if (enforce) {
                LOG.warning("Telecom API failed to switch audio mode, forcing audio mode switch.");
            } else {
                LOG.info("Audio mode switch is Telecom API responsibility. Will not change mode.");
                return;
            }
        }
        // A first pass reaches this only when the old mode is not InCall and no connection service
        // instance exists; an enforced pass reaches it unless the mode already matched or the
        // external-call check returned early.
        setAudioManagerMode(targetMode);
    }

    private void setAudioManagerMode(AudioMode mode) {
        LOG.info("Switching audio mode to %s", mode);
        mAudioManager.setMode(mode.toAudioManagerConstant());
    }

    private void forceSetMode(AudioMode mode) {
        setMode(mode, true);
    }

    @JNI
    protected AudioMode getMode() {
        return AudioMode.fromValue(mAudioManager.getMode());
    }

    private boolean isModeSwitchForbidden(AudioMode mode) {
        return mode == AudioMode.InCall;
    }

    private boolean shouldEnforceTargetMode(AudioMode mode) {
        return mode == AudioMode.InCommunication;
    }

    @Override
    public void onCreate() {
        LOG.debug("Initializing AudioModeManager");

        // Only logged; it does not affect which observer is used.
        final boolean connectionService = ConnectionService.hasInstance();

        // API 31 and above get mode-change callbacks; older levels fall back to polling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mObserver = new AudioModeObserverApi31Impl(mAudioManager);
        } else {
            mObserver = new AudioModeObserverApi21Impl(mAudioManager);
        }

        LOG.info("Using %s (connection service use: %b)", mObserver.getClass().getSimpleName(), connectionService);
    }

    @Override
    public void onPause() {
        LOG.debug("Pausing AudioModeManager");
        // Removes the observer's pending timeout callback, so an armed wait no longer reaches its
        // timeout handler after pause.
        mObserver.tearDown();
    }

    private void reportFailure(@NonNull AudioMode currentMode, @NonNull AudioMode desiredMode) {
        LOG.warning("Mode switch failed, current mode: %s, desired mode: %s", currentMode, desiredMode);
        onModeSwitchFailed();
    }

    private void reportSuccess(@NonNull AudioMode oldMode, @NonNull AudioMode newMode) {
        LOG.info("Mode switch successful, old mode: %s, new mode: %s", oldMode, newMode);
        // Logs here first, then forwards to the native-side log through the @JNI method.
        onModeSwitchSuccess();
    }

    @SuppressWarnings("JniMissingFunction")
    @JNI
    private void onModeSwitchFailed() {
        NativeBridge.log("Audio mode switch failed");
    }

    @SuppressWarnings("JniMissingFunction")
    @JNI
    private void onModeSwitchSuccess() {
        NativeBridge.log("Audio mode switched");
    }
}
