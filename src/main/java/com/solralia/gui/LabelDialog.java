/*
 * A modal dialog that edits an MLabel's display: its text, font family, style and size, and its
 * foreground and background colors. The constructor builds a font panel and a button panel, then
 * initialize() loads the label's current values into those controls. ActionHandler routes events.
 * Combo box changes only restyle the preview text field. Apply writes every value to the label
 * display and reports the change through RunPHM. OK applies and then exits, but only if the apply
 * succeeded. Cancel and the window's close box call exit(), which hides the dialog, reports a
 * project change and disposes it. An EventFlagger mutes the handler while code sets controls, so
 * filling the controls does not trigger further handling.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.gui.utils.UIConstants;
import com.solralia.model.RunPHM;
import com.solralia.project.gui.MLabel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * A dialog for specifying labels within a design.
 * 
 */
public class LabelDialog extends JDialog {

    //Buttons...
    private JButton applyButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;

    //Components...
    private JTextField textField;
    /**
     * These combo boxes are filled in initialize(). The family box holds Strings. The two color
     * boxes share the UserColor list, and the style box holds UserFontStyle entries.
     */
    private JComboBox familyComboBox;
    private JComboBox styleComboBox;
    private JComboBox fgColorComboBox;
    private JComboBox bgColorComboBox;
    private JSpinner szSpinner;
    //
    private DesignWindow designWin;
    /**
     * actionPerformed asks this flagger, per source, whether to handle an event. Code that sets
     * controls brackets the work with disableEvents/enableEvents.
     */
    private EventFlagger eventFlagger;
    //Event handler...
    private ActionHandler actionHandler;
    //
    private MLabel currLabel;

