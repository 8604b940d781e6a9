package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.VideoCollectionTile
import cz.dorvezo.softphone.chime.data.VideoStreamView

/** Finds the video tiles of the meeting and binds them to views. */
interface MeetingViewBinder {
    /** Which videos count: all, the attendees' cameras or the shared content. */
    enum class VideoPriority {
        /**
         * Counts attendee cameras and shared content alike.
         */
        DEFAULT,
        ATTENDEE,
        CONTENT
    }

    /**
     * Null when [attendeeId] has no active tile of the kind [priority] selects. Without a
     * priority, DEFAULT applies.
     */
    fun findActiveVideo(attendeeId: String, priority: VideoPriority = VideoPriority.DEFAULT): VideoCollectionTile?

    fun findPausedVideo(attendeeId: String, priority: VideoPriority = VideoPriority.DEFAULT): VideoCollectionTile?

    fun getActiveVideoCount(priority: VideoPriority = VideoPriority.DEFAULT): Int

    fun getVideoTiles(priority: VideoPriority = VideoPriority.DEFAULT): List<VideoCollectionTile>

    fun bindView(view: VideoStreamView, videoTile: VideoCollectionTile)

    /** Unbinds [view] from its tile; [hide] also blanks it. */
    fun removeView(view: VideoStreamView, hide: Boolean)

    fun removeAllViews()
}
