package cz.dorvezo.ringtone

import android.media.RingtoneManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.Settings
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.data.RingtoneItem
import cz.dorvezo.libsoftphone.filestorage.FileStorage
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import java.io.File
import java.io.FileNotFoundException

/**
 * Finds the tones the application plays.
 */
class RingtoneHandler private constructor() {

    /**
     * The tone of the message notifications: the one the user chose (one for all accounts), else the
     * default one; its resource is "default", "silent" or the tone's [Uri].
     */
    fun getCurrentTextTone(accountId: String?): RingtoneItem {
        val tone = SoftphoneGuiContext.instance().notificationTone.get()
        // An empty setting means no choice was made, so it plays the default tone, as "default"
        // does.
        return when (tone) {
            "", "default" -> RingtoneItem(tone, "default")
            "silent" -> RingtoneItem(tone, "silent")
            else -> RingtoneItem(tone, Uri.parse(tone))
        }
    }

    /**
     * The device's ringtone: its resource is its [Uri].
     */
    val defaultTone: RingtoneItem
        get() = RingtoneItem(
            "default",
            RingtoneManager.getActualDefaultRingtoneUri(AndroidUtil.getContext(), RingtoneManager.TYPE_RINGTONE)
                ?: Settings.System.DEFAULT_RINGTONE_URI
        )

    /**
     * The tone [filename] names, of the [RingtoneManager] type [type]: "silent", the [Uri] of a tone
     * (content:, file:, android.resource:), or the name of a tone in the app's storage of that kind,
     * whose resource is then the file's path. Null when there is no such file.
     */
    fun queryRingtone(type: Int, filename: String): RingtoneItem? {
        // Checked before parsing, because "silent" is a keyword, not a file name.
        if (filename == "silent") {
            return RingtoneItem(filename, "silent")
        }
        val uri = Uri.parse(filename)
        if (uri.scheme != null) {
            return RingtoneItem(uri.lastPathSegment ?: filename, uri)
        }
        // Only TYPE_RINGTONE uses the ringtone folder. Every other type, alarms too, is looked up
        // among the notification tones.
        val category = if (type == RingtoneManager.TYPE_RINGTONE) FileStorage.RINGTONES else FileStorage.NOTIFICATIONS
        val file = FileStorageManager.getInstance().getFile(filename, category, FileStorage.INTERNAL)
        // A directory of that name counts as missing.
        return if (file != null && file.isFile) RingtoneItem(filename, file.path) else null
    }

    /**
     * Opens the tone file at [path] for playing; null when it can't be read.
     */
    fun getRingtoneFd(path: String): ParcelFileDescriptor? {
        return try {
            // Read-only. The caller owns the descriptor and closes it.
            ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: FileNotFoundException) {
            // A missing or unreadable file gives null instead of an exception.
            null
        }
    }

    companion object {
        /**
         * One instance for the app, created when the class loads.
         */
        private val instance = RingtoneHandler()

        @JvmStatic
        fun getInstance() = instance
    }
}
