/*
 * Records which incoming-call UI the user got. It listens for shown notifications and ignores all
 * but the incoming-call type. After a short pause on the main thread, it submits an Event saying
 * whether the call activity or only the notification is in front, and whether the app may draw
 * over other apps. Tracking calls go to the wrapped TrackingService by delegation.
 */
package cz.dorvezo.softphone.tracking

import android.app.Notification
import android.provider.Settings
import cz.dorvezo.app.Activity
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingService.Data
import cz.dorvezo.libsoftphone.tracking.TrackingType
import cz.dorvezo.softphone.call.CallActivity
import cz.dorvezo.softphone.notification.NotificationType
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.notification.impl.NotificationEmitter
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract.INCOMING_CALL_FULLSCREEN_PERMISSION
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract.INCOMING_CALL_FULL_SCREEN
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract.INCOMING_CALL_NOTIFICATION
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract.INCOMING_CALL_UI
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IncomingCallUiTracking(
    tracking: TrackingService
) : TrackingService by tracking,
    SoftphoneNotificationService.NotificationListener {

    override fun onShown(
        type: NotificationEmitter.Type,
        notification: Notification
    ) {
        // Types are matched by id, so any emitter type with the CallIncoming id counts as an
        // incoming call.
        if (type.id != NotificationType.CallIncoming.id) return

        MainScope().launch {
            // The 250 ms wait gives a full-screen CallActivity time to come up before the check
            // below, so it is not reported as notification only.
            delay(250)

            submitData(
                Data(TrackingType.Event, INCOMING_CALL_UI)
                    .addDetail(
                        INCOMING_CALL_UI,
                        when (isCallScreenShown()) {
                            true -> INCOMING_CALL_FULL_SCREEN

                            else -> INCOMING_CALL_NOTIFICATION
                        }
                    )
                    .addDetail(
                        INCOMING_CALL_FULLSCREEN_PERMISSION,
                        Settings.canDrawOverlays(baseContext).toString()
                    )
            )
        }
    }

    private fun isCallScreenShown(): Boolean {
        // Full screen is reported only when the activity returned by Activity.getLast is a
        // CallActivity; null or any other activity yields the notification value.
        val last = Activity.getLast()
        return last is CallActivity
    }
}
