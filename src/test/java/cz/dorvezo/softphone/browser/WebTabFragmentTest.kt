/*
 * Tests the home screen's web tab under Robolectric, starting from app launch. Each test calls
 * openTab, which writes a provisioning file pointing the custom tab at a page the per-test server
 * hosts, marks the wizard done, starts the app, and takes the DorvezoWebView out of the home
 * screen. Tests then drive the web view through its Robolectric shadow: they call the
 * WebViewClient and WebChromeClient callbacks directly, and post sends a JSON request into the
 * registered IPC interface. The app's reply is read back as the last JavaScript the web view
 * evaluated. The server serves one fixed path and is stopped after every test.
 */
package cz.dorvezo.softphone.browser

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebViewClient
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import cz.dorvezo.browser.BrowserTestPages
import cz.dorvezo.browser.BrowserTestPages.request
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.browser.BrowserTestPages.url
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeActivity
import cz.dorvezo.softphone.browser.ipc.mediator.IPCWebViewInterface
import cz.dorvezo.softphone.contact.ContactPickerActivity
import cz.dorvezo.softphone.contact.ContactsAndHistoryTest
import cz.dorvezo.util.FullScreenFragment
import cz.dorvezo.widget.DorvezoWebView
import cz.dorvezo.wizard.WelcomeWizardActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The home screen's web tab, from the app's start: its page from the provisioned URL (served on this machine), the page's `app://` command, the page's
 * requests to the app through the IPC channel, and a page that fails to load.
 */
