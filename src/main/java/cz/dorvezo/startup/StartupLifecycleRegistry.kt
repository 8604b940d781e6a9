/*
 * Moves app startup forward through the ordered StartupLifecycle.State values one step at a time,
 * calling each observer's before, on and after callbacks for every step and saving each reached
 * state to storage. upgradeState records a target and runs a loop that advances until the current
 * state reaches it. A nested call from inside a callback on the same thread re-enters the lock,
 * only raises the target and returns, and the running loop then picks the new target up. Observers
 * added late are replayed the callbacks for states already passed. Most entry points synchronize
 * on the registry instance.
 */
package cz.dorvezo.startup

import android.content.Context
import cz.dorvezo.commons.Disposable

class StartupLifecycleRegistry(
        private val mContext: Context,
        componentFactory: ComponentFactory,
) : StartupLifecycle {

    /**
     * Current state, changed only by upgradeStateTo; Morula is the starting value and is never
     * dispatched to observers.
     */
    private var mState: StartupLifecycle.State = StartupLifecycle.State.Morula
    override val currentState: StartupLifecycle.State get() = mState

    private val mStartupLifecycleObservers: MutableSet<StartupLifecycleObserver> = mutableSetOf()
    private val mStartupLifecycleStorage: StartupLifecycleStorage = StartupLifecycleStorage()
    /**
     * Reads the state last saved by upgradeStateTo, which may differ from currentState of this
     * instance.
     */
    override val restartState get() = mStartupLifecycleStorage.loadState()
    /**
     * True while an upgrade loop is on the stack, so a nested upgradeState only moves mTargetState
     * instead of starting a second loop.
     */
    private var mRunningUpgrade = false
    /**
     * Requested state, which can be ahead of mState while an upgrade runs.
     */
    private var mTargetState = StartupLifecycle.State.Morula
    /**
     * Starts at construction, so the first step's logged duration includes the time before the
     * first upgrade.
     */
    private var mLastUpgradeTime = System.currentTimeMillis()

    init {
        mStartupLifecycleObservers.addAll(ObserverRegistrarProvider(componentFactory).observers)
    }

    /**
     * Upgrades to [targetState]. Automatically dispatches callbacks.
     */
    @Synchronized
    fun upgradeState(targetState: StartupLifecycle.State) {
        // Compares against the target, not the current state, so while a loop heads to a later
        // target, any request at or below it is dropped.
        if (mTargetState.isAtLeast(targetState)) {
            LOG.info("Ignoring upgrade to ${targetState.name} since we are already at ${mTargetState.name}")
            return
        }
        mTargetState = targetState
        if (mRunningUpgrade) {
            LOG.debug("Upgrade already running, returning")
            return
        }
        mRunningUpgrade = true
        try {
            upgradeStatePoller()
        } finally {
            mRunningUpgrade = false
        }
    }

    private fun upgradeStatePoller() {
        // Loops because a nested upgradeState can raise mTargetState while upgradeStateTo still
        // works toward the older target it was passed.
        while (!mState.isAtLeast(mTargetState)) {
            upgradeStateTo(mTargetState)
        }
    }

    private fun upgradeStateTo(targetState: StartupLifecycle.State) {
        // Steps by enum index, so declaration order is the order in which states are entered; an
        // index past the end throws and is handled by the catch below.
        val stateNames = StartupLifecycle.State.values()
        var stateIndex = stateNames.indexOf(mState)
        var lastSuccessLifecycleState = mState
        while (!lastSuccessLifecycleState.isAtLeast(targetState)) {
            stateIndex++
            var newState: StartupLifecycle.State = lastSuccessLifecycleState
            try {
                newState = stateNames[stateIndex]
                val callbackStart = System.currentTimeMillis()
                logBeforeStateChange(newState)
                // Before callbacks get their own copy of the observers and still see the old
                // mState; observers added during dispatch are not called in this step.
                dispatchBeforeStateChange(mStartupLifecycleObservers.toMutableList(), newState)
                mState = newState
                // On and after callbacks share one copy taken after mState changes.
                val registeredObservers = mStartupLifecycleObservers.toMutableList()
                dispatchStateChange(registeredObservers, newState)
                dispatchAfterStateChange(registeredObservers, newState)
                val now = System.currentTimeMillis()
                logStateChangeTime(lastSuccessLifecycleState, newState, mLastUpgradeTime, now, callbackStart)
                mLastUpgradeTime = now
                // Saved only after every callback succeeded, so a failed step is never stored.
                mStartupLifecycleStorage.saveState(mState)
                lastSuccessLifecycleState = newState
            } catch (e: Throwable) {
                // Rolls both current and target back to the last completed step, so a later
                // upgradeState retries from there; the rethrow also ends the poller, and the
                // finally in upgradeState clears the running flag.
                mState = lastSuccessLifecycleState
                mTargetState = lastSuccessLifecycleState
                LOG.error("Error during state change to $newState %s", e)
                LOG.info("Reverting to state $lastSuccessLifecycleState")
                throw e
            }
        }
    }

    @Synchronized
    override fun observe(observer: StartupLifecycleObserver): Disposable {
        return try {
            // Remove then add keeps one entry per observer and puts it last in the
            // insertion-ordered set.
            mStartupLifecycleObservers.remove(observer)
            mStartupLifecycleObservers.add(observer)
            // We fire all left over callbacks for this observer
            StartupLifecycle.State.values()
                    .filter { mState.isAtLeast(it) }
                    .filter { it != StartupLifecycle.State.Morula }
                    .forEach { state ->
                        dispatchBeforeStateChange(listOf(observer), state)
                        // Replays each state at or below the current one, except Morula, in enum
                        // order, with all three callbacks.
                        dispatchStateChange(listOf(observer), state)
                        dispatchAfterStateChange(listOf(observer), state)
                    }
            // Removal takes the same lock as dispatch and registration.
            Disposable.fromRunnable {
                synchronized(this@StartupLifecycleRegistry) {
                    mStartupLifecycleObservers.remove(observer)
                }
            }
        } catch (e: StartupException) {
            // Only StartupException is reported with context before being rethrown; other
            // throwables pass through unreported.
            StartupExceptionHandler.onStartupException(mContext, e, "During adding observer $observer")
            throw e
        }
    }

    override fun whenUIReady(callback: (Context) -> Unit): Disposable {
        // When already ready, the callback runs at once on the caller's thread and an already
        // disposed handle is returned; otherwise a wrapping observer is registered.
        return if (mState.isUIReady()) {
            callback(mContext)
            return Disposable.disposed()
        } else {
            return observe(StartupLifecycleRegistryWhenUIReadyClosure(callback))
        }
    }

    override fun whenSDKReady(callback: (Context) -> Unit): Disposable {
        return if (mState.isSDKReady()) {
            callback(mContext)
            return Disposable.disposed()
        } else {
            return observe(StartupLifecycleRegistryWhenSDKReadyClosure(callback))
        }
    }

    override fun whenReady(callback: (Context) -> Unit): Disposable {
        return if (mState.isReady()) {
            callback(mContext)
            return Disposable.disposed()
        } else {
            return observe(StartupLifecycleRegistryWhenReadyClosure(callback))
        }
    }

    /**
     * No replay and no handle: the observer gets only later transitions and stays until removed.
     */
    @Synchronized
    fun observeForever(observer: StartupLifecycleObserver) {
        mStartupLifecycleObservers.remove(observer)
        mStartupLifecycleObservers.add(observer)
    }

    private fun dispatchBeforeStateChange(registeredObservers: List<StartupLifecycleObserver>, newState: StartupLifecycle.State) {
        dispatchLifecycleChange(registeredObservers, StartupLifecycleRegistryDispatchBeforeStateChangeClosure(newState))
    }

    private fun dispatchStateChange(registeredObservers: List<StartupLifecycleObserver>, newState: StartupLifecycle.State) {
        dispatchLifecycleChange(registeredObservers, StartupLifecycleRegistryDispatchStateChangeClosure(newState))
    }

    private fun dispatchAfterStateChange(registeredObservers: List<StartupLifecycleObserver>,
                                         newState: StartupLifecycle.State) {
        dispatchLifecycleChange(registeredObservers) { observer ->
            when (newState) {
                // Maps each state to its after callback; Morula or any unlisted state throws
                // StartupException, which during an upgrade triggers the rollback.
                StartupLifecycle.State.Created -> observer::onAfterCreated
                StartupLifecycle.State.PersistentServicesStarted -> observer::onAfterPersistentServicesStarted
                StartupLifecycle.State.UIReady -> observer::onAfterUIReady
                StartupLifecycle.State.SDKLoaded -> observer::onAfterSDKLoaded
                StartupLifecycle.State.InitServicesStarted -> observer::onAfterInitServicesStarted
                StartupLifecycle.State.SDKReady -> observer::onAfterSDKReady
                StartupLifecycle.State.Provisioned -> observer::onAfterProvisioned
                StartupLifecycle.State.RuntimeServicesStarted -> observer::onAfterRuntimeServicesStarted
                StartupLifecycle.State.Ready -> observer::onAfterReady
                else -> throw StartupException("Tried to change state to $newState")
            }
        }
    }

    /**
     * The actor picks the callback for each observer, which is then called with the context in
     * list order; a throw stops the remaining observers.
     */
    private fun dispatchLifecycleChange(registeredObservers: List<StartupLifecycleObserver>, actor: (StartupLifecycleObserver) -> (Context) -> Unit) {
        registeredObservers.forEach {
            actor(it)(mContext)
        }
    }

    companion object {
        private val LOG = Embryo.createLog(StartupLifecycleRegistry::class.java)

        /**
         * Logs two durations: the time since the previous completed step (or construction) and the
         * time since this step's before callbacks began.
         */
        private fun logStateChangeTime(oldState: StartupLifecycle.State, newState: StartupLifecycle.State, oldTime: Long, newTime: Long, beforeCallbacks: Long) {
            LOG.debug("Startup state changed from ${oldState.name} to ${newState.name} in " +
                    "${newTime - oldTime}ms; Callback dispatch took ${newTime - beforeCallbacks}ms")
        }

        private fun logBeforeStateChange(newState: StartupLifecycle.State) {
            LOG.debug("Changing startup state to ${newState.name}")
        }
    }
}
