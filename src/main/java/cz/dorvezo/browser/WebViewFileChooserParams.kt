package cz.dorvezo.browser

/**
 * What a page asks of a file chooser: the MIME types it accepts, the
 * [android.webkit.WebChromeClient.FileChooserParams] mode and a title.
 */
data class WebViewFileChooserParams(
    val acceptedMimeTypes: Array<String>,
    val mode: Int,
    val title: CharSequence?
)
