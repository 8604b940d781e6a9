/*
 * Robolectric tests that start a provisioned app in the background and exercise its call and
 * message notifications. Each test drives the engine through RemoteSide calls, hang-ups and
 * messages, then lets the main looper run so the app can post notifications. It reads those
 * notifications from the shadow NotificationManager, fires an action's PendingIntent and idles
 * again. It then checks the engine's call state, the event streams, any started intents and which
 * notifications remain. Nothing appears until the looper is idled, so every step that posts work
 * is followed by AppStart.idle() or a timed idle.
 */
package cz.dorvezo.softphone.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.app.RemoteInput
import cz.dorvezo.deeplink.entity.TelecomNumber
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.RemoteSide
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle
import cz.dorvezo.libsoftphone.data.DialAction
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.libsoftphone.event.EventStream
import cz.dorvezo.libsoftphone.event.MessageEvent
import cz.dorvezo.libsoftphone.event.history.EventQuery
import cz.dorvezo.libsoftphone.event.history.StreamQuery
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The call and message notifications of the provisioned app, started as Android does, while it is in the
 * background, and their actions carried out through the app's broadcast receiver and dispatcher activity
 * against the engine.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
    /**
     * Read from AppStart on every access rather than cached, so each test sees the application
     * Robolectric created for it.
     */
    private val app get() = AppStart.app
    // those of the calls and messages (the status notification is the engine's)
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId != "SDKForegroundServiceRepository" }

    /**
     * The files must be on disk before AppStart.start() runs, so that the app starts already
     * provisioned and past the welcome wizard.
     */
    @Before
    fun startInTheBackground() {
        // A single account with id "work" on sip.example.com; every RemoteSide call and message in
        // these tests goes through that account id.
        File(app.getDir("data", Context.MODE_PRIVATE), "provisioning.xml").writeText("""<provisioning><provCode>demo</provCode>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        // Storing the current WIZARD_DONE_VERSION marks the wizard as finished for this version.
        File(app.getDir("data", Context.MODE_PRIVATE), "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
        // Granted up front so that the app's permission checks pass without any dialog;
        // POST_NOTIFICATIONS lets notifications be posted on API levels that require it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)
        // the engine keeps the process elevated during calls: binding the app's phone-call service gets it, as on a device
        val phoneCall = ServiceBundle.PhoneCallService::class.java
        // Robolectric does not bind services by itself: this registers the binder of a really
        // created PhoneCallService, so the app's bindService for that component gets a live
        // connection.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, phoneCall),
            Robolectric.buildService(phoneCall).create().get().onBind(null))
        // Starting and then finishing leaves the app running with no screen in front, so the
        // notifications are its only UI.
        AppStart.start().finish()
        AppStart.idle()
    }

    /** the app notifies of new messages a little later, all that came meanwhile at once */
    private fun messagesNotified() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * single throws when no action or more than one action has the title, so a test also fails on
     * duplicated action titles.
     */
    private fun Notification.action(title: String) = actions.single { it.title == title }

    @Test
    fun incomingCallShowsItsNotificationWhoseDismissRejectsTheCall() {
        val call = RemoteSide.call("work", "sip:bob@sip.example.com", false)
        AppStart.idle()

        // single() also asserts that the call produced exactly one notification besides the
        // engine's status one.
        val ringing = shown.single()
        assertEquals("Incoming call", ringing.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Answer call", "Dismiss"), ringing.actions.map { it.title })
        assertNotNull(ringing.fullScreenIntent)
        // Sending the Dismiss action's PendingIntent delivers it to the app's receiver, and idling
        // lets the receiver reject the call.
        ringing.action("Dismiss").actionIntent.send()
        AppStart.idle()

        assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(call))
    }

    @Test
    fun withDiagnosticDataOnHowTheIncomingCallWasShownIsTracked() {
        // Switched on before the call arrives, so the app records in the engine log which
        // incoming-call UI it chose.
        SoftphoneGuiContext.instance().collectDiagnosticData.set(true)
        AppStart.idle()
        RemoteSide.call("work", "sip:bob@sip.example.com", false)
        // Advances the main looper's clock by one second, so tasks posted with a delay of up to
        // that also run before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertTrue(Instance.Log.get().contains("incomingCallUI=notification"))
    }

    @Test
    fun missedCallLeavesANotificationWhoseCallBackMarksItReadAndDials() {
        val call = RemoteSide.call("work", "sip:bob@sip.example.com", false)
        AppStart.idle()
        // Hanging up from the remote side before the call is answered turns it into a missed call.
        RemoteSide.hangup(call)
        // Loaded before idling, so the same stream object can be checked for its unread count
        // after the Call back action.
        val history = EventStream.load(StreamQuery.legacyCallHistoryStreamKey())!!
        AppStart.idle()
        assertEquals(2, shown.size) // the summary and the call's own
        // The summary carries no actions, so the one notification that has actions is the call's
        // own.
        val missed = shown.single { it.actions != null }
        assertEquals(listOf("Call back", "Send message"), missed.actions.map { it.title })

        // The Call back PendingIntent starts the dispatcher activity; Robolectric only records
        // that start, so the test builds the activity from the recorded intent.
        missed.action("Call back").actionIntent.send()
        val dispatcher = Robolectric.buildActivity(NotificationActionsDispatcherActivity::class.java,
            shadowOf(app).nextStartedActivity).create().get()
        AppStart.idle()

        // The dispatcher passes the dial on to HomeActivity, which Robolectric again only records.
        val dial = shadowOf(dispatcher).nextStartedActivity
        assertEquals("cz.dorvezo.softphone.app.HomeActivity", dial.component!!.className)
        assertEquals("cz.dorvezo.softphone.ROUTER_PHONE", dial.action)
        // The extra is a two-element parcelable array, destructured here into the number and the
        // dial action.
        val (number, action) = dial.getParcelableArrayExtra("cz.dorvezo.softphone.ROUTER_PHONE")!!
        // The "sip:" scheme of the caller URI is gone from the number that is dialled.
        assertEquals("bob@sip.example.com", (number as TelecomNumber).toString())
        assertEquals(DialAction.VOICE_CALL, action)
        // An unread count of zero shows that Call back also marked the missed call read.
        assertEquals(0, history.unreadCount)
        assertEquals(1, shown.size) // the call's notification is gone
    }

    @Test
    fun messageShowsItsNotificationWhoseInlineReplySendsTheAnswerIntoTheConversation() {
        val question = RemoteSide.sendMessage("work", "sip:bob@sip.example.com", "Are you coming?")
        messagesNotified()
        val message = shown.single()
        // Only the first two action titles are checked, so further actions after them do not fail
        // the test.
        assertEquals(listOf("Mark as read", "Reply"), message.actions.map { it.title }.take(2))

        val reply = message.action("Reply")
        // Builds a fill-in intent carrying the reply text under the remote input key, as the
        // system does for an inline reply, and sends the PendingIntent with it.
        fun answer(text: String) {
            val answer = Intent()
            RemoteInput.addResultsToIntent(reply.remoteInputs!!, answer,
                Bundle().apply { putCharSequence("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", text) })
            reply.actionIntent.send(app, 0, answer)
            AppStart.idle()
        }
        fun conversation() = Instance.Events.fetch(EventQuery().apply { streamKey = question.streamKey }).events
        // A reply of spaces only is not sent: the conversation still holds just the incoming
        // question.
        answer("   ")
        assertEquals(1, conversation().size)
        // The surrounding spaces are trimmed, so the sent body becomes "On my way".
        answer(" On my way ")

        // The reply being first() shows that the fetch lists the newest event first.
        val sent = conversation().first() as MessageEvent
        assertEquals("On my way", sent.body)
        assertEquals(Event.DIRECTION_OUTGOING, sent.direction)
        assertEquals(MessageEvent.RESULT_SENT, sent.result)
        // Replying also marks the conversation read and removes its notification, as the next
        // assertion checks.
        assertEquals(0, question.stream.unreadCount)
        assertEquals(emptyList<Notification>(), shown)
    }

    @Test
    fun markReadMarksEachConversationReadAndCancelsTheirNotifications() {
        val messages = listOf("sip:bob@sip.example.com", "sip:carol@sip.example.com")
            .map { RemoteSide.sendMessage("work", it, "Hi") }
        messagesNotified()
        // Two conversations are grouped, and the summary is picked by its FLAG_GROUP_SUMMARY bit.
        val summary = shown.single { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }

        // A single Mark as read on the summary acts on every conversation in the group.
        summary.action("Mark as read").actionIntent.send()
        AppStart.idle()

        messages.forEach { assertEquals(0, EventStream.load(it.streamKey)!!.unreadCount) }
        assertEquals(emptyList<Notification>(), shown)
    }
}
