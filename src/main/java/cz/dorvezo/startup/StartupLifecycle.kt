package cz.dorvezo.startup

import android.content.Context
import cz.dorvezo.commons.Disposable
import java.io.Serializable

/**
 * A lifecycle of the startup process.
 *
 * Use [observe] with a [StartupLifecycleObserver] to be notified when a certain
 * state is reached.
 *
 * To wait for lifecycle to reach a certain state, you can use [whenReady],
 * [whenSDKReady] and [whenUIReady].
 */
public interface StartupLifecycle {
    /**
     * Declaration order is startup order. isAtLeast compares ordinals, so reordering entries
     * changes every check. Renaming an entry makes saved states unreadable, and loading then falls
     * back to Morula.
     */
    public enum class State : Serializable {
        Morula,
        Created,
        PersistentServicesStarted,
        UIReady,
        SDKLoaded,
        InitServicesStarted,
        SDKReady,
        Provisioned,
        RuntimeServicesStarted,
        Ready;

        /**
         * For example, SDKLoaded.isAtLeast(UIReady) is true and UIReady.isAtLeast(SDKLoaded) is
         * false.
         */
        public fun isAtLeast(state: State): Boolean {
            return this.compareTo(state) >= 0
        }
        public fun isUIReady(): Boolean = isAtLeast(UIReady)
        public fun isSDKReady(): Boolean = isAtLeast(SDKReady)
        public fun isReady(): Boolean = isAtLeast(Ready)
    }

    public val currentState: State

    public val restartState: State

    public fun observe(observer: StartupLifecycleObserver): Disposable

    public fun whenReady(callback: (Context) -> Unit): Disposable

    public fun whenSDKReady(callback: (Context) -> Unit): Disposable

    public fun whenUIReady(callback: (Context) -> Unit): Disposable
}
