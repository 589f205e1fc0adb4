package com.solralia.gui.utils;

import java.util.Vector;

/**
   Keeps track of the sources for which event handling is disabled while
   certain data is being updated. Event handlers can then disregard events
   while events are not enabled for their source.
*/
public class EventFlagger extends Vector<Object> {
  private Object globalSource;

  public EventFlagger(Object globalSourceIn) {
    globalSource = globalSourceIn;
  }

  public void disableEvents(Object source) {
    // Duplicates are kept and remove drops only one occurrence, so each disable needs a matching
    // enable.
    this.add(source);
  }
  public void disableEvents() {
    disableEvents(globalSource);
  }
  public void enableEvents(Object source) {
    this.remove(source);
  }
  public void enableEvents() {
    enableEvents(globalSource);
  }
  public boolean isEventsEnabled(Object source) {
    // Disabling the global source turns events off for every source.
    return (!this.contains(globalSource) && !this.contains(source));
  }
  public void reset() {
    this.removeAllElements();
  }
}
