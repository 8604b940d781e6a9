/*
 * Runs a local JDK HTTP server that serves an XML list of providers, points the providers URL
 * preference at it, and loads the list through the presenter. Only the entry with a title, an icon
 * and JSON must come through, with its fields intact, and a search must find it. The server is
 * stopped in finally, even when an assertion fails.
 */
package cz.dorvezo.forms

import com.sun.net.httpserver.HttpServer
import cz.dorvezo.cloudsoftphone.providers.ProvidersInfoServiceCloudphoneImpl
import androidx.fragment.app.FragmentActivity
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.forms.activity.mvxview.ProviderListPresenter
import cz.dorvezo.libsoftphone.Instance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ProviderListTest {

    @Test
    fun providersComeFromTheServerTheSettingNamesLeavingOutIncompleteOnes() {
        val list = """<accounts>
            <account><title>Acme Voice</title><icon>http://127.0.0.1/acme.png</icon><json>{"host":"sip.acme.example"}</json></account>
            <account><title>No icon</title><json>{}</json></account>
        </accounts>""".toByteArray()
        // Port 0 lets the system choose a free port, which is read back from server.address to
        // build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/providers") { exchange ->
                exchange.sendResponseHeaders(200, list.size.toLong())
                exchange.responseBody.use { it.write(list) }
            }
            start()
        }
        try {
            val owner = Settings.open() as FragmentActivity
            Instance.preferences.Key(ProvidersInfoServiceCloudphoneImpl.PROVIDERS_URL_KEY, "")
                .set("http://127.0.0.1:${server.address.port}/providers")
            val presenter = ProviderListPresenter(owner)
            presenter.loadProviders()
            // Loading runs asynchronously, so the test idles until the presenter stops reporting
            // progress.
            AppStart.idleUntil { presenter.getLoadingProgress().value == false }

            // single() fails if the entry without an icon was kept.
            val provider = presenter.providerList.value!!.single()
            assertEquals("Acme Voice", provider.title)
            assertEquals("http://127.0.0.1/acme.png", provider.iconUrl)
            assertEquals("""{"host":"sip.acme.example"}""", provider.json)
            // The lowercase query finds "Acme Voice", so the search ignores case.
            assertEquals("Acme Voice", presenter.searchProviders("acme").single().title)
        } finally {
            server.stop(0)
        }
    }
}
