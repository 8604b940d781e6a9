/*
 * Presenter of the engine-kept call history. It owns an EventHistoryModel and starts its first
 * load at construction. For the lifetime of its owner it registers with the SDK listener service,
 * so engine changes of events and streams are fed into the model. The model reports list changes
 * back here, and each listener registered at that moment hears them. The remaining methods
 * delegate to the model, copying selection lists into mutable ones.
 */
package cz.dorvezo.softphone.history.mvxview

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.commons.Disposable
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.libsoftphone.event.history.ChangedEvents
import cz.dorvezo.libsoftphone.event.history.ChangedStreams
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.softphone.history.HistoryGroup
import cz.dorvezo.softphone.history.model.BaseHistoryModel
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.softphone.history.model.EventHistoryModel

/**
 * Keeps the call history that the engine stores for the history screen: loads it, follows the
 * engine's changes of it, and deletes from it.
 */
class HistoryFragmentViewPresenter(lifecycleOwner: LifecycleOwner) :
    BaseObservablePresenterMvx<CallLogModel.Listener>(lifecycleOwner), CallLogModel.Listener, Listeners.OnEventsChanged,
    BaseHistoryFragmentViewPresenter {

    /**
     * The model reports to this presenter, which relays the report to its own listeners.
     */
    private val model = EventHistoryModel(this)
    /**
     * Non-null only between ON_CREATE and ON_DESTROY.
     */
    private var registration: Disposable? = null

    init {
        model.reloadAllEvents()
    }

    override fun onLifecycleEvent(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // The null check keeps a repeated ON_CREATE from registering a second time.
            Lifecycle.Event.ON_CREATE -> if (registration == null) registration = getService(SDKListenersService::class.java).register(this)
            Lifecycle.Event.ON_DESTROY -> {
                // Disposing stops engine callbacks to this presenter. Clearing the field lets a
                // later ON_CREATE register again.
                registration?.dispose()
                registration = null
            }
            else -> {}
        }
    }

    override fun onEventsChanged(events: ChangedEvents, streams: ChangedStreams) {
        // Engine changes go straight to the model, which decides what to reload and then calls
        // onEventListChanged.
        model.onEventsChanged(events, streams)
    }

    override fun onEventListChanged(reload: Boolean) {
        listeners.forEach { it.onEventListChanged(reload) }
    }

    override fun getModel(): BaseHistoryModel = model

    fun loadStreams() = model.loadStreams()

    fun setStreamLastSeenTimestamp(firstItem: Any?, firstVisibleItem: Int, visibleItemCount: Int) =
        model.setStreamLastSeenTimestamp(firstItem, firstVisibleItem, visibleItemCount)

    fun getHistoryGroup(position: Int): HistoryGroup? = model.getHistoryGroup(position)

    fun getSelectedGroups(selectedPositions: List<Int>): List<HistoryGroup> = model.getSelectedGroups(selectedPositions.toMutableList())

    fun deleteUnprotectedSelectedItems(selectedPositions: List<Int>) = model.deleteUnprotectedSelectedItems(selectedPositions.toMutableList())

    fun deleteAllItems() = model.deleteAllItems()

    fun deleteAllUnprotectedItems() = model.deleteAllUnprotectedItems()

    fun reloadAllEvents() = model.reloadAllEvents()
}
