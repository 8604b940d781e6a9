package cz.dorvezo.forms.activity.mvxview

import android.Manifest
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.content.GuiContext
import cz.dorvezo.forms.activity.mvxview.ShareSipLogViewMvx.LogShareState
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.util.generateDeviceLogDefaultFileName
import cz.dorvezo.util.uploadDeviceLog
import cz.dorvezo.gui.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives log sharing: each upload or save first publishes Progress, then its final state, through
 * one LiveData the view observes.
 */
class ShareSipLogPresenter(owner: LifecycleOwner) : BaseObservablePresenterMvx<ShareSipLogPresenter.Listener>(owner) {
    interface Listener

    /**
     * Coroutines started here are cancelled with the owner's lifecycle, so a pending upload or
     * save stops updating state once the owner is destroyed.
     */
    private val loadingScope = owner.lifecycleScope

    private val logShareState = MutableLiveData<ShareSipLogViewMvx.LogShareState>()
    val losShareState: LiveData<ShareSipLogViewMvx.LogShareState> = logShareState


    fun generateDefaultFileName() = generateDeviceLogDefaultFileName()

    fun postLog(uploadUri: String, uri: Uri, description: String) {
        // Guards against overlapping operations, so a request made while Progress is shown is
        // dropped silently.
        if (logShareState.value is LogShareState.Progress) return

        loadingScope.launch {
            val message = AndroidUtil.getResources().getString(R.string.post_log_sending)
            // Progress is set inside the coroutine; lifecycleScope's immediate main dispatcher
            // runs this before the first suspension, so the guard sees it at once.
            logShareState.value = LogShareState.Progress(message)
            // Null when no GuiContext instance exists, and passed through unchanged.
            val userAgent = GuiContext.peekInstance()?.getUserAgent()
            logShareState.value = postLogInternal(uploadUri, uri, description, userAgent)
        }
    }

    private suspend fun postLogInternal(
        uploadUri: String,
        uri: Uri,
        description: String,
        userAgent: String?
    ): LogShareState = withContext(Dispatchers.IO) {
        // Blocking upload runs on the IO dispatcher; only status 200 counts as success, so 201 or
        // 204 yields PostError.
        val statusCode = uploadDeviceLog(uploadUri, uri, description, userAgent)
        if (statusCode == 200)
            LogShareState.PostDone
        else
            LogShareState.PostError
    }

    fun saveLog(uri: Uri, fileName: String) {
        if (logShareState.value is LogShareState.Progress) return

        // Saving needs write-storage permission first; a denial reports PermissionError carrying
        // the file name.
        val storagePermission = Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        storagePermission.request { result ->
            if (result.allGranted()) {
                saveLogInternal(uri, fileName)
            } else {
                logShareState.value = LogShareState.PermissionError(fileName)
            }
        }
    }

    private fun saveLogInternal(uri: Uri, fileName: String) {
        loadingScope.launch {
            val message = AndroidUtil.getResources().getString(R.string.save_dot)
            logShareState.value = LogShareState.Progress(message)
            // The state is computed on the Default dispatcher, then assigned back on the
            // main-thread scope.
            val state = withContext(Dispatchers.Default) {
                createLogShareState(uri, fileName)
            }
            logShareState.value = state
        }
    }

}
