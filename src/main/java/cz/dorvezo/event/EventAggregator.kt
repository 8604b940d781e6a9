package cz.dorvezo.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.LinkedList
import java.util.Queue

/**
 * Buffers incoming events and emits one aggregate per batch once isReady holds. While a wait is in
 * progress, new events are only buffered and go into the batch emitted when the wait ends.
 */
abstract class EventAggregator <EventType : Any, AggregateType : Any>(protected val mDelayMs: Long = DEFAULT_DELAY_MS) {
    protected var isWaiting = false

    private val mAggregates = MutableLiveData<AggregateType>()

    // New events are appended to the end of the queue as soon as they appear,
    // so their order is preserved.
    private val mPreparedEventList: Queue<EventType> = LinkedList()

    /**
     * The default uses LiveData.setValue, which must run on the main thread. setValueSetter lets a
     * subclass or caller route results elsewhere.
     */
    private var setValue: ((AggregateType) -> Unit) = { mAggregates.value = it }

    fun setValueSetter(setter: ((AggregateType) -> Unit)) { setValue = setter }
    val aggregates: LiveData<AggregateType> get() = mAggregates


    fun onNewEvent(event: EventType) {
        // New event has arrived. Add it to the mPreparedEventList
        bufferEvent(event)

        // If we are not waiting for events to be ready, we will try to aggregate them immediately
        if (!isWaiting)
            tryAggregateAndDispatch()
    }

    protected fun bufferEvent(event: EventType) : Boolean {
        return mPreparedEventList.add(event)
    }

    protected open fun tryAggregateAndDispatch() {
        // When new event arrives,
        // we check if mPreparedEventList is ready. If so, we aggregate it and dispatch the result.
        // If not, we go into waiting mode until the mPreparedEventList is ready.

        if (isReady) {
            aggregateAndDispatch()
        }
        else {
            CoroutineScope(Dispatchers.Main).launch {
                // The flag stays set for the whole wait, so onNewEvent only buffers in the
                // meantime.
                isWaiting = true
                waitForReady()
                aggregateAndDispatch()
                isWaiting = false
            }
        }
    }

    protected fun aggregateAndDispatch() {
        // Do not dispatch when everything is empty
        if (mPreparedEventList.size == 0)
            // An empty buffer emits nothing, so aggregate never receives an empty collection.
            return

        val aggregateValue = aggregate(mPreparedEventList)
        // aggregate receives the live queue, so any reference it keeps is emptied here.
        mPreparedEventList.clear()
        setValue(aggregateValue)
    }

    /**
     * Makes the coroutine sleep until the event list is ready, checking again every mDelayMs.
     */
    protected suspend fun waitForReady() {
        while (! isReady ) {
            // Readiness is polled, so it is noticed up to mDelayMs late, for example 200 ms with
            // the default.
            delay(mDelayMs)
        }
    }

    /**
     * Aggregates the list of events to the resulting aggregate
     */
    protected abstract fun aggregate(eventList: Collection<EventType>): AggregateType

    /**
     * Returns true if the aggregator may start aggregating events into an aggregate
     */
    protected abstract val isReady: Boolean


    companion object {
        const val DEFAULT_DELAY_MS = 200L
    }
}
