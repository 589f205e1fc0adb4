package com.solralia.gui.utils;

import com.solralia.project.gui.Display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

/**
   Listener for mouse actions on the figures within a Display.
*/
public interface DisplayerListener {
  /**
   * Called on a single left press of an unlocked figure.
   */
  void figureSelected(Display display, Component figure);
  /**
   * Called on a left double-click.
   */
  void figureInquired(Display display, Component figure);
  void boundsChanged(Display display, Component figure, Rectangle newBounds);
  /**
     Returns whether newBounds are out of bounds.
  */
  boolean isOutOfBounds(Rectangle newBounds);
  /**
   * loc is the figure location plus the event point, not figure-relative.
   */
  void popupTriggered(Display display, Component figure, Point loc);

  /**
     Sets the cursor, including the resizing cursors used while sizing
     a figure.
  */
  void setCursor(Cursor c);
  Cursor getCursor();
  Font getFont();
  Color getForeground();
  void repaint();
}
