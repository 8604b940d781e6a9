/*
 * Keeps a list of chat messages that package code changes through getInternal, while other code
 * reads it through an unmodifiable view of the same list.
 */
package cz.dorvezo.softphone.chime.controller;

import cz.dorvezo.softphone.chime.data.ChimeChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatMessages {
  private final List<ChimeChatMessage> mList = new ArrayList<>();

  /* package */ ChatMessages() {
    // nothing to do
  }

  List<ChimeChatMessage> getInternal() {
    return mList;
  }

  public List<ChimeChatMessage> getStates() {
    return Collections.unmodifiableList(mList);
  }
}
