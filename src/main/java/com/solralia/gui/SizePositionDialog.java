/*
 * A modal dialog lets the user retype the position, label offset and size of one display's
 * figures, and applies them on OK or Enter. The constructor reads the display's current value and
 * label rectangles and fills six text fields from them. For label displays it hides the offset and
 * size fields, and that field visibility then acts as the mode flag that the layout code, setPos
 * and the Enter-key handler all consult. setPos parses every field before moving any figure,
 * writes new bounds to the figures and the display, and asks the listener to repaint.
 * ActionHandler closes the dialog on Cancel, on window close, or after a successful OK.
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
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SizePositionDialog extends JDialog {
    // ----------------------------------------------------------------------//
    // DATA MEMBERS
    // ----------------------------------------------------------------------//

    private JButton okButton;

    private JButton cancelButton;

    private JTextField xPosField;
    private JTextField yPosField;

    private JTextField xOffField;
    private JTextField yOffField;

    private JTextField widthField;
    private JTextField heightField;

    // Listeners
    private KeyHandler keyHandler;

    private ActionHandler actionHandler;

    // Display being edited
    private Display display;

    private DisplayerListener displayerListener;

    // ----------------------------------------------------------------------//
    // CONSTRUCTOR
    // ----------------------------------------------------------------------//

    public SizePositionDialog(DesignWindow designWin, Display displayIn, DisplayerListener displayerListenerIn) {
        // Modality is set before the dialog is shown, so showing it blocks the caller until exit
        // disposes the dialog.
        super(designWin, UserToolkit.toTitle("Size and Postion Dialog"));
        setVisible(false);
        setModal(true);

        // The bounds helpers handle SignalDisplay, ComponentDisplay and LabelDisplay. For any
        // other display type both helpers return null.
        display = displayIn;
        displayerListener = displayerListenerIn;

        // Create the Handlers
        keyHandler = new KeyHandler();
        actionHandler = new ActionHandler();

        // The bounds are read once here to seed the fields. setPos reads them again, so its
        // fallback sizes reflect the display at the moment the edits are applied.
        Rectangle lb = getLabelBounds();
        Rectangle vb = getValueBounds();

        JPanel mainPanel = new JPanel(new GridBagLayout());
        UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
        mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        add(mainPanel);
        JPanel fieldPanel = new JPanel(new GridBagLayout());
        UserGBConstraints fieldGBC = new UserGBConstraints(fieldPanel);
        mainGBC.horizontalFilled().setWeight(1.0, 0.0).xSpanRem().add(fieldPanel).resetFill().resetWeight()
                .add(Box.createGlue());

        xPosField = GUIToolkit.getPrefTextField(true, "X Position");
        xPosField.setText(vb.x + "");
        xPosField.addKeyListener(keyHandler);
        yPosField = GUIToolkit.getPrefTextField(true, "Y Position");
        yPosField.setText(vb.y + "");
        yPosField.addKeyListener(keyHandler);

        xOffField = GUIToolkit.getPrefTextField(true, "X Offset with respect to X Pos");
        // Offsets are stored relative to the value position. For example, a value at (10, 20) with
        // its label at (10, 45) gives X offset 0 and Y offset 25.
        xOffField.setText((lb.x - vb.x) + "");
        xOffField.addKeyListener(keyHandler);
        yOffField = GUIToolkit.getPrefTextField(true, "Y Offset with respect to Y Pos");
        yOffField.setText((lb.y - vb.y) + "");
        yOffField.addKeyListener(keyHandler);

        widthField = GUIToolkit.getPrefTextField(true, "Width");
        widthField.setText(vb.width + "");
        widthField.addKeyListener(keyHandler);
        heightField = GUIToolkit.getPrefTextField(true, "Height");
        heightField.setText(vb.height + "");
        heightField.addKeyListener(keyHandler);

        // Label displays have a single rectangle, since both helpers return its label bounds, so
        // offset and size editing is hidden. setVisible(false) clears each field's own visible
        // flag even before the dialog is shown, which is how later isVisible() checks tell the two
        // modes apart.
        if (display instanceof LabelDisplay) {
            xOffField.setVisible(false);
            yOffField.setVisible(false);
            widthField.setVisible(false);
            heightField.setVisible(false);
        }

        fieldGBC.horizontalFilled().setWeight(1.0, 0.0).add(GUIToolkit.getPrefLabel("X Pos:"))
                .add(Box.createHorizontalStrut(4)).add(xPosField).add(Box.createHorizontalStrut(8))
                .add(GUIToolkit.getPrefLabel("Y Pos:")).add(Box.createHorizontalStrut(4)).xSpanRem().add(yPosField)
                .add(Box.createVerticalStrut(4)).resetSpan();

        // Offset and size rows are laid out only for non-label displays. Width and height depend
        // on the same check because all four fields are hidden together.
        if (xOffField.isVisible()) {
            fieldGBC.add(GUIToolkit.getPrefLabel("X Offset:")).add(Box.createHorizontalStrut(4)).add(xOffField)
                    .add(Box.createHorizontalStrut(8)).add(GUIToolkit.getPrefLabel("Y Offset:"))
                    .add(Box.createHorizontalStrut(4)).xSpanRem().add(yOffField).add(Box.createVerticalStrut(4));
            fieldGBC.resetSpan().add(GUIToolkit.getPrefLabel("Width:")).add(Box.createHorizontalStrut(4)).add(widthField)
                    .add(Box.createHorizontalStrut(4)).add(GUIToolkit.getPrefLabel("Height:"))
                    .add(Box.createHorizontalStrut(4)).xSpanRem().add(heightField).add(Box.createVerticalStrut(4));
        }

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
        mainGBC.xSpanRem().horizontalFilled().setWeight(1.0, 0.0).add(Box.createVerticalStrut(4)).add(buttonPanel);
        buttonGBC.noneFilled().setWeight(0.0)
                .add(okButton = GUIToolkit.getPrefButton("OK", "OK", actionHandler))
                .add(Box.createHorizontalStrut(4))
                .add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Cancel", actionHandler));

        // pack sizes the dialog to its contents before centering, so centering uses the final
        // size.
        pack();
        GUIToolkit.centerOnScreen(this);
        toFront();

        addWindowListener(actionHandler);
    }

    // ----------------------------------------------------------------------//
    // HELPER METHODS
    // ----------------------------------------------------------------------//

    private Rectangle getValueBounds() {
        // For component displays the image rectangle plays the role of the value rectangle. Label
        // displays report their label rectangle from both helpers.
        if (display instanceof SignalDisplay) {
            return ((SignalDisplay) display).getValueBounds();
        }
        else if (display instanceof ComponentDisplay) {
            return ((ComponentDisplay) display).getImageBounds();
        }
        else if (display instanceof LabelDisplay) {
            return ((LabelDisplay) display).getLabelBounds();
        }

        return null;
    }

    private Rectangle getLabelBounds() {
        if (display instanceof SignalDisplay) {
            return ((SignalDisplay) display).getLabelBounds();
        }
        else if (display instanceof ComponentDisplay) {
            return ((ComponentDisplay) display).getLabelBounds();
        }
        else if (display instanceof LabelDisplay) {
            return ((LabelDisplay) display).getLabelBounds();
        }

        return null;
    }

    /**
     * Returns false after showing an error dialog for the first field that fails. All parsing
     * finishes before any figure is moved, so rejected input leaves the display untouched. Hidden
     * fields keep the value 0.
     */
    private boolean setPos() {

        Rectangle lb = getLabelBounds();
        Rectangle vb = getValueBounds();

        // Get and Parse all Fields
        int x = 0;
        try {
            x = Integer.parseInt(xPosField.getText().trim());
            // Negative positions are rejected here. Non-numeric or empty text makes parseInt
            // throw, which leads to the same error dialog. The offsets below have no sign check
            // and may be negative.
            if (x < 0) {
                throw new Exception("X Pos must be > 0");
            }
        }
        catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Invalid X Pos", e);
            return false;
        }

        int y = 0;
        try {
            y = Integer.parseInt(yPosField.getText().trim());
            if (y < 0) {
                throw new Exception("Y Pos must be > 0");
            }
        }
        catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Invalid Y Pos", e);
            return false;
        }

        int xOff = 0;
        try {
            if (xOffField.isVisible()) {
                xOff = Integer.parseInt(xOffField.getText().trim());
            }
        }
        catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Invalid X Offset", e);
            return false;
        }

        int yOff = 0;
        try {
            if (yOffField.isVisible()) {
                yOff = Integer.parseInt(yOffField.getText().trim());
            }
        }
        catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Invalid Y Offset", e);
            return false;
        }

        int w = 0;
        try {
            if (widthField.isVisible()) {
                w = Integer.parseInt(widthField.getText().trim());
            }
        }
        catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Invalid Width", e);
            return false;
        }

        int h = 0;
        try {
            if (heightField.isVisible()) {
                h = Integer.parseInt(heightField.getText().trim());
            }
        }
        catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Invalid Height", e);
            return false;
        }

        // Loop Over Figures to Find Correct Ones
        if (display instanceof SignalDisplay) {
            for (Component c : display.getFigures()) {
                if (c instanceof ValueFigure) {
                    // A width or height of 0 or less keeps the current size. For example, a width
                    // field of "0" with a value 120 pixels wide yields a rectangle 120 pixels
                    // wide.
                    Rectangle r = new Rectangle(x, y, (w > 0) ? w : vb.width, (h > 0) ? h : vb.height);
                    c.setBounds(r);
                    ((SignalDisplay) display).setValueBounds(r);
                }
                else {
                    // Every figure other than the value figure is treated as the label. It moves
                    // to the position plus offset but keeps its existing label size; for example,
                    // x 50 with X offset -10 places the label at x 40.
                    Rectangle r = new Rectangle(x + xOff, y + yOff, lb.width, lb.height);
                    c.setBounds(r);
                    ((SignalDisplay) display).setLabelBounds(r);
                }
            }
        }
        else if (display instanceof ComponentDisplay) {
            for (Component c : display.getFigures()) {
                if (c instanceof ImageFigure) {
                    // Only the image rectangle is written back to the component display. Other
                    // figures receive new bounds on the component alone.
                    Rectangle r = new Rectangle(x, y, (w > 0) ? w : vb.width, (h > 0) ? h : vb.height);
                    ((ImageFigure) c).setBounds(r);
                    ((ComponentDisplay) display).setImageBounds(r);
                }
                else {
                    Rectangle r = new Rectangle(x + xOff, y + yOff, lb.width, lb.height);
                    c.setBounds(r);
                }
            }
        }
        else if (display instanceof LabelDisplay) {
            for (Component c : display.getFigures()) {
                if (c instanceof LabelFigure) {
                    // Label displays keep their size. Because both offsets are 0 here, any other
                    // figure lands at the same x and y.
                    Rectangle r = new Rectangle(x, y, vb.width, vb.height);
                    c.setBounds(r);
                    ((LabelDisplay) display).setLabelBounds(r);
                }
                else {
                    c.setBounds(new Rectangle(x + xOff, y + yOff, lb.width, lb.height));
                }
            }
        }

        // The repaint request goes through the listener once, after every figure has its new
        // bounds.
        displayerListener.repaint();
        return true;
    }

    // ----------------------------------------------------------------------//
    // INNER CLASSES
    // ----------------------------------------------------------------------//

    class ActionHandler extends WindowAdapter implements ActionListener {

        /**
         * Closing the window discards the edits, the same as Cancel.
         */
        public void windowClosing(WindowEvent event) {
            exit();
        }

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == okButton) {
                // When setPos fails, the dialog stays open so the user can correct the field named
                // in the error dialog.
                if (setPos()) {
                    exit();
                }
            }
            else if (source == cancelButton) {
                exit();
            }
        }

        /**
         * Hides and then disposes the dialog, releasing its native resources. A modal show returns
         * to its caller at this point.
         */
        private void exit() {
            setVisible(false);
            SizePositionDialog.this.dispose();
        }
    }

    class KeyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                processEnterKeyPressed();
            }
        }

        /**
         * Enter moves focus from X Pos to Y Pos, then X Offset, then Y Offset, and applies the
         * edits on the last visible one of these; for label displays it applies from Y Pos. Enter
         * never closes the dialog, ignores setPos's result, and does nothing in the width or
         * height field.
         */
        private void processEnterKeyPressed() {
            if (xPosField.hasFocus()) {
                yPosField.requestFocus();
            }
            else if (yPosField.hasFocus()) {
                if (xOffField.isVisible()) {
                    xOffField.requestFocus();
                }
                else {
                    setPos();
                }
            }
            else if (xOffField.hasFocus()) {
                yOffField.requestFocus();
            }
            else if (yOffField.hasFocus()) {
                setPos();
            }
        }
    }
}
