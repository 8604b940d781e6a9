/*
 * Collects attendee identifiers for one update of a fixed type in four sets: changed, added,
 * removed and pinned. Package code fills them through the set methods, and readers test each set
 * with a has method and read it through an unmodifiable view. The set methods add to the existing
 * contents rather than replacing them, so repeated calls build a union and duplicate identifiers
 * are kept once.
 */
package cz.dorvezo.softphone.chime.controller;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AttendeesUpdateInfo {

  private final Set<String> changedSet = new HashSet<>();
  private final Set<String> addedSet = new HashSet<>();
  private final Set<String> removedSet = new HashSet<>();
  private final Set<String> pinnedSet = new HashSet<>();
  private final Update updateType;

  public AttendeesUpdateInfo(Update type) {
    this.updateType = type;
  }

  public Update getUpdateType() {
    return updateType;
  }

  /* package */ void setChanged(Set<String> changedSet) {
    // Copies the elements, so later changes to the caller's set do not reach this object.
    this.changedSet.addAll(changedSet);
  }

  /* package */ void setAdded(Set<String> addedSet) {
    this.addedSet.addAll(addedSet);
  }

  /* package */ void setRemoved(Set<String> removedSet) {
    this.removedSet.addAll(removedSet);
  }

  /* package */ void setPinned(Set<String> pinnedSet) {
    this.pinnedSet.addAll(pinnedSet);
  }

  public boolean hasChanged() {
    return !changedSet.isEmpty();
  }

  public boolean hasAdded() {
    return !addedSet.isEmpty();
  }

  public boolean hasRemoved() {
    return !removedSet.isEmpty();
  }

  public boolean hasPinned() {
    return !pinnedSet.isEmpty();
  }

  /**
   * A read-only view of the live set, so later package-level additions show through it.
   */
  public Set<String> getChanged() {
    return Collections.unmodifiableSet(changedSet);
  }

  public Set<String> getAdded() {
    return Collections.unmodifiableSet(addedSet);
  }

  public Set<String> getRemoved() {
    return Collections.unmodifiableSet(removedSet);
  }

  public Set<String> getPinned() {
    return Collections.unmodifiableSet(pinnedSet);
  }

  // region enum

  public enum Update {
    ATTENDEE,
    VIDEO_STATE
  }

  // endregion
}
