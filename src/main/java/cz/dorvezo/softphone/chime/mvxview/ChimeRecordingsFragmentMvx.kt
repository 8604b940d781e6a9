/*
 * Paged recordings list contract whose listener adds download and play actions. The view can
 * redraw items when their download states change, without reloading the list.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeRecording

interface ChimeRecordingsFragmentMvx : BaseMeetingsFragmentViewMvx<ChimeRecording>,
    ObservableViewMvx<ChimeRecordingsFragmentMvx.Listener> {
    interface Listener : BaseMeetingsFragmentViewMvx.Listener {
        fun onDownloadRecordingClicked(url: String, filename: String)
        fun onPlayRecordingClicked(title: String, filename: String)
    }

    /** The download states changed. */
    fun notifyUpdate()
}
