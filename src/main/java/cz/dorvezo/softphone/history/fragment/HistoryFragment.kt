/*
 * Presents the call history list. onCreateView builds a presenter, gives its model to a view
 * implementation, registers this fragment as listener of both and hands both to the base class. A
 * receiver registered in onCreate and unregistered in onDestroy refreshes the list when the date
 * changes. Deleting the selection or clearing the whole history first counts protected recordings:
 * if there are any, the dialog offers delete anyway, delete only unprotected, or cancel; otherwise
 * a plain confirmation is used. The view and presenter are lateinit, so code that reaches them
 * before onCreateView throws.
 */
package cz.dorvezo.softphone.history.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.history.HistoryDetailActivity
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvxImpl
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewPresenter
import cz.dorvezo.util.ViewUtil

class HistoryFragment : BaseHistoryFragment(), HistoryFragmentViewMvx.Listener {
    private lateinit var historyFragmentViewMvx: HistoryFragmentViewMvx
    private lateinit var historyFragmentViewPresenter: HistoryFragmentViewPresenter
    // Refreshes the event list when the system date changes
    private val dateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
             onEventListChanged(false)
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // Registration on the activity is paired with the unregister call on the same activity in
        // onDestroy, so the receiver lives exactly as long as this fragment instance.
        ContextCompat.registerReceiver(requireActivity(), dateChangeReceiver, IntentFilter(Intent.ACTION_DATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The presenter must exist before the view, because the view is built around the
        // presenter's model; both are rebuilt each time the view is created.
        historyFragmentViewPresenter = HistoryFragmentViewPresenter(this)
        historyFragmentViewPresenter.registerListener(this)
        // The filter text view comes from the base class's action bar adapter, so the view shares
        // it with the host's action bar.
        historyFragmentViewMvx = HistoryFragmentViewMvxImpl(
            inflater,
            container,
            homeActionBarAdapter.historyFilterTextView,
            historyFragmentViewPresenter.getModel())

        setBaseView(historyFragmentViewMvx)
        setBaseViewPresenter(historyFragmentViewPresenter)

        // The view reports clicks such as onInfoClicked back to this fragment through this
        // registration.
        historyFragmentViewMvx.registerListener(this)

        return historyFragmentViewMvx.getRootView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The item id is the value matched in onOptionsItemSelected; the group id is 65536 * 3 =
        // 196608.
        menu.add(MENU_GROUP_CLEAR, MENU_CLEAR_HISTORY, 0, getString(R.string.menu_clear_history))
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the click; any other item falls through to the base class.
        return if (item.itemId == MENU_CLEAR_HISTORY) {
            clearCallHistory()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        requireActivity().unregisterReceiver(dateChangeReceiver)
        super.onDestroy()
    }

    override fun onLoadStreams() {
        historyFragmentViewPresenter.loadStreams()
    }

    override fun onDeselected() {
        super.onDeselected()
        // Leaving the tab records how far the user has seen, so the presenter can judge what is
        // new next time.
        setStreamLastSeenTimestamp()
    }

    fun setStreamLastSeenTimestamp() {
        // Deselection can arrive before onCreateView has run, and reading the lateinit view then
        // would throw.
        if (::historyFragmentViewMvx.isInitialized) {
            // Example: if item 5 is first on screen and 8 rows are visible, the presenter gets the
            // adapter item at 5, the position 5 and the count 8.
            val firstVisibleItemPosition = historyFragmentViewMvx.getFirstVisibleItem()
            val adapterItem = historyFragmentViewMvx.getAdapterItem(firstVisibleItemPosition)
            historyFragmentViewPresenter.setStreamLastSeenTimestamp(
                adapterItem,
                firstVisibleItemPosition,
                historyFragmentViewMvx.getVisibleItemCount()
            )
        }
    }

    override fun onInfoClicked(position: Int) {
        val historyGroup = historyFragmentViewPresenter.getHistoryGroup(position)
        val intent = Intent(activity, HistoryDetailActivity::class.java)
        val args = Bundle()
        // The group is wrapped in a Bundle that is itself stored under the same key, so the detail
        // activity must unwrap both levels.
        args.putParcelable("history_group", historyGroup)
        intent.putExtra("history_group", args)
        startActivity(intent)
    }

    public override fun createDeleteDialog(): AlertDialog.Builder {
        val deleteDialog: AlertDialog.Builder

        // Counts protected recordings only among call events of the selected groups; e.g. three
        // selected groups holding two protected recordings give 2, which also picks the plural
        // form of the message.
        val eventsWithProtectedRecordings = HistoryUtil.getProtectedRecordingCount(
                HistoryUtil.getCallEvents(historyFragmentViewPresenter.getSelectedGroups(historyFragmentViewMvx.getSelectedEventPositions())))

        if (eventsWithProtectedRecordings > 0) {
            // Starts from the base builder and replaces its title, message and buttons.
            deleteDialog = super.createDeleteDialog()
                    .setTitle(R.string.delete_calls_title)
                    .setMessage(
                            AndroidUtil.getResources().getQuantityString(
                                    R.plurals.delete_selected_items_with_recording_protected,
                                    eventsWithProtectedRecordings,
                                    eventsWithProtectedRecordings
                            )
                    )
                    .setPositiveButton(R.string.delete_anyway_option) { dialog, _ ->
                        deleteSelectedItems()
                        // The selection is cleared and edit mode left only after deletion, because
                        // deletion works from the selected positions.
                        adapter.selectedEvents.clear()
                        exitEditMode()
                        dialog.dismiss()
                    }
                    .setNegativeButton(R.string.delete_unprotected_option) { dialog, _ ->
                        historyFragmentViewPresenter.deleteUnprotectedSelectedItems(historyFragmentViewMvx.getSelectedEventPositions())
                        // The unprotected-only delete reads the selected positions before this
                        // clear empties the selection.
                        adapter.selectedEvents.clear()
                        exitEditMode()
                        dialog.dismiss()
                    }
                    .setNeutralButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
        } else {
            // With no protected recordings the base class's delete dialog is used unchanged.
            deleteDialog = super.createDeleteDialog()
        }

        return deleteDialog
    }

    private fun clearCallHistory() {
        val builder = AlertDialog.Builder(requireContext())

        // Unlike createDeleteDialog, this counts protected recordings across the whole history,
        // not the selection.
        val protectedRecordingsInHistoryCount = HistoryUtil.getProtectedRecordingsInHistoryCount()

        if (protectedRecordingsInHistoryCount > 0) {
            builder.setTitle(R.string.delete_calls_title)

            builder.setMessage(
                    AndroidUtil.getResources().getQuantityString(
                            R.plurals.delete_selected_items_with_recording_protected,
                            protectedRecordingsInHistoryCount,
                            protectedRecordingsInHistoryCount))
                    .setPositiveButton(R.string.delete_anyway_option) { dialog, _ ->
                        historyFragmentViewPresenter.deleteAllItems()
                        exitEditMode()
                        dialog.dismiss()
                        // Reloading after the delete lets the list show whatever remains, such as
                        // the protected items kept by the other button.
                        historyFragmentViewPresenter.reloadAllEvents()
                    }
                    .setNegativeButton(R.string.delete_unprotected_option) { dialog, _ ->
                        historyFragmentViewPresenter.deleteAllUnprotectedItems()
                        exitEditMode()
                        dialog.dismiss()
                        historyFragmentViewPresenter.reloadAllEvents()
                    }
                    .setNeutralButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }

        } else {
            // The plain confirmation has only a title, no message.
            builder.setTitle(R.string.delete_all)

            builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                historyFragmentViewPresenter.deleteAllItems()
                exitEditMode()
                dialog.dismiss()
                historyFragmentViewPresenter.reloadAllEvents()
            }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
        }

        ViewUtil.setDialogShowListener(builder.create())

        builder.show()
    }

    companion object {
        private val LOG = Log(HistoryFragment::class.java)
        const val MENU_CLEAR_HISTORY = 2
        /**
         * Evaluates to 196608.
         */
        const val MENU_GROUP_CLEAR = 65536 * 3
    }
}
