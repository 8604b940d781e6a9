/*
 * Lets one notification action fire several intents of mixed kinds. createIntent packs a list of
 * ActionIntent wrappers into a PendingIntent that opens this activity. When the user acts on the
 * notification, onCreate unpacks the list, passes each item to dispatchIntent and then finishes.
 * The wrapper's subtype decides whether its intent starts an activity, starts a service or is sent
 * as a broadcast.
 */
package cz.dorvezo.softphone.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import cz.dorvezo.app.Activity
import cz.dorvezo.softphone.notification.impl.PendingIntentNotificationCompat
import kotlinx.parcelize.Parcelize

class NotificationActionsDispatcherActivity : Activity() {

    /**
     * Parcelable so that a whole list of wrappers can travel as one extra; the subtype, not the
     * wrapped intent, picks how each intent is started.
     */
    sealed interface ActionIntent : Parcelable {
        val intent: Intent

        @Parcelize
        class ActivityIntent(override val intent: Intent) : ActionIntent

        @Parcelize
        class ServiceIntent(override val intent: Intent) : ActionIntent

        @Parcelize
        class BroadcastIntent(override val intent: Intent) : ActionIntent
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        when (intent.action) {
            DISPATCH_NOTIFICATION_ACTION -> {
                // A missing extra yields null, so nothing is dispatched; otherwise the intents are
                // handled in list order.
                intent.getParcelableArrayListExtra<ActionIntent>(NOTIFICATION_ACTION_INTENTS_EXTRA)?.forEach { action -> dispatchIntent(action) }
            }
        }
        // Runs for any action, including unknown ones or an empty list, so the activity never
        // stays open and its task is removed.
        finishAndRemoveTask()
    }

    private fun dispatchIntent(actionIntent: ActionIntent) {
        when (actionIntent) {
            is ActionIntent.ActivityIntent -> startActivity(actionIntent.intent)
            is ActionIntent.BroadcastIntent -> sendBroadcast(actionIntent.intent)
            is ActionIntent.ServiceIntent -> startService(actionIntent.intent)
        }
    }

    companion object {
        private const val DISPATCH_NOTIFICATION_ACTION = "cz.dorvezo.gui.ACTION_DISPATCH_ACTION"
        private const val NOTIFICATION_ACTION_INTENTS_EXTRA = "notification_action_intents_extra"

        fun createIntent(identifier: Int, context: Context, actionIntents: List<ActionIntent>): PendingIntent {
            val intent = Intent(context, NotificationActionsDispatcherActivity::class.java)
                .setAction(DISPATCH_NOTIFICATION_ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putParcelableArrayListExtra(NOTIFICATION_ACTION_INTENTS_EXTRA, ArrayList(actionIntents))

            // The identifier becomes the request code, so different identifiers give separate
            // PendingIntents, while FLAG_UPDATE_CURRENT replaces the extras of an existing one
            // that has the same identifier.
            val pendingIntent = PendingIntent.getActivity(
                context,
                identifier,
                intent,
                PendingIntentNotificationCompat.getPendingIntentMutabilityFlag(true) or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            return pendingIntent
        }
    }
}