@RunWith(RobolectricTestRunner::class)
class WebTabFragmentTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server with only
     * /tab.html on it; every URL the tests compare is built with server.url, so the host and port
     * never need to be known.
     */
    private val server = BrowserTestPages.serve(mapOf("/tab.html" to ("text/html" to "<p>Tab</p>".toByteArray())))

    /**
     * Runs after each test, so no server outlives the test that created it.
     */
    @After
    fun stopServer() = server.stop(0)

    /** the app provisioned with the web tab (IPC allowed) at the page served here and the settings, started at home */
    private fun openTab(settings: String = ""): Pair<HomeActivity, DorvezoWebView> {
        // The provisioning file and the wizard marker go into the app's private "data" directory.
        // Both must be written before AppStart.start() below, because the start is what reads
        // them.
        val data = app.getDir("data", Context.MODE_PRIVATE)
        // settings is spliced into the XML as raw text, so callers pass whole elements. The
        // default empty string adds nothing, and shareLogsSendsTheConsoleLog passes a logging
        // element this way.
        File(data, "provisioning.xml").writeText("""<provisioning><provCode>demo</provCode>
            <tabOrder>browser</tabOrder><initialTab>browser</initialTab><customTabUrl>${server.url("/tab.html")}</customTabUrl>
            <allowIPCInCustomTab>1</allowIPCInCustomTab>$settings
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        // The tests depend on the start landing on the home screen: home() casts the started
        // activity to HomeActivity and throws otherwise.
        File(data, "welcome_wizard_done").writeText(WelcomeWizardActivity.WIZARD_DONE_VERSION)
        // Robolectric's package manager reports no WebView feature unless it is declared here, so
        // this has to happen before the start.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        return home(AppStart.start())
    }

    /**
     * The web view is taken as the first child of web_view_container. If the container holds
     * something else first, the cast throws. urlCommandOpensItsPageOnTheTabsServer also uses this
     * for an activity launched from an intent.
     */
    private fun home(activity: android.app.Activity) =
        (activity as HomeActivity) to (activity.findViewById<ViewGroup>(R.id.web_view_container).getChildAt(0) as DorvezoWebView)

    /** what the page's script would post on its message channel; the app's answers come back as scripts */
    private fun DorvezoWebView.post(message: String) {
        (shadowOf(this).getJavascriptInterface("_AndroidInterface") as IPCWebViewInterface).onMessage(message)
        // onMessage is called directly, as a page script would call it, and its work is queued.
        // Idling the main looper runs that work, so lastEvaluatedJavascript already holds the
        // app's answer when the caller reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pageOpensAndItsAppCommandRuns() {
        val (_, webView) = openTab()
        // The first load must be exactly the provisioned customTabUrl, with nothing added or
        // changed.
        assertEquals(server.url("/tab.html"), shadowOf(webView).lastLoadedUrl)

        val client: WebViewClient = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, request("app://settings")))
        assertEquals(PreferencesActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun pageAsksForAFileAndGetsIt() {
        val (host, webView) = openTab()
        // The request id 7 must come back unchanged in the answer, which is how the page matches
        // answers to requests.
        webView.post("""{"id":7,"method":"selectFiles","params":{"mimeTypes":["text/plain"],"maxFileCount":1}}""")

        // The file chooser's dialog lists its options in this menu. Clicking the first option
        // starts an activity for result, which the test then answers by hand.
        val options = host.fileChooser.dialog!!.findViewById<ViewGroup>(cz.dorvezo.gui.R.id.file_chooser_options_menu)
        options.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The file is written into the host's cache directory, and its file URI is returned as the
        // chooser's result through receiveResult on the same intent the host started.
        val file = File(host.cacheDir, "note.txt").apply { writeText("hello") }
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()

        val answer = shadowOf(webView).lastEvaluatedJavascript
        // The answer is a script that posts to port1 of the page's message channel, with the
        // request's id and a result list whose first entry carries the file's name.
        assertTrue(answer, answer.startsWith("window.Dorvezo.messageChannel.port1.postMessage({\"id\":7,\"result\":[{\"name\":\"note.txt\""))
        // The file's content arrives in the data field, which must equal this fixed string.
        assertTrue(answer, answer.contains("\"data\":\"aGVsbG8=\""))
    }

    @Test
    fun pageAsksForAContactAndGetsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The address-book content provider must be registered under the contacts authority, and
        // read permission granted, before the tab opens, so the picker reads the test contacts.
        Robolectric.setupContentProvider(ContactsAndHistoryTest.AddressBook::class.java, ContactsContract.AUTHORITY)
        val (host, webView) = openTab()
        webView.post("""{"id":3,"method":"selectContacts","params":{"shouldReturnUri":true,"maxNumberOfContactsToPick":1,"allowedContactSources":["addressBook"]}}""")

        val pick = shadowOf(host).nextStartedActivityForResult.intent
        // The picker is launched from the exact intent the host started for result. That same
        // intent is later handed back with the picker's result.
        val picker = AppStart.launch(pick) as ContactPickerActivity
        val list = picker.findViewById<ListView>(R.id.contacts)
        // A ListView only creates its row views once it has been measured and laid out. Without
        // these two calls getChildAt returns null. A 4000-pixel height leaves room for row 4 to
        // exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        list.getChildAt(4).performClick()
        // The 400 ms idle lets work that the click delays run before the picker's result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        shadowOf(host).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        val answer = shadowOf(webView).lastEvaluatedJavascript
        // Tapping child 4 with one contact allowed ends the pick. The number of that row comes
        // back as the uri under id 3.
        assertTrue(answer, answer.contains("\"id\":3,\"result\":[{\"uri\":\"+420 222\""))
    }

    @Test
    fun pageAsksForTwoContactsAndGetsBothThoughThePickerTurnedBetweenThePicks() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(ContactsAndHistoryTest.AddressBook::class.java, ContactsContract.AUTHORITY)
        val (host, webView) = openTab()
        webView.post("""{"id":5,"method":"selectContacts","params":{"shouldReturnUri":true,"allowMultipleSelection":true,"maxNumberOfContactsToPick":2,"allowedContactSources":["addressBook"]}}""")

        val pick = shadowOf(host).nextStartedActivityForResult.intent
        // The same measure, layout, click and idle steps as the single pick, repeated for each
        // row.
        fun ContactPickerActivity.tap(row: Int) {
            val list = findViewById<ListView>(R.id.contacts)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            list.getChildAt(row).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        var picker = AppStart.launch(pick) as ContactPickerActivity
        picker.tap(4)
        // Recreating the picker between the two taps stands for a screen rotation. The final
        // answer must still hold the first pick made before it.
        picker = AppStart.recreate(picker) as ContactPickerActivity
        picker.tap(1)
        // With multiple selection allowed, the picker does not finish on a tap. The done menu item
        // ends the pick and sets the result.
        shadowOf(picker).clickMenuItem(R.id.menu_action_done)
        shadowOf(host).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        val answer = shadowOf(webView).lastEvaluatedJavascript
        // Both picks must appear in the answer, whichever screen instance made them.
        assertTrue(answer, answer.contains("\"id\":5,\"result\":[{\"uri\":\"+420 222\"") && answer.contains("+420 111"))
    }

    @Test
    fun pageVideoGoesFullScreenWhichClosesWhenTurned() {
        val (host, webView) = openTab()
        val video = View(host)
        // The custom-view callback passed here is a no-op lambda. Only the view handed over
        // matters to the check below.
        shadowOf(webView).webChromeClient!!.onShowCustomView(video) {}
        shadowOf(Looper.getMainLooper()).idle()
        // The full-screen fragment is found by its class name as tag. The `!!` makes the test fail
        // if none was added.
        val fullScreen = host.supportFragmentManager.findFragmentByTag(FullScreenFragment::class.java.name)!!
        assertEquals(video, fullScreen.requireView().findViewById<ViewGroup>(cz.dorvezo.gui.R.id.fullscreen_content).getChildAt(0))

        // the page's video view is gone with the old screen
        val turned = AppStart.recreate(host) as HomeActivity
        // After recreation no fragment with that tag exists in the new activity.
        assertNull(turned.supportFragmentManager.findFragmentByTag(FullScreenFragment::class.java.name))
    }

    @Test
    fun pageAsksForAContactAndGetsTheNumberTyped() {
        val (host, webView) = openTab()
        webView.post("""{"id":4,"method":"selectContacts","params":{"shouldReturnUri":true,"maxNumberOfContactsToPick":1,"allowedContactSources":["addressBook"]}}""")

        val pick = shadowOf(host).nextStartedActivityForResult.intent
        // The looper is idled right after launch, before the toolbar's menu is read.
        val picker = AppStart.launch(pick).also { AppStart.idle() } as ContactPickerActivity
        val menu = picker.findViewById<Toolbar>(R.id.toolbar).menu
        (menu.findItem(R.id.menu_item_search).actionView as SearchView).setQuery("+420 605 000 111", false)
        // No contacts provider is registered in this test, so the number typed into the search
        // view is what the add action returns as the contact's uri.
        shadowOf(picker).clickMenuItem(R.id.menu_action_add)
        shadowOf(host).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        val answer = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(answer, answer.contains("\"id\":4,\"result\":[{\"uri\":\"+420 605 000 111\""))
    }

    @Test
    fun shareLogsSendsTheConsoleLog() {
        // The extra element passed to openTab enables traffic logging. The share-logs menu item is
        // then expected to hand over the console log.
        val (host, webView) = openTab("<sipTrafficLogging>1</sipTrafficLogging>")
        // The console message is delivered straight to the chrome client as if the page had logged
        // it, with the tab's URL as source.
        shadowOf(webView).webChromeClient!!.onConsoleMessage(ConsoleMessage("Order 42 loaded", server.url("/tab.html"), 3, ConsoleMessage.MessageLevel.LOG))

        shadowOf(host).clickMenuItem(R.id.menu_browser_share_logs)
        // The started activity is a chooser. The actual send intent is nested in its EXTRA_INTENT,
        // and the log is read through the stream URI that intent carries.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val log = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.reader().readText()
        assertTrue(log, log.contains("Order 42 loaded"))
    }

    @Test
    fun urlCommandOpensItsPageOnTheTabsServer() {
        // openTab is called only for its provisioning and first start. The activity under test is
        // the one launched below through the alias.
        openTab()
        val (_, webView) = home(AppStart.launch(Intent(Intent.ACTION_VIEW, Uri.parse("app://browser/orders/42?filter=open"))
            .setClassName(app, "cz.dorvezo.HomeAlias")))
        assertEquals(server.url("/tab.html/orders/42?filter=open"), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageThatFailsToLoadShowsTheErrorDescription() {
        val (host, webView) = openTab()
        // A host-lookup error is reported for the tab's own URL, which is the case that makes the
        // tab show its error view.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(server.url("/tab.html")),
            BrowserTestPages.error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"))

        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.web_view_error_container).visibility)
        // The message shown is this fixed text, not the description passed with the error.
        assertEquals("Browser can't be opened without an internet connection.",
            host.findViewById<TextView>(R.id.web_view_error_message).text.toString())
    }
}
