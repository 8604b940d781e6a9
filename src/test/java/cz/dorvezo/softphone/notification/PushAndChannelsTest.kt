package cz.dorvezo.softphone.notification

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import cz.dorvezo.libsoftphone.EngineTestApp
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.notification.NotificationsChannelsService
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.notification.channel.ChannelManager
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent
import cz.dorvezo.softphone.push.SoftphoneFirebaseMessagingService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/softphone/notification/NotificationTestManifest.xml")
class PushAndChannelsTest {

    @Test
    fun pushDeliveredToTheMessagingServiceStartsTheAppAndReachesTheEngine() {
        val app = RuntimeEnvironment.getApplication() as Embryo
        val push = RemoteMessage.Builder("1@fcm.googleapis.com").addData("title", "Team").addData("message", "Stand-up at 10").build()

        SoftphoneFirebaseMessagingService().onMessageReceived(push)
        EngineTestApp.idle()

        // queued until the app is Ready, then handed to the engine
        assertEquals(StartupLifecycle.State.Ready, app.lifecycle.currentState)
        assertTrue(Instance.Log.get().contains("Stand-up at 10"))
    }

    @Test
    fun channelsAreCreatedWithTheirNamesAndReplacedWhenTheMessageToneChanges() {
        val app = EngineTestApp.start()
        NotificationTestApp.AppContext()
        val manager = app.getSystemService(NotificationManager::class.java)
        val channels = Embryo.getService(NotificationsChannelsService::class.java)
        val channelManager = Embryo.getService(ChannelManager::class.java)

        channels.registerNotificationChannels()
        assertEquals(listOf("Calls in progress", "Incoming calls", "Information", "Linkup messages", "Meeting chat",
            "Messages", "Missed calls", "Push calls", "Voicemail"), manager.notificationChannels.map { it.name.toString() }.sorted())
        val sounding = channelManager.getChannelIdFor(SoftphoneChannelIntent.Message)

        SoftphoneGuiContext.instance().notificationTone.set("silent")
        channels.updateMessagingNotificationChannels()

        val silent = manager.getNotificationChannel(channelManager.getChannelIdFor(SoftphoneChannelIntent.Message))
        assertEquals(NotificationManager.IMPORTANCE_LOW, silent.importance)
        assertNull(silent.sound)
        assertNull(manager.getNotificationChannel(sounding))
        assertEquals(9, manager.notificationChannels.size)
    }
}
