/*
 * Tracks application windows in a registrar and shows or hides them one at a time or by class.
 * Showing a window registers it, makes it visible if needed and raises it. Hiding a window makes
 * it invisible, can unregister it, and then drops every registered window that can no longer be
 * displayed. The class-based overloads fetch matching windows with getElements(type, xType) and
 * apply the single-window method to each one, passing null for xType when only one class is given.
 */
package com.solralia.gui.utils;

import com.solralia.utils.Registrar;

import java.awt.Window;
import java.util.ArrayList;

public class WindowRegistrar extends Registrar<Window> {
  
  /**
   * The window is registered first, and toFront runs even when it was already visible, so an open
   * window is still brought forward.
   */
  public void show(Window win) {
    register(win);
    if (!win.isVisible()) {
      win.setVisible(true);
    }
    win.toFront();
  }
  
  public void show(Class<? extends Window> type, Class<? extends Window> xType) {
    ArrayList<Window> windows = getElements(type, xType);
    for (Window win : windows) {
      show(win);
    }
  }
  
  public void show(Class<? extends Window> type) {
    show(type, null);
  }
  
  public void hide(Window win, boolean unregister) {
    if (win.isShowing()) {
      win.setVisible(false);
    }
    if (unregister) {
      unregister(win);
    }
    // This runs after every hide, even when unregister is false, so disposed windows leave the
    // registry here.
    unregisterObsoleteWindows();
  }
  
  public void hide(Window win) {
    hide(win, false);
  }
  
  public void hide(Class<? extends Window> type, Class<? extends Window> xType,
                   boolean unregister) {
    ArrayList<Window> windows = getElements(type, xType);
    for (Window win : windows) {
      hide(win, unregister);
    }
  }
  
  public void hide(Class<? extends Window> type, Class<? extends Window> xType) {
    hide(type, xType, false);
  }
  
  public void hide(Class<? extends Window> type, boolean unregister) {
    hide(type, null, unregister);
  }
  
  public void hide(Class<? extends Window> type) {
    hide(type, false);
  }
  
  // Drops registered windows that are no longer displayable (disposed).
  private void unregisterObsoleteWindows() {
    ArrayList<Window> windows = getElements();
    // Walks from the end so that removing index i does not shift entries not yet checked.
    for (int i = windows.size() - 1; i >= 0; i--) {
      if (!windows.get(i).isDisplayable()) {
        unregister(windows.get(i));
        windows.remove(i);
      }
    }
  }
  
}
