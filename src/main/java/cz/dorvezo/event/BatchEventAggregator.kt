package cz.dorvezo.event

import cz.dorvezo.softphone.event.entity.ChangedEventsStreams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Merges bursts of the SDK's event and stream changes: the first change waits [mDelayMs], the changes that come
 * meanwhile join it, and they are dispatched as one aggregate.
 */
abstract class BatchEventAggregator : EventAggregator<ChangedEventsStreams, ChangedEventsStreams>() {

    override fun tryAggregateAndDispatch() {
        // Stays true from here through the delay and waitForReady() until the aggregate is
        // dispatched. Each call launches on the main thread in a new scope that is tied to no
        // lifecycle.
        isWaiting = true
        CoroutineScope(Dispatchers.Main).launch {
            delay(mDelayMs)
            waitForReady()
            aggregateAndDispatch()
            isWaiting = false
        }
    }
}
