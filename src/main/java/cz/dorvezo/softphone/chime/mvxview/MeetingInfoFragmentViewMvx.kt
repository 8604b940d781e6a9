/*
 * View contract of the meeting-info screen, which reports either an icon tap, with its text, or
 * cancel.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface MeetingInfoFragmentViewMvx : ObservableViewMvx<MeetingInfoFragmentViewMvx.Listener> {
    interface Listener {
        fun onIconClicked(text: String)
        fun onCancelClicked()
    }
}
