package cz.dorvezo.startup

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The extension of [Application.ActivityLifecycleCallbacks] with default, empty implementation of the interface.
 * Avoids repeating empty methods.
 */
interface DefaultActivityLifecycleCallbacks: Application.ActivityLifecycleCallbacks {

    /**
     * Implementers override only the callbacks they need. Each default ignores its arguments and
     * does nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

}
