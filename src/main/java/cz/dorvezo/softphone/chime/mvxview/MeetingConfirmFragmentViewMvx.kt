/*
 * View contract for the second scheduling step: the controller fills it with showSelectedData,
 * reads the user's edits back with getSelectedData, and hears cancel and next through the
 * listener.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeScheduleMeetingData

/** Step 2 of scheduling: the event's title and description. */
interface MeetingConfirmFragmentViewMvx : ObservableViewMvx<MeetingConfirmFragmentViewMvx.Listener> {
    interface Listener {
        fun onCancelClicked()
        fun onNextClicked()
    }

    /**
     * Unlike the first step's getter, this one is not nullable.
     */
    fun getSelectedData(): ChimeScheduleMeetingData
    fun showSelectedData(data: ChimeScheduleMeetingData)
}
