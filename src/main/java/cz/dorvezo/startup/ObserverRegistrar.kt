package cz.dorvezo.startup

/**
 * Adds the startup lifecycle observers of an app build.
 */
interface ObserverRegistrar {
    interface ObserverBundle {
        fun add(observer: StartupLifecycleObserver)
    }

    /**
     * Called once, when an ObserverRegistrarProvider is created for the factory.
     */
    fun registerStartupObserver(observerBundle: ObserverBundle)
}
