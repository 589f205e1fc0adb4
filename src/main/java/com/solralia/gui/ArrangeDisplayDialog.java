/*
 * Modal dialog that lays a set of displays out in a grid of rows or columns, using one figure of
 * each display as its anchor. The constructor builds three integer fields and OK/Cancel buttons.
 * OK, or Enter on the last field, calls arrange(). arrange() checks the fields and sizes equal
 * grid cells from the largest anchor plus the furthest any other visible figure reaches past its
 * anchor. It then reorders the shared display list by position and moves every figure of each
 * display into its cell, telling the listener about each move. The sort helpers and the two
 * comparators work on DisplayPos snapshots of anchor bounds, and a successful OK or closing the
 * window hides and disposes the dialog.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.DisplayerListener;
import com.solralia.gui.utils.ImageFigure;
import com.solralia.gui.utils.LabelFigure;
import com.solralia.gui.utils.ValueFigure;
import com.solralia.project.gui.ComponentDisplay;
import com.solralia.project.gui.Display;
import com.solralia.project.gui.LabelDisplay;
import com.solralia.project.gui.SignalDisplay;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * ArrangeDisplayDialog is a dialog window used to enter parameters for the
 * arrange displays function.
 */
public class ArrangeDisplayDialog extends JDialog {
    // attributes
    private JButton okButton;
    private JButton cancelButton;
    private JTextField numLineField;
    private JTextField rowSpacingField;
    private JTextField colSpacingField;
    private KeyHandler keyHandler;
    private ActionHandler actionHandler;

    /**
     * Chooses whether each line is a row or a column; it drives the title, the first field's
     * label, the grid shape, the sort order and the fill order in arrange().
     */
    private Arrangement arrangement;
    /**
     * This is the caller's list itself: arrange() clears and refills it in sorted order, so the
     * caller sees the new order afterwards.
     */
    private ArrayList<Display> displays;

    /**
     * Notified once per moved figure, with the figure's bounds from before the move.
     */
    private DisplayerListener displayerListener;

    public enum Arrangement {
        ROW, COLUMN
    };

