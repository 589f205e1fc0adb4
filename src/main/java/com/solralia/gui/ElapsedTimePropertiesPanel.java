/*
 * Shows, read-only, the unit and the service start time of an ElapsedTimeSignal in a single
 * "Properties" tab. The constructor builds the labels once in the given colour theme, and each
 * setElement call rewrites their text through populate and then revalidates. The start time is
 * formatted with the GMT date format named in the settings of the Project that holds the signal,
 * and the raw value is shown when no formatter can be built.
 */
package com.solralia.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.Project;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Panel for editing the properties of an Elapsed Time Signal.
 */
public class ElapsedTimePropertiesPanel extends JTabbedPane {

    /**
     * Created in initComponents; only the two value labels change after that, and only through
     * populate.
     */
    JPanel propertiesPanel;
    JLabel timeUnitLabel;
    JLabel timeUnitValLabel;
    JLabel startTimeLabel;
    JLabel startTimeValLabel;

    /**
     * Creates the properties panel.
     *
     * @param theme the color theme to use
     */
    public ElapsedTimePropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        // The minimum size of 150 by 100 stops a surrounding split or layout from shrinking the
        // tab below a readable size.
        setMinimumSize(new Dimension(150, 100));
    }

    /**
     * es must not be null, since populate calls getUnit on it first; validate then lays out the
     * labels again for their new text widths.
     */
    public void setElement(ElapsedTimeSignal es) {
        populate(es);
        validate();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents(Constants.COLOR_THEME theme) {

        propertiesPanel = new javax.swing.JPanel();
        timeUnitLabel = new javax.swing.JLabel();
        timeUnitValLabel = new javax.swing.JLabel();
        startTimeLabel = new javax.swing.JLabel();
        startTimeValLabel = new javax.swing.JLabel();

        // All four labels sit in column 0, rows 0 to 3, with horizontal weight 1.0 so they stretch
        // to the panel width.
        propertiesPanel.setLayout(new java.awt.GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        timeUnitLabel.setText("Elapsed Time Units");
        timeUnitLabel.setBackground(theme.panelBackGroundDark);
        timeUnitLabel.setForeground(theme.panelForeGround);
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(timeUnitLabel, gridBagConstraints);
        timeUnitValLabel.setText("N/A");
        timeUnitValLabel.setBackground(theme.panelBackGroundDark);
        timeUnitValLabel.setForeground(theme.panelForeGround);
        gridBagConstraints = new java.awt.GridBagConstraints(
                0, 1, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(timeUnitValLabel, gridBagConstraints);
        startTimeLabel.setText("Service Start Time");
        startTimeLabel.setBackground(theme.panelBackGroundDark);
        startTimeLabel.setForeground(theme.panelForeGround);
        // The ipady of 5 adds five pixels of internal height to the start time caption, which
        // separates it from the unit value above.
        gridBagConstraints = new java.awt.GridBagConstraints(
                0, 2, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(1, 1, 1, 1), 0, 5);
        propertiesPanel.add(startTimeLabel, gridBagConstraints);
        startTimeValLabel.setText("N/A");
        startTimeValLabel.setBackground(theme.panelBackGroundDark);
        startTimeValLabel.setForeground(theme.panelForeGround);
        gridBagConstraints = new java.awt.GridBagConstraints(
                0, 3, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(startTimeValLabel, gridBagConstraints);
        // The empty filler in row 4 has weighty 1.0 and takes all spare vertical space, which
        // keeps the labels packed at the top.
        gridBagConstraints = new java.awt.GridBagConstraints(
                0, 4, 1, 1, 1.0, 1.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.BOTH, new java.awt.Insets(1, 1, 1,
                1), 0, 0);
        propertiesPanel.add(new JPanel(), gridBagConstraints);

        add("Properties", propertiesPanel);

    }

    private void populate(ElapsedTimeSignal es) {
        timeUnitValLabel.setText(es.getUnit());

        //Check time provided with time format
        Project mdl = UserToolkit.getParent(Project.class, es);
        // When the signal has no Project ancestor, the start time label is not touched and keeps
        // its earlier text, which is "N/A" before the first call.
        if (mdl != null) {
            try {
                // A formatter is built on every call, so a change to the project's date format
                // shows up the next time an element is set.
                EncodingFormatter tFormatter = EncodingFormatter.newInstance(
                        mdl.getProjectSettings().getGMTDateFormatName());
                startTimeValLabel.setText(tFormatter.format(
                        es.getServiceStartTime()));
            } catch (Exception ex) {
                //No usable formatter for time, display raw start time value
                startTimeValLabel.setText(es.getServiceStartTime() + " GMT Time");
            }
        }
    }
}
