/*
 * Builds a modal dialog for editing four application-wide settings: project directory, screen
 * refresh interval, maximum plot points and log level. The constructor lays out the fields, then
 * initialize() copies the current values from ApplicOptions into them. Apply validates and stores
 * the fields one by one through apply(), OK does the same and closes only if that succeeded, and
 * Cancel or closing the window leaves without storing anything. Every path that leaves the dialog
 * runs exit(), which hides it, lets the editor panel refresh through update() and disposes it.
 * Number fields use range-limited formatters plus input verifiers that keep focus in a field
 * holding invalid text.
 */
package com.solralia.gui;

import com.solralia.core.FileField;
import com.solralia.core.GUIToolkit;
import com.solralia.core.TextFieldFocusListener;
import com.solralia.core.UserGBConstraints;
import com.solralia.model.RunPHM;
import com.solralia.project.model.ApplicOptions;
import com.solralia.utils.LoggingManager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Dialog for setting application wide options.
 */
public class ApplicOptionDialog extends JDialog {

    /**
     * Option types
     */
    public static enum OptionType {
        MODEL, DISPLAY, PLOT, REPORT

    };

    /**
     * Shared by all dialog instances and created lazily on first use, so the formats keep the
     * default locale that was in effect when the first dialog was built.
     */
    static NumberFormat INT_FORMAT = null;
    static NumberFormat DEC_FORMAT = null;

    private JButton applyButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;

    private JFormattedTextField refreshIntervalField;
    private JFormattedTextField maxNumPlotPointField;
    private FileField projectInfoDirPathField;
    private JComboBox logLevelBox;

    private ActionHandler actionHandler;

    /**
     * Constructor
     * @param designWinIn Component which triggered the request for this window
     * @param optionType Type of options requested
     */
    public ApplicOptionDialog(DesignWindow designWinIn, OptionType optionType) {

        // Starts hidden and modal; showing it blocks the caller until exit() disposes it.
        super(designWinIn, "Application Options");

        setVisible(false);
        setModal(true);


        this.actionHandler = new ActionHandler();

        // main panel
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        add(panel);

        gbc.xSpanRem()
        .add(buildApplicOptionsPanel())
        .horizontalFilled().setWeight(1.0,0.0)
        .add(Box.createVerticalStrut(4))
        .add(buildButtonPanel());


        setSize(360,246);
        // Must follow the panel build above, because the fields it fills are created inside
        // buildApplicOptionsPanel and are null before that.
        initialize();

        // center on screen
        GUIToolkit.centerOnScreen(this);

        // register for when window is closed
        this.toFront();
        this.addWindowListener(this.actionHandler);

    } // constructor





    /**
     * Build panel used to edit attributes related to the application
     * @return JPanel
     */
    private JPanel buildApplicOptionsPanel() {

        if(INT_FORMAT == null) {
            INT_FORMAT =  NumberFormat.getIntegerInstance();
        }
        NumberFormatter numFormatter = new NumberFormatter(INT_FORMAT);
        numFormatter.setFormat(INT_FORMAT);
        // The Integer value class makes getValue return an Integer after a commit, which apply()
        // checks with instanceof.
        numFormatter.setValueClass(Integer.class);
        // Out-of-range text fails to parse, so isEditValid turns false: typing 0, or anything
        // above 1073741823, marks the field invalid.
        numFormatter.setMinimum(1);
        numFormatter.setMaximum(1073741823);
        // Insert mode lets typed digits push existing ones right rather than overwriting them.
        numFormatter.setOverwriteMode(false);
        InputVerifier verifier = new InputVerifier() {
            // Remembers the field's normal border the first time it is marked red, so a later
            // valid entry can restore it; this verifier is attached to one field only.
            Border bdr = null;
            @Override
            public boolean verify(JComponent input) {
                // Accept non formatted fields
                if(!(input instanceof JFormattedTextField))
                {
                    return true;
                }

                // Reject decimals
                String txt  = ((JFormattedTextField)input).getText();
                // An integer format stops parsing at the decimal point, so "3.5" would otherwise
                // count as valid and read as 3; any locale decimal separator is rejected explicitly.
                if(txt.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()) >=0  ||  !((JFormattedTextField)input).isEditValid())
                {
                    if(bdr == null) {
                        bdr = ((JFormattedTextField)input).getBorder();

                    }
                    ((JFormattedTextField)input).setBorder( BorderFactory.createLineBorder(Color.red));
                    // Returning false keeps keyboard focus in the field until the text is
                    // corrected.
                    return false;
                }
                // Null means the field was never marked invalid, so its border is left alone.
                if(bdr != null)
                {
                    ((JFormattedTextField)input).setBorder(bdr);
                }
                return true;
            }
        };

