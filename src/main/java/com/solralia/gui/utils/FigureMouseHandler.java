/*
 * Mouse handler for one figure in a Display that decides, from where the pointer sits on the
 * figure, whether a left drag moves it or resizes it. checkSizing lays a 3x3 grid over the
 * figure's bounds and sets the matching resize cursor. mousePressed stores that cursor's type in
 * sizingType and the press point in prevDragLoc, and mouseDragged then moves or reshapes the
 * figure through figureListener. A drag has an effect only after a left press has set prevDragLoc.
 */
package com.solralia.gui.utils;

import com.solralia.project.gui.Display;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
   Determines when a mouse event occurs relative to the selected figure,
   both for sizing and moving it.
*/
public class FigureMouseHandler extends MouseAdapter implements MouseMotionListener {
  /**
   * Fraction of the figure's size that forms the sizing band; xSpace is half of it, so width 200
   * gives 15 pixels and height 40 gives 3.
   */
  public static final double BORDER_SPACE_PORTION = 0.15;
  public static final Border SIZING_BORDER = BorderFactory.createLineBorder(Color.black);
  /**
   * Holds -1 while no resize is in progress; otherwise it holds the Cursor type constant of the
   * resize region where the left press landed.
   */
  private int sizingType = -1;
  /**
   * Press point in figure coordinates; while it is null, mouseDragged does nothing.
   */
  private Point prevDragLoc = null;
  /**
   * Saved on mouseEntered and put back on mouseExited, which undoes the SIZING_BORDER that a click
   * sets.
   */
  private Border figBorder = null;
  private boolean sizeLocked = false, positionLocked = false;

  private Component figure;
  private Display display;
  private FigureListener figureListener;
  private DisplayerListener displayerListener;

  public FigureMouseHandler(Component figureIn, FigureListener figureListenerIn, Display displayIn, DisplayerListener displayerListenerIn) {
    figure = figureIn;
    figureListener = figureListenerIn;
    display = displayIn;
    displayerListener = displayerListenerIn;
  }

  public void setSizeLocked(boolean b) {
    sizeLocked = b;
  }

  public void setPositionLocked(boolean b) {
    positionLocked = b;
  }

  /**
     Returns true if the figure is selected in one of the edges or corners,
     and thus should be sized if the mouse button is clicked and the mouse
     moved.
  */
  private boolean checkSizing(MouseEvent e) {
    if(sizeLocked) {
      return false;
    }

    if(figure instanceof LabelFigure) {
      return false;
    }

    Rectangle bounds = figureListener.getBounds();
    int xSpace = Math.max(1, (int)Math.round(BORDER_SPACE_PORTION * bounds.width / 2.));
    int ySpace = Math.max(1, (int)Math.round(BORDER_SPACE_PORTION * bounds.height / 2.));
    //subloc is the top left of the 3x3 grid of sizing sections, moved
    //outward from the figure by the border space and kept 0 bounded.
    Point subloc = new Point(Math.max(0, bounds.x - xSpace), Math.max(0, bounds.y - ySpace));
    Rectangle subbounds[][] = new Rectangle[3][3];

    // Columns are 2*xSpace, width-2*xSpace and 2*xSpace wide, and rows follow the same pattern.
    // For width 200 and xSpace 15 the columns are 30, 170 and 30, so each edge band reaches 15
    // pixels to either side of the edge.
    int offsetY = 0, sizeY, sizeX;
    for(int i = 0; i < 3; i++) {
      sizeY = i == 1 ? bounds.height - 2 * ySpace : 2 * ySpace;
      int offsetX = 0;
      for(int j = 0; j < 3; j++) {
        sizeX = j == 1 ? bounds.width - 2 * xSpace : 2 * xSpace;
        subbounds[i][j] = new Rectangle(subloc.x + offsetX, subloc.y + offsetY, sizeX, sizeY);
        offsetX += j == 1 ? bounds.width - 2 * xSpace : 2 * xSpace;
      }
      offsetY += i == 1 ? bounds.height - 2 * ySpace : 2 * ySpace;
    }

    Point loc = figureListener.getLocation();
    // Event coordinates are relative to the figure, so adding its location moves them into the
    // same space as bounds.
    Point eventLoc = new Point(loc.x + e.getX(), loc.y + e.getY());

    // Only points inside the figure but outside the center cell count as sizing. The bounds test
    // cuts off the outer half of each band, and the center cell or any point outside resets the
    // cursor to default.
    if(bounds.contains(eventLoc) && !subbounds[1][1].contains(eventLoc)) {
      if(subbounds[0][0].contains(eventLoc)) {
        //Only image figures can be sized from the corners and the top and bottom edges
        if(!(figure instanceof ImageFigure)) {
          return false;
        }
        displayerListener.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
      } else if(subbounds[0][1].contains(eventLoc)) {
        if(!(figure instanceof ImageFigure)) {
          return false;
        }
        displayerListener.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
      } else if(subbounds[0][2].contains(eventLoc)) {
        if(!(figure instanceof ImageFigure)) {
          return false;
        }
        displayerListener.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
      } else if(subbounds[1][0].contains(eventLoc)) {
        displayerListener.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
      } else if(subbounds[1][2].contains(eventLoc)) {
        displayerListener.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
      } else if(subbounds[2][0].contains(eventLoc)) {
        if(!(figure instanceof ImageFigure)) {
          return false;
        }
        displayerListener.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
      } else if(subbounds[2][1].contains(eventLoc)) {
        if(!(figure instanceof ImageFigure)) {
          return false;
        }
        displayerListener.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
      } else if(subbounds[2][2].contains(eventLoc)) {
        if(!(figure instanceof ImageFigure)) {
          return false;
        }
        displayerListener.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
      }
      return true;
    } else {
      displayerListener.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      return false;
    }
  }

