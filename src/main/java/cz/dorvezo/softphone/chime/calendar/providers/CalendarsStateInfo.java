/*
 * Holds the last known provider state per calendar type. Package code fills the map through
 * getInternal, while other code gets a read-only view of the same map. The query methods summarise
 * all entries, and an empty map counts as neither syncing nor logged in.
 */
package cz.dorvezo.softphone.chime.calendar.providers;

import cz.dorvezo.softphone.chime.calendar.data.CalendarType;
import cz.dorvezo.softphone.chime.calendar.data.ProviderState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CalendarsStateInfo {
  private final Map<CalendarType, ProviderState> mStates = new HashMap<>();

  Map<CalendarType, ProviderState> getInternal() {
    return mStates;
  }

  public Map<CalendarType, ProviderState> getStates() {
    return Collections.unmodifiableMap(mStates);
  }

  public boolean isAnySync() {
    if (mStates.isEmpty()) return false;
    for (final var state : mStates.values()) {
      if (state == ProviderState.Sync) return true;
    }

    return false;
  }

  public boolean isAnyLoggedIn() {
    if (mStates.isEmpty()) return false;
    for (final var state : mStates.values()) {
      // Any state other than LoggedOut, including Sync, counts as logged in.
      if (state != ProviderState.LoggedOut) return true;
    }

    return false;
  }

  /**
   * For example, {A: LoggedOut, B: Sync} is logged in but syncing, so the result is false. An
   * empty map also gives false.
   */
  public boolean isAllAvailable() {
    return isAnyLoggedIn() && !isAnySync();
  }
}
