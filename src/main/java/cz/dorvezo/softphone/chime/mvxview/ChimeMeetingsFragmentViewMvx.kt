/*
 * Paged room list contract whose listener adds settings, scheduling and sharing actions, each
 * naming the item by its position in the list.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom

interface ChimeMeetingsFragmentViewMvx : BaseMeetingsFragmentViewMvx<ChimeMeetingRoom>,
    ObservableViewMvx<ChimeMeetingsFragmentViewMvx.Listener> {
    interface Listener : BaseMeetingsFragmentViewMvx.Listener {
        fun onMeetingSettingClicked(position: Int): Unit?
        fun onMeetingScheduleClicked(position: Int): Unit?
        fun onShareMeetingClicked(position: Int): Unit?
    }
}
