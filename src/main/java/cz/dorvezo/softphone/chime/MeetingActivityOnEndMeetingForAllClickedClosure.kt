package cz.dorvezo.softphone.chime

import cz.dorvezo.ali.Log
import cz.dorvezo.softphone.chime.data.StatusInfo

/** The user has left already: a failure to end the meeting for all is only logged. */
internal object MeetingActivityOnEndMeetingForAllClickedClosure : (StatusInfo) -> Unit {
    private val LOG = Log(MeetingActivityOnEndMeetingForAllClickedClosure::class.java)

    override fun invoke(info: StatusInfo) {
        // Success stays silent. Only a failure leaves a warning, with the status message.
        if (!info.success) LOG.warning("Cannot end the meeting for all: %s", info.message)
    }
}
