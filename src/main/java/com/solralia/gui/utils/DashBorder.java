/*
 * Swing border that paints dashColor dashes, each dashLength long and dashWidth thick, along all
 * four edges, with gaps of the same length between them.
 */
package com.solralia.gui.utils;

import com.solralia.core.UserToolkit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
   Border drawn as a dashed line on all four sides.
*/
public class DashBorder extends AbstractBorder {
  private int dashLength = 4, dashWidth = 2;
  private Color dashColor = Color.black;

  public DashBorder() {}
  public DashBorder(Color dashColorIn) {
    dashColor = dashColorIn;
  }
  public DashBorder(int dashLengthIn) {
    dashLength = dashLengthIn;
  }
  public DashBorder(int dashLengthIn, int dashWidthIn, Color dashColorIn) {
    dashLength = dashLengthIn;
    dashWidth = dashWidthIn;
    dashColor = dashColorIn;
  }

  public void setDashLength(int dashLengthIn) {
    dashLength = dashLengthIn;
  }
  public int getDashLength() {
    return dashLength;
  }

  public void setDashWidth(int dashWidthIn) {
    dashWidth = dashWidthIn;
  }
  public int getDashWidth() {
    return dashWidth;
  }

  public void setDashColor(Color dashColorIn) {
    dashColor = dashColorIn;
  }
  public Color getDashColor() {
    return dashColor;
  }

  /**
   * Each side reserves half the stroke width, but at least one pixel: dashWidth 2 gives 1, 5 gives
   * 2, and 1 gives 1.
   */
  public Insets getBorderInsets(Component c) {
    return new Insets(Math.max(1, dashWidth / 2),
                      Math.max(1, dashWidth / 2),
                      Math.max(1, dashWidth / 2),
                      Math.max(1, dashWidth / 2));
  }
  /**
   * Same values as the one-argument version, stored into the given insets object, which is then
   * returned.
   */
  public Insets getBorderInsets(Component c, Insets insets) {
    insets.left = Math.max(1, dashWidth / 2);
    insets.right = Math.max(1, dashWidth / 2);
    insets.top = Math.max(1, dashWidth / 2);
    insets.bottom = Math.max(1, dashWidth / 2);
    return insets;
  }

  public boolean isBorderOpaque() {
    return true;
  }

  /**
   * Draws in border-relative coordinates after the translate. The color and the translation are
   * restored at the end so that later painting on g is unaffected.
   */
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Color origColor = g.getColor();
    g.translate(x, y);
    g.setColor(dashColor);

    // Each edge is cut into width / dashLength segments and only the even ones are drawn; for
    // width 20 and dashLength 4 the dashes cover 0-4, 8-12 and 16-20. dashLength must be nonzero,
    // because this division throws otherwise.
    int numXDashes = width / dashLength;
    for(int i = 0; i < numXDashes; i++) {
      if(i % 2 == 0) {
        UserToolkit.drawLine(i * dashLength, 0, (i + 1) * dashLength, 0, dashWidth, g);
        // The bottom edge is stepped leftward from the right end and the left edge upward from the
        // bottom, so the dashes run clockwise around the rectangle.
        UserToolkit.drawLine(width - i * dashLength, height, width - (i + 1) * dashLength, height,
                             dashWidth, g);
      }
    }

    int numYDashes = height / dashLength;
    for(int i = 0; i < numYDashes; i++) {
      if(i % 2 == 0) {
        UserToolkit.drawLine(0, height - i * dashLength, 0, height - (i + 1) * dashLength,
                             dashWidth, g);
        UserToolkit.drawLine(width, i * dashLength, width, (i + 1) * dashLength, dashWidth, g);
      }
    }

    g.setColor(origColor);
    g.translate(-x, -y);
  }
}
