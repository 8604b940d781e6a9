/*
 * Pairs an SDK video tile state with its attendee and a broadcaster, exposing pause and content
 * flags from that state. tileId defaults to the state's tile ID, and identity depends only on
 * attendee ID plus tile ID.
 */
package cz.dorvezo.softphone.chime.data

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoPauseState
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState

data class VideoCollectionTile(
    val attendeeId: String,
    val attendeeName: String,
    val videoTileState: VideoTileState,
    val videoStreamBroadcaster: VideoStreamBroadcaster,
    val tileId: Int = videoTileState.tileId
) {
    val isActive: Boolean
        get() = videoTileState.pauseState == VideoPauseState.Unpaused
    val isContent: Boolean
        get() = videoTileState.isContent

    /**
     * Name, state and broadcaster are ignored, so a tile whose pause state changed still equals
     * its earlier copy.
     */
    override fun equals(other: Any?) = when (other) {
        null -> false
        is VideoCollectionTile -> attendeeId == other.attendeeId && tileId == other.tileId
        else -> false
    }

    override fun hashCode(): Int {
        var result = attendeeId.hashCode()
        result = 31 * result + tileId
        return result
    }
}
