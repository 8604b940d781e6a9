/*
 * Adapts the initial downloader's log text to the LogProvider interface. provideLogs reads that
 * text on the Default dispatcher and returns it as a one-element list holding a Sip entry.
 */
package cz.dorvezo.cloudsoftphone

import cz.dorvezo.forms.activity.mvxview.LogPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginErrorLogProvider(private val initialDownloader: InitialDownloader) : LogPresenter.LogProvider {

    override suspend fun provideLogs(): List<LogPresenter.LogProvider.LogData> {
        return withContext(Dispatchers.Default) {
            mutableListOf<LogPresenter.LogProvider.LogData>().apply {
                add(getLogs())
            }
        }
    }

    private fun getLogs(): LogPresenter.LogProvider.LogData {
        val log: String = initialDownloader.log
        return LogPresenter.LogProvider.LogData.Sip(log)
    }

    /**
     * Clearing is ignored, so the downloader's log is left untouched.
     */
    override fun clearLogs() {
        // no-op
    }
}
