package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Panel used to display properties of an observed degraded signal.
 * 
 */
public class ObsDegSigPropertiesPanel extends JTabbedPane {

    /**
     * Formats with default-locale grouping and no fraction digits, so a window size of 1500 shows
     * as "1,500" in a US locale.
     */
    static final NumberFormat WINDOW_SZ_FORMAT = NumberFormat.getIntegerInstance();
    private static final Logger log = Logger.getLogger(ObsDegSigPropertiesPanel.class.getName());
    //************************************
    //GUI Elements
    //************************************
    JPanel propertiesPanel;
    JLabel corrModelLabel;
    JLabel corrModelValLabel;
    JLabel sigLabel;
    JLabel sigValLabel;
    JCheckBox smoothingCheckBox;
    JLabel windowSizeLabel;
    JLabel windowSizeValLabel;

    /** Creates a <code>ObsDegSigPropertiesPanel</code> with the specified
     * color theme.
     * 
     * @param theme The color theme for this panel.
     */
    public ObsDegSigPropertiesPanel(Constants.COLOR_THEME theme) {
        // The components are built first so the minimum size applies to a filled tabbed pane.
        initComponents(theme);

        //Enforce a resonable minimum size:
        setMinimumSize(new Dimension(150, 100));
        //No maximum!
    }

    /**
     * Method to set the composite observed signal (this sets the panel properties).
     * 
     * @param os CompositeObservedSignal object
     */
    public void setElement(CompositeObservedSignal os) {
        //Populate the panel...
        populate(os);

        //Validate:
        validate();
    }

    //
    //Private helper methods
    //
    private void initComponents(Constants.COLOR_THEME theme) {

        //Setup local variables

        propertiesPanel = new JPanel();
        corrModelLabel = new JLabel();
        corrModelValLabel = new JLabel();
        sigLabel = new JLabel();
        sigValLabel = new JLabel();
        smoothingCheckBox = GUIToolkit.getPrefCheckBox("Smooth Observations", "Smooth Observed Signal Values");
        // Display only: the box mirrors the signal's smoothing flag and cannot change it.
        smoothingCheckBox.setEnabled(false);
        windowSizeLabel = new JLabel();
        windowSizeValLabel = new JLabel();

        //Setup grid bag layout panel

        propertiesPanel.setLayout(new GridBagLayout());

        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);
        GridBagConstraints gbc = null;

        //Model label...

        corrModelLabel.setText("Correlation Model");
        corrModelLabel.setBackground(theme.panelBackGroundDark);
        corrModelLabel.setForeground(theme.panelForeGround);
        // The rows stack in one column from 0 to 6, each with weightx 1 and horizontal fill. The
        // filler at row 7 takes all extra height, so the rows stay at the top.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, //At (0,0) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, //Top, horizontal fill...
                new Insets(1, 1, 1, 1), 0, 0); //Normal 1 px insets...
        propertiesPanel.add(corrModelLabel, gbc); //Add directly to panel

        //Model name...

        corrModelValLabel.setText("N/A");
        corrModelValLabel.setBackground(theme.panelBackGroundDark);
        corrModelValLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, //At (0,1) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, //Top, horizontal fill...
                new Insets(1, 1, 1, 1), 0, 0); //Normal 1 px insets...
        propertiesPanel.add(corrModelValLabel, gbc); //Add directly to panel

        //Smoothing...

        smoothingCheckBox.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, //At (0,2) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, //Top, horizontal fill...
                new Insets(1, 1, 1, 1), 0, 1); //1 px vertical padding...
        propertiesPanel.add(smoothingCheckBox, gbc);

        //Smoothing w/s label...

        windowSizeLabel.setText("Smoothing Window Size");
        windowSizeLabel.setBackground(theme.panelBackGroundDark);
        windowSizeLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, //At (0,3) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, //Top, horizontal fill...
                new Insets(1, 1, 1, 1), 0, 0); //Normal 1 px insets...
        propertiesPanel.add(windowSizeLabel, gbc);

        //Smoothing w/s value...

        windowSizeValLabel.setText("N/A");
        windowSizeValLabel.setBackground(theme.panelBackGroundDark);
        windowSizeValLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, //At (0,4) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, //Top, horizontal fill...
                new Insets(1, 1, 1, 1), 0, 0); //Normal 1 px insets...
        propertiesPanel.add(windowSizeValLabel, gbc); //Add directly to panel

        //Composite signal label...

        sigLabel.setText("Observed Signal");
        sigLabel.setBackground(theme.panelBackGroundDark);
        sigLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, //At (0,5) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, //Top, horizontal fill...
                new Insets(1, 1, 1, 1), 0, 5); //5 px vertical padding...
        propertiesPanel.add(sigLabel, gbc);

        //Composite signal name...

        sigValLabel.setText("N/A");
        sigValLabel.setBackground(theme.panelBackGroundDark);
        sigValLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, //At (0,6) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, //Top, horizontal fill...
                new Insets(1, 1, 1, 1), 0, 0); //Normal 1 px insets...
        propertiesPanel.add(sigValLabel, gbc); //Add directly to panel

        //Add in an empty panel...

        gbc = new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0, //At (0,7) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, //Maintain space...
                new Insets(1, 1, 1, 1), 0, 0); //Normal 1 px insets...
        // weighty 1 and BOTH fill let this empty panel absorb the remaining height.
        propertiesPanel.add(new JPanel(), gbc); //Add directly to panel

        //Add to tabbed pane

        add("Properties", propertiesPanel);
    }

    private void populate(CompositeObservedSignal os) {
        try {
            // Only the first signal is shown. An empty list throws here and ends in the catch,
            // which also clears the smoothing box and hides the window size row.
            Signal sig = (Signal) os.getSignals().get(0);
            // Shows N/A when the signal has no CorrelationModel ancestor.
            CorrelationModel cm = UserToolkit.getParent(CorrelationModel.class, sig);
            corrModelValLabel.setText(cm != null ? cm.getName() : "N/A");
            sigValLabel.setText(sig.getName());
            smoothingCheckBox.setSelected(os.isSmoothingEnabled());
            // When smoothing is off, both window size labels are hidden, and any old size text
            // stays behind them unseen.
            if (os.isSmoothingEnabled()) {
                windowSizeLabel.setVisible(true);
                windowSizeValLabel.setVisible(true);
                windowSizeValLabel.setText(WINDOW_SZ_FORMAT.format(os.getSmoothingWindowSize()));
            } else {
                windowSizeLabel.setVisible(false);
                windowSizeValLabel.setVisible(false);
            }
        } catch (Exception ex) {
            corrModelValLabel.setText("N/A");
            sigValLabel.setText("N/A");
            smoothingCheckBox.setSelected(false);
            windowSizeLabel.setVisible(false);
            windowSizeValLabel.setVisible(false);
            log.log(Level.SEVERE, "Bad Observed Deg Sig {0}",
                    UserToolkit.getDetailedErrorMessage(ex));
        }
    }
}