  /**
   * The earlier border stays in figBorder, so mouseExited can put it back.
   */
  public void mouseClicked(MouseEvent e) {
    checkSizing(e);
    figureListener.setBorder(SIZING_BORDER);
  }

  public void mouseEntered(MouseEvent e) {
    if(sizingType != -1) {
      //Do nothing if still sizing from a press before entering,
      //the cursor is already set correctly.
      return;
    }

    figBorder = figureListener.getBorder();
    checkSizing(e);
  }

  public void mouseExited(MouseEvent e) {
    if(sizingType != -1) {
      //Do nothing if still sizing from a press before leaving.
      return;
    }

    figureListener.setBorder(figBorder);
    figBorder = null;
    checkSizing(e);
  }

  public void mousePressed(MouseEvent e) {
    prevDragLoc = null;

    if(SwingUtilities.isLeftMouseButton(e)) {
      // A double click is treated as an inquiry: it cancels any resize instead of selecting the
      // figure.
      if(e.getClickCount() > 1) {
        displayerListener.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        sizingType = -1;
        displayerListener.figureInquired(display, figure);
      } else {
        // Position-locked figures are neither selected nor dragged, because prevDragLoc stays null.
        if(positionLocked) {
          return;
        }

        prevDragLoc = e.getPoint();
        // checkSizing has just set the cursor for the region under the pointer, so the cursor's
        // type records which edge or corner is being dragged.
        sizingType = checkSizing(e) ? displayerListener.getCursor().getType() : -1;
        displayerListener.figureSelected(display, figure);
      }
    } else if(SwingUtilities.isRightMouseButton(e)) {
      displayerListener.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      sizingType = -1;
      Point figLoc = figureListener.getLocation();
      // The popup point is converted from figure coordinates to display coordinates, the same way
      // as in checkSizing.
      displayerListener.popupTriggered(display, figure, new Point(figLoc.x + e.getX(), figLoc.y + e.getY()));
    } else {
      checkSizing(e);
      sizingType = -1;
    }
  }

  public void mouseReleased(MouseEvent e) {
    prevDragLoc = null;
    if(positionLocked) {
      return;
    }
    checkSizing(e);
    //Keep figures from being too small.
    for(Component c : display.getFigures()) {
      if(c.getWidth() < 5) {
        Rectangle r = c.getBounds();
        c.setBounds(r.x, r.y, 5, r.height);
      }
      if(c.getHeight() < 5) {
        Rectangle r = c.getBounds();
        c.setBounds(r.x, r.y, r.width, 5);
      }
    }
    sizingType = -1;
  }

