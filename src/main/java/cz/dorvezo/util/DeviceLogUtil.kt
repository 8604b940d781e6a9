/*
 * Gathers diagnostic text from the SIP library log and the device logcat. It joins the pieces into
 * one cached file, then either uploads it by HTTP POST or hands it to a share chooser with
 * optional email prefill. shareDeviceLog drives the flow: it saves the joined text through
 * FileStorageManager to get a Uri and builds intents from the given options. uploadDeviceLog reads
 * that same Uri back through preparePostData. clearDeviceLog resets both log sources.
 */
package cz.dorvezo.util

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateFormat
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.content.GuiContext
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.internal.MediaType
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

private val LOG = Log("DeviceLogUtil")

private const val MIME_TYPE = "text/plain"
private const val SUBJECT = "SIP Log"
private const val SEPARATOR = "\n------------------------------------------------------------\n"
private const val LOGCAT_MAX_LINES = 4096
private const val LOGCAT_COMMAND = "/system/bin/logcat -d -v threadtime"

/**
 * Returns the library log, or a localized empty-log message naming SIP when nothing was recorded,
 * so callers never get an empty string.
 */
fun collectSipLog(): String {
    var log = Instance.Log.get()
    if (log.isEmpty()) {
        log = AndroidUtil.getResources().getString(
            R.string.empty_log,
            AndroidUtil.getResources().getString(R.string.sip)
        )
    }
    return log
}

/**
 * Dumps the current logcat buffer (-d makes the command exit after dumping) and keeps only the
 * last LOGCAT_MAX_LINES lines. For example, 5000 lines read keeps indices 904 to 4999. Any failure
 * comes back as a formatted error string instead of being thrown.
 */
fun collectLogCatLog(): String {
    return try {
        val process = Runtime.getRuntime().exec(LOGCAT_COMMAND)
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        val log = mutableListOf<String>()
        reader.forEachLine { log.add(it) }
        val lines = if (log.size > LOGCAT_MAX_LINES) {
            log.subList(log.size - LOGCAT_MAX_LINES, log.size)
        } else log

        // A newline goes only between lines, so the result has no trailing newline.
        val logcat = StringBuilder()
        val iterator = lines.iterator()
        if (iterator.hasNext()) {
            logcat.append(iterator.next())
        }
        while (iterator.hasNext()) {
            logcat.append("\n").append(iterator.next())
        }

        val logcatStr = logcat.toString()
        // An empty dump becomes the localized empty-log message naming logcat.
        if (logcatStr.isEmpty()) {
            AndroidUtil.getResources().getString(
                R.string.empty_log,
                AndroidUtil.getResources().getString(R.string.logcat)
            )
        } else {
            logcatStr
        }
    } catch (e: Exception) {
        LOG.warning("Error while collection logcat logs: %s", e.message)
        AndroidUtil.getResources().getString(R.string.error_pattern, e.message)
    }
}

/**
 * Clears logcat first; an IOException is only logged, so the library log is still cleared
 * afterwards.
 */
fun clearDeviceLog() {
    try {
        Runtime.getRuntime().exec("/system/bin/logcat -c")
    } catch (e: IOException) {
        LOG.error("Failed to clear logcat: %s", e.message)
    }
    Instance.Log.clear()
}

/**
 * Show a dialog with possible app ways to share/save logs.
 *
 * @param log list of strings, which will be written to log together
 * @param activity main activity, from which the dialog is called
 * @param options options to present to the user
 */
