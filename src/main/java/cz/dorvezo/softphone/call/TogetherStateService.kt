/*
 * Declares a service that tracks whether the app is in a conference, lets callers report start and
 * end, and notifies listeners through disposable registrations.
 */
package cz.dorvezo.softphone.call

import cz.dorvezo.commons.Disposable
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface TogetherStateService: ApplicationServices.Service {
    val isInConference: InConference

    fun notifyConferenceStarted()

    fun notifyConferenceEnded()

    fun registerOnConferenceStateChangedListener(listener: (newValue: InConference) -> Unit): Disposable

    enum class InConference {
        Yes,
        No;
    }
}
