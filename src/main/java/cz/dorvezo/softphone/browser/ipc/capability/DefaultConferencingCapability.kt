/*
 * Tracks whether a conference is active and reports each change only once. A join sets
 * inConference, runs the conferenceJoined callback and then notifies TogetherStateService; a leave
 * does the reverse, and a repeated call in the same state does nothing.
 */
package cz.dorvezo.softphone.browser.ipc.capability

import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability
import cz.dorvezo.softphone.call.TogetherStateService
import cz.dorvezo.startup.Embryo

class DefaultConferencingCapability(
    private val conferenceJoined: () -> Unit = {},
    private val conferenceLeft: () -> Unit = {},
) : IPCCapability.Conferencing {
    // Readable from outside, changed only by the two handlers below.
    var inConference: Boolean = false
        private set
    private val togetherStateService: TogetherStateService = Embryo.getService(TogetherStateService::class.java)

    override fun onJoiningConference() {
        if (inConference) {
            return
        }
        inConference = true
        conferenceJoined()

        togetherStateService.notifyConferenceStarted()
    }

    override fun onLeavingConference() {
        if (!inConference) {
            return
        }
        inConference = false
        conferenceLeft()

        togetherStateService.notifyConferenceEnded()
    }
}