fun shareDeviceLog(
    log: Array<String>,
    activity: Activity,
    options: Collection<ShareLogOption>
): Boolean {
    // Entries are joined with SEPARATOR. Only an empty array, or one holding a single empty
    // string, gives an empty result and skips the dialog.
    val logCombined = TextUtils.join(SEPARATOR, log)
    if (logCombined.isEmpty()) {
        // don't show the dialog if there is nothing to share
        return false
    }
    // The cached file's Uri is shared by every intent and by any direct upload; if the save fails,
    // the function returns false.
    val uri = FileStorageManager.getInstance()
        .saveToCache(logCombined.toByteArray(), generateDeviceLogDefaultFileName())
        ?: return false

    // ReportLog options survive only when the GUI context's showDorvezo flag allows it, defaulting
    // to true when there is no context or flag.
    val intents = options
        .filter { option ->
            when (option) {
                is SaveLog -> true
                is ReportLog -> GuiContext.peekInstance()?.showDorvezo?.get() ?: true
            }
        }
        .map { option -> option.getLabeledIntent(uri) }

    val single = options.firstOrNull()
    // Exactly one option that is a ReportLog with an upload address posts the log directly instead
    // of showing the chooser; the result is true only on HTTP 200.
    if (intents.size == 1 && options.size == 1 && single is ReportLog) {
        val reportUploadUri = single.logUploadUri
        if (reportUploadUri != null) {
            val status: Int = uploadDeviceLog(reportUploadUri, uri, "", null)
            return status == HttpURLConnection.HTTP_OK
        }
    }

    val sipLogPrefill = SipLogPrefill.create()

    // Uses the configured support email, or the prefill's recipient when that is null or blank;
    // before Instance is initialized the list is empty. Null and blank entries are filtered again
    // at setEmails.
    val recipients = if (Instance.isInitialized()) {
        val recipients = listOf(
            GuiContext.instance().supportEmail.get()
        )
        recipients.filterNotNull().filter { it.isNotBlank() }.ifEmpty {
            listOf(sipLogPrefill?.recipient)
        }
    } else listOf()
    // A prefilled body switches the MIME type to message/rfc822, and the subject falls back to
    // SUBJECT.
    Util.shareFile(
        activity, Util.ShareFileRequest.Builder()
            .setUri(uri)
            .setTitle(AndroidUtil.getResources().getString(R.string.sip_log_share))
            .setMimeType(
                if (sipLogPrefill?.body != null) "message/rfc822" else MIME_TYPE)
            .setSubject(sipLogPrefill?.subject ?: SUBJECT)
            .setEmails(recipients.filterNotNull().filter { it.isNotBlank() })
            .setIntents(intents)
            .setExtra(sipLogPrefill?.body)
            .build()
        )
    return true
}

/**
 * Posts the description, a space, SEPARATOR and then the file bytes as text/plain with a fixed
 * content length. Any exception while preparing, sending or reading the response code returns 400;
 * otherwise the server's status code is returned. The connection is disconnected after the
 * response code is read or fails.
 */
fun uploadDeviceLog(uploadUri: String, uri: Uri, description: String, userAgent: String?): Int {
    val httpConnection: HttpURLConnection
    try {
        val postData = preparePostData(uri, description)
        val url = URL(uploadUri)
        val openConnection = url.openConnection()
        httpConnection = openConnection as HttpURLConnection
        httpConnection.requestMethod = "POST"
        httpConnection.setRequestProperty("Content-Type", "text/plain")
        if (userAgent != null) {
            openConnection.setRequestProperty("User-Agent", userAgent)
        }
        httpConnection.doOutput = true
        httpConnection.instanceFollowRedirects = true
        httpConnection.setFixedLengthStreamingMode(postData.size)
        httpConnection.getOutputStream().write(postData)
    } catch (e: Exception) {
        return 400
    }
    val result: Int
    try {
        result = httpConnection.responseCode
        LOG.info("Post result: %d", result)
    } catch (e: Exception) {
        return 400
    } finally {
        httpConnection.disconnect()
    }
    return result
}

/**
 * Save the log at the given uri to the app's storage.
 * @param uri uri of the log to save
 * @param fileName preferred name for the saved file; a default name is used when empty.
 * @return the storage directory, or null if saving failed
 */
fun saveDeviceLog(uri: Uri, fileName: String): String?
{
    // Uses the given name, or a generated one when it is empty; returns null if saving fails, else
    // the storage directory looked up with the same numeric arguments passed to save.
    val fsm = FileStorageManager.getInstance()
    val defaultFileName = if (fileName.isEmpty()) generateDeviceLogDefaultFileName() else fileName
    fsm.save(
            uri,
            defaultFileName,
            7,
            0
    ) ?: return null

    return fsm.getStorageDirectory(
            7,
            MediaType.APPLICATION,
            0
    )
}

/**
 * Builds package name, underscore, the current time formatted yyyy-MM-dd_hh-mm-ss, and then .log.
 */
fun generateDeviceLogDefaultFileName() =
    (AndroidUtil.getContext().packageName.toString() + '_'
    + DateFormat.format("yyyy-MM-dd_hh-mm-ss", Date()).toString() + ".log")

@Throws(Exception::class)
private fun preparePostData(
    uri: Uri,
    description: String
    ): ByteArray {
    val postData = ByteArrayOutputStream()
    // use closes the stream. A null stream throws NullPointerException, which uploadDeviceLog's
    // catch turns into 400. The file is copied in 1 KB chunks until read returns -1.
    FileStorageManager.getInstance().getInputStream(uri)!!.use {
        postData.write((description + " " + SEPARATOR).toByteArray())
        val buffer = ByteArray(1024)
        var read: Int = it.read(buffer)
        while (read != -1) {
            postData.write(buffer, 0, read)
            read = it.read(buffer)
        }
    }

    return postData.toByteArray()
}
