/*
 * Moves the process between Degraded, Elevating, Elevated and Degrading by asking
 * PrivilegedManager for an ElevatedContext and reacting to its success and failure callbacks.
 * start() checks canStart and requests the context; stop() schedules a delayed teardown that
 * releases the context. Every state change is posted to stateChanged on the handler, and a
 * heartbeat keeps ticking until the state returns to Degraded. A refused or failed start sets a
 * pending flag that the next process resume fulfils. A stop that arrives during Elevating is held
 * until elevation succeeds, and tasks from runWhenElevated are queued until the state reaches
 * Elevated.
 */
package cz.dorvezo.libsoftphone.internal.service;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Heartbeat;
import cz.dorvezo.commons.util.ThreadUtil;
import cz.dorvezo.libsoftphone.NativeBridge;
import cz.dorvezo.libsoftphone.internal.BatteryOptimizationUtil;
import cz.dorvezo.libsoftphone.internal.process.Privilege;
import cz.dorvezo.libsoftphone.internal.process.PrivilegeServiceListener;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ElevationStateManager {

    private static final Log LOG = new Log(ElevationStateManager.class);

    /**
     * Gap between stop() and the real teardown; a start() inside this window cancels the posted
     * teardown through stopTeardown, so a quick stop then start keeps the existing context.
     */
    private static final long STOP_TIMEOUT_MS = 2000L; // 2s

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ElevationStateManager sInstance;
    private static final Object sInstanceMutex = new Object();

    private final Handler mHandler;
    private final PrivilegedManager mPrivilegedManager;
    private final Heartbeat<Void> mHeartbeat;

    /**
     * Guarded by this object's monitor; filled by runWhenElevated and emptied by
     * dispatchPendingTasks.
     */
    private final List<Runnable> mPendingTasks = new ArrayList<>();

    /**
     * True only while the teardown runnable is posted and has not yet run.
     */
    private boolean mIsTeardownActive = false;
    /**
     * Set when a start fails and consumed by the next onResume.
     */
    private boolean mStartIsPending = false;
    /**
     * Set when stop() arrives during Elevating and consumed in onSuccess.
     */
    private boolean mStopIsPending = false;

    private ElevatedContext mElevatedContext = null;
    private ElevationStrategy mStrategy = new ElevationStrategy.Default();
    private State mState = State.Degraded;
    /**
     * Instant.MIN means no temporary allowance, because canStart only passes this check while the
     * instant is after now.
     */
    private Instant mTemporarilyAllowedUntil = Instant.MIN;

    /**
     * postStateChange sends the ordinal, so Degraded is 0 and Elevated is 3; reordering the
     * constants changes the reported numbers.
     */
    public enum State {
        Degraded,
        Degrading,
        Elevating,
        Elevated,
    }

    @JNI
    public static ElevationStateManager getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceMutex) {
                if (sInstance == null) {
                    sInstance = new ElevationStateManager();
                }
            }
        }
        return sInstance;
    }

    private ElevationStateManager() {
        this(
                AndroidUtil.handler,
                PrivilegedManager.getInstance(),
                ProcessLifecycleOwner.get()
        );
    }

    @VisibleForTesting
    public ElevationStateManager(
            @NonNull Handler handler,
            @NonNull PrivilegedManager privilegedManager,
            @NonNull LifecycleOwner lifecycleOwner) {
        mHandler = handler;
        mPrivilegedManager = privilegedManager;
        mHeartbeat = new Heartbeat<>(
                handler,
                this::tickHeartbeat,
                Duration.of(1, ChronoUnit.SECONDS),
                Duration.of(5, ChronoUnit.SECONDS));

        lifecycleOwner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                // A start refused earlier, for example by canStart's importance check, is retried
                // once the process is resumed.
                if (mStartIsPending) {
                    mStartIsPending = false;
                    LOG.info("Fulfilling pending request");
                    start("pending-on-resume");
                }
            }
        });

        mPrivilegedManager.registerServiceListener(new PrivilegeServiceListener() {
            @NonNull
            @Override
            public EnumSet<Privilege> getTargetPrivileges() {
                return EnumSet.of(Privilege.PhoneCall);
            }

            @Override
            public void onRestarted(@NonNull Privilege privilege) {
                // Only a Sticky strategy re-elevates after the PhoneCall service restarts; start
                // does nothing unless the state is Degraded.
                if (mStrategy instanceof ElevationStrategy.Sticky) {
                    start("service-restart-" + privilege.name());
                    ((ElevationStrategy.Sticky) mStrategy).notifyElevationRestored();
                }
            }
        });
    }

    // region STRATEGY
    public ElevationStrategy getStrategy() {
        return mStrategy;
    }

    public void setStrategy(@NonNull ElevationStrategy strategy) {
        mStrategy = strategy;
    }

    @JNI
    public boolean start(@NonNull String reason) {
        // Must run on the main thread. Any scheduled teardown is cancelled first, so a start
        // during the stop delay leaves the state Elevated and returns true. Any failure resets the
        // state to Degraded, marks a pending start and returns false.
        ThreadUtil.assertMainThread();
        try {
            stopTeardown();

            State state = getState();
            if (state != State.Degraded) {
                LOG.debug("Ignoring start, already in state %s", state.name());
                return true;
            }

            if (!canStart()) {
                throw new RuntimeException("Not privileged enough");
            }

            setState(State.Elevating);

            // Success here only means a context was obtained; the state becomes Elevated later, in
            // onSuccess.
            if (!requestStart(reason)) {
                throw new RuntimeException("Could not bind");
            }

            // The heartbeat already runs during Elevating, because tickHeartbeat only stops
            // ticking at Degraded.
            mHeartbeat.start(null);
            return true;
        } catch (Throwable t) {
            setState(State.Degraded);
            mStartIsPending = true;
            LOG.warning("Cannot start foreground service for %s, reason: %s", reason, t);
            return false;
        }
    }

    @JNI
    public boolean stop() {
        // Every path that does not throw returns true. Only Elevated schedules a teardown,
        // Elevating defers it through mStopIsPending, and Degraded or Degrading do nothing.
        ThreadUtil.assertMainThread();
        try {
            if (isTeardownActive()) {
                return true;
            }

            State state = getState();
            if (state == State.Elevating) {
                mStopIsPending = true;
            }

            if (state != State.Elevated) {
                return true;
            }

            LOG.info("Planning process degradation");
            startTeardown();
            return true;
        } catch (Throwable t) {
            LOG.warning("Cannot plan process degradation, reason: %s", t);
            return false;
        }
    }

    public void allowFor(Duration duration) {
        ThreadUtil.assertMainThread();
        // Example: a duration of 30 seconds lets canStart pass for the next 30 seconds, whatever
        // the process importance.
        mTemporarilyAllowedUntil = Instant.now().plus(duration);
        LOG.info("Start allowed until: %s", mTemporarilyAllowedUntil.toString());
    }

    @JNI
    public void allowUntilUTC(long timestamp) {
        ThreadUtil.assertMainThread();
        // The timestamp is read as seconds since the Unix epoch, not milliseconds.
        mTemporarilyAllowedUntil = Instant.ofEpochSecond(timestamp);
        LOG.info("Start allowed until: %s", mTemporarilyAllowedUntil.toString());
    }
    // endregion STRATEGY

    // region PENDING TASKS
    public synchronized void runWhenElevated(@NonNull Runnable task) {
        // When the state is Elevated the task runs at once on the caller's thread; otherwise it
        // waits for the next successful elevation.
        if (getState() == State.Elevated) {
            task.run();
        } else {
            mPendingTasks.add(task);
        }
    }
    // endregion PENDING TASKS

    // region INTERNAL
    public State getState() {
        return mState;
    }

    private void setState(State newState) {
        // Setting the same state again posts nothing.
        if (mState == newState) {
            return;
        }
        
        LOG.debug("State switch from %s to %s", mState.name(), newState.name());
        mState = newState;
        // The ordinal is read now but stateChanged runs later on the handler, after the caller
        // returns.
        postStateChange(newState);
    }

    private boolean tickHeartbeat(@Nullable Void param) {
        // Returning false once Degraded is how the heartbeat learns to stop. A missing native link
        // is ignored so ticking continues.
        if (getState() == State.Degraded) {
            return false;
        }
        try {
            heartbeat();
        } catch (UnsatisfiedLinkError ignored) {
        }
        return true;
    }

    private void postStateChange(State state) {
        int nativeState = state.ordinal();
        mHandler.post(() -> {
            try {
                stateChanged(nativeState);
            } catch (UnsatisfiedLinkError ignored) {
            }
        });
    }

    private void dispatchPendingTasks() {
        final List<Runnable> pendingTasks;
        synchronized (this) {
            // The list is copied and cleared under the lock, so tasks added during dispatch go
            // into the next batch and do not change the list being iterated.
            pendingTasks = new ArrayList<>(mPendingTasks);
            mPendingTasks.clear();
        }

        if (pendingTasks.isEmpty()) {
            return;
        }

        // The batch runs later on the handler in the order the tasks were added, and the elapsed
        // milliseconds are logged.
        mHandler.post(() -> {
            LOG.info("Dispatching pending requests (%d)", pendingTasks.size());
            long startTime = System.currentTimeMillis();
            for (Runnable task : pendingTasks) {
                task.run();
            }
            long endTime = System.currentTimeMillis();
            LOG.info("Dispatched pending requests in %d ms", endTime - startTime);
        });
    }
    // endregion INTERNAL

    // region THIRD PARTY
    private final Runnable teardown = () -> {
        synchronized (this) {
            if (getState() != State.Elevated) {
                LOG.warning("Trying to degrade degraded process");
                return;
            }

            setState(State.Degrading);

            requestStop();
            mIsTeardownActive = false;

            LOG.info("Process degraded");
            setState(State.Degraded);
        }
    };

    private void startTeardown() {
        // Cancelling any earlier teardown keeps only one posted and restarts the full delay.
        if (isTeardownActive()) {
            stopTeardown();
        }

        // postDelayed returns false when the handler cannot accept the message; teardown then runs
        // at once and the flag stays false.
        if (!mHandler.postDelayed(teardown, STOP_TIMEOUT_MS)) {
            LOG.warning("Failed to delay teardown");
            teardown.run();
            return;
        }

        mIsTeardownActive = true;
        LOG.info("Degrading process in %d ms", STOP_TIMEOUT_MS);
    }

    private boolean isTeardownActive() {
        return mIsTeardownActive;
    }

    private void stopTeardown() {
        if (!isTeardownActive()) {
            return;
        }
        mHandler.removeCallbacks(teardown);
        mIsTeardownActive = false;
        LOG.info("Planned process degradation aborted");
    }

    private boolean requestStart(@NonNull String reason) {
        LOG.info("Requesting process elevation for %s", reason);
        // The callbacks inside the context drive all later state changes; a null result from the
        // manager counts as a failed start.
        mElevatedContext = mPrivilegedManager.start(() -> new ElevatedContext(new ElevationStateChanged() {
            @Override
            public void onSuccess() {
                State state = getState();
                if (state != State.Elevating) {
                    LOG.error("Unexpected state when succeeded %s", state.name());
                    return;
                }

                setState(State.Elevated);

                if (mStopIsPending) {
                    mStopIsPending = false;
                    // A stop that arrived during Elevating takes effect now; queued tasks are not
                    // dispatched and stay in the queue.
                    startTeardown();
                    return;
                }

                LOG.info("Process elevated for %s", reason);
                dispatchPendingTasks();
            }

            @Override
            public void onFailure(@NonNull EnumSet<Privilege> failedPrivileges, @NonNull Throwable cause) {
                State state = getState();
                if (state != State.Elevating) {
                    LOG.error("Unexpected state when failed %s", state.name());
                    return;
                }

                // A failed elevation is retried on the next resume, just like a start refused in
                // start().
                mStartIsPending = true;
                setState(State.Degraded);
                LOG.warning("Failed to initialize context for %s: %s", reason, cause);
            }
        })).get();

        return mElevatedContext != null;
    }

    private void requestStop() {
        LOG.info("Requesting process degradation");
        // The context is cleared afterwards so the next requestStart stores a fresh one.
        mPrivilegedManager.stop(mElevatedContext);
        mElevatedContext = null;
    }
    // endregion THIRD PARTY

    // region NATIVE
    @JNI
    private void heartbeat() {
        NativeBridge.log("Elevation heartbeat");
    }

    @JNI
    private void stateChanged(int state) {
        NativeBridge.log("Elevation state " + state);
    }
    // endregion NATIVE

    // region TESTING
    @VisibleForTesting
    @JNI
    public boolean canStart() {
        // Before Android 12 every start is allowed. After that the checks are: already Elevated,
        // the temporary allowance, ignored battery optimization, and finally process importance.
        // Lower importance values rank higher, so IMPORTANCE_FOREGROUND (100) and
        // IMPORTANCE_FOREGROUND_SERVICE (125) pass while IMPORTANCE_VISIBLE (200) fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            LOG.info("Can start: true (SDK < S)");
            return true;
        }

        if (getState() == State.Elevated) {
            LOG.info("Can start: true (already elevated)");
            return true;
        }

        if (mTemporarilyAllowedUntil.isAfter(Instant.now())) {
            LOG.info("Can start: true (temporarily allowed until %s)", mTemporarilyAllowedUntil);
            return true;
        }

        if (BatteryOptimizationUtil.isIgnoring()) {
            LOG.info("Can start: true (battery optimization is ignored)");
            return true;
        }

        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        boolean isImportant = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        LOG.info("Can start: %s (importance: %d)", isImportant, info.importance);
        return isImportant;
    }
    // endregion TESTING
}
