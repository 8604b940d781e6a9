package cz.dorvezo.startup

/**
 * The runtime level at which an application service is registered and started.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceRuntimeLevel(val value: ApplicationServices.RuntimeLevel)
