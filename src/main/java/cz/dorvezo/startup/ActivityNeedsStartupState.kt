package cz.dorvezo.startup

/**
 * The startup state an activity needs before it is created; [Embryo] raises the lifecycle to it.
 * Activities without it need [StartupLifecycle.State.Ready].
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityNeedsStartupState(val value: StartupLifecycle.State)