        maxNumPlotPointField = new JFormattedTextField();
        // The same listener object handles both focus and mouse events for the field.
        TextFieldFocusListener eventHandler = new TextFieldFocusListener(maxNumPlotPointField);
        maxNumPlotPointField.addFocusListener(eventHandler);
        maxNumPlotPointField.addMouseListener(eventHandler);
        maxNumPlotPointField.setToolTipText("Maximum Plot Points");

        maxNumPlotPointField.setFormatterFactory(new DefaultFormatterFactory(numFormatter));
        maxNumPlotPointField.setValue(1);
        maxNumPlotPointField.setHorizontalAlignment(JTextField.LEADING);
        // On focus loss, valid text is committed to the value and invalid text reverts to the last
        // committed value.
        maxNumPlotPointField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        maxNumPlotPointField.setInputVerifier(verifier);



        if(DEC_FORMAT == null) {
            DEC_FORMAT =  NumberFormat.getNumberInstance();
        }
        NumberFormatter decimalFormatter = new NumberFormatter(DEC_FORMAT);
        decimalFormatter.setFormat(DEC_FORMAT);
        // The Double value class and the 0 to 900 range bound the refresh interval in seconds;
        // apply() relies on the committed value being a Double.
        decimalFormatter.setValueClass(Double.class);
        decimalFormatter.setMinimum(0.);
        decimalFormatter.setMaximum(900.);
        decimalFormatter.setOverwriteMode(false);
        // Unlike the integer verifier, this one accepts a decimal separator and rejects only text
        // the formatter cannot parse or that lies outside 0 to 900.
        InputVerifier decimalVerifier = new InputVerifier() {
            Border bdr = null;
            @Override
            public boolean verify(JComponent input) {
                // Accept non formatted fields
                if(!(input instanceof JFormattedTextField))
                {
                    return true;
                }

                // Verify decimals
                if(!((JFormattedTextField)input).isEditValid())
                {
                    if(bdr == null) {
                        bdr = ((JFormattedTextField)input).getBorder();

                    }
                    ((JFormattedTextField)input).setBorder( BorderFactory.createLineBorder(Color.red));
                    return false;
                }
                if(bdr != null)
                {
                    ((JFormattedTextField)input).setBorder(bdr);
                }
                return true;
            }
        };

        refreshIntervalField = new JFormattedTextField();
        TextFieldFocusListener refreshFocusHandler = new TextFieldFocusListener(refreshIntervalField);
        refreshIntervalField.addFocusListener(refreshFocusHandler);
        refreshIntervalField.addMouseListener(refreshFocusHandler);
        refreshIntervalField.setToolTipText("Refresh interval");

        refreshIntervalField.setFormatterFactory(new DefaultFormatterFactory(decimalFormatter));
        // This Integer placeholder is replaced by initialize() with the stored refresh interval
        // before the dialog is shown.
        refreshIntervalField.setValue(1);
        refreshIntervalField.setHorizontalAlignment(JTextField.LEADING);
        refreshIntervalField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        refreshIntervalField.setInputVerifier(decimalVerifier);


