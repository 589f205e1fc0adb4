/*
 * A themed row of Back, Next and Cancel buttons that sends every click to one caller-supplied
 * ActionListener, which tells the buttons apart by action command. The Next button can be
 * relabelled as "Start Correlation Analysis", "Stop Correlation Analysis" or "View Report" and
 * back to "Next", and each relabel also changes its command, so the listener must match whichever
 * command is current. A private focus policy cycles keyboard focus through the three buttons and
 * starts on Next.
 */
package com.solralia.wizard.correlationtool.gui;

import com.solralia.wizard.util.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class Navigation extends JPanel {
	
	JButton back = null; 
	JButton next = null;
	JButton cancel = null;
	ActionListener actionListener = null;

	/**
	 * The same listener is registered on all three buttons, and the theme supplies both the button
	 * colours and the darker panel colours.
	 */
	public 	Navigation(ActionListener actionListener, Constants.COLOR_THEME theme) {
		this.actionListener = actionListener;
		
		back = new JButton("Back");
		next = new JButton("Next");
		cancel = new JButton("Cancel");
		
		back.setActionCommand("Back");
		next.setActionCommand("Next");
		cancel.setActionCommand("Cancel");
		
		
		back.addActionListener(actionListener);
		next.addActionListener(actionListener);
		cancel.addActionListener(actionListener);
		
		back.setBackground(theme.componentBackGround);
		back.setForeground(theme.componentForeGround);
		next.setBackground(theme.componentBackGround);
		next.setForeground(theme.componentForeGround);
		cancel.setBackground(theme.componentBackGround);
		cancel.setForeground(theme.componentForeGround);
		
		setBackground(theme.panelBackGroundDark);
		setForeground(theme.panelForeGroundDark);
		
		GridBagConstraints gbc = null;
		setLayout(new GridBagLayout());
		
		// Each column has weightx 1.0, so spare width is split evenly across the three buttons;
		// the 50-pixel outer insets on Back's left and Cancel's right keep the row away from the
		// panel edges.
		gbc = new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(10,50,10,10), 0, 0);
		add(back, gbc);
		
		gbc = new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(10,10,10,10), 0, 0);
		add(next, gbc);
		
		gbc = new GridBagConstraints(2,0,1,1,1.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(10,10,10,50), 0, 0);
		add(cancel, gbc);
		
		setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
	}
	
	public void setBackEnabled(boolean value){
		back.setEnabled(value);
	}
	
	public void setNextEnabled(boolean value) {
		next.setEnabled(value);
	}
	
	public void setCancelEnabled(boolean value) {
		cancel.setEnabled(value);
	}
	
	/**
	 * Text and command change together because the listener sees only the command, so a click here
	 * arrives as "Start Correlation Analysis" rather than "Next".
	 */
	public void setNextToStart() {
		next.setText("Start Correlation Analysis");
		next.setActionCommand("Start Correlation Analysis");
	}
	
	public void setNextToStop() {
		next.setText("Stop Correlation Analysis");
		next.setActionCommand("Stop Correlation Analysis");
	}
	
	public void setNextToViewReport() {
		next.setText("View Report");
		next.setActionCommand("View Report");
	}
	
	/**
	 * Restores the label and command the constructor gave Next.
	 */
	public void setFinishToNext() {
		next.setText("Next");
		next.setActionCommand("Next");
	}
	
	/**
	 * Forward order is back→next→cancel→back and backward order is the reverse; any component that
	 * is not one of the three maps to back in both directions.
	 */
	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {
		public Component getComponentAfter(Container container, Component component) {
			return (component == back ? next : (component == next ? cancel : back));
		}
		
		 public Component getComponentBefore(Container container, Component component) {
		 	return (component == back ? cancel : (component == cancel ? next : back));
		 }
		 
		 /**
		  * Focus enters the row on Next, which is also the default, while Back counts as the last
		  * component.
		  */
		 public Component getFirstComponent(Container container) {
		 	return next;
		 }
		 
		 public Component getLastComponent(Container container) {
		 	return back;
		 }
		 
		 public Component getDefaultComponent(Container container) {
		 	return next;
		 }
	}

}
