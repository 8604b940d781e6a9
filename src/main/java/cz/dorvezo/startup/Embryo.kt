/*
 * Acts as the process's Application and holds its global startup state, reachable statically
 * through a singleton set during construction. In onCreate it picks a startup strategy object
 * (blastocyst) from the kind of process it runs in, then passes lifecycle state, services and
 * metadata on to it. Lifecycle upgrades run on the main thread and do nothing when the current
 * state is already high enough. Service lookups go to the application or SDK registry based on the
 * requested interface.
 */
package cz.dorvezo.startup

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.res.Resources
import android.os.Bundle

import com.jakewharton.processphoenix.ProcessPhoenix

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.sm.ServiceBase
import cz.dorvezo.ali.sm.ServiceOperationException
import cz.dorvezo.ali.sm.ServiceRetrievalException
import cz.dorvezo.commons.util.ThreadUtil
import cz.dorvezo.libsoftphone.internal.process.ComponentNameUtil
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.startup.meta.MetaDataHolder
import cz.dorvezo.theme.res.ResourcesProvider

import kotlin.jvm.JvmStatic

/**
 * This is an Android [Application] replacement. It contains all the global startup state
 * of the application and interfaces into it.
 *
 */
class Embryo() : Application(), StartupHandler, DefaultActivityLifecycleCallbacks {

    companion object {
        /**
         * Set in the instance initializer, so it holds the Application as soon as the object is
         * constructed, before onCreate has run.
         */
        private lateinit var sInstance: Embryo

        private val LOG = Log(Embryo::class.java)

        /**
         * Returns a log scoped to the given class, derived from the Embryo log.
         */
        fun createLog(cls: Class<*>): Log {
            return LOG.scopedFor(cls);
        }

        /**
         * Retrieves singleton StartupHandler representing the app
         */
        @JvmStatic
        val startupHandler: StartupHandler
            get() = sInstance

        /**
         * Returns the same singleton as startupHandler, typed as Application.
         */
        @JvmStatic
        val applicationCtx: Application
            get() = sInstance

        @JvmStatic
        fun <T : ServiceBase<in T>> getService(tClass: Class<T>): T {
            // The registry is chosen by which marker interface tClass extends. Only a
            // ServiceOperationException is reported to the startup exception handler, and it is
            // then rethrown to the caller.
            return try {
                // Application services are checked first, so a class extending both marker
                // interfaces is looked up in applicationServices.
                if (ApplicationServices.Service::class.java.isAssignableFrom(tClass)) {
                    @Suppress("UNCHECKED_CAST")
                    val service = startupHandler.applicationServices.getService(tClass as Class<ApplicationServices.Service>)
                    @Suppress("UNCHECKED_CAST")
                    return service as T
                } else if (SDKServices.Service::class.java.isAssignableFrom(tClass) ){
                    @Suppress("UNCHECKED_CAST") val service = SDKServices.get(tClass as Class<SDKServices.Service>)

                    @Suppress("UNCHECKED_CAST")
                    return service as T
                }

                // A class extending neither marker interface ends up here.
                throw ServiceRetrievalException("Unknown service class type ${tClass.simpleName}")
            } catch (e: ServiceOperationException) {
                StartupExceptionHandler.onStartupException(applicationCtx, e, "During service retrieval: ${tClass.simpleName}")

                throw e;
            }
        }

        @JvmStatic
        fun getDesiredActivityStartupLifecycleState(activity: Activity): StartupLifecycle.State {
            val needsState = activity::class.java.getAnnotation(ActivityNeedsStartupState::class.java)
            return needsState?.value ?: StartupLifecycle.State.Ready
        }

        /**
         * Reified shortcut that passes T's Java class to getService.
         */
        inline fun <reified T : ServiceBase<in T>> getService(): T {
            return getService(T::class.java)
        }

        /**
         * Looks up the service and runs action with it as the receiver.
         */
        inline fun <reified T : ServiceBase<in T>> withService(action: T.() -> Unit) {
            getService(T::class.java).action()
        }
    }

    /**
     * Lazy, so the wrapped resources are built from the base context's resources on the first
     * getResources call rather than at construction.
     */
    private val resourcesProvider by lazy {
        ResourcesProvider.create(baseContext.resources, AndroidUtil.stringsLoader)
    }

    /**
     * Assigned only in onCreate. The three overridden properties below read it, so they throw if
     * accessed before it is set.
     */
    private lateinit var startupBlastocyst: StartupBlastocyst

    init {
        @Suppress("LeakingThis")
        sInstance = this
    }
    /**
     * Lifecycle, services and metadata all come from the selected blastocyst.
     */
    override val lifecycle get() = startupBlastocyst.lifecycle
    override val applicationServices get() = startupBlastocyst.applicationServices
    override val metaDataHolder get() = startupBlastocyst.metaDataHolder

