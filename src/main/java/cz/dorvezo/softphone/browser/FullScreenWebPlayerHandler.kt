package cz.dorvezo.softphone.browser

import android.view.View

import androidx.fragment.app.FragmentActivity

import cz.dorvezo.util.DOMPlayer
import cz.dorvezo.util.FullScreenFragment
import cz.dorvezo.widget.DorvezoWebView

/**
 * Closes the full-screen view it opened, and resumes playback of the page's video once the user
 * leaves full screen.
 */
class FullScreenWebPlayerHandler(
    private val webView: DorvezoWebView,
    private val activity: FragmentActivity
) : ChromeClientHandler.ClientHandlerListener {

    private var fullScreenInterface: FullScreenFragment.FullScreenInterface? = null
    private val webPlayer = DOMPlayer(webView)

    // Assumes exactly one video
    override fun onShowCustomView(view: View) {
        FullScreenFragment.getFullScreen().let { fullScreen ->
            fullScreen.showFullScreen(view, activity) {
                // After the user ended fullscreen, we do not know, if they continued watching video
                // Let's try to play the video again, if it was playing
                webView.onResume()
                webPlayer.play("video", 0)
            }
            // Kept so onHideCustomView can close the same full-screen view; it stays null if
            // nothing is showing.
            fullScreenInterface = fullScreen
        }
    }

    override fun onHideCustomView() {
        fullScreenInterface?.closeFullScreen()
        // Cleared so a second hide call does nothing.
        fullScreenInterface = null
    }

    fun onPaused() {
        webPlayer.pauseActivePlayback()
    }
}
