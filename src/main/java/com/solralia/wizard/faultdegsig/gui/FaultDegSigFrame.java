package com.solralia.wizard.faultdegsig.gui;

import com.solralia.model.RunPHM;
import com.solralia.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.util.EventListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Wizard frame UI.
 * Provides navigation via button clicks and a main panel sandwiched between. 
 */
public class FaultDegSigFrame extends JFrame {

    BorderLayout layout = new BorderLayout();
    Navigation navigationPanel = null;
    JPanel mainPanel = null;
    ActionListener actionListener = null;

    /**
     * Constructor.
     */
    public FaultDegSigFrame(EventListener eventListener, WindowListener winListener, Constants.COLOR_THEME theme) {

    	// eventListener must implement ActionListener, or this cast throws ClassCastException.
    	actionListener = (ActionListener) eventListener;
        layout = new BorderLayout();
        // build the components
        navigationPanel = new Navigation(actionListener, theme);
        mainPanel = new JPanel();

        setSize(520, 300);
        
        // Fault Degradation Signal Wizard custom icon:
        setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the frame; it relies on setSize above. A 1920x1080 screen gives (1920-520)/2 =
        // 700 and (1080-300)/2 = 390.
        setLocation( (int)((screenSize.getWidth() - (double)getWidth())/2), (int)((screenSize.getHeight() - (double)getHeight())/2));
        // Closing does nothing by itself; winListener must call closeWizard to dispose the frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setTitle("Fault Degradation Signal Creation Wizard");
        addWindowListener(winListener);

        getContentPane().setBackground(theme.panelBackGround);
    	getContentPane().setForeground(theme.panelForeGround);
    	mainPanel.setBackground(theme.panelBackGround);
      	mainPanel.setForeground(theme.panelForeGround);
    	
        getContentPane().add(navigationPanel, "South");
        // Added without a constraint, mainPanel lands in the content pane's BorderLayout CENTER,
        // above the navigation bar in SOUTH.
        getContentPane().add(mainPanel);
    }

    /**
     * Closes the wizard
     */
    public void closeWizard() {
        dispose();
    }

    /**
     * Returns the currently active content panel.
     */
    public JPanel getCurrent() {
        return mainPanel;
    }

    /**
     * Sets a new active panel.
     */
    public void setCurrent(JPanel panel) {
        // The old panel is removed from the content pane so it no longer paints.
        // The new one takes the CENTER slot.
        getContentPane().remove(mainPanel);
        mainPanel = panel;
        getContentPane().add(mainPanel);
        getContentPane().validate();
        repaint();
    }

    /**
     * Controls the Back button
     */
    public void setBackEnabled(boolean enabled) {
        navigationPanel.setBackEnabled(enabled);
    }

    /**
     * Controls the Next button
     */
    public void setNextEnabled(boolean enabled) {
        navigationPanel.setNextEnabled(enabled);
    }

    /**
     * Changes the Next button to Finish
     */
    public void setNextToFinish() {
        navigationPanel.setNextToFinish();
    }

    /**
     * Changes the Finish button to Next
     */
    public void setFinishToNext() {
        navigationPanel.setFinishToNext();
    }
}