    @Throws(StartupException::class)
    override fun tryLifecycleUpgrade(
        targetState: StartupLifecycle.State,
        componentName: ComponentName
    ) {
        // Both upgrade methods must run on the main thread. They differ only in which blastocyst
        // method they call.
        ThreadUtil.assertMainThread()

        // Because of this check, the blastocyst is reached only when the target is above the
        // current state.
        val initialState = lifecycle.currentState

        // Check ambient state, to see whether we need to do anything
        if (initialState.isAtLeast(targetState)) {
            LOG.info("Ignoring upgrade to ${targetState.name} since we are already at ${initialState.name} for ${ComponentNameUtil.getSimpleName(componentName)}");
            return
        }

        LOG.info("Trying to upgrade state to ${targetState.name} for ${ComponentNameUtil.getSimpleName(componentName)}")
        val stTime = System.currentTimeMillis()

        startupBlastocyst.tryLifecycleUpgrade(targetState, componentName)

        val enTime = System.currentTimeMillis()
        LOG.info("State upgraded to ${lifecycle.currentState.name} in ${enTime - stTime}ms for ${ComponentNameUtil.getSimpleName(componentName)}")
    }

    @Throws(StartupException::class)
    override fun requireLifecycleUpgrade(targetState: StartupLifecycle.State, componentName: ComponentName) {
        ThreadUtil.assertMainThread()

        val initialState = lifecycle.currentState

        // Check ambient state, to see whether we need to do anything
        if (initialState.isAtLeast(targetState)) {
            LOG.info("Ignoring upgrade to ${targetState.name} since we are already at ${initialState.name} for ${ComponentNameUtil.getSimpleName(componentName)}");
            return
        }

        LOG.info("Requiring upgrade to ${targetState.name} for ${ComponentNameUtil.getSimpleName(componentName)}")
        val stTime = System.currentTimeMillis()

        startupBlastocyst.requireLifecycleUpgrade(targetState, componentName)

        val enTime = System.currentTimeMillis()
        LOG.info("State upgraded to ${lifecycle.currentState.name} in ${enTime - stTime}ms for ${ComponentNameUtil.getSimpleName(componentName)}")
    }

    /**
     * Runs for every activity the app creates. The target state comes from the activity's
     * annotation, and a requiring upgrade is used.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ThreadUtil.assertMainThread()

        val stateToUpgrade = getDesiredActivityStartupLifecycleState(activity)
        val initialState = lifecycle.currentState

        // Check ambient state, to see whether we need to do anything
        if (initialState.isAtLeast(stateToUpgrade)) {
            LOG.info("Ignoring upgrade to ${stateToUpgrade.name} since we are already at ${initialState.name} for ${ComponentNameUtil.getSimpleName(activity.componentName)}");
            return
        }

        LOG.info("Requiring activity upgrade to ${stateToUpgrade.name} for ${ComponentNameUtil.getSimpleName(activity.componentName)}")
        val stTime = System.currentTimeMillis()
        val componentName = activity.componentName

        startupBlastocyst.requireLifecycleUpgrade(stateToUpgrade, componentName)

        val enTime = System.currentTimeMillis()
        LOG.info("State upgraded to ${lifecycle.currentState.name} in ${enTime - stTime}ms for ${ComponentNameUtil.getSimpleName(activity.componentName)}")
    }

    override fun onCreate() {
        super.onCreate()
        // Registered before the blastocyst is chosen. Activities are created after
        // Application.onCreate, so the callback finds it set.
        registerActivityLifecycleCallbacks(this)
        try {
            // Checked in order: a ProcessPhoenix restart process first, then the startup-exception
            // handler process, and otherwise the normal application path.
            startupBlastocyst = when {
                ProcessPhoenix.isPhoenixProcess(this) ->
                    PhoenixBlastocyst(this)
                StartupExceptionHandler.isStartupExceptionHandler(this) ->
                    StartupExceptionBlastocyst(this)
                else ->
                    ApplicationBlastocyst(this)
            }

            LOG.info("Selected blastocyst: ${startupBlastocyst.javaClass.simpleName}")
            LOG.info("Running lifecycle upgrade for Embryo onCreate")

            val stTime = System.currentTimeMillis()
            startupBlastocyst.onEmbryoInitialized()
            val enTime = System.currentTimeMillis()
            LOG.info("State upgraded to ${lifecycle.currentState.name} in ${enTime - stTime}ms for Embryo onCreate")
        } catch (e : StartupException) {
            LOG.error("App failed to start; Reason: $e")
            StartupExceptionHandler.onStartupException(this, e, "During Embryo onCreate")
        }
    }

    /**
     * Every resources lookup through the Application returns the lazily built provider.
     */
    override fun getResources(): Resources {
        return resourcesProvider
    }
}
