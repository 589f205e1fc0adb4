/*
 * Builds a row of Back, Next and Cancel buttons that all report to one ActionListener, and lets
 * the owner enable each button or relabel Next. The listener tells the buttons apart by action
 * command, so each relabel of Next also changes the command it sends to the same text. A private
 * focus policy fixes the keyboard order of the three buttons.
 */
package com.solralia.wizard.progtrain.gui;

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

/**
 * Prognostic Model Calibration local panel.
 * This panel contains back, next and cancel buttons and provides methods to manage them.
 * 
 */
public class Navigation extends JPanel {
	
	/**
	 * The buttons are created once in the constructor; afterwards only their enabled state and
	 * Next's text and command change.
	 */
	JButton back = null;
	JButton next  = null;
	JButton cancel  = null;
	ActionListener actionListener = null;
	
	/**
	 * Constructor.
	 */
	public Navigation(ActionListener actionListener, Constants.COLOR_THEME theme) {
		
		this.actionListener = actionListener;
		
		this.back = new JButton("Back");
		this.next = new JButton("Next");
		this.cancel = new JButton("Cancel");
		
		// The shared listener receives these strings through the event's action command, not the
		// labels, so changing a label alone would not change what the listener sees.
		this.back.setActionCommand("Back");
		this.next.setActionCommand("Next");
		this.cancel.setActionCommand("Cancel");
		
		this.back.addActionListener(actionListener);
		this.next.addActionListener(actionListener);
		this.cancel.addActionListener(actionListener);
		
		this.back.setBackground(theme.componentBackGround);
		this.back.setForeground(theme.componentForeGround);
		
		this.next.setBackground(theme.componentBackGround);
		this.next.setForeground(theme.componentForeGround);
		
		this.cancel.setBackground(theme.componentBackGround);
		this.cancel.setForeground(theme.componentForeGround);
		
		this.setBackground(theme.panelBackGroundDark);
		this.setForeground(theme.panelForeGroundDark);
		
		GridBagConstraints gbc = null;
		
		this.setLayout( new GridBagLayout() );
				
		// All three buttons share one row with equal horizontal weight, so extra width is split
		// evenly; the 50-pixel outer insets on Back and Cancel keep the row away from the panel
		// edges.
		gbc = new GridBagConstraints(0, 0, 1, 1, 1D, 0D, 
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 50, 10, 10), 0, 0);
		this.add(back, gbc);
		
		gbc= new GridBagConstraints(1, 0, 1, 1, 1D, 0D, 
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 10, 10), 0, 0);
		this.add(next, gbc);
		
		gbc= new GridBagConstraints(2, 0, 1, 1, 1D, 0D, 
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 10, 50), 0, 0);
		this.add(cancel, gbc);
		
		setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
	}
	
	public void setBackEnabled(boolean b) {
		this.back.setEnabled(b);
	}
	
	public void setNextEnabled(boolean b) {
		this.next.setEnabled(b);
	}
	
	public void setCancelEnabled(boolean b) {
		this.cancel.setEnabled(b);
	}
	
	/**
	 * Text and action command are set together, so after this call a click on the same button
	 * sends "Start Calibration" instead of "Next".
	 */
	public void setNextToStart() {
		this.next.setText("Start Calibration");
		this.next.setActionCommand("Start Calibration");
	}
	
	public void setNextToViewReport() {
		this.next.setText("View Report");
		this.next.setActionCommand("View Report");
	}
	
	public void setNextToStop() {
		this.next.setText("Stop Calibration");
		this.next.setActionCommand("Stop Calibration");
	}
	
	/**
	 * Restores both the label and the "Next" command, undoing any of the three relabels above.
	 */
	public void setFinishToNext() {
		this.next.setText("Next");
		this.next.setActionCommand("Next");
	}
	
	/**
	 * Focus traversal order of the navigation buttons
	 */
	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {

		/**
		 * Forward order: Next goes to Cancel, Cancel or any other component goes to Back, and Back
		 * returns the focus cycle root itself.
		 */
		public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
			return (aComponent == back ? focusCycleRoot
					: (aComponent == next ? cancel : back));
		}

		/**
		 * Backward order: Back goes to Cancel, Cancel goes to Next, and anything else returns the
		 * focus cycle root.
		 */
		public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
			return (aComponent == back ? cancel
					: (aComponent == cancel ? next : focusCycleRoot));
		}

		/**
		 * Focus enters the row on Next, which is also the default component, while Back is
		 * reported as the last one.
		 */
		public Component getFirstComponent(Container focusCycleRoot) {
			return next;
		}

		public Component getLastComponent(Container focusCycleRoot) {
			return back;
		}

		public Component getDefaultComponent(Container focusCycleRoot) {
			return next;
		}

	}
}
