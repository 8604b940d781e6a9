/*
 * Keeps a list of video tiles that package code changes through getInternal, while other code
 * reads it through an unmodifiable view that reflects later changes.
 */
package cz.dorvezo.softphone.chime.controller;

import cz.dorvezo.softphone.chime.data.VideoCollectionTile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoTileStatesInfo {
  private final List<VideoCollectionTile> mList = new ArrayList<>();

  /* package */ VideoTileStatesInfo() {
    // nothing to do
  }

  List<VideoCollectionTile> getInternal() {
    return mList;
  }

  public List<VideoCollectionTile> getStates() {
    return Collections.unmodifiableList(mList);
  }
}
