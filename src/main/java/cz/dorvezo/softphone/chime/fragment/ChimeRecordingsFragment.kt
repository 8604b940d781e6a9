/*
 * Lists meeting recordings, downloads them to external media storage and starts playback of saved
 * files. Download progress lives in `progressMap`, keyed by recording URL. The list view reads
 * that map through the `getDownloadState` and `getDownloadProgress` callbacks passed to its
 * constructor. While any download runs, `notifyUpdate` reposts itself every second to redraw
 * progress. The loop stops when the map empties or the view is destroyed. Each recordings response
 * also checks for undownloaded recordings about to expire and shows one toast for the nearest.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.filestorage.FileStorage
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.softphone.chime.RecordingPlaybackActivity
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.DownloadState
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeRecordingsFragmentMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeRecordingsFragmentMvxImpl
import cz.dorvezo.softphone.chime.mvxview.ChimeRecordingsFragmentPresenter
import cz.dorvezo.util.DateTimeFormatter
import cz.dorvezo.util.Permissions
import cz.dorvezo.util.ToastUtil

import java.util.concurrent.TimeUnit

class ChimeRecordingsFragment : BaseMeetingsFragment<ChimeRecording>(), ChimeRecordingsFragmentMvx.Listener,
    ChimeRecordingsFragmentPresenter.Listener {

    /**
     * Returns a copy of the presenter's collection, so callers cannot change it through this list.
     */
    override val items: List<ChimeRecording>
        get() = recordingsPresenter.recordings.toList()

    private lateinit var chimeRecordingsFragmentMvx: ChimeRecordingsFragmentMvx
    private val recordingsPresenter = ChimeRecordingsFragmentPresenter().apply {
        registerListener(this@ChimeRecordingsFragment)
    }

    /**
     * Holds one entry per in-progress download, mapping the URL to a percentage (0–100). The
     * presence of a key alone means the download is still running.
     */
    private val progressMap = mutableMapOf<String, Int>()
    private val storagePermission = Permissions.STORAGE
    /**
     * Posted on the shared handler to form the one-second refresh loop; the same instance is used
     * for posting and removal, so `removeCallbacks` can find it.
     */
    var notifyUpdateRunnable: Runnable = Runnable { notifyUpdate() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        chimeRecordingsFragmentMvx = ChimeRecordingsFragmentMvxImpl(
            inflater,
            container,
            recordingsPresenter.isNextPageAvailable(),
            ::getDownloadState,
            ::getDownloadProgress
        )
        setBaseView(chimeRecordingsFragmentMvx)
        chimeRecordingsFragmentMvx.registerListener(this)
        recordingsPresenter.loadRecordings()
        return chimeRecordingsFragmentMvx.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the refresh loop so no further ticks are scheduled for a destroyed view.
        AndroidUtil.handler.removeCallbacks(notifyUpdateRunnable)
    }

    override fun onSwipeRefresh() {
        recordingsPresenter.refreshRecordings()
    }

    override fun loadNextPage() {
        recordingsPresenter.loadNextPage()
    }

    override val errorRes: Int
        get() = R.string.chime_meeting_cant_fetch_recordings

    override fun onDownloadRecordingClicked(url: String, filename: String) {
        // Nothing happens unless every requested storage permission is granted.
        storagePermission.request { result ->
            if (result.allGranted()) {
                // create the file
                val fileStorageManager = FileStorageManager.getInstance()
                // If no cache file can be created, the download is abandoned without any message.
                val cacheFile = fileStorageManager.createCacheFile(filename) ?: return@request

                // make sure that it doesn't already exist
                cacheFile.delete()

                // Adding the entry before starting the download makes the row show DOWNLOADING and
                // starts the refresh loop.
                progressMap[url] = 0
                notifyUpdate()
                ChimeMeetingHandler.getInstance().downloadRecording(url, cacheFile, { statusInfo ->
                    progressMap.remove(url)
                    // Stops the loop only when no other download remains; other downloads keep it
                    // running.
                    if (progressMap.isEmpty()) {
                        AndroidUtil.handler.removeCallbacks(notifyUpdateRunnable)
                    }
                    if (statusInfo.success) {
                        // The toast with the saved path is shown only if saving succeeds and the
                        // saved file can be found again.
                        if (fileStorageManager.save(cacheFile, FileStorage.MEDIA, FileStorage.EXTERNAL) != null) {
                            val file = fileStorageManager.getFile(filename, FileStorage.MEDIA, FileStorage.EXTERNAL)
                            file?.let {
                                ToastUtil.longToast(R.string.chime_meeting_recording_downloaded, it.absolutePath)
                            }
                        }
                        // The callback can arrive after the view is gone, so the view is touched
                        // only while the fragment still has one.
                        if (isAdded && view != null) {
                            chimeRecordingsFragmentMvx.notifyUpdate()
                        }
                    } else if (statusInfo.message.isNotEmpty()) {
                        ToastUtil.longToast(statusInfo.message)
                    } else {
                        ToastUtil.longToast(R.string.chime_meeting_cant_download_recording)
                    }
                    // The temporary cache file is deleted in every branch, whether the download
                    // succeeded or failed.
                    cacheFile.delete()
                }, { downloaded, total ->
                    // keep the progress in percent for the list items
                    if (total > 0) {
                        // Multiplying before dividing keeps integer precision, e.g. 512 of 2048
                        // bytes gives 51200 / 2048 = 25. An unknown total (0 or less) leaves the
                        // previous value.
                        progressMap[url] = (downloaded * 100 / total).toInt()
                    }
                })
            }
        }
    }

    override fun onPlayRecordingClicked(title: String, filename: String) {
        val fileStorageManager = FileStorageManager.getInstance()
        // If the file is not found, the activity still starts, with a null `recording_path` extra.
        val file = fileStorageManager.getFile(filename, FileStorage.MEDIA, FileStorage.EXTERNAL)
        val i = Intent(activity, RecordingPlaybackActivity::class.java)
        i.putExtra("recording_path", file?.absolutePath)
        startActivity(i)
    }

    override fun onGetRecordingsResponse(recordings: Collection<ChimeRecording>, nextPageAvailable: Boolean) {
        onRefreshed(recordings, nextPageAvailable)
        // `Long.MAX_VALUE` means "none found"; because it is outside 1..3, no toast is shown then.
        var remainingDaysForExpiry = Long.MAX_VALUE
        recordings.forEach {
            val timeToExpiry =
                it.expiresAt.toMilliseconds() - DateTimeFormatter.getDateBoundaries().yesterday.time
            val remainingDays = TimeUnit.MILLISECONDS.toDays(timeToExpiry)
            // Only recordings not yet saved locally count toward the warning, and only the
            // smallest day count in 1..3 is kept.
            if (getDownloadState(it.url, it.fileName) == DownloadState.NOT_STARTED) {
                if (remainingDays in 1..3 && remainingDays < remainingDaysForExpiry) {
                    remainingDaysForExpiry = remainingDays
                }
            }
        }
        if (remainingDaysForExpiry in 1..3) {
            ToastUtil.longToast(
                getString(
                    R.string.chime_meeting_recordings_expiry_msg,
                    remainingDaysForExpiry.toString()
                )
            )
        }
    }

    override fun onError(error: String) {
        handleFailure(error)
    }

    private fun getDownloadProgress(url: String): Int {
        return progressMap[url] ?: 0
    }

    /**
     * An in-progress download takes priority; otherwise the state depends only on whether the file
     * exists in external media storage.
     */
    private fun getDownloadState(url: String, filename: String): DownloadState {
        return when {
            progressMap.containsKey(url) -> DownloadState.DOWNLOADING
            FileStorageManager.getInstance().getFile(filename, FileStorage.MEDIA, FileStorage.EXTERNAL) == null ->
                DownloadState.NOT_STARTED

            else -> DownloadState.COMPLETE
        }
    }

    /**
     * Removing any pending run before posting keeps at most one loop running, however often this
     * is called.
     */
    private fun notifyUpdate() {
        AndroidUtil.handler.removeCallbacks(notifyUpdateRunnable)
        chimeRecordingsFragmentMvx.notifyUpdate()
        AndroidUtil.handler.postDelayed(notifyUpdateRunnable, 1000)
    }
}
