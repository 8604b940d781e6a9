/*
 * Loads log texts from a LogProvider on the owner's lifecycle coroutine scope and exposes them as
 * LiveData, together with a loading flag, for a view to observe. loadLogs, cancelLoadLogs and
 * refreshLogs share one loadingJob. Each returns early depending on whether that job is active, so
 * only one load runs at a time. shareLogs passes the loaded texts to shareDeviceLog.
 */
package cz.dorvezo.forms.activity.mvxview

import android.app.Activity
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.gui.R
import cz.dorvezo.util.ShareLogOption
import cz.dorvezo.util.shareDeviceLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LogPresenter(owner: LifecycleOwner, private val provider: LogProvider) :
        BaseObservablePresenterMvx<LogPresenter.Listener>(owner) {
    companion object {
        private val LOG = Log(LogPresenter::class.java)
    }

    interface Listener
    interface LogProvider {
        suspend fun provideLogs(): List<LogData>
        fun clearLogs()

        /**
         * Each subclass fixes the tab title string resource, so callers supply only the log text.
         */
        sealed class LogData private constructor(
                @StringRes val titleRes: Int,
                val data: String
        ) {
            class Sip(data: String) : LogData(R.string.sip_log_tab_sip, data)
            class Logcat(data: String) : LogData(R.string.sip_log_tab_android, data)
        }
    }

    private val loadingScope = owner.lifecycleScope
    private var loadingJob: Job? = null

    //region Data & Getters
    private val logsData = MutableLiveData<List<LogProvider.LogData>>(emptyList())
    val logs: LiveData<List<LogProvider.LogData>>
        get() = logsData

    private val loadingProgress = MutableLiveData(false)
    fun getLoadingProgress(): LiveData<Boolean> = loadingProgress

    //endregion

    fun loadLogs() {
        if (isLoading()) {
            return
        }

        // Once the job is stored, isLoading stays true until the load finishes or is cancelled.
        loadingJob = loadingScope.launch {
            loadingProgress.value = true
            val logData = provider.provideLogs()
            // After a cancel, cancelLoadLogs has already cleared the progress flag. This check
            // stops a result that arrives anyway from being published.
            if (this.isActive) {
                loadingProgress.value = false
                logsData.value = logData
            }
        }
    }

    fun cancelLoadLogs() {
        if (!isLoading()) {
            return
        }
        loadingProgress.value = false
        loadingJob?.cancel()
    }

    fun refreshLogs() {
        if (isLoading()) {
            return
        }
        // Clearing happens only when no load is active, and loadLogs then starts a new load.
        provider.clearLogs()
        loadLogs()
    }

    fun shareLogs(activity: Activity, options: Collection<ShareLogOption>): Boolean {
        if (logsData.value.isNullOrEmpty()) {
            return false
        }
        // Only the text of each entry is passed on, in list order, and the titles are dropped.
        return shareDeviceLog(requireNotNull(logsData.value).map { it.data }.toTypedArray(), activity, options)
    }

    private fun isLoading(): Boolean {
        return loadingJob?.isActive == true
    }
}
