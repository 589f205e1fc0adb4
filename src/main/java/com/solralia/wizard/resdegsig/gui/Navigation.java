/*
 * Builds a themed bar of Back, Next and Cancel buttons that all report clicks to one shared
 * ActionListener, which tells them apart by action command. The wizard enables or disables Back
 * and Next as the user moves through its steps, and it swaps the Next label between Next and
 * Finish. A nested focus policy fixes which button keyboard focus starts on and visits next.
 */
package com.solralia.wizard.resdegsig.gui;

import com.solralia.wizard.util.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class Navigation extends JPanel {

	JButton back = null;
	JButton next = null;
	JButton cancel = null;
	ActionListener actionListener = null;

	public Navigation(ActionListener actionListener, Constants.COLOR_THEME theme) {
		this.actionListener = actionListener;

		back = new JButton("Back");
		next = new JButton("Next");
		cancel = new JButton("Cancel");

		// Commands are set explicitly, so they stay fixed when a button's text changes; after
		// setNextToFinish the listener still receives "Next".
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

		add(back);
		add(next);
		add(cancel);

		setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
	}

	public void setBackEnabled(boolean enabled) {
		back.setEnabled(enabled);
	}

	public void setNextEnabled(boolean enabled) {
		next.setEnabled(enabled);
	}

	/**
	 * Changes only the visible label, so the listener cannot tell Finish from Next;
	 * setFinishToNext restores the label.
	 */
	public void setNextToFinish() {
		next.setText("Finish");
	}

	public void setFinishToNext() {
		next.setText("Next");
	}

	private class NavigationFocusTraversalPolicy extends
			FocusTraversalPolicy {
		/**
		 * Forward order goes from Next to Cancel to Back, and from Back to the container itself;
		 * any component other than Back or Next, Cancel included, maps to Back.
		 */
		public Component getComponentAfter(Container container,
				Component component) {
			return component == back ? container
					: component == next ? cancel : back;
		}

		public Component getComponentBefore(Container container,
				Component component) {
			// Backward order goes from Back to Cancel to Next; any other component, Next included,
			// maps to the container.
			return component == back ? cancel
					: component == cancel ? next : container;
		}

		/**
		 * Next is both the first and the default component, so focus entering the bar lands on it,
		 * while Back is reported as last.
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
