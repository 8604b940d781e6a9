/*
 * Controls HTML media elements in a WebView page by formatting short JavaScript snippets and
 * running them with evaluateJavascript. Elements are addressed by tag name (audio or video) and
 * their position among the page's elements with that tag. pauseActivePlayback first asks the page
 * for the first playing element of each tag, then pauses it in the asynchronous callback.
 */
package cz.dorvezo.util;

import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * Controls audio and video playback inside a {@link WebView} page through JavaScript.
 */

public class DOMPlayer {

    WebView mWebView;
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";

    /**
     * Template arguments are the tag name, the element index and the member expression to run,
     * such as "play()".
     */
    private static final String getPlayerScript = "javascript:" +
            "(function(){ " +
            "var player = document.getElementsByTagName('%s')[%d]; " +
            "player.%s; " +
            "})()";

    /**
     * Yields the index of the first non-paused element of the tag, or -1; evaluateJavascript hands
     * that result to the callback as a JSON string such as "2".
     */
    private static final String getActivePlayBackScript = "javascript:" +
            "(function(){ " +
            " var mediaList = document.getElementsByTagName('%s'); " +
            " for (let i = 0; i < mediaList.length; i++) {\n" +
            " if (!mediaList[i].paused) " +
            " return i; " +
            " } " +
            " return -1; " +
            "})()";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({AUDIO, VIDEO})
    public @interface MediaType {
    }

    public DOMPlayer(WebView webView) {
        mWebView = webView;
    }

    public void play(@MediaType String mediaType, int index) {
        // tag is audio or video as defined above
        mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getPlayerScript, mediaType, index, "play()"), null);
    }

    public void pause(@MediaType String mediaType, int index) {
        // tag is audio or video as defined above
        mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getPlayerScript, mediaType, index, "pause()"), null);
    }

    public void getActivePaybackIndex(@MediaType String mediaType, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getActivePlayBackScript, mediaType), callback);
    }

    /**
     * pause all active playbacks (video & audio)
     */
    public void pauseActivePlayback() {

        //audio
        getActivePaybackIndex(AUDIO, (String index) -> {
            // An empty or null result means the script gave no value, so nothing is paused.
            if (TextUtils.isEmpty(index))
                return;

            int intIndex = Integer.parseInt(index);
            // -1 means nothing of this tag is playing; otherwise only the first playing element is
            // paused.
            if (intIndex > -1) {
                pause(AUDIO, Integer.parseInt(index));

            }
        });

        //video
        getActivePaybackIndex(VIDEO, index -> {
            if (TextUtils.isEmpty(index))
                return;

            int intIndex = Integer.parseInt(index);
            if (intIndex > -1) {
                pause(VIDEO, Integer.parseInt(index));
            }
        });
    }
}
