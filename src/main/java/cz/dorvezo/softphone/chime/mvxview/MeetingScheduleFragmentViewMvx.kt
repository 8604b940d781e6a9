/*
 * View contract of the first scheduling step: the controller fills it with showSelectedData, sets
 * a room with setRoomSelected, reads it back with getSelectedData, and hears cancel, next and
 * room-selection taps.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData

/** Step 1 of scheduling: the room, the start and the duration. */
interface MeetingScheduleFragmentViewMvx : ObservableViewMvx<MeetingScheduleFragmentViewMvx.Listener> {
    interface Listener {
        fun onCancelClicked()
        fun onNextClicked()
        fun onSelectRoomsClicked()
    }

    /**
     * Nullable, so callers must handle the case where the view yields no data.
     */
    fun getSelectedData(): ChimeScheduleMeetingData?
    fun showSelectedData(data: ChimeScheduleMeetingData)
    fun setRoomSelected(room: ChimeMeetingRoom)
}
