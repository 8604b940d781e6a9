/*
 * Displays a log as a scrolling list with one row per line of its text, plus a loading dialog
 * while the log is being fetched. showLogs splits the log data on newlines and passes the lines to
 * LogListAdapter, which replaces its whole list and redraws it. showLoadingProgress shows or hides
 * one dialog built at construction, and cancelling that dialog reports onCancel to the listeners.
 */
package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.SipLogTemplateRowBinding
import cz.dorvezo.gui.databinding.SiplogBinding
import cz.dorvezo.util.ViewUtil

class SipLogViewMvxImpl(inflater: LayoutInflater) : BaseObservableViewMvx<SipLogViewMvx.Listener>(),
    SipLogViewMvx {

    private val viewBinding: SiplogBinding =
        SiplogBinding.inflate(inflater, null, false)

    init {
        setRootView(viewBinding.root)
        with(viewBinding) {
            logList.adapter = LogListAdapter(root.context)
            // Without an item animator, rows are redrawn with no animations when the data changes.
            logList.itemAnimator = null
        }
    }

    // Created after the root view is set, since it needs the view's context
    private val progressDialog: AlertDialog =
        ViewUtil.createProgressDialog(context, getString(R.string.sip_log_loading_title), getString(R.string.sip_log_loading)).apply {
            setCancelable(true)
            setOnCancelListener { listeners.forEach { it.onCancel() } }
        }.create()

    override fun showLoadingProgress(show: Boolean) {
        // The same dialog instance is reused for every show and hide.
        if (show) progressDialog.show() else progressDialog.dismiss()
    }

    override fun showLogs(log: LogPresenter.LogProvider.LogData) {
        (viewBinding.logList.adapter as LogListAdapter).refreshData(log.toLogList())
    }

    /**
     * Returned value has no trimmed whitespaces! It is intended for RecyclerView and its [LogListAdapter]
     */
    @Suppress("LocalVariableName", "VariableNaming")
    private fun LogPresenter.LogProvider.LogData.toLogList(): List<String> {
        // Splits on "\n" only, so "a\nb\n" gives "a", "b", "" with an empty last row, any "\r"
        // stays in its line, and empty data yields a single empty row.
        val logs_list: List<String> = this.data.split("\n")
        return logs_list
    }

    class LogListAdapter(private val context: Context) : RecyclerView.Adapter<LogListAdapter.LogItemHolder>() {
        private val items: MutableList<String> = mutableListOf()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogItemHolder {
            // Inflated against the parent for layout params but not attached; RecyclerView
            // attaches the row itself.
            val viewBinding = SipLogTemplateRowBinding.inflate(LayoutInflater.from(context), parent, false)
            return LogItemHolder(viewBinding)
        }

        override fun onBindViewHolder(holder: LogItemHolder, position: Int) {
            holder.binding.data.text = items[position]
        }

        /**
         * The old rows are replaced, not merged, and notifyDataSetChanged rebinds the whole list.
         */
        fun refreshData(data: Collection<String>) {
            items.run {
                clear()
                addAll(data)
            }
            notifyDataSetChanged()
        }

        inner class LogItemHolder(viewBinding: SipLogTemplateRowBinding)
            : RecyclerView.ViewHolder(viewBinding.root) {
            val binding: SipLogTemplateRowBinding = viewBinding
        }
    }
}