        // The tooltip names the logs folder, read once when the panel is built.
        logLevelBox = GUIToolkit.getPrefComboBox(false,
                String.format("<html>Error logging and tracing levels. Log file will be created at %s",
                RunPHM.getLogsFolder()));
        // Levels run from quietest to most verbose; a stored level outside these six is not
        // selected by initialize(), because a non-editable combo box ignores items it does not
        // contain.
        logLevelBox.addItem(Level.OFF);
        logLevelBox.addItem(Level.SEVERE);
        logLevelBox.addItem(Level.WARNING);
        logLevelBox.addItem(Level.INFO);
        logLevelBox.addItem(Level.FINE);
        logLevelBox.addItem(Level.ALL);

        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        gbc.horizontalFilled().setWeight(1.0,0.0)
        .setAnchor(GridBagConstraints.FIRST_LINE_START)

        .xSpanRem()
        .add(GUIToolkit.getPrefLabel("Project Directory"))
        .add(projectInfoDirPathField = new FileField(true,
                "Directory where project related information is kept"))

        .add(GUIToolkit.getPrefLabel("Screen Refresh Interval (secs)"))
        .add(refreshIntervalField)
        .add(GUIToolkit.getPrefLabel("Maximum Plot Points"))
        .add(maxNumPlotPointField)
        .add(GUIToolkit.getPrefLabel("Enable logging"))
        .add(logLevelBox)
        .resetWeight()
        .resetFill()
        .add(Box.createGlue());

