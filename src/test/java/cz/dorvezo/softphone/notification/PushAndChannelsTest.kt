/*
 * Robolectric tests for push handling and notification channels in a provisioned app. The setup
 * only writes the provisioning and wizard files and does not start the app. The push test reaches
 * startup through the Firebase messaging service, then checks the lifecycle state and the engine
 * log. The channel test starts the app itself, then checks the created channel names and how the
 * message channel is swapped when the notification tone changes.
 */
package cz.dorvezo.softphone.notification

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.notification.NotificationsChannelsService
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.notification.channel.ChannelManager
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent
import cz.dorvezo.softphone.push.SoftphoneFirebaseMessagingService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * A push to the provisioned app and its notification channels.
 */
@RunWith(RobolectricTestRunner::class)
class PushAndChannelsTest {
    /**
     * The cast to Embryo gives access to its startup lifecycle and service lookup.
     */
    private val app get() = AppStart.app as Embryo

    @Before
    fun provisioned() {
        File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").writeText("""<provisioning><provCode>demo</provCode>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        File(app.getDir("data", Context.MODE_PRIVATE), "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
    }

    @Test
    fun pushDeliveredToTheMessagingServiceStartsTheAppAndReachesTheEngine() {
        // A data-only FCM message whose "message" value is later looked for in the engine log.
        val push = RemoteMessage.Builder("1@fcm.googleapis.com").addData("title", "Team").addData("message", "Stand-up at 10").build()

        // Called directly on a new service instance, the way Firebase would deliver the push,
        // while the app has not been started yet.
        SoftphoneFirebaseMessagingService().onMessageReceived(push)
        AppStart.idle()

        // queued until the app is Ready, then handed to the engine
        assertEquals(StartupLifecycle.State.Ready, app.lifecycle.currentState)
        // The message text in the engine log shows that the payload reached the engine.
        assertTrue(Instance.Log.get().contains("Stand-up at 10"))
    }

    @Test
    fun channelsAreCreatedWithTheirNamesAndReplacedWhenTheMessageToneChanges() {
        AppStart.start()
        val manager = app.getSystemService(NotificationManager::class.java)
        val channels = Embryo.getService(NotificationsChannelsService::class.java)
        val channelManager = Embryo.getService(ChannelManager::class.java)

        // Sorted so that the order in which the ten channels are created does not matter.
        assertEquals(listOf("App status", "Calls in progress", "Incoming calls", "Information", "Linkup messages", "Meeting chat",
            "Messages", "Missed calls", "Push calls", "Voicemail"), manager.notificationChannels.map { it.name.toString() }.sorted())
        // The id of the message channel that still has sound, kept so its removal can be checked
        // later.
        val sounding = channelManager.getChannelIdFor(SoftphoneChannelIntent.Message)

        SoftphoneGuiContext.instance().notificationTone.set("silent")
        // Android does not let an app change a channel's importance or sound once it is created,
        // so the silent settings must arrive on a channel with a new id.
        channels.updateMessagingNotificationChannels()

        val silent = manager.getNotificationChannel(channelManager.getChannelIdFor(SoftphoneChannelIntent.Message))
        assertEquals(NotificationManager.IMPORTANCE_LOW, silent.importance)
        assertNull(silent.sound)
        // The old sounding channel is deleted rather than left beside the new one.
        assertNull(manager.getNotificationChannel(sounding))
    }
}
