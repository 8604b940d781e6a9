package cz.dorvezo.softphone.browser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.app
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * In the home screen's web tab, a page's file input goes through the web view's chrome client to the app's file chooser and gets the file the
 * user picks.
 */
@RunWith(RobolectricTestRunner::class)
class WebFileChooserTest {

    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/png")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    private fun ViewGroup.optionLabelled(label: String): View = (0 until childCount).map { getChildAt(it) }
        .first { option -> (option as? ViewGroup)?.let { it.findViewById<TextView>(R.id.file_chooser_option_text).text == label } == true }

    @Test
    fun fileInputOfThePageGetsTheFileThatTheUserPicks() {
        // the app provisioned with a web tab, started at home
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val host = AppStart.startProvisioned("""<provisioning><provCode>demo</provCode>
            <tabOrder>browser</tabOrder><initialTab>browser</initialTab><customTabUrl>http://localhost/form.html</customTabUrl>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account></provisioning>""") as HomeActivity
        val webView = host.findViewById<ViewGroup>(R.id.web_view_container).getChildAt(0) as WebView

        var files: Array<Uri>? = null
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { files = it }, Params())
        shadowOf(Looper.getMainLooper()).idle()

        // the chooser offers the camera (the page takes images) and the files of the type
        var options = host.fileChooser.dialog!!.findViewById<ViewGroup>(R.id.file_chooser_options_menu)
        assertEquals(2, options.childCount)

        // a photo that the user cancels gives the page nothing, and leaves no photo for the next pick
        options.optionLabelled(host.getString(R.string.camera)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(files)
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { files = it }, Params())
        shadowOf(Looper.getMainLooper()).idle()
        options = host.fileChooser.dialog!!.findViewById(R.id.file_chooser_options_menu)

        options.optionLabelled(host.getString(R.string.files)).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/png", request.intent.type)
        val picked = Uri.parse("content://media/images/1")
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), files)

        // turned while the chooser shows, the home screen closes it: the page it answered is gone with the old screen
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { files = it }, Params())
        shadowOf(Looper.getMainLooper()).idle()
        val turned = AppStart.recreate(host) as HomeActivity
        assertNull(turned.supportFragmentManager.findFragmentByTag("file_picker"))
    }
}
