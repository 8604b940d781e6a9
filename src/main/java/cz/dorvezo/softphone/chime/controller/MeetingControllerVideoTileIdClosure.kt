/*
 * Tests a video tile by comparing its tileId with the id given at construction.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.VideoCollectionTile

/** Matches the video tile with [tileId]. */
internal class MeetingControllerVideoTileIdClosure(private val tileId: Int) : (VideoCollectionTile) -> Boolean {
    override fun invoke(tile: VideoCollectionTile): Boolean = tile.tileId == tileId
}
