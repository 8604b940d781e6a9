package cz.dorvezo.softphone.browser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cz.dorvezo.browser.BrowserTestApp
import cz.dorvezo.gui.R
import cz.dorvezo.util.FileChooser
import cz.dorvezo.util.FileChooserOwner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * A page's file input goes through the web view's chrome client to the app's file chooser and gets the file the
 * user picks.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/browser/BrowserTestManifest.xml")
class WebFileChooserTest {

    /** hosts the web view as the home screen (not in the build yet) will: an activity owning a file chooser */
    class Host : AppCompatActivity(), FileChooserOwner {
        private val chooser = FileChooser(this, supportFragmentManager)
        override fun getFileChooser() = chooser
    }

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
        val app = BrowserTestApp.start()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val chromeClient = ChromeClientHandler("Browser", host, host, object : ChromeClientHandler.ClientHandlerListener {}).webChromeClient

        var files: Array<Uri>? = null
        chromeClient.onShowFileChooser(WebView(host), ValueCallback { files = it }, Params())
        shadowOf(Looper.getMainLooper()).idle()

        // the chooser offers the camera (the page takes images) and the files of the type
        val options = host.fileChooser.dialog!!.findViewById<ViewGroup>(R.id.file_chooser_options_menu)
        assertEquals(2, options.childCount)
        options.optionLabelled(host.getString(R.string.files)).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/png", request.intent.type)
        val picked = Uri.parse("content://media/images/1")
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), files)
    }
}
