package cz.dorvezo.startup

/**
 * Collects the startup lifecycle observers that the observer registrar of the [ComponentFactory] adds.
 */
internal class ObserverRegistrarProvider(componentFactory: ComponentFactory) {
    /**
     * Filled once at construction, in the order the registrar adds them. It is empty when the
     * factory has no observer registrar.
     */
    val observers: List<StartupLifecycleObserver> = mutableListOf<StartupLifecycleObserver>().also { observers ->
        componentFactory.observerRegistrar?.registerStartupObserver(object : ObserverRegistrar.ObserverBundle {
            override fun add(observer: StartupLifecycleObserver) {
                observers.add(observer)
            }
        })
    }
}
