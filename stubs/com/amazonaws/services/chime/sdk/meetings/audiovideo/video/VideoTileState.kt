// Stands in for the Amazon Chime SDK for Android (software.aws.chimesdk:amazon-chime-sdk), which no
// registry serves: a plain stand-in with the members the app calls.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

/** The state of one video tile: whose video, whether it is the local one and whether it is paused. */
data class VideoTileState(
    val tileId: Int,
    val attendeeId: String,
    val videoStreamContentWidth: Int,
    val videoStreamContentHeight: Int,
    val pauseState: VideoPauseState,
    val isLocalTile: Boolean
) {
    /** a content share (screen) rather than a camera */
    val isContent: Boolean = attendeeId.endsWith(CONTENT_DELIMITER)

    private companion object {
        const val CONTENT_DELIMITER = "#content"
    }
}
