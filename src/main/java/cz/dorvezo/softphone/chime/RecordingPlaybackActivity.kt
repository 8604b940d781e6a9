/*
 * Plays a recording in a full-screen WebView. It builds a small HTML page whose video element
 * points at the path passed in the launching intent. File access and JavaScript are enabled, and
 * autoplay is allowed without a tap. The system bars are hidden, and the WebView is destroyed
 * along with the activity.
 */
package cz.dorvezo.softphone.chime

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.softphone.R

class RecordingPlaybackActivity : Activity() {
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.player_activity)

        val playerView = findViewById<WebView>(R.id.player_view)
        playerView.settings.allowFileAccess = true
        playerView.settings.javaScriptEnabled = true
        // Lets the video's autoplay attribute start playback without the user touching the page.
        playerView.settings.mediaPlaybackRequiresUserGesture = false

        var location = intent.getStringExtra(EXTRA_RECORDING_PATH)
        if (location?.startsWith(FILE_PATH_START) != true) {
            location = FILE_PATH_START + location
        }
        // The location is HTML-encoded before it goes inside the src attribute, so quotes or angle
        // brackets in the path cannot end the attribute early.
        playerView.loadDataWithBaseURL(
            null,
            "<!DOCTYPE html>" +
                    "<html><body style=\"background-color: #000;\"><video width=\"100%\" height=\"100%\" " +
                    "style=\"background-color: #000; left:0, top: 0; right: 0; bottom: 0; position: fixed; overflow: hidden;\" " +
                    "src=\"" + TextUtils.htmlEncode(location) + "\" controls autobuffer autoplay></video></body></html>",
            null,
            "UTF-8",
            null
        )
        window.navigationBarColor = AndroidUtil.getColor(R.color.chime_home_bg_color)
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun onThemed() {
        val color = AndroidUtil.getColor(R.color.chime_home_bg_color)
        setStatusBarColor(color)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Looks the WebView up again and destroys it after the activity's own teardown.
        val playerView = findViewById<WebView>(R.id.player_view)
        playerView.destroy()
    }

    companion object {
        const val EXTRA_RECORDING_PATH = "recording_path"
        const val FILE_PATH_START = "file://"
    }
}
