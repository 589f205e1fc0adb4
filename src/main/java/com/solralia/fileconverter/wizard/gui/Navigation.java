/*
 * Provides the wizard's bottom strip of Back, Next and Cancel buttons, all reporting to one
 * ActionListener supplied by the caller. The listener tells the buttons apart by action command.
 * The set methods switch the Next button's label and command between Next, Convert and Finish. A
 * private focus policy orders the buttons for keyboard traversal.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.wizard.util.Constants;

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

	public void setBackEnabled(boolean isBackEnabled) {

		this.back.setEnabled(isBackEnabled);

	}

	public void setNextEnabled(boolean isNextEnabled) {

		this.next.setEnabled(isNextEnabled);

	}

	/**
	 * Label and command change together, so the shared listener receives Convert instead of Next.
	 */
	public void setNextToConvert() {

		this.next.setText("Convert");
		this.next.setActionCommand("Convert");

	}

	public void setNextToFinish() {

		this.next.setText("Finish");
		this.next.setActionCommand("Finish");

	}

	/**
	 * Restores the Next button's initial label and command after setNextToConvert or
	 * setNextToFinish.
	 */
	public void setFinishToNext() {

		this.next.setText("Next");
		this.next.setActionCommand("Next");

	}

	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {

		/**
		 * The forward order is Next to Cancel, Cancel to Back, then out to the container. Any
		 * component other than Back or Next, Cancel included, goes to Back.
		 */
		public Component getComponentAfter(Container container, Component component) {

			return (component == back ? container : (component == next ? cancel : back));
		}

		public Component getComponentBefore(Container container, Component component) {

			// Mirrors the forward order: Back goes to Cancel and Cancel to Next. Anything else,
			// such as Next, goes to the container.
			return (component == back ? cancel : (component == cancel ? next : container));
		}

		/**
		 * Next counts as first and default and Back as last, matching the forward order.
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
