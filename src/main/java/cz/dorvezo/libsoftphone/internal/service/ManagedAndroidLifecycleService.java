/*
 * Reports the process lifecycle to native code as app-state names. managedBindAsync returns the
 * mapped current state at once and registers a lifecycle observer on the main handler. From then
 * on start and pause report Inactive, resume reports Active and stop reports Background through
 * NativeBridge.appStateChanged. The native state is read before and after each report so the
 * transition can be logged.
 */
package cz.dorvezo.libsoftphone.internal.service;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.NativeBridge;

final class ManagedAndroidLifecycleService extends Pointer {
    private static final Log LOG = new Log(ManagedAndroidLifecycleService.class);

    /**
     * The constant names are the strings exchanged with NativeBridge, so they must match what
     * appState returns or valueOf throws.
     */
    @JNI
    private enum State {
        NotRunning, Background, Inactive, Active, Terminating;
    }

    @JNI
    private ManagedAndroidLifecycleService() {
    }

    @JNI
    private State managedBindAsync() {
        // The observer is added later on the main handler, while the state returned here is read
        // at call time.
        AndroidUtil.handler.post(this::managedBindInternal);
        return convertLifecycleStateToOurState(ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
    }

    private void managedBindInternal() {
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // Adding an observer replays lifecycle events up to the current state, so a process that
        // is already resumed gets onStart and onResume straight away and the native state catches
        // up.
        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                State oldState = nativeGetState();
                nativeApplicationWillEnterForeground();
                State newState = nativeGetState();
                LOG.info("onStart: old: %s, new: %s", oldState, newState);
            }

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                State oldState = nativeGetState();
                nativeApplicationDidBecomeActive();
                State newState = nativeGetState();
                LOG.info("onResume: old: %s, new: %s", oldState, newState);
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                State oldState = nativeGetState();
                nativeApplicationWillResignActive();
                State newState = nativeGetState();
                LOG.info("onPause: old: %s, new: %s", oldState, newState);
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                State oldState = nativeGetState();
                nativeApplicationDidEnterBackground();
                State newState = nativeGetState();
                LOG.info("onStop: old: %s, new: %s", oldState, newState);
            }
        });

        // These lines only log; mapping the current state does not change the native state.
        State oldState = nativeGetState();
        State currentState = convertLifecycleStateToOurState(lifecycle.getCurrentState());
        State newState = nativeGetState();
        LOG.info("bind: old: %s, current: %s, new: %s", oldState, currentState, newState);
    }

    @NonNull
    private State convertLifecycleStateToOurState(@NonNull Lifecycle.State state) {
        // Example: RESUMED maps to Active and STARTED to Inactive; DESTROYED and INITIALIZED both
        // map to NotRunning.
        switch (state) {
            case DESTROYED, INITIALIZED -> {
                return State.NotRunning;
            }
            case CREATED -> {
                return State.Background;
            }
            case STARTED -> {
                return State.Inactive;
            }
            case RESUMED -> {
                return State.Active;
            }
            default -> throw new IllegalStateException("Unknown state: " + state);
        }
    }

    @JNI
    private State nativeGetState() {
        // Throws when native returns a name with no matching constant, or null.
        return State.valueOf(NativeBridge.appState());
    }

    @JNI
    private void nativeApplicationDidBecomeActive() {
        NativeBridge.appStateChanged(State.Active.name());
    }

    @JNI
    private void nativeApplicationDidEnterBackground() {
        NativeBridge.appStateChanged(State.Background.name());
    }

    @JNI
    private void nativeApplicationDidTerminate() {
        NativeBridge.appStateChanged(State.Terminating.name());
    }

    @JNI
    private void nativeApplicationWillEnterForeground() {
        NativeBridge.appStateChanged(State.Inactive.name());
    }

    @JNI
    private void nativeApplicationWillResignActive() {
        // Resigning active and entering the foreground both report Inactive, which sits between
        // Background and Active.
        NativeBridge.appStateChanged(State.Inactive.name());
    }
}
