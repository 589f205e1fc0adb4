/*
 * Hosts the elapsed time signal wizard in a fixed-size, centered window, with a Navigation button
 * bar at the bottom and a swappable step panel in the center. Button clicks go to the listener
 * passed in, which must be an ActionListener. Closing the window does nothing by itself, so the
 * supplied WindowListener decides what happens. A controller shows each step through setCurrent
 * and changes the buttons through the delegating methods.
 */
package com.solralia.wizard.elapsedtimesig.gui;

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

public class ElapsedTimeSignalFrame extends JFrame {

  // instance variables //
  
  BorderLayout layout = new BorderLayout();
  Navigation navigationPanel = null;
  JPanel mainPanel = null;
  ActionListener actionListener = null;
 
  public ElapsedTimeSignalFrame(EventListener eventListener, 
		  WindowListener winListenr,
		  Constants.COLOR_THEME theme) {

	// The cast fails with ClassCastException if the listener is not an ActionListener.
	this.actionListener = (ActionListener)eventListener;
    layout = new BorderLayout();
    navigationPanel = new Navigation(actionListener, theme);
    mainPanel = new JPanel();
    // init frame
    setSize(520,300);
    setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Size is set first because centering uses the frame's width; for example, a 1920x1080 screen
    // and a 520x300 frame give the location (700, 390).
    this.setLocation( (int)( (screenSize.getWidth() - this.getWidth()) / 2), (int)( (screenSize.getHeight() - this.getHeight()) / 2));
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE );
    setResizable(false);
    setTitle("Elapsed Time Signal Creation Wizard");    
    addWindowListener(winListenr);
    getContentPane().setBackground(theme.panelBackGround);
    getContentPane().setForeground(theme.panelForeGround);    
    mainPanel.setBackground(theme.panelBackGround);
    mainPanel.setForeground(theme.panelForeGround);
    getContentPane().add(navigationPanel, "South");
    // With no constraint, the panel goes into the center of the content pane's BorderLayout.
    getContentPane().add(mainPanel);
  }

  public void closeWizard() {
	  dispose();
  }

  public JPanel getCurrent() {
	  return mainPanel;
  }

  
  /**
   * Hides the old panel and adds the new one to the center, which takes the center slot from the
   * old panel.
   */
  public void setCurrent(JPanel panel) {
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
  
  public void setNextToFinish() {
    navigationPanel.setNextToFinish();
  }
  public void setFinishToNext() {
    navigationPanel.setFinishToNext();
  }
}
