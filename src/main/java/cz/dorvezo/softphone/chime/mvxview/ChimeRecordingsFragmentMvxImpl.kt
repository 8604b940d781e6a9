/*
 * Builds the recordings screen view on the same meetings base view and layout, with its own top
 * margin and title. The two lookups passed to the constructor are handed to the adapter, which can
 * use them to get a recording's download state and progress. Play and download taps from rows are
 * passed on to every registered listener, and notifyUpdate redraws the whole list.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeMeetingsBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseMeetingAdapter
import cz.dorvezo.softphone.chime.adapter.ChimeRecordingsAdapter
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.DownloadState

class ChimeRecordingsFragmentMvxImpl(
        inflater: LayoutInflater,
        container: ViewGroup?,
        nextPageAvailable: Boolean,
        private val getDownloadState: (String, String) -> DownloadState,
        private val getDownloadProgress: (String) -> Int
) : BaseMeetingsFragmentViewMvxImpl<ChimeRecording, ChimeRecordingsFragmentMvx.Listener>(
        ChimeMeetingsBinding.inflate(inflater, container, false),
        nextPageAvailable,
        AndroidUtil.getDimension(R.dimen.chime_meeting_history_item_top_margin),
        R.string.your_recordings
), ChimeRecordingsFragmentMvx, ChimeRecordingsAdapter.Listener {

    init {
        initialize()
    }

    override fun createAdapter(): ChimeBaseMeetingAdapter<ChimeRecording> {
        // The date format comes from a string resource, so each locale can change it.
        val format = context.getString(R.string.chime_meeting_recording_date_format)
        return ChimeRecordingsAdapter(
                context, this, getDownloadState, getDownloadProgress, format
        )
    }

    override fun onPlayRecordingClicked(title: String, filename: String) {
        for (listener in listeners) {
            listener.onPlayRecordingClicked(title, filename)
        }
    }

    override fun onDownloadRecordingClicked(url: String, filename: String) {
        for (listener in listeners) {
            listener.onDownloadRecordingClicked(url, filename)
        }
    }

    /**
     * Refreshes every row, so new download states or progress values read through the lookups are
     * shown.
     */
    override fun notifyUpdate() {
        notifyDataSetChanged()
    }
}
