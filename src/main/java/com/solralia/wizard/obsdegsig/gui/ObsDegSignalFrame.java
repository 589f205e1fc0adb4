/*
 * Builds a fixed-size, screen-centered wizard window with a navigation bar at the bottom and one
 * swappable page panel in the center. The constructor hands the given listener and theme to the
 * navigation bar, so button clicks go straight to that listener. The frame itself only swaps pages
 * through setCurrent and forwards enable and label changes to the bar. Closing from the title bar
 * is left to the supplied window listener.
 */
package com.solralia.wizard.obsdegsig.gui;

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
 * Observed Degradation Signal Wizard frame.
 */
public class ObsDegSignalFrame extends JFrame  {

	BorderLayout layout = new BorderLayout();
	
	/**
	 * Created in the constructor and used by every navigation setter below, so those setters
	 * assume construction has finished.
	 */
	Navigation navigationPanel = null;
	JPanel mainPanel = null;

	ActionListener actionListener = null;


	public ObsDegSignalFrame(EventListener actionListener, WindowListener windowListener, final Constants.COLOR_THEME theme)
	{
		// The listener must really be an ActionListener, or this cast throws ClassCastException
		// before any widget is built.
		this.actionListener = (ActionListener)actionListener;

		layout = new BorderLayout();
		
		navigationPanel = new Navigation(this.actionListener, theme);
		mainPanel = new JPanel();
		
		this.setSize(520, 300);
		this.setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The difference is cast to int before halving. For a 1920x1080 screen and this 520x300
		// frame, the window goes to (700, 390).
		this.setLocation((int)(screenSize.getWidth() - this.getWidth()) / 2, (int)(screenSize.getHeight() - this.getHeight()) / 2);
		
		// The title-bar close button does nothing by itself, so the window listener added below
		// must call closeWizard or dispose for the window to close.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.setResizable(false);
		this.setTitle("Observed Degradation Signal Creation Wizard");
		this.addWindowListener(windowListener);
		
		this.getContentPane().setBackground(theme.panelBackGround);
		this.getContentPane().setForeground(theme.panelForeGround);
		
		this.mainPanel.setBackground(theme.panelBackGround);
		this.mainPanel.setForeground(theme.panelForeGround);
		
		// With no constraint, the main panel goes to the BorderLayout center, above the navigation
		// bar.
		this.getContentPane().add(navigationPanel, BorderLayout.SOUTH);
		this.getContentPane().add(this.mainPanel);
	}


	public void closeWizard()
	{
		dispose();
	}


	public JPanel getCurrent()
	{
		return mainPanel;
	}


	/**
	 * The previous panel is hidden before the swap so that only the new page shows.
	 */
	public void setCurrent(JPanel root)
	{	
		mainPanel.setVisible(false);

		mainPanel = root;
		mainPanel.setVisible(true);

		// Adding with no constraint puts the new page in the center region.
		this.getContentPane().add(mainPanel);

		repaint();
	}


	public void setBackEnabled(boolean b)
	{
		navigationPanel.setBackEnabled(b);
	}


	public void setNextEnabled(boolean b)
	{
		navigationPanel.setNextEnabled(b);
	}
	
	
	public void setNextToFinish()
	{
		navigationPanel.setNextToFinish();
	}
	
	
	public void setFinishToNext()
	{
		navigationPanel.setFinishToNext();
	}
}
