/*
 * Shows a list of meeting recordings, styling each row by both the recording's own state and a
 * download state supplied from outside. Each bind queries the two supplied functions, sets texts
 * and click handlers, then calls updateRecordState to style the download controls and
 * updateViewsVisibility to choose which of the download, progress or play controls appear. Clicks
 * go back to the Listener: downloads pass the URL and file name, and playback passes the title and
 * file name.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeRecordingItemBinding
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.DownloadState
import cz.dorvezo.softphone.chime.data.RecordingState
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * getDownloadState and getDownloadProgress are only queried during a bind, so a row shows new
 * download status only once it is bound again.
 */
class ChimeRecordingsAdapter(
    private val context: Context,
    private val listener: Listener,
    private val getDownloadState: (url: String, filename: String) -> DownloadState,
    private val getDownloadProgress: (url: String) -> Int,
    dateFormat: String
) : ChimeBaseMeetingAdapter<ChimeRecording>(context, listener, dateFormat) {

    interface Listener : ChimeBaseMeetingAdapter.Listener {
        fun onDownloadRecordingClicked(url: String, filename: String)
        fun onPlayRecordingClicked(title: String, filename: String)
    }

    /**
     * Formats the expiry as day, abbreviated month, then hour and minute in the device locale,
     * separately from the dateTimeFormat used for the start time.
     */
    private val expiryDateFormat = SimpleDateFormat("dd MMM - HH:mm", Locale.getDefault())

    override fun createItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChimeBaseMeetingViewHolder {
        val viewBinding = ChimeRecordingItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return ChimeBaseMeetingViewHolder(viewBinding)
    }

    override fun bindItemViewHolder(holder: ChimeBaseMeetingViewHolder, position: Int) {
        val recording = items[position]
        // A recording with an empty name is titled by its meeting id instead.
        val meetingTitle = recording.meetingName.ifEmpty { recording.meetingId.toString() }
        val binding = holder.viewBinding as ChimeRecordingItemBinding
        val startTime = dateTimeFormat.format(recording.createdAt.toDate())

        val downloadState = getDownloadState(recording.url, recording.fileName)

        binding.apply {
            mainTextView.text = meetingTitle
            expiryDateView.text = context.getString(R.string.chime_meeting_recordings_expire_at_1,
                expiryDateFormat.format(recording.expiresAt.toDate()))
            // Only a recording not yet downloaded gets the extra string appended after its start
            // time; any other download state shows the start time alone.
            secondaryTextView.text = when (downloadState) {
                DownloadState.NOT_STARTED -> startTime + context.getString(R.string.chime_meeting_recording_date_format_concat)
                else -> startTime
            }
            playRecordingView.setOnClickListener {
                listener.onPlayRecordingClicked(recording.meetingName, recording.fileName)
            }
            // The label and the icon both start the same download, so either one can be tapped.
            downloadView.setOnClickListener {
                listener.onDownloadRecordingClicked(recording.url, recording.fileName)
            }
            downloadRecordingView.setOnClickListener {
                listener.onDownloadRecordingClicked(recording.url, recording.fileName)
            }
            // Runs after the click listeners are set, because setting a listener makes a view
            // clickable; updateRecordState then sets clickability again from the recording state.
            updateRecordState(binding, recording.state)
            updateViewsVisibility(binding, downloadState)
            // Progress is only pushed while downloading, the only state in which the bar is
            // visible.
            if (downloadState == DownloadState.DOWNLOADING)
                downloadProgress.setProgressCompat(getDownloadProgress(recording.url), true)
        }

    }

    /**
     * Both download controls show for NOT_STARTED, the progress bar for DOWNLOADING and the play
     * control for COMPLETE; any other state hides all four views.
     */
    private fun updateViewsVisibility(binding: ChimeRecordingItemBinding, downloadState: DownloadState) {
        updateViewVisibility(binding.downloadView, downloadState == DownloadState.NOT_STARTED)
        updateViewVisibility(binding.downloadRecordingView, downloadState == DownloadState.NOT_STARTED)
        updateViewVisibility(binding.downloadProgress, downloadState == DownloadState.DOWNLOADING)
        updateViewVisibility(binding.playRecordingView, downloadState == DownloadState.COMPLETE)
    }

    private fun updateViewVisibility(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Starts from the ready look (download icon, label and color, full opacity, clickable) and
     * overrides parts of it per state, so every bind resets the look a recycled row may still
     * carry.
     */
    private fun updateRecordState(binding: ChimeRecordingItemBinding, recState: RecordingState) {
        var canStart: Boolean = true
        var icDownloadStart: Drawable = AndroidUtil.getDrawable(R.drawable.ic_file_recording_download)
        var downloadLabelText: String = AndroidUtil.getResources().getString(R.string.download)
        var downloadLabelColor: Int = AndroidUtil.getColor(R.color.chime_meeting_recording_download_color)
        var descriptionAlpha = 1f
        when (recState) {
            // Recordings still being produced keep the download icon, fade it to a quarter of full
            // opacity and show a processing label.
            RecordingState.Processing, RecordingState.Started, RecordingState.Starting -> {
                canStart = false
                descriptionAlpha = 0.25f
                downloadLabelText = AndroidUtil.getResources().getString(R.string.chime_meeting_recording_download_processing)
            }
            RecordingState.Unknown, RecordingState.Error -> {
                canStart = false
                icDownloadStart = AndroidUtil.getDrawable(R.drawable.ic_error_image)
                downloadLabelText = AndroidUtil.getResources().getString(R.string.error)
                downloadLabelColor = AndroidUtil.getColor(R.color.chime_meeting_recording_download_error_color)
            }
            else -> {
                canStart = true
            }
        }
        binding.downloadView.apply {
            text = downloadLabelText
            isClickable = canStart
            setTextColor(downloadLabelColor)
        }
        binding.downloadRecordingView.apply {
            alpha = descriptionAlpha
            isClickable = canStart
            setImageDrawable(icDownloadStart)
        }
    }
}
