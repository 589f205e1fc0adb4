/*
 * Provides the wizard's Back, Next and Cancel buttons in one row, all reporting to the single
 * ActionListener given to the constructor. The setNextTo methods and setCancelToStop change both
 * the caption and the action command of a button, so the listener tells the monitoring states
 * apart by command string; resetNext and restCancel bring back plain Next and Cancel. A private
 * focus policy fixes the Tab order among the three buttons.
 */
package com.solralia.wizard.olm.gui;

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

	public Navigation(ActionListener actionListener, Constants.COLOR_THEME theme) {
		super();

		this.actionListener = actionListener;

		back = new JButton("Back");
		next = new JButton("Next");
		cancel = new JButton("Cancel");

		// Commands start equal to the captions; the listener receives these strings, not button
		// references.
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

		this.setLayout(new GridBagLayout());

		// All three buttons share weightx 1.0 and so split extra width evenly; the 50-pixel insets
		// pad the outer ends of the row.
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(10, 50, 10, 10), 0, 0);
		add(back, gbc);

		gbc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0);
		add(next, gbc);

		gbc = new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 50), 0, 0);
		add(cancel, gbc);

		// set a tab order for the components on the navigation panel
		setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
	}

	public void setBackEnabled(boolean enabled) {
		back.setEnabled(enabled);
	}

	public void setNextEnabled(boolean enabled) {
		next.setEnabled(enabled);
	}

	public void setCancelEnabled(boolean enabled) {
		cancel.setEnabled(enabled);
	}
	
	public void setNextToStart() {
		next.setText("Start Monitoring");
		next.setActionCommand("Start Monitoring");
	}
	
	/**
	 * After this, a click on next delivers "Pause Monitoring" to the listener instead of "Next".
	 */
	public void setNextToPause() {
		next.setText("Pause Monitoring");
		next.setActionCommand("Pause Monitoring");
	}
	
	public void setNextToResume() {
		next.setText("Resume Monitoring");
		next.setActionCommand("Resume Monitoring");
	}
	
	public void setCancelToStop() {
		cancel.setText("Stop Monitoring");
		cancel.setActionCommand("Stop Monitoring");
	}
	
	public void restCancel() {
		cancel.setText("Cancel");
		cancel.setActionCommand("Cancel");
	}
	
	public void resetNext() {
		next.setText("Next");
		next.setActionCommand("Next");
	}
	
	/**
	 * Forward order runs next, cancel, back, and from back the policy returns the container
	 * itself; backward order runs back to cancel, cancel to next, and next to the container. Focus
	 * starts on next, which is both first and default, while back is last.
	 */
	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {
		public Component getComponentAfter(Container container, Component component) {
			return (component == back) ? container : (component == next) ? cancel
					: back;
		}

		public Component getComponentBefore(Container container, Component component) {
			return (component == back) ? cancel : (component == cancel) ? next
					: container;
		}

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
