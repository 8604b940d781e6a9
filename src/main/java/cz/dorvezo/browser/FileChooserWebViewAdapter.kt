/*
 * Turns a WebView file chooser request into options for FileChooser and passes the chosen result
 * straight back to the WebView's callback.
 */
package cz.dorvezo.browser

import android.webkit.WebChromeClient.FileChooserParams
import cz.dorvezo.util.FileChooser
import cz.dorvezo.util.MIMEUtil
import java.util.function.Consumer
import kotlin.jvm.JvmStatic

object FileChooserWebViewAdapter {

    @JvmStatic
    fun launchFileChooserForWebView(
        fileChooser: FileChooser,
        filePathCallback: Consumer<FileChooser.Result>,
        fileChooserParams: WebViewFileChooserParams
    ) {
        val multiSelect = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        var includeImage = false
        val options = mutableListOf<FileChooser.ChooseFileOption>()
        // MIME types that fail isValidMimeType are skipped. For example, if image/png and
        // application/pdf both pass, the options become TakePhoto, image/png, application/pdf,
        // each carrying multiSelect from the mode.
        fileChooserParams.acceptedMimeTypes.forEach { type ->
            if (MIMEUtil.isValidMimeType(type)) {
                if (type.contains("image")) {
                    includeImage = true
                }
                options.add(FileChooser.ChooseFileOption.MimeType(type, multiSelect))
            }
        }
        if (options.isEmpty()) {
            options.add(FileChooser.ChooseFileOption.MimeType("*/*", multiSelect))
            // We can't know whether the user wants to return image or other non-image
            // type, so we have to include the image option.
            includeImage = true
        }
        if (includeImage) {
            // Inserted at index 0 so the camera option comes first.
            options.add(0, FileChooser.ChooseFileOption.TakePhoto)
        }
        val chooseFileOptions = FileChooser.ChooseFileOptions(
            options,
            fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
            fileChooserParams.title?.toString() ?: "Select file"
        )

        fileChooser.chooseFile(chooseFileOptions) {
            filePathCallback.accept(it)
        }
    }
}
