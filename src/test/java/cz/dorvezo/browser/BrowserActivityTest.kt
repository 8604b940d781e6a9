/*
 * Runs the in-app browser under Robolectric against pages served by BrowserTestPages, and each
 * test opens it the same way through openBrowser. The web view's shadow exposes what was loaded
 * and the web view's client, so the tests call the client's callbacks directly. The PDF test waits
 * on a real background render by idling the main looper.
 */
package cz.dorvezo.browser

import android.app.PendingIntent
import android.content.Intent
import android.util.Base64
import android.webkit.WebViewClient
import android.widget.Button
import cz.dorvezo.browser.BrowserTestPages.request
import cz.dorvezo.browser.BrowserTestPages.url
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.gui.R
import cz.dorvezo.widget.DorvezoWebView
import android.os.Looper
import cz.dorvezo.util.pdf_viewer.PdfViewer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The in-app browser, from a link in a provisioned app's home: a page served on this machine, its action button, an `app://` command on the page and a
 * page that fails to load.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * Each path maps to a content type and a body; /gone.html is not among them.
     */
    private val server = BrowserTestPages.serve(mapOf(
        "/page.html" to ("text/html" to "<p>Hello</p>".toByteArray()),
        "/doc.pdf" to ("application/pdf" to PDF.toByteArray()),
    ))

    /**
     * Stops the server with no delay after each test.
     */
    @After
    fun stopServer() = server.stop(0)

    /** a provisioned app started at home, where a browser link is tapped */
    private fun openBrowser(): BrowserActivity {
        val home = AppStart.startProvisioned("""<provisioning><provCode>demo</provCode>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account></provisioning>""")
        // An immutable broadcast whose action the test can find among the sent broadcasts.
        val action = PendingIntent.getBroadcast(home, 0, Intent("test.ACTION_DONE"), PendingIntent.FLAG_IMMUTABLE)
        // The span opens the page with a button titled Done that fires the action.
        BrowserURLSpan.of(server.url("/page.html"), "Done", action).onClick(home.findViewById(R.id.home_tabs))
        return AppStart.follow() as BrowserActivity
    }

    private val BrowserActivity.webView get() = findViewById<DorvezoWebView>(R.id.web_view)

    private val BrowserActivity.client: WebViewClient get() = shadowOf(webView).webViewClient

    @Test
    fun pageOpensAndTheActionButtonSendsItsIntent() {
        val browser = openBrowser()
        assertEquals(server.url("/page.html"), shadowOf(browser.webView).lastLoadedUrl)

        val button = browser.findViewById<Button>(R.id.web_view_action)
        assertEquals("Done", button.text.toString())
        button.performClick()
        // The broadcast sent last carries the action given to the span, and the browser then
        // finishes.
        assertEquals("test.ACTION_DONE", shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last().action)
        assertTrue(browser.isFinishing)
    }

    /**
     * The shadows of PdfRenderer and its page come from BrowserTestPages rather than the platform
     * renderer.
     */
    @Test
    @Config(shadows = [BrowserTestPages.ShadowPdfRenderer::class, BrowserTestPages.ShadowPdfPage::class])
    fun pdfLinkOnThePageOpensThePdf() {
        val browser = openBrowser()
        val rendered = mutableListOf<String>()
        // Collects entries such as "1 page" or the failure reason, so the loop below can tell when
        // a callback has come.
        browser.webView.setOnPdfRenderListener(object : PdfViewer.OnPdfRenderListener {
            override fun onPdfRendered(pageCount: Int) { rendered += "$pageCount page" }
            override fun onPdfRenderFailed(reason: String) { rendered += reason }
        })
        // Acts as if the page linked the PDF: the download listener gets its URL and MIME type.
        shadowOf(browser.webView).downloadListener.onDownloadStart(server.url("/doc.pdf"), null, "", "application/pdf", 0)

        // Rendering runs on PdfViewer's executor and posts its result, so the test sleeps and
        // idles the main looper until a callback lands or 10 seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (rendered.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("1 page"), rendered)
        // The loaded HTML holds the pages as PNG data URIs.
        assertTrue(shadowOf(browser.webView).lastLoadDataWithBaseURL.data.contains("data:image/png;base64,"))
    }

    @Test
    fun appCommandOnThePageOpensTheSettings() {
        val browser = openBrowser()
        // True means the client handled the app link itself rather than loading it.
        assertTrue(browser.client.shouldOverrideUrlLoading(browser.webView, request("app://settings/prefs")))

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PreferencesActivity::class.java.name, started.component!!.className)
        // The settings form is chosen by its FORM_NAME extra.
        assertEquals("preferences", started.getStringExtra("FORM_NAME"))

        // an app link with no action is no command: the system is asked to open it
        assertTrue(browser.client.shouldOverrideUrlLoading(browser.webView, request("app://")))
    }

    @Test
    fun pageThatFailsToLoadShowsTheErrorPage() {
        val browser = openBrowser()
        browser.client.onReceivedError(browser.webView, request(server.url("/gone.html")),
            BrowserTestPages.error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"))

        // The error page is loaded as base64 data, so it is decoded before the check.
        val page = String(Base64.decode(shadowOf(browser.webView).lastLoadData.data, Base64.DEFAULT))
        // The page also serves as the failure message.
        assertTrue(page, page.contains(browser.getString(R.string.login_registration_error_message)))
        assertEquals(browser.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast())
    }

    /**
     * A minimal PDF with one empty page of 200 by 200 points.
     */
    private companion object {
        /** a one page PDF */
        const val PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
            "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
    }
}
