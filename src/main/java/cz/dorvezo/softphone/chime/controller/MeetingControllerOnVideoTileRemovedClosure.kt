/*
 * Handles removal of a video tile. It unbinds the tile's video, switches the camera flag off for a
 * local tile, drops the tile's state from the model and tells the controller which attendee lost
 * video.
 */
package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import cz.dorvezo.softphone.chime.data.RosterAttendee
import kotlinx.coroutines.CoroutineScope

internal class MeetingControllerOnVideoTileRemovedClosure(
    private val tileState: VideoTileState,
    private val controller: MeetingController,
): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val tileId = tileState.tileId

        controller.unbindVideo(tileId)
        if (tileState.isLocalTile) {
            // The flag is written only when it is currently true, so a value that is already false
            // or null isn't set again.
            if (controller.isCameraOnData.value == true) {
                controller.isCameraOnData.value = false
            }
        }
        // Every stored tile state matched by the tile-id predicate is removed.
        controller.meetingModel.videoTileStates.removeAll(MeetingControllerVideoTileIdClosure(tileId))
        // The raw attendee id is passed through the same mapping that the roster uses.
        controller.onVideoRemovedUpdate(RosterAttendee.getAttendeeId(tileState.attendeeId))
    }
}
