package cz.dorvezo.softphone.message

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.android.material.tabs.TabLayout
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.cloudsoftphone.AppStart.idle
import cz.dorvezo.cloudsoftphone.AppStart.idleUntil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.RemoteSide
import cz.dorvezo.libsoftphone.event.EventStream
import cz.dorvezo.libsoftphone.event.MessageEvent
import cz.dorvezo.libsoftphone.event.history.EventQuery
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.message.data.GalleryItem
import cz.dorvezo.util.Permissions
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The messages tab and the conversation screen of a provisioned app, from its start, against the engine stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private lateinit var home: HomeActivity

    @Before
    fun startAtTheMessagesTab() {
        val data = app.getDir("data", Context.MODE_PRIVATE)
        File(data, "provisioning.xml").writeText("""<provisioning><provCode>demo</provCode>
            <account id="work"><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        File(data, "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, *Permissions.PHONE.permissionStrings)
        home = AppStart.start() as HomeActivity
        val tabs = home.findViewById<TabLayout>(R.id.home_tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == home.getString(R.string.tab_messages) }.select()
        idle()
    }

    private fun tab() = home.supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single()

    private fun listed() = tab().conversations.map { MessageUtil.getChatName(it.eventStream) to it.text }

    private fun messages(stream: EventStream) = Instance.Events.fetch(EventQuery().apply {
        streamKey = stream.key
        eventType = MessageEvent::class.java
    }).events.map { it as MessageEvent }

    /** Opens the conversation the intent names, as Android does (through the manifest). */
    private fun open(intent: Intent): ActivityController<MessageDetailActivity> {
        assertEquals(MessageDetailActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(MessageDetailActivity::class.java, intent).setup()
    }

    /** Writes to the address from the tab's search box: the conversation opens. */
    private fun writeTo(address: String): ActivityController<MessageDetailActivity> {
        tab().requireView().findViewById<EditText>(R.id.messages_search).setText(address)
        tab().requireView().findViewById<android.view.View>(R.id.messages_new).performClick()
        return open(shadowOf(app).nextStartedActivity)
    }

    private fun MessageDetailActivity.send(text: String) {
        findViewById<EditText>(R.id.message_edit_text).setText(text)
        findViewById<android.view.View>(R.id.message_send).performClick()
        idle()
    }

    /** The user leaves the conversation. */
    private fun ActivityController<MessageDetailActivity>.leave() {
        get().finish()
        pause().stop().destroy()
        idle()
    }

    @Test
    fun newUserWritesToANumber() {
        val screen = writeTo("5551234")
        val detail = screen.get()
        detail.send("Hello")
        val stream = detail.eventStream!!
        idleUntil { messages(stream).singleOrNull()?.result == MessageEvent.RESULT_SENT }
        assertEquals("5551234", detail.title)
        assertEquals(1, detail.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messages_list).adapter!!.itemCount)
        screen.leave()
        assertEquals(listOf("5551234" to "Hello"), listed())
    }

    @Test
    fun incomingMessageIsUnreadUntilOpened() {
        RemoteSide.sendMessage("work", "bob", "Are you there?")
        idle()
        val item = tab().conversations.single()
        assertTrue(item.isUnread)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.size)
        val list = tab().requireView().findViewById<ListView>(R.id.conversations_list)
        list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.item).performClick()
        val detail = open(shadowOf(app).nextStartedActivity).get()
        idle()
        assertEquals(0, EventStream.load(detail.eventStream!!.key)!!.unreadCount)
        assertFalse(tab().conversations.single().isUnread)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.size)
    }

    @Test
    fun pictureAttachedFromAFileIsSent() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // what androidx.startup does on a device
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
        val picture = FileStorageManager.getInstance().createCacheFile("photo.png")!!
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val detail = writeTo("5551234").get()
        detail.findViewById<android.view.View>(R.id.message_attach).performClick()
        val pick = shadowOf(detail).nextStartedActivityForResult
        assertEquals(cz.dorvezo.softphone.media.MediaActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("gallery_item_list", arrayOf(GalleryItem(FileStorageManager.getInstance().getUri(picture), "image/png"))))
        idleUntil { detail.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.message_attachments_list)?.adapter?.itemCount == 1 }
        detail.send("See this")
        val stream = detail.eventStream!!
        idleUntil { messages(stream).singleOrNull()?.result == MessageEvent.RESULT_SENT }
        val sent = messages(stream).single()
        assertEquals("See this", sent.body)
        assertEquals(1, sent.attachmentCount)
        assertEquals("image/png", sent.getAttachmentAt(0).contentType)
        assertTrue(sent.getAttachmentAt(0).isContentAvailable)
    }

    @Test
    fun draftSurvivesLeavingTheScreen() {
        val screen = writeTo("5551234")
        screen.get().findViewById<EditText>(R.id.message_edit_text).setText("Not done yet")
        val key = screen.get().eventStream!!.key
        screen.leave()
        assertEquals("Not done yet", (Instance.Events.fetchDraft(key) as MessageEvent).body)
        assertEquals(listOf("5551234" to "Not done yet"), listed())
        val again = open(MessageDetailActivity.Contract.displayConversation(key).build(app)).get()
        assertEquals("Not done yet", again.findViewById<EditText>(R.id.message_edit_text).text.toString())
    }

    @Test
    fun emptyMessageIsNotSent() {
        val detail = writeTo("5551234").get()
        detail.send("")
        detail.send("   ")
        assertTrue(messages(detail.eventStream!!).isEmpty())
    }

    @Test
    fun conversationIsDeleted() {
        RemoteSide.sendMessage("work", "bob", "Hi")
        idle()
        val key = tab().conversations.single().streamKey
        val detail = open(MessageDetailActivity.Contract.displayConversation(key).build(app)).get()
        shadowOf(detail).clickMenuItem(R.id.menu_delete_conversation)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(detail.isFinishing)
        assertNull(EventStream.load(key))
        assertTrue(tab().conversations.isEmpty())
    }
}