    /**
     * Constructor
     *
     * @param designWin
     * @param arrangementIn
     * @param displaysIn  a list of displays to be arranged
     * @param displayerListenerIn
     */
    public ArrangeDisplayDialog(DesignWindow designWin,
                                Arrangement arrangementIn,
                                ArrayList<Display> displaysIn,
                                DisplayerListener displayerListenerIn) {
        super(designWin, UserToolkit.toTitle(arrangementIn.toString())
                + " Arrange Dialog");

        setVisible(false);
        // Being modal, the shown dialog blocks input to the owning design window until exit()
        // hides it.
        setModal(true);

        arrangement = arrangementIn;
        displays = displaysIn;
        displayerListener = displayerListenerIn;

        keyHandler = new KeyHandler();
        actionHandler = new ActionHandler();

        JPanel mainPanel = new JPanel(new GridBagLayout());
        UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
        mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));

        add(mainPanel);

        JPanel fieldPanel = new JPanel(new GridBagLayout());
        UserGBConstraints fieldGBC = new UserGBConstraints(fieldPanel);
        mainGBC.horizontalFilled().setWeight(1, 0).xSpanRem().add(fieldPanel)
                .resetFill().resetWeight().add(Box.createGlue());
        fieldGBC.horizontalFilled().setWeight(1, 0)
                .add(GUIToolkit.getPrefLabel("Number of " +
                        arrangement.toString().toLowerCase()+"s:"));
        numLineField = GUIToolkit.getPrefTextField(true,
                "Number of " + arrangement.toString().toLowerCase() + "s:");
        // Defaults are two lines and a spacing of 10 between rows and between columns, in the same
        // coordinate units as figure locations.
        numLineField.setText("2");
        // All three fields share one handler, so Enter steps focus down the fields in order.
        numLineField.addKeyListener(keyHandler);
        fieldGBC.add(Box.createHorizontalStrut(4)).xSpanRem().add(numLineField)
                .add(Box.createVerticalStrut(4)).resetSpan()
                .add(GUIToolkit.getPrefLabel("Inter-row spacing:"));
        rowSpacingField = GUIToolkit.getPrefTextField(true,
                "Inter-row spacing");
        rowSpacingField.setText("10");
        rowSpacingField.addKeyListener(keyHandler);
        fieldGBC.add(Box.createHorizontalStrut(4)).xSpanRem()
                .add(rowSpacingField).add(Box.createVerticalStrut(4))
                .resetSpan()
                .add(GUIToolkit.getPrefLabel("Inter-column spacing"));
        colSpacingField = GUIToolkit.getPrefTextField(true,
                "Inter-column spacing");
        colSpacingField.setText("10");
        colSpacingField.addKeyListener(keyHandler);
        fieldGBC.add(Box.createHorizontalStrut(4)).xSpanRem()
                .add(colSpacingField);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
        mainGBC.xSpanRem().horizontalFilled().setWeight(1, 0)
                .add(Box.createVerticalStrut(4)).add(buttonPanel);
        buttonGBC.noneFilled().setWeight(0)
                .add(okButton = GUIToolkit.getPrefButton("OK", "OK", actionHandler))
                .add(Box.createHorizontalStrut(4))
                .add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Cancel", actionHandler));

        // The dialog is packed before centering so that centerOnScreen works from its final size.
        pack();
        GUIToolkit.centerOnScreen(this);
        toFront();

        // Closing the window goes through the same exit() as Cancel.
        addWindowListener(actionHandler);
    }

    /**
     * Reformats the selected display figures based on user input parameters.
     */
    private boolean arrange() {
        // Any failure, including NumberFormatException from non-integer text, is caught below and
        // shown as an error; returning false keeps the dialog open.
        try {
            int numLines = Integer.parseInt(numLineField.getText());
            // Only zero or negative counts are rejected; 1 puts every display on a single line.
            if (numLines < 1) {
                ErrorDialog.showErrorDialog(this,
                        "Invalid number of " +
                                UserToolkit.toTitle(arrangement.toString()) + "s",
                        "Number of " + arrangement.toString().toLowerCase()
                                + "s must be greater 1");
                return false;
            }
            int rowSpacing = Integer.parseInt(rowSpacingField.getText());
            // A spacing of 0 is accepted and leaves neighbouring cells touching.
            if (rowSpacing < 0) {
                ErrorDialog.showErrorDialog(this, "Row Spacing Error",
                        "Row spacing must be greater 0");
                return false;
            }
            int colSpacing = Integer.parseInt(colSpacingField.getText());
            if (colSpacing < 0) {
                ErrorDialog.showErrorDialog(this, "Column Spacing Error",
                        "Column spacing must be greater 0");
                return false;
            }

            // Find min and max values for figure dimensions and figure
            // distance from origin values
            int xmin = Integer.MAX_VALUE;
            int ymin = Integer.MAX_VALUE;
            int wmax = Integer.MIN_VALUE;
            int hmax = Integer.MIN_VALUE;
            int xleft = Integer.MIN_VALUE;
            int xright = Integer.MIN_VALUE;
            int ytop = Integer.MIN_VALUE;
            int ybot = Integer.MIN_VALUE;
            // Displays without an anchor are ignored. xmin and ymin track the top-left-most
            // anchor, and wmax and hmax the largest anchor. xleft, xright, ytop and ybot track how
            // far any other visible figure sticks out past its anchor on each side.
            for (Display display : displays) {
                Component lineupFig = getLineupFigure(display);
                if (lineupFig == null) continue;
                Rectangle lineupBounds = lineupFig.getBounds();
                if (lineupBounds.x < xmin) xmin = lineupBounds.x;
                if (lineupBounds.y < ymin) ymin = lineupBounds.y;
                if (lineupBounds.width > wmax) wmax = lineupBounds.width;
                if (lineupBounds.height > hmax) hmax = lineupBounds.height;
                for (Component fig : display.getFigures()) {
                    if (!fig.isVisible() || fig == lineupFig) continue;
                    // Each overhang is clamped at 0, so figures inside the anchor add nothing;
                    // e.g. an anchor at x=100 width 50 with a label at x=70 width 200 gives xleft
                    // 30 and xright 70+200-150 = 120.
                    int xleftTmp = Math.max(0, lineupFig.getLocation().x
                            - fig.getLocation().x);
                    if (xleftTmp > xleft) xleft = xleftTmp;
                    int xrightTmp =
                            Math.max(0, fig.getLocation().x + fig.getWidth()
                                    - (lineupFig.getLocation().x + lineupFig.getWidth()));
                    if (xrightTmp > xright) xright = xrightTmp;
                    int ytopTmp = Math.max(0, lineupFig.getLocation().y
                            - fig.getLocation().y);
                    if (ytopTmp > ytop) ytop = ytopTmp;
                    int ybotTmp =
                            Math.max(0, fig.getLocation().y + fig.getHeight()
                                    - (lineupFig.getLocation().y + lineupFig.getHeight()));
                    if (ybotTmp > ybot) ybot = ybotTmp;
                }
            }
            // Raises the grid origin to at least the largest left or top overhang. If no other
            // visible figure was seen, xleft and ytop are still MIN_VALUE here, so xmin and ymin
            // stay as they are.
            xmin = (xmin < xleft) ? xleft : xmin;
            ymin = (ymin < ytop) ? ytop : ymin;
            // A leftover sentinel means no visible non-anchor figure exists; it becomes 0 so that
            // cell sizes count anchors alone.
            if (xleft == Integer.MIN_VALUE) xleft = 0;
            if (xright == Integer.MIN_VALUE) xright = 0;
            if (ytop == Integer.MIN_VALUE) ytop = 0;
            if (ybot == Integer.MIN_VALUE) ybot = 0;

            // Use values obtained in the top loop to get max bounds for the
            // display figures
            int pwidth = xleft + wmax + xright + colSpacing;
            int pheight = ytop + hmax + ybot + rowSpacing;

            // Cells per line, rounded up; e.g. 5 displays over 2 lines gives 3. The count includes
            // displays without an anchor.
            int numLineDisplays =
                    (int)Math.ceil((double)displays.size() / (double)numLines);

            Rectangle[][] placementBounds;
            // Both shapes are indexed [row][column]: ROW has numLines rows of numLineDisplays
            // cells, and COLUMN has numLineDisplays rows of numLines cells. Each cell's corner is
            // xmin + column*pwidth, ymin + row*pheight.
            if (arrangement == Arrangement.ROW) {
                placementBounds = new Rectangle[numLines][numLineDisplays];
                for (int i = 0; i < numLines; i++) {
                    for (int j = 0; j < numLineDisplays; j++) {
                        placementBounds[i][j] = new Rectangle(xmin + j * pwidth,
                                ymin + i * pheight, pwidth, pheight);
                    }
                }
            }
            else {
                placementBounds = new Rectangle[numLineDisplays][numLines];
                for (int j = 0; j < numLines; j++) {
                    for (int i = 0; i < numLineDisplays; i++) {
                        placementBounds[i][j] = new Rectangle(xmin + j * pwidth,
                                ymin + i * pheight, pwidth, pheight);
                    }
                }
            }

            // For rows - sort the displays list first by y value, then x value
            // to ensure
            // displays will be placed in row-column order in the correct
            // positions in
            // the rows.
            // For columns - sort displays by x value, then y value
            if (arrangement == Arrangement.ROW) {
                // Sorting reorders the shared list and puts the displays without an anchor first,
                // where the loop below skips them.
                sortDisplaysY(displays);
            }
            else {
                sortDisplaysX(displays);
            }

            // Place at least one display in every line before adding another to
            // a line
            int rowIndx = 0;
            int colIndx = 0;
            // linesToFill counts lines not yet started. displaysLeft counts displays not yet
            // handled, including the skipped ones at the front.
            int linesToFill = numLines;
            int displaysLeft = displays.size();
            for (int i = 0; i < displays.size(); i++) {
                Display d = displays.get(i);
                Component lineupFig = getLineupFigure(d);
                if (lineupFig == null) {
                    displaysLeft--;
                    continue;
                }
                // Every figure, visible or not, keeps its offset from the anchor. The anchor lands
                // at the cell corner plus (xleft, ytop), so overhanging visible figures stay
                // inside the cell.
                for (Component fig : d.getFigures()) {
                    Point figLoc = fig.getLocation();
                    // Get figure location on the grid
                    int xp = placementBounds[rowIndx][colIndx].getLocation().x
                            + xleft;
                    int yp = placementBounds[rowIndx][colIndx].getLocation().y
                            + ytop;
                    Point newFigLoc = new Point(xp, yp);
                    newFigLoc.translate(figLoc.x - lineupFig.getX(), figLoc.y
                            - lineupFig.getY());
                    // Old bounds are captured before the move so the listener can compare them
                    // with the new location.
                    Rectangle oldBounds = fig.getBounds();
                    fig.setLocation(newFigLoc);
                    displayerListener.boundsChanged(d, fig, oldBounds);
                }
                displaysLeft--;
                // Example for ROW with 3 lines and 4 displays, giving 2 cells per line: after
                // [0][0], 3 left > 2 unstarted lines, so it advances to [0][1]. Then 2 left is not
                // > 2, so it wraps to [1][0], and then to [2][0]. That yields 2,1,1, where a plain
                // wrap would fill 2,2 and leave the third row empty.
                switch (arrangement) {
                    case ROW:
                        if (colIndx == 0) {
                            linesToFill--;
                        }
                        if (displaysLeft > linesToFill) {
                            colIndx = (colIndx + 1) % numLineDisplays;
                        }
                        else {
                            colIndx = 0;
                        }
                        if (colIndx == 0)
                            rowIndx = (rowIndx + 1) % numLines;
                        break;
                    case COLUMN:
                        // COLUMN follows the same rule with rows and columns swapped: rowIndx
                        // walks down a column and colIndx picks the column.
                        if (rowIndx == 0) {
                            linesToFill--;
                        }
                        if (displaysLeft > linesToFill) {
                            rowIndx = (rowIndx + 1) % numLineDisplays;
                        }
                        else {
                            rowIndx = 0;
                        }
                        if (rowIndx == 0)
                            colIndx = (colIndx + 1) % numLines;
                        break;
                }
            }

            return true;
        } catch (Throwable t) {
            ErrorDialog.showErrorDialog(this, "Arrange Error", t);
            return false;
        }
    }

    /**
     * Sort displays into column order (up to down)
     *
     * @param displays the List of displays to sort
     */
    private void sortDisplaysX(List<Display> displays) {
        if (displays == null || displays.isEmpty())
            return;
        List<DisplayPos> unsortedDisplays = new LinkedList<>();
        DisplaySorterX xsort = new DisplaySorterX();
        DisplaySorterY ysort = new DisplaySorterY();
        LinkedList<DisplayPos> closestDisplays = new LinkedList<>();

        // Collect the position of each display's lineup figure
        int i;
        List<Display> skipped = new ArrayList<>();
        for (i = 0; i < displays.size(); i++) {
            Display d = displays.get(i);
            Component c = getLineupFigure(d);
            if (c == null) {
                skipped.add(d);
                continue;
            }
            // The position and size of each anchor are snapshotted before any figure moves.
            unsortedDisplays.add(new DisplayPos(d, c.getX(), c.getY(),
                    c.getWidth(), c.getHeight()));
        }
        // Displays without an anchor go first, in their original order.
        displays.clear();
        displays.addAll(skipped);
        Collections.sort(unsortedDisplays, xsort);
        // Builds vertical bands. The leftmost remaining anchor sets a band limit of its x plus
        // width, and every remaining anchor with x at or below that limit joins and is ordered top
        // to bottom. E.g. anchors at x=0 width 40, x=30 and x=90 give a first band of the first
        // two.
        while (!unsortedDisplays.isEmpty()) {
            int xmin = unsortedDisplays.get(0).x;
            int xwidth = unsortedDisplays.get(0).width;
            // Walking from the end lets remove(i) run without skipping entries not yet checked.
            for (i = unsortedDisplays.size() - 1; i >= 0; i--) {
                if (unsortedDisplays.get(i).x <= xmin + xwidth) {
                    closestDisplays.add(unsortedDisplays.get(i));
                    unsortedDisplays.remove(i);
                }
            }
            // Collections.sort is stable, so anchors with equal y keep their collected order,
            // which runs from the end of the x-sorted list.
            Collections.sort(closestDisplays, ysort);
            for (DisplayPos di : closestDisplays) {
                displays.add(di.display);
            }
            closestDisplays.clear();
        }
    }

    /**
     * Sort displays into row order (left to right)
     *
     * @param displays the List of displays to sort
     */
    private void sortDisplaysY(List<Display> displays) {
        if (displays == null || displays.isEmpty())
            return;
        List<DisplayPos> unsortedDisplays = new LinkedList<>();
        DisplaySorterX xsort = new DisplaySorterX();
        DisplaySorterY ysort = new DisplaySorterY();
        LinkedList<DisplayPos> closestDisplays = new LinkedList<>();

        // Collect the position of each display's lineup figure
        int i;
        List<Display> skipped = new ArrayList<>();
        for (i = 0; i < displays.size(); i++) {
            Display d = displays.get(i);
            Component c = getLineupFigure(d);
            if (c == null) {
                skipped.add(d);
                continue;
            }
            // Each anchor's bounds are snapshotted here, as in sortDisplaysX.
            unsortedDisplays.add(new DisplayPos(d, c.getX(), c.getY(),
                    c.getWidth(), c.getHeight()));
        }
        displays.clear();
        displays.addAll(skipped);
        // Builds horizontal bands. The topmost remaining anchor sets a limit of its y plus height,
        // and members are ordered left to right. E.g. anchors at y=10 height 20 (x=50), y=25 (x=5)
        // and y=40 give a band of x=5 then x=50, then y=40.
        Collections.sort(unsortedDisplays, ysort);
        while (!unsortedDisplays.isEmpty()) {
            int ymin = unsortedDisplays.get(0).y;
            int yheight = unsortedDisplays.get(0).height;
            // Iterating backwards keeps removal from shifting unchecked entries.
            for (i = unsortedDisplays.size() - 1; i >= 0; i--) {
                if (unsortedDisplays.get(i).y <= ymin + yheight) {
                    closestDisplays.add(unsortedDisplays.get(i));
                    unsortedDisplays.remove(i);
                }
            }
            Collections.sort(closestDisplays, xsort);
            for (DisplayPos di : closestDisplays) {
                displays.add(di.display);
            }
            closestDisplays.clear();
        }
    }

    /**
     * @param display
     * @return the first lineup figure within a display, or null if none
     */
    private Component getLineupFigure(Display display) {
        // The anchor kind depends on the display type: first ValueFigure for signals, ImageFigure
        // for components, LabelFigure for labels. Any other type, or a display lacking that kind,
        // yields null; arrange() then skips the display and the sorts put it first.
        Component c = null;
        if (display instanceof SignalDisplay) {
            for (Component fig : display.getFigures()) {
                if (fig instanceof ValueFigure) {
                    c = fig;
                    break;
                }
            }
        }
        else if (display instanceof ComponentDisplay) {
            for (Component fig : display.getFigures()) {
                if (fig instanceof ImageFigure) {
                    c = fig;
                    break;
                }
            }
        }
        else if (display instanceof LabelDisplay) {
            for (Component fig : display.getFigures()) {
                if (fig instanceof LabelFigure) {
                    c = fig;
                    break;
                }
            }
        }
        return c;
    }

    /**
     * ActionHandler
     */
    class ActionHandler extends WindowAdapter implements ActionListener {
        public void windowClosing(WindowEvent event) {
            exit();
        }

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == okButton) {
                // The dialog closes only when arrange() succeeds, so after a validation error the
                // entered values stay for correction.
                if (arrange()) {
                    exit();
                }
            }
            else if (source == cancelButton) {
                exit();
            }
        }

        /**
         * Hides the dialog, which ends the modal wait, then releases its window resources.
         */
        private void exit() {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Holds a display with its anchor's bounds, read before arrange() moves anything, so sorting
     * uses the original layout.
     */
    class DisplayPos {
        public Display display;
        public int x;
        public int y;
        public int width;
        public int height;

        public DisplayPos(Display d, int xIn, int yIn, int w, int h) {
            display = d;
            x = xIn;
            y = yIn;
            width = w;
            height = h;
        }
    }

    /**
     * Orders by x alone, with nulls first. Equal x compares as 0, so a stable sort keeps those
     * items in their current order.
     */
    class DisplaySorterX implements Comparator<DisplayPos> {
        public int compare(DisplayPos o1, DisplayPos o2) {
            if (o1 == null || o2 == null) {
                return ((o1 == null && o2 == null) ? 0 : ((o1 == null) ? -1
                        : 1));
            }
            return (o1.x < o2.x ? -1 : (o1.x > o2.x ? 1 : 0));
        }
    }

    /**
     * Orders by y alone, with the same null and tie handling as DisplaySorterX.
     */
    class DisplaySorterY implements Comparator<DisplayPos> {
        public int compare(DisplayPos o1, DisplayPos o2) {
            if (o1 == null || o2 == null) {
                return ((o1 == null && o2 == null) ? 0 : ((o1 == null) ? -1
                        : 1));
            }
            return (o1.y < o2.y ? -1 : (o1.y > o2.y ? 1 : 0));
        }
    }

    /**
     * KeyHandler
     */
    class KeyHandler extends KeyAdapter {
        /**
         * Only Enter is handled; every other key reaches the fields unchanged.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                processEnterKeyPressed();
            }
        }

        /**
         * Enter key causes the focus to move from one field to the next.
         */
        private void processEnterKeyPressed() {
            // Enter in the last field runs arrange() as OK does, but ignores its result and leaves
            // the dialog open.
            if (numLineField.hasFocus()) {
                rowSpacingField.requestFocus();
            }
            else if (rowSpacingField.hasFocus()) {
                colSpacingField.requestFocus();
            }
            else if (colSpacingField.hasFocus()) {
                arrange();
            }
        }
    }
}