  public void mouseDragged(MouseEvent e) {
    if(prevDragLoc != null && SwingUtilities.isLeftMouseButton(e)) {
      Point offset = new Point(e.getX() - prevDragLoc.x, e.getY() - prevDragLoc.y);
      Rectangle newFigBounds;

      // With sizeLocked set, a drag that began on an edge still moves the figure. prevDragLoc
      // stays unchanged because the figure shifts along with the pointer, so the pointer keeps the
      // same position relative to the figure.
      if(sizingType == -1 || sizeLocked) {
        if(!positionLocked) {
          Point figLoc = figureListener.getLocation(), newFigLoc = new Point(figLoc.x + offset.x, figLoc.y + offset.y);
          figureListener.setLocation(newFigLoc);
        }
      } else {
        Rectangle figBounds = figureListener.getBounds();
        newFigBounds = new Rectangle(figBounds);

        // West and north cases shift the origin by the offset so that the opposite edge stays in
        // place. Corner cases derive the height from the new width to keep the aspect ratio, then
        // replace offset.y with the actual change in height.
        switch(sizingType) {
        case Cursor.NW_RESIZE_CURSOR:
          newFigBounds.translate(offset.x, offset.y);
          newFigBounds.width = figBounds.width - offset.x;
          newFigBounds.height = (int)(figBounds.height / (double)figBounds.width * newFigBounds.width);
          offset.y = figBounds.height - newFigBounds.height;
          break;
        case Cursor.SW_RESIZE_CURSOR:
          newFigBounds.translate(offset.x, 0);
          newFigBounds.width = figBounds.width - offset.x;
          newFigBounds.height = (int)(figBounds.height / (double)figBounds.width * newFigBounds.width);
          offset.y = newFigBounds.height - figBounds.height;
          break;
        case Cursor.N_RESIZE_CURSOR:
          newFigBounds.translate(0, offset.y);
          newFigBounds.setSize(figBounds.width, figBounds.height - offset.y);
          break;
        case Cursor.S_RESIZE_CURSOR:
          newFigBounds.setSize(figBounds.width, figBounds.height + offset.y);
          break;
        case Cursor.NE_RESIZE_CURSOR:
          newFigBounds.translate(0, offset.y);
          newFigBounds.width = figBounds.width + offset.x;
          newFigBounds.height = (int)(figBounds.height / (double)figBounds.width * newFigBounds.width);
          offset.y = figBounds.height - newFigBounds.height;
          break;
        // Example: a 200x100 figure dragged 20 to the right from the SE corner becomes 220 wide
        // and (int)(0.5*220) = 110 high, so offset.y becomes 10.
        case Cursor.SE_RESIZE_CURSOR:
          newFigBounds.width = figBounds.width + offset.x;
          newFigBounds.height = (int)(figBounds.height / (double)figBounds.width * newFigBounds.width);
          offset.y = newFigBounds.height - figBounds.height;
          break;
        case Cursor.W_RESIZE_CURSOR:
          newFigBounds.translate(offset.x, 0);
          newFigBounds.setSize(figBounds.width - offset.x, figBounds.height);
          break;
        case Cursor.E_RESIZE_CURSOR:
          newFigBounds.setSize(figBounds.width + offset.x, figBounds.height);
          break;
        default:

        }

        //Adjust the previous event point coordinates to account for the
        //change in the figure's size.
        switch(sizingType) {
        // East and south edges grow under the pointer, so prevDragLoc moves with them; in the SE
        // example above it advances by (20, 10).
        case Cursor.SE_RESIZE_CURSOR:
          prevDragLoc.x += offset.x;
          //fall through
        case Cursor.SW_RESIZE_CURSOR:
        case Cursor.S_RESIZE_CURSOR:
          prevDragLoc.y += offset.y;
          break;
        case Cursor.NE_RESIZE_CURSOR:
        case Cursor.E_RESIZE_CURSOR:
          prevDragLoc.x += offset.x;
          break;
        default:
        }

        // Bounds with zero or negative width or height are not applied, so a drag that would
        // collapse the figure has no effect for that event.
        if(!newFigBounds.isEmpty()) {
          figureListener.setBounds(newFigBounds);
        }
      }
      displayerListener.repaint();
    }
  }

  /**
   * Keeps the cursor matched to the region under the pointer while no button is held.
   */
  public void mouseMoved(MouseEvent e) {
    checkSizing(e);
  }
}