    /**
     * Creates a new <code>LabelDialog</code> for editing the properties
     * of a specified {@link MLabel}.
     * 
     * @param designWinIn The parent window for this dialog.
     * @param currLabelIn The label to be edited.
     */
    public LabelDialog(DesignWindow designWinIn, MLabel currLabelIn) {
        super(designWinIn, "Label Dialog");
        setVisible(false);
        setModal(true);
        designWin = designWinIn;
        currLabel = currLabelIn;
        eventFlagger = new EventFlagger(this);
        actionHandler = new ActionHandler();
        try {
            // Events are off while the dialog is built and filled, so setting selections does not
            // reach fontChanged(). The finally block turns them back on even if building throws.
            eventFlagger.disableEvents();
            //
            //Build GUI...
            //
            JPanel panel = new JPanel(new GridBagLayout());
            UserGBConstraints gbc = new UserGBConstraints(panel);
            panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
            add(panel);
            gbc.xSpanRem().add(buildFontPanel())
                    .horizontalFilled().setWeight(1, 0).add(Box.createVerticalStrut(4));
            gbc.add(buildButtonPanel());
            //
            //Initialize GUI elements...
            //
            pack();
            // pack() runs before initialize(), so the dialog's size is set while the combo boxes
            // are still empty.
            initialize();
            //
            //Enable help...
            //
            HTMLHelp.enableHelpOnButton(helpButton, "Using the Project Workspace");
            //
            //Finish...
            //
            GUIToolkit.centerOnScreen(this);
            toFront();
            // The window listener is added last. Closing with the window's close box then goes
            // through exit(), as Cancel does.
            addWindowListener(actionHandler);
        } finally {
            eventFlagger.enableEvents();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="BUILD INTERFACE">
    private JPanel buildFontPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        //
        //Define coponents that require a little setup...
        //
        Integer value = Integer.valueOf(50);
        Integer min = Integer.valueOf(1);
        Integer max = Integer.valueOf(100);
        Integer step = Integer.valueOf(1);
        szSpinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        //
        //Build GUI...
        //
        gbc.horizontalFilled().setWeight(1, 0);
        // The text field gets no action listener. Typed text reaches the label only through
        // apply().
        gbc.xSpanRem().add(GUIToolkit.getPrefLabel("Text")).add(textField = GUIToolkit.getPrefTextField(true, "Label text")).
                add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Font")).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1, 0);
        gbc.xSpanRem().add(GUIToolkit.getPrefLabel("Style")).resetSpan().add(
                familyComboBox = GUIToolkit.getPrefComboBox(false, "Font family", actionHandler)).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1, 0);
        gbc.xSpanRem().add(styleComboBox = GUIToolkit.getPrefComboBox(false, "Font style", actionHandler)).
                add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Foreground Color")).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1, 0);
        gbc.xSpanRem().add(GUIToolkit.getPrefLabel("Background")).resetSpan().add(fgColorComboBox = GUIToolkit.getPrefComboBox(false, "Foreground color", actionHandler)).
                xSpanRem().add(bgColorComboBox = GUIToolkit.getPrefComboBox(false, "Background color", actionHandler));
        gbc.add(GUIToolkit.getPrefLabel("Size")).xSpanRem().add(Box.createHorizontalGlue()).resetSpan().add(szSpinner).xSpanRem().add(Box.createHorizontalGlue());
        gbc.setWeight(0.0).add(Box.createHorizontalStrut(4)).
                setWeight(1, 0).resetFill().resetWeight().add(Box.createGlue());
        return panel;
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // Only the Help button is created without actionHandler. Its behavior comes from HTMLHelp
        // in the constructor.
        gbc.noneFilled().setWeight(0.0).add(applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler)).
                add(Box.createHorizontalStrut(4)).add(okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler)).
                add(Box.createHorizontalStrut(4)).add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler)).
                add(Box.createHorizontalStrut(4)).add(helpButton = GUIToolkit.getPrefButton("Help", "Open help window"));
        return panel;
    }

    // </editor-fold>
    //--------------------------------------------------------------------------
    // <editor-fold defaultstate="collapsed" desc="INITIALIZE">
    private void initialize() {
        //
        //Local variables...
        //
        int indx;  //generic
        //
        try {
            // Refilling and selecting in the combo boxes would otherwise fire actionPerformed, and
            // through it fontChanged(), partway through setup.
            eventFlagger.disableEvents();
            //
            //Initialize components not associated with lists...
            //
            Font font = currLabel.getLabelDisplay().getFont();
            Color fgColor = currLabel.getLabelDisplay().getForeground();
            Color bgColor = currLabel.getLabelDisplay().getBackground();
            textField.setText(currLabel.getLabelDisplay().getText());
            // The preview keeps the label's font name and style but uses the preferred UI font
            // size. Because of this, the size spinner never changes the text field.
            textField.setFont(new Font(font.getName(), font.getStyle(), UIConstants.PREF_FONT.getSize()));
            textField.setForeground(fgColor);
            textField.setBackground(bgColor);            
            //
            //Font family...
            //
            ArrayList<String> familyNames;
            familyNames = GUIToolkit.getAvailableFontFamilyNames();
            GUIToolkit.refillComboBox(familyComboBox, familyNames);
            // The family is matched in a cascade: the exact family name, then the family name
            // ignoring case, then the font face name, then the logical name, and otherwise the
            // first entry. For example, a family of "serif" fails the exact match against "Serif"
            // but is found at the lowercase step.
            if ((indx = familyNames.indexOf(font.getFamily())) == -1) {
                ArrayList<String> v = UserToolkit.toLower(familyNames);
                if ((indx = v.indexOf(font.getFamily().toLowerCase())) == -1) {
                    if ((indx = v.indexOf(font.getFontName().toLowerCase())) == -1) {
                        if ((indx = v.indexOf(font.getName().toLowerCase())) == -1) {
                            indx = 0;
                        }
                    }
                }
            }
            familyComboBox.setSelectedIndex(indx);
            //
            //Font style...
            //
            int styleMasks[] = UIConstants.UserFontStyle.masks();
            GUIToolkit.refillComboBox(styleComboBox, UIConstants.UserFontStyle.values());
            // The label's style int is looked up among the UserFontStyle masks. A style with no
            // matching mask selects entry 0.
            if ((indx = UserToolkit.indexOf(styleMasks, font.getStyle())) == -1) {
                indx = 0;
            }
            styleComboBox.setSelectedIndex(indx);
            //
            //Foreground color...
            //
            Color[] colors = UIConstants.UserColor.colors();
            GUIToolkit.refillComboBox(fgColorComboBox, UIConstants.UserColor.values());
            // colors is read by the same index as the entries of UserColor.values(). One array
            // serves both the foreground and background lookups, and an unmatched color falls back
            // to entry 0.
            if ((indx = UserToolkit.indexOf(colors, fgColor)) == -1) {
                indx = 0;
            }
            fgColorComboBox.setSelectedIndex(indx);
            //
            //Background color...
            //
            GUIToolkit.refillComboBox(bgColorComboBox, UIConstants.UserColor.values());
            if ((indx = UserToolkit.indexOf(colors, bgColor)) == -1) {
                indx = 0;
            }
            bgColorComboBox.setSelectedIndex(indx);
            //
            //Initialize size spinner
            //
            szSpinner.setValue(font.getSize());
        } finally {
            eventFlagger.enableEvents();
        }
    }

    // </editor-fold>
    //--------------------------------------------------------------------------
    // <editor-fold defaultstate="collapsed" desc="ACTIONS">
    private boolean apply() {
        try {
            //
            //Get desired component values...
            //
            String family = (String) familyComboBox.getSelectedItem();
            // These casts depend on the item types that initialize() put into each combo box.
            int style = ((UIConstants.UserFontStyle) styleComboBox.getSelectedItem()).mask;
            Color fgColor = ((UIConstants.UserColor) fgColorComboBox.getSelectedItem()).color;
            Color bgColor = ((UIConstants.UserColor) bgColorComboBox.getSelectedItem()).color;
            //
            //Update label...
            //
            currLabel.getLabelDisplay().setText(textField.getText());
            // Unlike the preview, this font takes its size from the spinner.
            currLabel.getLabelDisplay().setFont(new Font(family, style, ((Integer) szSpinner.getValue()).intValue()));
            currLabel.getLabelDisplay().setForeground(fgColor);
            currLabel.getLabelDisplay().setBackground(bgColor);
            // This is called only after the text, font and colors are all set on the display.
            currLabel.getLabelDisplay().createFigures(null);
            //
            //Update project...
            //
            return update(); //Will update project...
        } catch (Throwable t) {
            ErrorDialog.showErrorDialog(LabelDialog.this, "Applying Error",
                    new Exception("Unable to apply changes", t));
            return false; //Did *not* work
        }
    }

    /** return> was update done */
    private boolean update() {
        try {
            //Tell Application to update...
            RunPHM.runphm.projectChanged(currLabel);
            return true;
        } catch (Throwable tt) {
            // exit() hides the dialog before calling update(). In that case the error dialog is
            // parented to the design window instead.
            ErrorDialog.showErrorDialog(this.isVisible() ? LabelDialog.this : designWin, "Updating Error", tt);
            return false;
        }
    }

    private void exit() {
        // The dialog is hidden first, then the project is notified, then the dialog is disposed.
        // update() checks visibility to pick its error parent.
        setVisible(false);
        update();
        dispose();
    }

    /**
     * Simply handles simple button events. The real work is done in
     * other methods.
     */
    class ActionHandler extends WindowAdapter implements ActionListener {

        /**
         * Handles windows closing-related events.
         * @param event Information about the closing event.
         */
        @Override
        public void windowClosing(WindowEvent event) {
            // Closing the window behaves exactly like Cancel.
            exit();
        }

        /**
         * Handles all action-related events for the dialog. This includes
         * all action-oriented calls from every component within the dialog.
         * Just a filter; really handled with a helper function.
         * @param e The event details.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            //
            //Filter...
            //
            if (!eventFlagger.isEventsEnabled(source)) {
                // Events from a source that the flagger has disabled are dropped. This is what
                // stops initialize() and fontChanged() from triggering handlers while they set
                // controls.
                return;  //Blocked
            } else if (source == applyButton) {
                apply();
            } else if (source == okButton) {
                // apply() has already called update(), and exit() calls it again, so a successful
                // OK reports the project change twice.
                if (apply()) {
                    exit();
                }
            } else if (source == cancelButton) {
                exit();
            } else if (source == familyComboBox || source == styleComboBox ||
                    source == fgColorComboBox || source == bgColorComboBox) {
                // Combo changes only restyle the preview. The label itself stays unchanged until
                // Apply or OK. The spinner is not routed here.
                fontChanged();
            }
        }

        /*
         * Update text component when font changes.
         */
        private void fontChanged() {
            try {
                // Events are muted while the text field is restyled, and the finally block turns
                // them back on.
                eventFlagger.disableEvents();
                //
                //Get desired component values...
                //
                String family = (String) familyComboBox.getSelectedItem();
                int style = ((UIConstants.UserFontStyle) styleComboBox.getSelectedItem()).mask;
                Color fgColor = ((UIConstants.UserColor) fgColorComboBox.getSelectedItem()).color;
                Color bgColor = ((UIConstants.UserColor) bgColorComboBox.getSelectedItem()).color;
                //
                //Update label...
                //
                textField.setFont(new Font(family, style, UIConstants.PREF_FONT.getSize()));
                textField.setForeground(fgColor);
                textField.setBackground(bgColor);
            } finally {
                eventFlagger.enableEvents();
            }
        }
    }
    // </editor-fold>
}
