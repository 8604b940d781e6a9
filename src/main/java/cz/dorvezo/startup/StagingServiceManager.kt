/*
 * Routes service lookups and registrations to one LifecyclingServiceManager per runtime level,
 * picking the level from the ServiceRuntimeLevel annotation on the requested class. The init block
 * builds a manager for every level up front. Each manager resolves its own dependencies back
 * through getInternal, so a service can reach services held at other levels. Levels are brought up
 * with initLevel, and getCurrentRuntimeLevel reports the highest level that has started. Lookup
 * failures become exceptions, which in debug builds are first passed to StartupExceptionHandler.
 */
package cz.dorvezo.startup

import android.content.Context

import cz.dorvezo.ali.sm.LifecyclingServiceManager
import cz.dorvezo.ali.sm.MutableServiceManager
import cz.dorvezo.ali.sm.ServiceBase
import cz.dorvezo.ali.sm.ServiceImpl
import cz.dorvezo.ali.sm.ServiceRegistrationException
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.ali.sm.ServiceRetrievalException
import cz.dorvezo.libsoftphone.internal.util.AssertUtil

import java.util.SortedMap
import java.util.TreeMap

internal class StagingServiceManager<Base : ServiceBase<Base>, Impl : ServiceImpl<Base>>(
    private val context: Context,
) : MutableServiceManager<Base, Impl> {

    /**
     * The TreeMap keeps levels in the enum's declaration order, and getCurrentRuntimeLevel relies
     * on that order when it takes the last started entry.
     */
    private val managers: SortedMap<ApplicationServices.RuntimeLevel, LifecyclingServiceManager<Base, Impl>> = TreeMap()

    init {
        for (level in ApplicationServices.RuntimeLevel.entries) {
            // The resolver calls back into this staging manager rather than its own level's
            // manager, so dependency lookups go through the same annotation-based routing.
            managers[level] = LifecyclingServiceManager(object : ServiceResolver<Base> {
                override fun <T : Base> getService(serviceClass: Class<T>): T {
                    return getInternal(serviceClass)
                }
            })
        }
    }

    override fun <T : Base> has(serviceClass: Class<T>): Boolean {
        // A missing level manager counts as absent instead of throwing, but a class without the
        // annotation still throws StartupException from getRuntimeLevel.
        return getResponsibleServiceManager(serviceClass).serviceManager?.has(serviceClass) ?: false
    }

    @Throws(ServiceRetrievalException::class)
    override fun <T : Base> get(serviceClass: Class<T>): T {
        val info = getResponsibleServiceManager(serviceClass)
        return info.serviceManager?.get(serviceClass).orElseThrowAndJustDieInDebug {
            ServiceRetrievalException(
                "${info.runtimeLevel} service ${serviceClass.simpleName} not found. " +
                    "Currently runtime level is ${getCurrentRuntimeLevel()}"
            )
        }
    }

    @Throws(ServiceRetrievalException::class)
    fun <T : Base> getInternal(serviceClass: Class<T>): T {
        val info = getResponsibleServiceManager(serviceClass)
        // This uses the same routing as get but delegates to the level manager's getInternal, and
        // it is the path the per-level resolvers use.
        return info.serviceManager?.getInternal(serviceClass).orElseThrowAndJustDieInDebug {
            ServiceRetrievalException(
                "${info.runtimeLevel} service ${serviceClass.simpleName} not found. " +
                    "Currently runtime level is ${getCurrentRuntimeLevel()}"
            )
        }
    }

    @Throws(ServiceRegistrationException::class)
    override fun <T : Base> register(serviceClass: Class<T>, service: Impl) {
        val info = getResponsibleServiceManager(serviceClass)
        info.serviceManager?.register(serviceClass, service)
            .orElseThrowAndJustDieInDebug {
                ServiceRegistrationException(
                    "Cannot register service ${serviceClass.simpleName} " +
                        "at runtime level ${info.runtimeLevel}"
                )
            }
    }

    private fun getResponsibleServiceManager(serviceClass: Class<out Base>): ServiceLocatorInfo<Base, Impl> {
        val runtimeLevel = getRuntimeLevel(serviceClass)
        val serviceManager = managers[runtimeLevel]
        return ServiceLocatorInfo(runtimeLevel, serviceManager)
    }

    @Throws(StartupException::class)
    fun initLevel(context: Context, level: ApplicationServices.RuntimeLevel) {
        // The value is non-null because init adds an entry for every level.
        val manager = managers[level]!!
        try {
            manager.concludeRegistrationAndStart(context)
        } catch (e: Throwable) {
            // The level's manager is released before the error is rethrown wrapped in
            // StartupException.
            manager.release()
            throw StartupException(e)
        }
    }

    // The highest level whose manager has been started
    internal fun getCurrentRuntimeLevel(): ApplicationServices.RuntimeLevel? {
        // Returns null when no level has started yet.
        return managers.entries
            .findLast { it.value.state == LifecyclingServiceManager.State.Started }?.key
    }

    private fun <T> T?.orElseThrowAndJustDieInDebug(exceptionProvider: () -> Throwable): T {
        // A non-null value passes through; otherwise the exception is built, reported to
        // StartupExceptionHandler in debug builds, and then thrown.
        return this ?: exceptionProvider().let {
            if (AssertUtil.isDebug())
                StartupExceptionHandler.onStartupException(context, it)
            throw it
        }
    }

    data class ServiceLocatorInfo<Base : ServiceBase<Base>, Impl : ServiceImpl<Base>>(
        val runtimeLevel: ApplicationServices.RuntimeLevel,
        val serviceManager: LifecyclingServiceManager<Base, Impl>?,
    )

    companion object {

        @JvmStatic
        fun <Base : ServiceBase<Base>> getRuntimeLevel(serviceClass: Class<out Base>): ApplicationServices.RuntimeLevel {
            // An unannotated class throws here instead of falling back to a default level.
            val annotation = serviceClass.getAnnotation(ServiceRuntimeLevel::class.java)

            val fromAnnotation = annotation?.value
                ?: throw StartupException(
                    "Service ${serviceClass.simpleName} is not annotated with ServiceRuntimeLevel"
                )
            return fromAnnotation
        }

    }
}
