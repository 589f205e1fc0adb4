/*
 * Provides the wizard's fixed-size window, with a Navigation bar in the south of the content pane
 * and a swappable step panel in the centre. The caller supplies two listeners: one receives the
 * Navigation button events, and the window listener must handle closing, because the close box
 * does nothing by itself. Step panels come in through setCurrent, and the delegating setters
 * change the state of the navigation buttons.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.util.EventListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class FileConverterFrame extends JFrame {

    BorderLayout layout = new BorderLayout();
    Navigation navigationPanel = null;
    JPanel mainPanel = null;
    ActionListener actionListener = null;

    public FileConverterFrame(EventListener eventListener, WindowListener winListener, Constants.COLOR_THEME theme) {
        // The event listener must be an ActionListener, otherwise this cast throws
        // ClassCastException; the same listener is handed on to the Navigation buttons.
        actionListener = (ActionListener) eventListener;
        // Initialise attributes
        layout = new BorderLayout();
        navigationPanel = new Navigation(actionListener, theme);
        mainPanel = new JPanel();

        // Now adjust properties
        setSize(520, 300);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame: on a 1920x1080 screen the 520x300 frame lands at (700, 390). The cast
        // applies to the difference, then integer division truncates.
        setLocation((int) (screenSize.getWidth() - getWidth()) / 2,
                (int) (screenSize.getHeight() - getHeight()) / 2);

        // Closing is left to the window listener added below; without one the close box has no
        // effect.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setTitle("File Conversion Wizard");
        setIconImage(new ImageIcon(getClass().getResource("/com/solralia/images/phm.gif")).getImage());

        addWindowListener(winListener);

        //Apply theme colors
        this.getContentPane().setBackground(theme.panelBackGround);
        this.getContentPane().setForeground(theme.panelForeGround);
        mainPanel.setBackground(theme.panelBackGround);
        mainPanel.setForeground(theme.panelForeGround);

        //Add components to the content pane
        getContentPane().add(navigationPanel, BorderLayout.SOUTH);
        // Added without a constraint, the panel goes to the BorderLayout centre.
        getContentPane().add(mainPanel);
    }

    public void closeWizard() {
        this.dispose();
    }

    public JPanel getCurrent() {
        return mainPanel;
    }

    public void setCurrent(JPanel panel) {
        // Hiding the old panel keeps only the new one visible in the centre slot, which the add
        // call below hands over to it.
        mainPanel.setVisible(false);
        mainPanel = panel;
        mainPanel.setVisible(true);
        getContentPane().add(mainPanel);
        repaint();
    }

    public void setBackEnabled(boolean enabled) {
        navigationPanel.setBackEnabled(enabled);
    }

    public void setNextEnabled(boolean enabled) {
        navigationPanel.setNextEnabled(enabled);
    }

    public void setNextToConvert() {
        navigationPanel.setNextToConvert();
    }

    public void setNextToFinish() {
        navigationPanel.setNextToFinish();
    }

    public void setFinishToNext() {
        navigationPanel.setFinishToNext();
    }

    public void disableNavigation() {
        navigationPanel.setBackEnabled(false);
        navigationPanel.setNextEnabled(false);
    }

    public void enableNavigation() {
        navigationPanel.setBackEnabled(true);
        navigationPanel.setNextEnabled(true);
    }
}
