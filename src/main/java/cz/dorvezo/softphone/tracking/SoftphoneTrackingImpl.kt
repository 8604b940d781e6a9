/*
 * Serves as the app's TrackingService. Each submit, exception and Firebase query goes to a private
 * @JNI method, which here writes a line through NativeBridge.log or returns false. Once the
 * startup lifecycle is ready, it creates the incoming-call UI and screen-view trackers. It turns
 * both on or off from the collectDiagnosticData preference and applies that again on each change
 * of the key, through a subscription disposed when stopped.
 */
package cz.dorvezo.softphone.tracking

import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.sm.ServiceImpl
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.libsoftphone.NativeBridge
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingService.Data
import cz.dorvezo.libsoftphone.tracking.TrackingType
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.startup.Embryo

class SoftphoneTrackingImpl : ServiceImpl<SDKServices.Service>(), TrackingService {

    override fun acquireDependencies(resolver: ServiceResolver<SDKServices.Service>) {
        Embryo.startupHandler.lifecycle.whenReady {
            with(SoftphoneGuiContext.instance()) {
                with(collectDiagnosticData) {
                    // Each tracker is built once and reused, so the same instance is added and
                    // later removed; a new instance per change could not be removed.
                    val incomingCallUiTracking = with(SoftphoneTrackingContract) { incomingCallIU() }
                    enable(incomingCallUiTracking, get())

                    val screenViewTracking = with(SoftphoneTrackingContract) { screenView() }
                    enable(screenViewTracking, get())

                    disposeWhenStopped(
                        Embryo.getService(PreferenceKeyService::class.java).onKeyChanged(this) { update ->
                            enable(incomingCallUiTracking, update)
                            enable(screenViewTracking, update)
                        }
                    )
                }
            }
        }
    }

    override fun submitData(data: Data) {
        // Data is flattened with toMap into string pairs before the @JNI call.
        submit(data.type, data.toMap())
    }

    override fun submitTestingEvent() {
        raiseTestingEvent()
    }

    override fun submitException(throwable: Throwable) {
        recordException(throwable)
    }

    override fun isFirebaseTrackingEnabled(): Boolean {
        return isFirebaseEnabled()
    }

    @JNI
    private fun submit(type: TrackingType, data: Map<String, String>) {
        NativeBridge.log("Tracked $type: $data")
    }

    @JNI
    private fun raiseTestingEvent() {
        NativeBridge.log("Tracked testing event")
    }

    @JNI
    private fun recordException(throwable: Throwable) {
        NativeBridge.log("Tracked exception: $throwable")
    }

    @JNI
    // the engine stand-in is built without Firebase analytics
    private fun isFirebaseEnabled(): Boolean = false

    /**
     * Two enable overloads exist because the trackers implement different listener types: this one
     * handles notification listeners, the other handles lifecycle listeners.
     */
    private fun enable(listener: SoftphoneNotificationService.NotificationListener, enable: Boolean) {
        with(Embryo.getService(SoftphoneNotificationService::class.java)) {
            if (enable) {
                addListener(listener)
            } else {
                removeListener(listener)
            }
        }
    }

    private fun enable(listener: LifecycleListeners.Any, enable: Boolean) {
        // The change waits until the LifecycleTracker instance exists, through its eventual value,
        // so enabling early still takes effect later.
        LifecycleTracker.getEventualInstance().onValue { tracker ->
            if (enable) {
                tracker.registerLifecycleListener(listener)
            } else {
                tracker.unregisterLifecycleListener(listener)
            }
        }
    }
}
