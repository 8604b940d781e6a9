/*
 * Shared base of the history tabs. A subclass builds its view and presenter in onCreateView and
 * hands them in through setBaseView and setBaseViewPresenter. From then on every user action (call
 * back, filter, search text, reload, delete) goes to the presenter's model. The model reports back
 * through onEventListChanged, which refreshes the list and, after a full reload, scrolls to the
 * top. Edit mode drives the options menu: checking a row invalidates the menu so the Delete item
 * is rebuilt enabled or disabled. Voice search puts its first recognised phrase into the toolbar
 * search field.
 */
package cz.dorvezo.softphone.history.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.softphone.app.EditModeFragment
import cz.dorvezo.softphone.history.HistoryAdapter
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewPresenter
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.softphone.widget.HomeActionBarAdapter
import cz.dorvezo.softphone.widget.SearchView
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.ViewUtil

/**
 * The history tab: a call log that the search field of the home toolbar searches, its filter
 * filters, and whose rows call back; selected rows are deleted from the options menu.
 */
abstract class BaseHistoryFragment : EditModeFragment(), SearchView.Listener, CallLogModel.Listener,
    BaseHistoryFragmentViewMvx.Listener {

    /**
     * Null until a subclass calls setBaseView. onEventListChanged and getEditModeAdapter tolerate
     * that, while adapter and deleteSelectedItems assert it with !!.
     */
    private var baseView: BaseHistoryFragmentViewMvx? = null
    /**
     * lateinit, so any model access before setBaseViewPresenter throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var baseViewPresenter: BaseHistoryFragmentViewPresenter

    /**
     * Registered as the fragment is constructed, since the Activity Result API requires
     * registration before the fragment is created. A cancelled result or an empty result list
     * leaves the search field unchanged.
     */
    private val voiceSearch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (result.resultCode == Activity.RESULT_OK && text != null) homeActionBarAdapter.searchView.setText(text)
    }

    /**
     * Resolved on every access, so it throws when the fragment is detached or its activity is not
     * a HomeActionBarActivity.
     */
    val homeActionBarAdapter: HomeActionBarAdapter
        get() = (requireActivity() as HomeActionBarAdapter.HomeActionBarActivity).homeActionBarAdapter

    /** the adapter of the log */
    val adapter: HistoryAdapter
        get() = baseView!!.getHistoryAdapter() as HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu below is never called for this fragment.
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    protected fun setBaseView(view: BaseHistoryFragmentViewMvx) {
        baseView = view
    }

    protected fun setBaseViewPresenter(presenter: BaseHistoryFragmentViewPresenter) {
        baseViewPresenter = presenter
    }

    override fun getEditModeAdapter(): EditModeAdapter? = baseView?.getHistoryAdapter()

    override fun onEventListChanged(reload: Boolean) {
        // The model can report before the view exists; the report is then dropped.
        val view = baseView ?: return
        view.refreshData()
        if (reload) view.smoothScrollToPosition(0)
    }

    override fun onDeselected() {
        super.onDeselected()
        // Leaving edit mode means the next menu rebuild no longer adds the Delete item.
        exitEditMode()
    }

    override fun deleteSelectedItems() {
        // Positions come from the view's current selection and are copied into a mutable list,
        // because the model takes a MutableList.
        baseViewPresenter.getModel().deleteSelectedItems(baseView!!.getSelectedEventPositions().toMutableList())
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The Delete item is added only in edit mode, and is enabled only while at least one row
        // is selected. onCheckedChanged invalidates the menu, so this check runs again after every
        // change of selection.
        if (isInEditMode) {
            menu.add(Menu.NONE, MENU_DELETE, 0, R.string.delete)
                .setEnabled(adapter.selectedEvents.isNotEmpty())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        @Suppress("DEPRECATION")
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_DELETE) {
            val dialog = createDeleteDialog().create()
            ViewUtil.setDialogShowListener(dialog)
            dialog.show()
            // Consumed here, so the superclass never handles MENU_DELETE.
            return true
        }
        @Suppress("DEPRECATION")
        return super.onOptionsItemSelected(item)
    }

    override fun onInitiateCall(position: Int, das: DialActionSet) {
        val model = baseViewPresenter.getModel()
        // A position without a number ends the action. Otherwise the call goes through the account
        // last dialled for that entry, which may be null.
        val number = model.getNumber(position) ?: return
        Utils.performCallAction(number, das, "history", model.getLastDialAccount(position))
    }

    override fun onCheckedChanged(checked: Boolean) {
        requireActivity().invalidateOptionsMenu()
    }

    override fun onReloadHistoryClicked() {
        baseViewPresenter.getModel().reloadAllEvents()
    }

    override fun onFilterChanged(filter: Int) {
        baseViewPresenter.getModel().onFilterChanged(filter)
    }

    override fun updateQueryString(text: String) {
        baseViewPresenter.getModel().updateQueryString(text)
    }

    override fun startVoiceSearch() {
        try {
            // Throws ActivityNotFoundException when no activity handles speech recognition; a
            // short toast is shown instead.
            voiceSearch.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
        } catch (e: ActivityNotFoundException) {
            ToastUtil.shortToast(R.string.search_voice_unavailable)
        }
    }

    companion object {
        const val MENU_DELETE = 1
    }
}
