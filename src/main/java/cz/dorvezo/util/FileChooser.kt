/*
 * Shows a bottom sheet of ways to get a file (a content picker for a MIME type, the camera, or a
 * caller-supplied intent) and reports the outcome through one callback. chooseFile stores the
 * options and callback and shows the sheet, and setupDialog adds one button per option. A tap runs
 * launchDialog, after a camera permission request for TakePhoto. launchDialog passes the option
 * and callback to a queueing launcher built on Contract, then clears the stored callback and
 * dismisses the sheet, so onDismiss reports Canceled only when the sheet closes without a launch.
 */
package cz.dorvezo.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.dialog.PermissionDeniedPermanentlyDialog
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.filestorage.FileStorage
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.util.QueueingActivityResultLauncher.Companion.registerForActivityResultQueueing
import cz.dorvezo.util.file_chooser.FileChooserOptionView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Both arguments are optional: without a caller the fragment registers the launcher on itself, but
 * chooseFile needs the fragment manager to be non-null.
 */
class FileChooser(
    activityResultCaller: ActivityResultCaller? = null,
    private val activityFragmentManager: FragmentManager? = null
) : BottomSheetDialogFragment() {

    private companion object {
        @Deprecated("")
        const val DIALOG_TAG = "file_picker"
    }

    data class ChooseFileOptions(
        val options: List<ChooseFileOption>,
        val allowMultiple: Boolean = false,
        val title: String = "File Browser"
    )

    sealed interface ChooseFileOption {
        data class MimeType(val mimeType: String, val allowMultiple: Boolean) : ChooseFileOption
        object TakePhoto : ChooseFileOption
        data class CustomIntent(val intent: Intent, @DrawableRes val drawableRes: Int, @StringRes val titleRes: Int) : ChooseFileOption
    }

    sealed interface Result {

        sealed interface Error : Result {
            object NoneSelected : Error
            object Canceled : Error
            data class Unknown(val resultCode: Int) : Error
        }

        sealed class Success : Result {
            data class Single(val uri: Uri) : Success()
            data class Multiple(val uris: List<Uri>) : Success()
        }
    }

    /**
     * Keeps state between createIntent and parseResult: a TakePhoto launch remembers the camera
     * output URI, and the next OK result is read as that photo, so results depend on the same
     * instance having built the intent.
     */
    class Contract() : ActivityResultContract<ChooseFileOption, Result>() {

        private var currentTempPhotoPath: Uri? = null

        /**
         * Each read creates a new cache file and returns its URI; the !! throws if createCacheFile
         * returns null.
         */
        private val tempPhotoPath: Uri
            get() {
                val fileStorageManager = FileStorageManager.getInstance()
                val cachedFile = fileStorageManager.createCacheFile(createPhotoFileName())!!
                val photoUri = fileStorageManager.getUri(cachedFile)
                return photoUri
            }

        private fun createPhotoFileName(): String {
            // The name has only second resolution, so two calls in the same second give equal
            // names; Locale.US keeps the digits independent of the device locale.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            return String.format("JPEG_%s_.jpg", timeStamp)
        }

        override fun createIntent(context: Context, input: ChooseFileOption): Intent {
            return input.toIntent()
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Result {
            return when {
                resultCode == Activity.RESULT_CANCELED -> {
                    this.currentTempPhotoPath = null
                    Result.Error.Canceled
                }
                // Any code other than OK or CANCELED becomes Unknown with that code, and the
                // pending photo URI is left in place.
                resultCode != Activity.RESULT_OK -> Result.Error.Unknown(resultCode = resultCode)
                // A pending camera URI wins over the intent, because the capture writes to
                // EXTRA_OUTPUT and may return no intent. The photo is copied from the cache under
                // a fresh name, and a null from save maps to NoneSelected.
                currentTempPhotoPath != null -> {
                    val fileStorageManager = FileStorageManager.getInstance()
                    when (val uri = fileStorageManager.save(this.currentTempPhotoPath!!, createPhotoFileName(), FileStorage.MEDIA, FileStorage.INTERNAL)) {
                        null -> Result.Error.NoneSelected
                        else -> {
                            this.currentTempPhotoPath = null
                            Result.Success.Single(uri = uri)
                        }
                    }
                }
                intent != null -> {
                    val uris = mutableListOf<Uri>()

                    // Multi-select pickers return clipData and single picks use data. Example:
                    // three clip items, one without a URI, give two URIs and so Multiple; one URI
                    // gives Single even when multiple selection was allowed.
                    val clipData = intent.clipData
                    if (clipData != null) {
                        for (i in 0 until clipData.itemCount) {
                            clipData.getItemAt(i).uri?.let { uris.add(it) }
                        }
                    } else {
                        intent.data?.let { uris.add(it) }
                    }

                    when {
                        uris.isEmpty() -> Result.Error.NoneSelected
                        uris.size == 1 -> Result.Success.Single(uri = uris.first())
                        else -> Result.Success.Multiple(uris = uris)
                    }
                }
                else -> Result.Error.NoneSelected
            }
        }

        private fun ChooseFileOption.toIntent(): Intent {
            return when (this) {
                is ChooseFileOption.MimeType -> Intent(Intent.ACTION_GET_CONTENT).apply {
                    // CATEGORY_OPENABLE limits results to URIs that can be opened as streams.
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                    type = mimeType
                }
                // Reading tempPhotoPath creates the file, and storing it here is what makes
                // parseResult treat the next OK result as a photo.
                ChooseFileOption.TakePhoto -> Intent(MediaStore.ACTION_IMAGE_CAPTURE).also {
                    val photoUri = tempPhotoPath
                    currentTempPhotoPath = photoUri
                    it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                }
                is ChooseFileOption.CustomIntent -> intent
            }
        }
    }

    /**
     * This runs during construction because the Activity Result API requires registration before
     * the caller is created.
     */
    private val launcher: QueueingActivityResultLauncher<ChooseFileOption, Result> =
        (activityResultCaller ?: this).registerForActivityResultQueueing(Contract())

    private var fileChooserParams: ChooseFileOptions? = null
    private var filePathCallback: ((Result) -> Unit)? = null

    fun chooseFile(fileChooserParams: ChooseFileOptions, filePathCallback: (Result) -> Unit) {
        this.filePathCallback = filePathCallback
        this.fileChooserParams = fileChooserParams

        show(activityFragmentManager!!, DIALOG_TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // recreated by the system, it has no one to hand the file to
        if (filePathCallback == null) dismiss()
    }

    /**
     * Covers back presses, outside taps and system dismissal; after launchDialog the callback is
     * already null, so nothing is sent.
     */
    override fun onDismiss(dialog: DialogInterface) {
        filePathCallback?.invoke(Result.Error.Canceled)
        super.onDismiss(dialog)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val view = View.inflate(context, R.layout.file_picker_bottom_sheet, null)

        // With no stored params the sheet shows only the layout's defaults.
        fileChooserParams?.let { fileChooserParams ->
            fileChooserParams.options.forEach { option ->
                view.addButton(option)
            }

            view
                .findViewById<TextView>(R.id.file_chooser_title)
                .setText(fileChooserParams.title)
        }

        // view.parent exists only after this call attaches the view; the transparent parent lets
        // the layout's own background show.
        dialog.setContentView(view)

        (view.parent as View).setBackgroundColor(AndroidUtil.getColor(android.R.color.transparent))
    }

    private fun View.addButton(option: ChooseFileOption) {
        val (titleRes, drawableRes) = when (option) {
            is ChooseFileOption.MimeType -> R.string.files to R.drawable.form_permissions_storage
            ChooseFileOption.TakePhoto -> R.string.camera to R.drawable.form_permissions_camera
            is ChooseFileOption.CustomIntent -> option.titleRes to option.drawableRes
        }

        // Only TakePhoto asks for a runtime permission, and the other options launch directly.
        val permission = when (option) {
            ChooseFileOption.TakePhoto -> Permissions.CAMERA
            else -> null
        }

        findViewById<LinearLayout>(R.id.file_chooser_options_menu).addView(
            FileChooserOptionView(context).apply {
                setText(titleRes)
                setIcon(drawableRes)
                setOnClickListener {
                    if (permission == null || permission.isGranted()) {
                        launchDialog(option)
                    } else {
                        requestPermission(permission, FileChooserAddButtonClosure(this@FileChooser, option))
                    }
                }
            }
        )
    }

    /**
     * callback runs only if every requested permission is granted, and any permanent denial shows
     * a dialog listing those permissions. Otherwise, as after an ordinary denial, nothing happens
     * and the sheet stays open for another tap.
     */
    private fun requestPermission(permission: Permission, callback: () -> Unit) {
        permission.request { permissions ->
            when {
                permissions.allGranted() -> callback()
                permissions.anyDeniedPermanently() -> PermissionDeniedPermanentlyDialog.show(
                    context = requireContext(),
                    deniedPermissions = permissions.deniedPermanentlyPermissions
                )
            }
        }
    }

    /**
     * Does nothing when no callback is stored, as on a second tap after a launch. Clearing the
     * callback before dismiss keeps onDismiss from sending Canceled for a launch that is under
     * way.
     */
    internal fun launchDialog(fileChooserParams: ChooseFileOption) {
        val filePickerCallback = filePathCallback
        if (filePickerCallback != null) {
            this.launcher.launch(fileChooserParams, filePickerCallback)
            this.filePathCallback = null
            this.fileChooserParams = null
            dismiss()
        }
    }
}
