package cz.dorvezo.forms.activity.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The view of a log: its lines, and a progress while it loads.
 */
interface SipLogViewMvx : ObservableViewMvx<SipLogViewMvx.Listener> {
    interface Listener {
        /**
         * The user cancelled the loading progress.
         */
        fun onCancel()
    }

    fun showLoadingProgress(show: Boolean)

    /**
     * Shows a single log data.
     */
    fun showLogs(log: LogPresenter.LogProvider.LogData)
}
