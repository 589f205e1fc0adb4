package com.solralia.gui.utils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.border.Border;

/**
   Allows FigureMouseHandler types of objects to change the parent
   object but have a consistent interface for changing it from
   this class's point of view. Note that the location, size, and
   bounds do overlap.
*/
public interface FigureListener {
  void setLocation(Point loc);
  Point getLocation();
  void setSize(Dimension size);
  Dimension getSize();
  void setBounds(Rectangle bounds);
  /**
   * FigureMouseHandler compares these bounds with getLocation plus a figure-relative event point,
   * so both must use the same coordinate space.
   */
  Rectangle getBounds();
  void setBorder(Border border);
  Border getBorder();
}
