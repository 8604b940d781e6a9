package cz.dorvezo.startup

/**
 * Provides the registrars of an app build. Named by the application meta-data
 * `cz.dorvezo.component_factory` and created by [StartupBlastocyst] through its public no-argument constructor.
 */
interface ComponentFactory {
    /**
     * Either registrar may be null when the build adds no services or no observers.
     */
    val serviceRegistrar: ServiceRegistrar?

    val observerRegistrar: ObserverRegistrar?
}
