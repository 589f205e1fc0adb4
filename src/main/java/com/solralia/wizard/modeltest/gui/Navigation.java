/*
 * Builds a bottom bar of three themed buttons, Back, Next and Cancel, and registers the caller's
 * single ActionListener on each of them, so that listener tells them apart by action command. The
 * relabeling methods change a button's text and its action command together, so the listener sees
 * the new command, such as Pause, Step, Start Testing or Stop Testing, as soon as the label
 * changes. A private focus policy sets keyboard traversal to start on Next and then go to Cancel
 * and Back, instead of following the left-to-right layout.
 */
package com.solralia.wizard.modeltest.gui;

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
	
	/**
	 * The setters and the focus policy compare against these three button references by identity.
	 */
	JButton back = null;
	JButton next = null;
	JButton cancel = null;
	/**
	 * Each button is registered with this listener once, in the constructor; relabeling later does
	 * not register it again.
	 */
	ActionListener actionListener = null;
	
	public Navigation(ActionListener actionListener, Constants.COLOR_THEME theme) {
		this.actionListener = actionListener;
		
		back = new JButton("Back");
		next = new JButton("Next");
		cancel = new JButton("Cancel");
		
		// Commands are set to match the labels, since the shared listener can distinguish the
		// buttons only by their command strings.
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
		
		this.setBackground(theme.panelBackGroundDark);
		this.setForeground(theme.panelForeGroundDark);
		
		GridBagConstraints gbc = null;
				
		setLayout(new GridBagLayout());
				
		//Back Button
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 50, 10, 10), 0, 0);
		// All three cells have weightx 1.0, so extra width is split evenly; the 50-pixel outer
		// insets on Back and Cancel pad the two ends of the bar.
		add(back, gbc);
		
		//Next Button
		gbc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 10, 10), 0, 0);
		add(next, gbc);
		
		//Cancel Button
		gbc = new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 10, 50), 0, 0);
		add(cancel, gbc);
		
		// Replaces the layout-order traversal with the fixed order defined in
		// NavigationFocusTraversalPolicy below.
		this.setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
	}
	
	public void setBackEnabled(boolean bool) {
		back.setEnabled(bool);
	}
	
	public void setNextEnabled(boolean bool) {
		next.setEnabled(bool);
	}
	
	public void setCancelEnabled(boolean bool) {
		cancel.setEnabled(bool);
	}
	
	/**
	 * Each relabeling method below rewrites both the text and the command; changing only the text
	 * would leave the listener receiving the old command.
	 */
	public void setBackToPause() {
		back.setText("Pause");
		back.setActionCommand("Pause");
	}
	
	public void setBackToStep() {
		back.setText("Step");
		back.setActionCommand("Step");
	}
	
	public void setStepToBack() {
		back.setText("Back");
		back.setActionCommand("Back");
	}
	
	public void setNextToStart() {
		next.setText("Start Testing");
		next.setActionCommand("Start Testing");
	}
	
	public void setNextToViewReport() {
		next.setText("View Report");
		next.setActionCommand("View Report");
	}
	
	public void setStartToResume() {
		next.setText("Resume Testing");
		next.setActionCommand("Resume Testing");
	}
	
	public void setCancelToStop() {
		cancel.setText("Stop Testing");
		cancel.setActionCommand("Stop Testing");
	}
	
	public void setStopToCancel() {
		cancel.setText("Cancel");
		cancel.setActionCommand("Cancel");
	}
	
	public void setResumeToNext() {
		next.setText("Next");
		next.setActionCommand("Next");
	}
	
	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {

		@Override
		public Component getComponentAfter(Container aContainer, Component aComponent) {
			// Forward order: Next goes to Cancel, and Cancel or any other component goes to Back;
			// from Back the container itself is returned.
			if(aComponent == back) {
				return aContainer;
			} else if(aComponent == next) {
				return cancel;
			} else {
				return back;
			}
			
		}

		@Override
		public Component getComponentBefore(Container aContainer, Component aComponent) {
			// Backward order: Back goes to Cancel, Cancel goes to Next, and anything else,
			// including Next, goes to the container.
			if(aComponent == back) {
				return cancel;
			} else if(aComponent == cancel) {
				return next;
			} else {
				return aContainer;
			}
		}

		@Override
		public Component getFirstComponent(Container aContainer) {
			// Next is both the first and the default component, so focus entering the panel lands
			// on it.
			return next;
		}

		@Override
		public Component getLastComponent(Container aContainer) {
			return back;
		}

		@Override
		public Component getDefaultComponent(Container aContainer) {
			return next;
		}

	}


}