        return panel;
    } // buildApplicOptionsPanel



    /**
     * Create panel with textual user interface buttons
     * @return JPanel
     */
    private JPanel buildButtonPanel() {

        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

        // Apply, OK and Cancel send their clicks to the shared handler; Help is built without it
        // and wired separately below, so the handler never sees its clicks.
        gbc.noneFilled().setWeight(0.0)
        .add(this.applyButton = GUIToolkit.getPrefButton(
                "Apply", "Apply changes",
                this.actionHandler))
                .add(Box.createHorizontalStrut(4))
                .add(this.okButton = GUIToolkit.getPrefButton(
                        "OK",
                        "Apply changes and close window",
                        this.actionHandler))
                        .add(Box.createHorizontalStrut(4))
                        .add(this.cancelButton = GUIToolkit.getPrefButton(
                                "Cancel",
                                "Close window without applying changes",
                                this.actionHandler))
                                .add(Box.createHorizontalStrut(4))
                                .add(this.helpButton = GUIToolkit.getPrefButton(
                                        "Help",
                                        "Open help window"));

        HTMLHelp.enableHelpOnButton(helpButton, "Configuring Application Options");

        return panel;

    } // buildButtonPanel



    /**
     * Update display
     */
    private void initialize() {

        // The stored path is wrapped in a File because the field works with File objects; the
        // other three fields take the stored values directly.
        this.projectInfoDirPathField.setFile(new File(ApplicOptions.
                getProjectInfoDirPath()));
        this.refreshIntervalField.setValue(ApplicOptions.getRefreshInterval());
        this.maxNumPlotPointField.setValue(ApplicOptions.getMaxNumPlotPoints());
        this.logLevelBox.setSelectedItem(ApplicOptions.getLogLevel());

    } // initialize






    /**
     * Apply update options to model.
     * @return <code>true</code> if no detected errors, <code>false</code>
     *         otherwise
     */
    private boolean apply() {

        // Pending edits in the editor panel are pushed first; if that throws, nothing from this
        // dialog is stored.
        try {

            // make sure edit element gets a chance to update itself
            EditorPanel.elementChanged();

        } catch (Exception e) {

            ErrorDialog.showErrorDialog(this, "Cannot update Application Options",
                    e);

            return false;

        }

        try {

            // apply project directory
            File projectInfoDir = this.projectInfoDirPathField.getFile();
            // An empty field yields null; substituting an empty relative path makes the exists()
            // check below fail, so a blank directory is reported with the permission message.
            if(projectInfoDir == null) {
                projectInfoDir = new File("");
            }

            if( !projectInfoDir.exists() || !projectInfoDir.canWrite()) {

                throw new Exception("Selected folder does not have write permissions enabled for the current user");
            }


            // Settings are stored one at a time as each passes its check, so a failure further
            // down leaves the earlier ones, starting with this directory, already applied.
            ApplicOptions.setProjectInfoDirectory(projectInfoDir);



            // check refresh interval value
            if (!this.refreshIntervalField.isEditValid()) {
                throw new Exception("Invalid value for refresh interval");
            }

            // A value that is not a Double, such as an Integer set programmatically, is rejected
            // here even if the text looks valid.
            Object nobj = this.refreshIntervalField.getValue();
            if(nobj == null || !(nobj instanceof Double)) {
                throw new Exception("Invalid value for refresh interval");
            }


            double refreshInterval = ((Double)nobj).doubleValue();



            // The formatter already bounds the value to 0 through 900; this check only rejects
            // negatives.
            if (refreshInterval < 0.0) {
                throw new Exception("Refresh interval must be greater than 0");
            }

            ApplicOptions.setRefreshInterval(refreshInterval);

            // check maximum plot points value
            if (!this.maxNumPlotPointField.isEditValid()) {
                throw new Exception("Invalid value for maximum plot points");
            }

            nobj = this.maxNumPlotPointField.getValue();
            if(nobj == null || !(nobj instanceof Integer)) {
                throw new Exception("Invalid value for maximum plot points");
            }

            int numPts = ((Integer)nobj).intValue();

            // Second guard beside the formatter's minimum of 1.
            if (numPts < 1) {

                throw new Exception("Maximum plot points must be greater than 0");

            }

            ApplicOptions.setMaxNumPlotPoints(numPts);

            // The level is stored first and then read back, so file logging and the start message
            // use exactly the stored level.
            ApplicOptions.setLogLevel((Level) this.logLevelBox.getSelectedItem());
            LoggingManager.enableFileLogging(ApplicOptions.getLogLevel(), RunPHM.getLogsFolder());
            Logger.getAnonymousLogger().log(ApplicOptions.getLogLevel(), "Started loggging...");

            // Success is reported only if the final editor-panel refresh also succeeds.
            return update();

        } catch (Throwable lastThrowable) {
            // Every failure above, the explicit Exceptions and any runtime error alike, is shown
            // in one dialog with its message, and nothing after the failing step is stored.
            ErrorDialog.showErrorDialog(this, "Unable to apply changes",  lastThrowable);

            return false;

        }

    } // apply

    /**
     * Update displays as a result of change
     * @return <code>true</code> successful update <code>false</code> otherwise
     */
    private boolean update() {

        // Failures here are swallowed and reported only through the false return value, which
        // exit() ignores.
        try {
            // make sure edit elements get a chance to update themselves
            EditorPanel.elementChanged();


            return true;

        } catch (Exception e) {

            return false;

        }



    }


    /**
     * Cleanly exit dialog.
     */
    private void exit() {

        // Runs on every way out, including Cancel, so the editor panel is refreshed even when
        // nothing was applied.
        setVisible(false);
        update();
        dispose();

    } // exit

    /**
     * Handles window and button events.
     */
    class ActionHandler extends WindowAdapter implements ActionListener{


        /**
         * User has closed window.
         * @param event WindowEvent
         */
        @Override
        public void windowClosing(WindowEvent event) {

            exit();

        } // window closing

        /**
         * User has clicked on a button.
         * @param e ActionEvent.
         */
        @Override
        public void actionPerformed(ActionEvent e) {

            Object source = e.getSource();

            // handle the event
            if (source == ApplicOptionDialog.this.applyButton) {

                // Apply leaves the dialog open whatever the outcome; any error has already been
                // shown by apply().
                apply();

            } else if (source == ApplicOptionDialog.this.okButton) {

                // OK closes only after a successful apply, so the user can correct a rejected
                // value without losing other edits.
                if (apply()) {

                    exit();

                }

            } else if (source == ApplicOptionDialog.this.cancelButton) {

                // Cancel exits without calling apply(), so field edits are discarded.
                exit();

            }

        } // actionPerformed

    } // ActionHandler

} // class ApplicOptionDialog
