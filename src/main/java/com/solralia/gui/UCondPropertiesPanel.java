/*
 * Shows a UCond read-only inside a single Properties tab: initComponents builds a two-column grid
 * of caption and value labels colored from the given theme, and setElement fills the value labels
 * and lays the panel out again. The rows are system confidence, minimum signal confidence and
 * associated component, with captions in column 0 and values in column 1.
 */
package com.solralia.gui;

import com.solralia.gui.utils.ProbabilityFormat;
import com.solralia.model.UCond;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Class that displays properties of a UCond object.
 */
@SuppressWarnings("serial")
public class UCondPropertiesPanel extends JTabbedPane {
    /**
     * Caption labels hold fixed text, while conf, sigConf and comp are rewritten on each
     * setElement.
     */
    JPanel propertiesPanel;
    JLabel confLabel;
    JLabel conf;
    JLabel sigConfLabel;
    JLabel sigConf;
    JLabel compLabel;
    JLabel comp;
    
    public UCondPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        setMinimumSize(new Dimension(206, 86));
    }

    /**
     * uCond must be non-null because populate reads it directly; validate lays the panel out again
     * so longer texts fit.
     */
    public void setElement(UCond uCond) {
        populate(uCond);
        validate();
    }

    /**
     * Method to initialize the components and layout.
     */
    private void initComponents(Constants.COLOR_THEME theme) {
        propertiesPanel = new JPanel();
        confLabel = new JLabel();
        conf = new JLabel();
        sigConfLabel = new JLabel();
        sigConf = new JLabel();
        compLabel = new JLabel();
        comp = new JLabel();
        // Every constraint uses weightx 1.0 and HORIZONTAL fill, so both columns share extra width
        // evenly; gridx picks the column and gridy the row.
        GridBagConstraints gbc = null;
        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);
        confLabel.setText("System Confidence");
        confLabel.setBackground(theme.panelBackGround);
        confLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
        		GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(confLabel, gbc);
        confLabel.setText("System Confidence");
        confLabel.setBackground(theme.panelBackGround);
        confLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
        		GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(confLabel, gbc);
        conf.setBackground(theme.panelBackGround);
        conf.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
        		GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(conf, gbc);
        sigConfLabel.setText("Min Signal Confidence");
        sigConfLabel.setBackground(theme.panelBackGround);
        sigConfLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
        		GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(sigConfLabel, gbc);
        sigConf.setBackground(theme.panelBackGround);
        sigConf.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
        		GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(sigConf, gbc);
        compLabel.setText("Associated Component");
        compLabel.setBackground(theme.panelBackGround);
        compLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
        		GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(compLabel, gbc);
        comp.setBackground(theme.panelBackGround);
        comp.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
        		GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(comp, gbc);
        // On a JTabbedPane, add(String, Component) uses the string as the tab title, giving one
        // tab named Properties.
        add("Properties", propertiesPanel);
    }

    /**
     * uCond must not be null. A UCond without a component shows "None".
     */
    private void populate(UCond uCond) {
        // Each confidence double is narrowed to float before formatting, so digits beyond float
        // precision never reach the label.
        comp.setText(uCond.getAssocComponent() == null ? "None" :
            uCond.getAssocComponent().getName());
        sigConf.setText(ProbabilityFormat.formatProbAsPercentage(
                new Double(uCond.getSigConfidence()).floatValue()));
        conf.setText(ProbabilityFormat.formatProbAsPercentage(
                new Double(uCond.getSysConfidence()).floatValue()));
    }

}
