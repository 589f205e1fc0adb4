/*
 * Provides the Back, Next and Cancel bar shared by the wizard steps. Every button reports to the
 * one ActionListener passed in, which tells them apart by their action commands. Callers enable or
 * disable Back and Next per step and can relabel Next as Finish for the last step. A custom focus
 * traversal policy sets the keyboard order among the three buttons.
 */
package com.solralia.wizard.faultdegsig.gui;

import com.solralia.wizard.util.Constants.COLOR_THEME;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class Navigation extends JPanel {

	/**
	 * Forward focus goes Next to Cancel to Back to the container itself; backward goes Back to
	 * Cancel to Next, and any other component goes to the container. Next is both the first and
	 * the default component, and Back is the last.
	 */
	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {

		@Override
		public Component getComponentAfter(Container container, Component component) {
			Component comp;			

			if(component == back) {
				comp = container;
			} else if(component == next) {
				comp = cancel;
			} else {
				comp = back;
			}
				
			return comp;
		}

		@Override
		public Component getComponentBefore(Container container, Component component) {
			Component comp;
			
			if(component == back) {
				comp = cancel;
			} else if(component == cancel) {
				comp = next;
			} else {
				comp = container;
			}
			
			return comp;
		}

		@Override
		public Component getFirstComponent(Container container) {
			return next;
		}

		@Override
		public Component getLastComponent(Container container) {
			return back;
		}

		@Override
		public Component getDefaultComponent(Container container) {
			return next;
		}

	};

	JButton	back	= null;
	JButton	next	= null;
	JButton	cancel	= null;
	ActionListener	actionListener	= null;

	public Navigation(ActionListener actionListener, COLOR_THEME theme) {
		super();
		this.actionListener = actionListener;
		back = new JButton("Back");
		next = new JButton("Next");
		cancel = new JButton("Cancel");
		// Fixed commands let the listener branch on "Next" even after setNextToFinish changes the
		// label to Finish.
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

		add(back);
		add(next);
		add(cancel);

		this.setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
	}
	
	public void setBackEnabled(boolean backEnabled) {
		back.setEnabled(backEnabled);
	}

	public void setNextEnabled(boolean nextEnabled) {
		next.setEnabled(nextEnabled);
	}
	
	/**
	 * Only the label changes; the action command stays "Next", so the listener sees the same event
	 * either way.
	 */
	public void setNextToFinish() {
		next.setText("Finish");
	}
	
	public void setFinishToNext() {
		next.setText("Next");
	}

}
