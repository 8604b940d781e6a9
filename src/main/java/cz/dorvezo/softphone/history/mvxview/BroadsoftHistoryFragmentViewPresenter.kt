package cz.dorvezo.softphone.history.mvxview

import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.history.model.BaseHistoryModel
import cz.dorvezo.softphone.history.model.BroadsoftHistoryModel
import cz.dorvezo.softphone.history.model.CallLogModel

/**
 * Keeps the call log that the BroadSoft server keeps for the history screen: fetches it, and anew when asked.
 */
class BroadsoftHistoryFragmentViewPresenter(lifecycleOwner: LifecycleOwner) :
    BaseObservablePresenterMvx<CallLogModel.Listener>(lifecycleOwner), CallLogModel.Listener,
    BaseHistoryFragmentViewPresenter {

    /**
     * The model reports to this presenter, which passes each change on to its listeners.
     */
    private val model = BroadsoftHistoryModel(this)

    init {
        // The fetch starts when the presenter is constructed. A result that comes back before any
        // listener registers reaches no one.
        model.reloadAllEvents()
    }

    override fun onEventListChanged(reload: Boolean) {
        listeners.forEach { it.onEventListChanged(reload) }
    }

    override fun getModel(): BaseHistoryModel = model

    fun reloadAllEvents() = model.reloadAllEvents()
}
