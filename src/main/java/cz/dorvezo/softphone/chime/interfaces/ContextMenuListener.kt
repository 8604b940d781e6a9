/*
 * Receives per-attendee actions chosen from a context menu, keyed by attendee id. If a caller
 * omits pin in onPinAttendeeClicked, it is false.
 */
package cz.dorvezo.softphone.chime.interfaces

interface ContextMenuListener {
    fun onKickUserClicked(attendeeId: String)
    fun onAssignModeratorClicked(attendeeId: String)
    fun onUnAssignModeratorClicked(attendeeId: String)
    fun onPinAttendeeClicked(attendeeId: String, pin: Boolean = false)
    fun onMuteMicClicked(attendeeId: String)
    fun onDisableCameraClicked (attendeeId: String)
}
