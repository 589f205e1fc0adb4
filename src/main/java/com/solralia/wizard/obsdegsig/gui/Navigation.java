package com.solralia.wizard.obsdegsig.gui;

import com.solralia.wizard.util.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel with the Back, Next and Cancel buttons of the wizard.
 */
public class Navigation extends JPanel {

	/** The back button. */
	JButton back = null;

	/** The next button. */
	JButton next = null;

	/** The cancel button. */
	JButton cancel = null;

	/** The action listener. */
	ActionListener actionListener = null;

	/**
	 * Constructor for Navigation Panel.
	 * 
	 * @param actionListener
	 *            the action listener for navigation
	 * @param theme
	 *            the color theme
	 */
	public Navigation(ActionListener actionListener, Constants.COLOR_THEME theme) {
		// Order matters: the listener, action commands and colours are set on each button before
		// the buttons are added, and the focus policy is installed last.
		super();

		this.actionListener = actionListener;

		back = new JButton("Back");
		next = new JButton("Next");
		cancel = new JButton("Cancel");

		back.setActionCommand("Back");
		next.setActionCommand("Next");
		cancel.setActionCommand("Cancel");
		// All three buttons share one listener, which tells them apart only by the action command
		// set above.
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

		setFocusTraversalPolicy(new Navigation.NavigationFocusTraversalPolicy());
	}

	/**
	 * Sets the status of back.
	 * 
	 * @param status
	 *            the new status
	 */
	public void setBackEnabled(boolean status) {
		back.setEnabled(status);
	}

	/**
	 * Sets the status of next.
	 * 
	 * @param status
	 *            the new status
	 */
	public void setNextEnabled(boolean status) {
		next.setEnabled(status);
	}

	/**
	 * Text changes from next to finish.
	 */
	public void setNextToFinish() {
		// Only the label changes. The action command set in the constructor stays "Next", so a
		// click still reports "Next" and the listener must know from its own state that this is
		// the last step.
		next.setText("Finish");
	}

	/**
	 * Text changes from finish to next.
	 */
	public void setFinishToNext() {
		next.setText("Next");
	}

	/**
	 * Focus order of the navigation buttons.
	 */
	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {
		NavigationFocusTraversalPolicy() {
		}

		// Called when focus is given to component after com
		public Component getComponentAfter(Container con, Component com) {
			// Only the three buttons of this panel are recognised; any other component is treated
			// as if it were next.
			if (com == back)
				return con;
			else
			    if (com == next)
			    	return cancel;
			    else
			    	return back;
		}

		// Called when focus is given to component prior to com
		public Component getComponentBefore(Container con, Component com) {
			if (com == back)
				return cancel;
			else
			    if (com == cancel)
			    	return next;
			    else
			    	return con;
		}

		// Called to get the first component in the traversal cycle
		public Component getFirstComponent(Container con) {
			// Traversal starts on next, so it has focus first when the panel becomes active.
			return next;
		}

		// Called to get the last component in the traversal cycle
		public Component getLastComponent(Container con) {
			return back;
		}

		// Called when focus is explicitly set to container
		public Component getDefaultComponent(Container con) {
			// Next is also the default, so the forward step is the focused button.
			return next;
		}
	}
}
