/*
 * Wizard window with one swappable step panel in the centre and a Navigation bar at the bottom.
 * The constructor hands the event listener to Navigation as its button listener. setCurrent swaps
 * the step panel, and the remaining methods forward button state changes to the navigation bar.
 */
package com.solralia.wizard.preddegsig.gui;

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
 * This class represents basic frame of the PredDegSig wizard.
 */
public class PredDegSignalFrame extends JFrame {

  BorderLayout layout = new BorderLayout();
  Navigation navigationPanel = null;
  JPanel mainPanel = null;
  ActionListener actionListener = null;

  /**
   * The basic PredDegSig wizard frame.
   *
   * @param eventListener Event listener
   * @param winListener Window listener
   * @param theme Color theme
   */
  public PredDegSignalFrame(EventListener eventListener,
                            WindowListener winListener,
                            Constants.COLOR_THEME theme) {

    // The cast throws ClassCastException unless the given listener is an ActionListener.
    actionListener = (ActionListener) eventListener;
    layout = new BorderLayout();
    navigationPanel = new Navigation(actionListener, theme);
    mainPanel = new JPanel();
    this.setSize(520, 300);
    setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the window; on a 1920x1080 screen the 520x300 frame lands at (700, 390).
    this.setLocation((int) (screenSize.getWidth() - this.getWidth()) / 2,
                     (int) (screenSize.getHeight() - this.getHeight()) / 2);
    // Closing through the title bar does nothing by itself; winListener decides, and closeWizard
    // disposes the frame.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.setResizable(false);
    this.setTitle("Predicted Degradation Signal Creation Wizard");
    this.addWindowListener(winListener);
    this.getContentPane().setBackground(theme.panelBackGround);
    this.getContentPane().setForeground(theme.panelForeGround);
    mainPanel.setBackground(theme.panelBackGround);
    mainPanel.setForeground(theme.panelForeGround);
    this.getContentPane().add(navigationPanel, BorderLayout.SOUTH);
    this.getContentPane().add(mainPanel);
  }

  public void closeWizard() {

    this.dispose();
  }

  public JPanel getCurrent() {

    return mainPanel;
  }

  public void setCurrent(JPanel panel) {

    // The old panel is hidden. Adding the new one with no constraint puts it in the BorderLayout
    // centre, which replaces the old panel there while the old one stays in the content pane.
    mainPanel.setVisible(false);
    mainPanel = panel;
    mainPanel.setVisible(true);
    this.getContentPane().add(mainPanel);
    this.repaint();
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
