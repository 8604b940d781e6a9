/*
 * Reports screen views to the delegated TrackingService for created activities and for fragment
 * views, skipping activities that are changing configuration. Creating an activity registers this
 * object on its fragment manager, so both paths end in onScreenView, which submits a ScreenView
 * record and logs it.
 */
package cz.dorvezo.softphone.tracking

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingService.Data
import cz.dorvezo.libsoftphone.tracking.TrackingType

class ScreenViewTracking(
    tracking: TrackingService
) : FragmentManager.FragmentLifecycleCallbacks(),
    TrackingService by tracking,
    LifecycleListeners.OnActivityCreated {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if ( activity is FragmentActivity ) {
            // The true flag extends the callbacks to child fragments. Registering before the
            // configuration check keeps fragments in recreated activities tracked.
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(this, true)
        }

        if (activity.isChangingConfigurations) return

        // localClassName is the class name relative to the app package.
        val name = activity.localClassName
        onScreenView(name)
    }

    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        // activities created while the tracking was on still call this once it is turned off
        if (LifecycleTracker.getEventualInstance().get()?.isAlreadyRegistered(this) != true) return
        // A fragment with no attached activity yields null here and is still reported.
        if (f.activity?.isChangingConfigurations == true ) return
        val name = f.javaClass.simpleName
        onScreenView(name)
    }

    private fun onScreenView(screenName: String) {
        submitData(Data(TrackingType.ScreenView, screenName))

        LOG.debug("screen view : $screenName")
    }

    private companion object {
        private val LOG = Log(ScreenViewTracking::class.java)
    }
}
