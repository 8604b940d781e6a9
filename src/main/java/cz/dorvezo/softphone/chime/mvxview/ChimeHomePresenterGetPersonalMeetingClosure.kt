package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.util.ToastUtil

/**
 * Callback wrapper used by ChimeHomePresenter.getPersonalMeeting().
 */
internal class ChimeHomePresenterGetPersonalMeetingClosure(private val callback: (ChimeMeetingRoom?, StatusInfo) -> Unit) :
    (ChimeMeetingRoom?, StatusInfo) -> Unit {

    /**
     * Invoke callback passed to constructor and check for failure.
     * When the operation has failed, show a Toast with the status message, or a generic
     * message when the status message is empty.
     * @param meetingRoom the [ChimeMeetingRoom] to process, if any.
     * @param info the [StatusInfo] with operation status information.
     */
    override fun invoke(meetingRoom: ChimeMeetingRoom?, info: StatusInfo) {
        // The wrapped callback runs first and always, and gets the room as passed, which may be
        // null.
        callback.invoke(meetingRoom,info)
        if (!info.success) {
            var msg = info.message
            // An empty status message falls back to the generic "unable to process" string so the
            // toast is never blank.
            if (msg.isEmpty()) {
                msg =  AndroidUtil.getResources().getString(R.string.chime_unable_to_process)
            }
            ToastUtil.longToast(msg)
        }
    }
}
