/*
 * Drives a provisioned app under Robolectric, from its start, through the messages tab and the
 * conversation screen, with incoming traffic injected through RemoteSide. Before each test,
 * startAtTheMessagesTab points the SDK's file storage at this app's folders, provisions one
 * account, adds the extra settings keyed by the running test's name, and selects the messages tab.
 * The helpers open conversations the way Android does: writeTo or a built intent goes through
 * open, which resolves the intent through the manifest, then send types and clicks, and leave
 * finishes and destroys the screen. Sending completes asynchronously, so results are read back
 * from stored events via Instance.Events after waiting with idle or idleUntil.
 */
package cz.dorvezo.softphone.message

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Files
import java.time.Duration

/**
 * The messages tab and the conversation screen of a provisioned app, from its start, against the engine stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * Set again before every test; select and tab() read it unless another HomeActivity is passed.
     */
    private lateinit var home: HomeActivity

    @get:Rule
    val test = TestName()

    /** What some tests' account has besides (media messaging, an activation page). */
    private val accountSettings = mapOf(
        "sharedPictureIsSentToThePickedConversation" to "<mmmsgMaxUploadSizeInKilobytes>1024</mmmsgMaxUploadSizeInKilobytes>",
        "activationPageShowsUntilMessagingIsActivated" to "<messagingActivationUrl>https://activate.example.com/?user=%account[username]%</messagingActivationUrl>")

    /**
     * The folder links must be in place before startProvisioned, because the app creates its files
     * under the SDK's storage root.
     */
    @Before
    fun startAtTheMessagesTab() {
        // the SDK's file storage keeps the folders of the JVM's first app, the file provider an earlier app's (Robolectric
        // keeps statics): the provider forgets them, the first app's folders lead to this app's
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Going two parents up from a new cache file reaches the same level as the parent of
        // app.cacheDir, so the two paths can be compared.
        val first = FileStorageManager.getInstance().createCacheFile("first")!!.parentFile!!.parentFile!!.toPath()
        val current = app.cacheDir.parentFile!!.toPath()
        // On the JVM's first app the paths are equal and nothing is touched.
        if (first != current) {
            // An older link is removed without following it, and a real folder is removed with its
            // contents, because createSymbolicLink fails when the path already exists.
            if (Files.isSymbolicLink(first)) Files.delete(first) else first.toFile().deleteRecursively()
            Files.createSymbolicLink(first, current)
        }
        // For a test absent from accountSettings the lookup gives null, and orEmpty leaves the
        // account with only username and host.
        home = AppStart.startProvisioned("""<provisioning><provCode>demo</provCode>
            <account id="work"><username>alice</username><host>sip.example.com</host>${accountSettings[test.methodName].orEmpty()}</account></provisioning>""") as HomeActivity
        select(R.string.tab_messages)
    }

    private fun select(label: Int) {
        // Tabs are matched by their shown text against the string resource; first throws if no tab
        // matches, and idle lets the fragment switch finish.
        val tabs = home.findViewById<TabLayout>(R.id.home_tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == home.getString(label) }.select()
        idle()
    }

    /**
     * single throws when there are zero or several MessagesFragments; the parameter lets the share
     * test inspect its second HomeActivity.
     */
    private fun tab(of: HomeActivity = home) = of.supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single()

    /** Files of the type can be sent: the type is known, WorkManager is there. */
    private fun readyToSend(extension: String, type: String) {
        // The mapping is added on the shadow of the singleton, so it lasts for this test's lookups
        // of the extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, type)
        // what androidx.startup does on a device
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
    }

    /** A picture in the app's files, as the picker or another app hands it over. */
    private fun picture(): android.net.Uri {
        readyToSend("png", "image/png")
        val picture = FileStorageManager.getInstance().createCacheFile("photo.png")!!
        // An 8×8 ARGB bitmap written as PNG at quality 100 gives a small valid image; use closes
        // the stream.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileStorageManager.getInstance().getUri(picture)
    }

    /**
     * True only if the message was sent with exactly one attachment, of the given type, whose
     * content is available.
     */
    private fun MessageEvent.isSentWith(type: String) =
        result == MessageEvent.RESULT_SENT && attachmentCount == 1 && getAttachmentAt(0).contentType == type && getAttachmentAt(0).isContentAvailable

    /**
     * Each conversation becomes a pair of its chat name and its preview text, in the tab's order.
     */
    private fun listed() = tab().conversations.map { MessageUtil.getChatName(it.eventStream) to it.text }

    /**
     * The query filters by stream and by MessageEvent, and the cast relies on that filter.
     */
    private fun messages(stream: EventStream) = Instance.Events.fetch(EventQuery().apply {
        streamKey = stream.key
        eventType = MessageEvent::class.java
    }).events.map { it as MessageEvent }

    /** Opens the conversation the intent names, as Android does (through the manifest). */
    private fun open(intent: Intent): ActivityController<MessageDetailActivity> {
        // The intent is checked against the manifest before the screen is built, so an intent that
        // resolves elsewhere fails here; a null resolution fails at the !! instead.
        assertEquals(MessageDetailActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // setup runs create, start, resume and makes the screen visible.
        return Robolectric.buildActivity(MessageDetailActivity::class.java, intent).setup()
    }

    /** Writes to the address from the tab's search box: the conversation opens. */
    private fun writeTo(address: String): ActivityController<MessageDetailActivity> {
        tab().requireView().findViewById<EditText>(R.id.messages_search).setText(address)
        tab().requireView().findViewById<android.view.View>(R.id.messages_new).performClick()
        // nextStartedActivity consumes the intent that the click started, so each call returns a
        // different intent or null.
        return open(shadowOf(app).nextStartedActivity)
    }

    private fun MessageDetailActivity.send(text: String) {
        findViewById<EditText>(R.id.message_edit_text).setText(text)
        findViewById<android.view.View>(R.id.message_send).performClick()
        // idle lets the click's send work run on the main looper before the caller checks
        // anything.
        idle()
    }

    /** The user leaves the conversation. */
    private fun ActivityController<MessageDetailActivity>.leave() {
        get().finish()
        // finish comes first, so isFinishing is already true while the screen pauses, stops and is
        // destroyed.
        pause().stop().destroy()
        idle()
    }

    @Test
    fun newUserWritesToANumber() {
        val screen = writeTo("5551234")
        val detail = screen.get()
        detail.send("Hello")
        val stream = detail.eventStream!!
        // singleOrNull stays null while there are zero or several messages, so the wait ends only
        // on one sent message.
        idleUntil { messages(stream).singleOrNull()?.result == MessageEvent.RESULT_SENT }
        assertEquals("5551234", detail.title)
        assertEquals(1, detail.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messages_list).adapter!!.itemCount)
        // The tab is checked only after the screen is left, since it lists the conversation with
        // its last text.
        screen.leave()
        assertEquals(listOf("5551234" to "Hello"), listed())
    }

    @Test
    fun incomingMessageIsUnreadUntilOpened() {
        RemoteSide.sendMessage("work", "bob", "Are you there?")
        // idle lets the tab receive the new conversation before it is read.
        idle()
        val item = tab().conversations.single()
        assertTrue(item.isUnread)
        // The main looper clock moves one second ahead before the notification count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.size)
        val list = tab().requireView().findViewById<ListView>(R.id.conversations_list)
        // getView builds the first row outside layout so that its item view can be clicked.
        list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.item).performClick()
        val detail = open(shadowOf(app).nextStartedActivity).get()
        idle()
        // Opening the conversation brings its stored unread count to 0, and the tab flag and the
        // notification follow.
        assertEquals(0, EventStream.load(detail.eventStream!!.key)!!.unreadCount)
        assertFalse(tab().conversations.single().isUnread)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.size)
    }

    @Test
    fun conversationShowsEachMessageBelowTheActionBar() {
        val detail = writeTo("606123456").get()
        detail.send("Ahoj Petre")
        detail.send("Meeting at five?")
        val list = detail.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.messages_list)
        val texts = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.message_text) }
        assertEquals(listOf("Ahoj Petre", "Meeting at five?"), texts.map { it.text.toString() })
        // Each message row's top edge in the window must sit at or below the action bar's height,
        // so no message is hidden under the bar.
        texts.forEach { assertTrue(IntArray(2).also(it::getLocationInWindow)[1] >= detail.supportActionBar!!.height) }
    }

    @Test
    fun pictureAttachedFromTheGalleryIsSent() {
        val picture = picture()
        // The picture is created and the permission granted before the screen opens, so attaching
        // is not stopped by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val detail = writeTo("5551234").get()
        detail.findViewById<android.view.View>(R.id.message_attach).performClick()
        // The attach click starts the media screen for a result; pick keeps that request so its
        // result can be handed back.
        val pick = shadowOf(detail).nextStartedActivityForResult
        // the app's media screen asks the device's picker for pictures (and videos)
        val media = AppStart.launch(pick.intent).also { idle() }
        val gallery = shadowOf(media).nextStartedActivityForResult
        assertTrue("image/*" in gallery.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!)
        // the screen turns while the device's picker is open: the media screen waits for that picker, opens no other
        val turned = AppStart.recreate(media)
        assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(turned).nextStartedActivityForResult?.intent?.action)
        // Results travel in two hops: the picker's data goes to the recreated media screen, then
        // that screen's result code and intent go to the conversation.
        shadowOf(turned).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picture))
        shadowOf(detail).receiveResult(pick.intent, shadowOf(turned).resultCode, shadowOf(turned).resultIntent)
        // The attachments list may not exist before the first attachment, hence the safe calls.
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
        // The draft is stored under the stream key when the screen is left, and the tab shows it
        // as the preview.
        assertEquals("Not done yet", (Instance.Events.fetchDraft(key) as MessageEvent).body)
        assertEquals(listOf("5551234" to "Not done yet"), listed())
        // The conversation is reopened only by its key, and the edit box gets the draft back.
        val again = open(MessageDetailActivity.Contract.displayConversation(key).build(app)).get()
        assertEquals("Not done yet", again.findViewById<EditText>(R.id.message_edit_text).text.toString())
    }

    @Test
    fun emptyMessageIsNotSent() {
        val detail = writeTo("5551234").get()
        detail.send("")
        detail.send("   ")
        // Empty and whitespace-only text each produce no stored message.
        assertTrue(messages(detail.eventStream!!).isEmpty())
    }

    @Test
    fun conversationIsDeleted() {
        RemoteSide.sendMessage("work", "bob", "Hi")
        idle()
        val key = tab().conversations.single().streamKey
        val detail = open(MessageDetailActivity.Contract.displayConversation(key).build(app)).get()
        // Deleting asks first, and only the dialog's positive button deletes.
        shadowOf(detail).clickMenuItem(R.id.menu_delete_conversation)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The conversation screen closes, the stream can no longer be loaded, and the tab's list
        // is empty.
        assertTrue(detail.isFinishing)
        assertNull(EventStream.load(key))
        assertTrue(tab().conversations.isEmpty())
    }

    @Test
    fun sharedPictureIsSentToThePickedConversation() {
        val picture = picture()
        RemoteSide.sendMessage("work", "bob", "Hi")
        idle()
        // The share intent is limited to the app's package, so it resolves to the app's own share
        // target.
        val share = Intent(Intent.ACTION_SEND).setPackage(app.packageName).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture)
        val shared = AppStart.launch(share) as HomeActivity
        idle()
        val list = tab(shared).requireView().findViewById<ListView>(R.id.conversations_list)
        list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.item).performClick()
        // The first conversation row is picked before the share button is clicked, and the button
        // then opens PreviewActivity.
        tab(shared).requireView().findViewById<android.view.View>(R.id.messages_share).performClick()
        val preview = AppStart.launch(shadowOf(app).nextStartedActivity) as PreviewActivity
        preview.findViewById<android.view.View>(R.id.send_button).performClick()
        // The stream is looked up through home's tab, whose only conversation is the one from the
        // incoming message.
        val stream = tab().conversations.single().eventStream
        idleUntil { messages(stream).any { it.isSentWith("image/png") } }
        assertTrue(preview.isFinishing)
    }

    @Test
    fun activationPageShowsUntilMessagingIsActivated() {
        val page = tab().childFragmentManager.fragments.filterIsInstance<MessageActivationFragment>().single()
        // The page loads the provisioned address with the %account[username]% placeholder replaced
        // by the account's username.
        assertEquals("https://activate.example.com/?user=alice", shadowOf(page.requireView() as android.webkit.WebView).lastLoadedUrl)
        // A "true" message from the page marks messaging as activated, after which no activation
        // address is kept.
        page.onMessage("true")
        idle()
        assertNull(MessageUtil.getActivationPageUrl())
        select(R.string.tab_keypad)
        select(R.string.tab_messages)
        // Leaving the tab and coming back rebuilds it without the activation page.
        assertTrue(tab().childFragmentManager.fragments.isEmpty())
    }

    @Test
    fun voiceMessageIsRecordedAndSent() {
        readyToSend("ogg", "audio/ogg")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val detail = writeTo("5551234").get()
        val record = detail.findViewById<android.view.View>(R.id.message_record)
        record.performClick()
        // The first click starts recording and marks the button activated; the second stops it.
        assertTrue(record.isActivated)
        // what the device's recorder records from the microphone into the file
        app.cacheDir.walk().single { it.name.endsWith(".ogg") }.writeBytes(ByteArray(64))
        record.performClick()
        assertFalse(record.isActivated)
        idleUntil { detail.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.message_attachments_list)?.adapter?.itemCount == 1 }
        // Empty text is still sent here because a voice attachment is present, unlike in
        // emptyMessageIsNotSent.
        detail.send("")
        idleUntil { messages(detail.eventStream!!).singleOrNull()?.isSentWith("audio/ogg") == true }
    }
}
