package cz.dorvezo.softphone.tracking

import com.amazonaws.services.chime.sdk.meetings.analytics.EventAnalyticsObserver
import com.google.android.material.snackbar.Snackbar
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.softphone.notification.SoftphoneNotificationService

/**
 * Factory extensions return the interface only, and the constants are the event names and detail
 * keys sent in tracking data.
 */
object SoftphoneTrackingContract {

    /**
     * Each factory call builds a new object; to remove a listener later, keep and pass the same
     * instance that was added.
     */
    fun TrackingService.permissionSnack(permission: String): Snackbar.Callback = PermissionSnackTracking(this, permission)
    fun TrackingService.permissionSnack(permission: Permission): Snackbar.Callback = PermissionSnackTracking(this, permission)

    fun TrackingService.chimeMeeting(): EventAnalyticsObserver = ChimeMeetingTracking(this)

    fun TrackingService.screenView(): LifecycleListeners.OnActivityCreated = ScreenViewTracking(this)

    /**
     * The returned listener reacts only to incoming-call notifications and reports them after a
     * short delay.
     */
    fun TrackingService.incomingCallIU(): SoftphoneNotificationService.NotificationListener = IncomingCallUiTracking(this)

    /**
     * Chime meeting event
     *
     * Value related to Chime library.
     */
    const val CHIME_MEETING_EVENT = "chimeMeetingEvent"

    /**
     * Missing permission
     */
    const val MISSING_PERMISSION = "missingPermission"

    /**
     * Call from special number
     */
    const val SPECIAL_NUMBER = "specialNumber"

    /**
     * Incoming call UI
     *
     * Is the call UI full screen or notification only
     */
    const val INCOMING_CALL_UI = "incomingCallUI"

    /**
     * Incoming call fullscreen
     * Incoming call shown using full screen activity CallActivity
     */
    const val INCOMING_CALL_FULL_SCREEN = "fullScreen"

    /**
     * Incoming call notification
     *
     * Incoming call notification shown
     */
    const val INCOMING_CALL_NOTIFICATION = "notification"

    /**
     * Incoming call UI permission
     *
     * Is the app allowed to draw over other apps
     */
    const val INCOMING_CALL_FULLSCREEN_PERMISSION = "fullscreenPermission"
}
