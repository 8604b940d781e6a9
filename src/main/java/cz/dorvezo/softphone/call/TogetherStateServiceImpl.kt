/*
 * Keeps a count of conferences that have started and not yet ended, and reports it as a two-value
 * state: No at zero, Yes otherwise. Start and end notifications move the count by one and compare
 * the state before and after. Listeners added through the holder are called only when the state
 * flips between No and Yes, not on every change of the count.
 */
package cz.dorvezo.softphone.call

import cz.dorvezo.ali.Log
import cz.dorvezo.commons.Disposable
import cz.dorvezo.libsoftphone.internal.ListenerHolder
import cz.dorvezo.startup.ApplicationServices

class TogetherStateServiceImpl : ApplicationServices.ServiceImpl(), TogetherStateService {

    /**
     * Stays between 0 and Int.MAX_VALUE because the notify methods refuse to step past either
     * bound, logging a warning instead.
     */
    private var startedConferenceCount = 0
    private val conferenceStateChangedListeners = ListenerHolder<(TogetherStateService.InConference) -> Unit>()

    override val isInConference get() = startedConferenceCount.toConferenceState()
    override fun registerOnConferenceStateChangedListener(listener: (TogetherStateService.InConference) -> Unit): Disposable {
        return conferenceStateChangedListeners.add(listener)
    }

    override fun notifyConferenceStarted() {
        // The count before the change is captured so that emitConferenceStateChanged can compare
        // it with the count after the change.
        val stateAtThisInvocation = startedConferenceCount
        if (stateAtThisInvocation == Int.MAX_VALUE) {
            LOG.warning("notifyConferenceStarted called when conference count is already at max value")
            return
        }
        startedConferenceCount++
        emitConferenceStateChanged(oldCount = stateAtThisInvocation, newCount = startedConferenceCount)
    }

    override fun notifyConferenceEnded() {
        val stateAtThisInvocation = startedConferenceCount
        if (stateAtThisInvocation == 0) {
            LOG.warning("notifyConferenceEnded called when no conference is started")
            return
        }
        startedConferenceCount--
        emitConferenceStateChanged(oldCount = stateAtThisInvocation, newCount = startedConferenceCount)
    }

    /**
     * Emits the conference state changed event (if needed)
     */
    private fun emitConferenceStateChanged(oldCount: Int, newCount: Int) {
        val oldState = oldCount.toConferenceState()
        val newState = newCount.toConferenceState()
        // For example, going from 1 to 2 maps Yes to Yes and returns here without calling
        // listeners, while going from 0 to 1 maps No to Yes and notifies them.
        if (oldState == newState) return
        LOG.info("Conference state changed from $oldState to $newState")
        // Each registered listener receives only the new state, never the count.
        conferenceStateChangedListeners.apply { it.invoke(newState) }
    }

    private fun Int.toConferenceState(): TogetherStateService.InConference {
        return when (this) {
            0 -> TogetherStateService.InConference.No
            else -> TogetherStateService.InConference.Yes
        }
    }

    companion object {
        private val LOG = Log(TogetherStateServiceImpl::class.java)
    }
}
