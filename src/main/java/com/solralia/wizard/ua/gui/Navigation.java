/*
 * Builds the wizard's bottom button bar with Back, Next and Cancel, each sending its action
 * command to one shared ActionListener. The Next button is reused for later actions by changing
 * both its text and its action command, so the listener tells Start, Stop, View Report and Next
 * apart by the command string alone. Colours come from the given theme, and a private focus
 * traversal policy sets how focus moves among the three buttons.
 */
package com.solralia.wizard.ua.gui;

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

	this.setBackground(theme.panelBackGroundDark);
	this.setForeground(theme.panelForeGroundDark);

	GridBagConstraints gbc = null;

	this.setLayout(new GridBagLayout());

	// One row of three equally weighted cells; the 50-pixel outer insets on Back's left and
	// Cancel's right pad the row from the panel edges.
	gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 50, 10, 10), 0, 0);
	this.add(back, gbc);
	gbc = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0);
	this.add(next, gbc);
	gbc = new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 50), 0, 0);
	this.add(cancel, gbc);

	this.setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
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

    /**
     * The command must match the string the listener compares against, ignoring case.
     */
    public void setNextToStart() {
	next.setText("Start Uncertainty Analysis");
	next.setActionCommand("Start Uncertainty Analysis");
    }

    public void setNextToStop() {
	next.setText("Stop Uncertainty Analysis");
	next.setActionCommand("Stop Uncertainty Analysis");
    }

    public void setNextToViewReport() {
	next.setText("View Report");
	next.setActionCommand("View Report");
    }

    /**
     * Restores the plain Next label and command when leaving the analysis step.
     */
    public void setFinishToNext() {
	next.setText("Next");
	next.setActionCommand("Next");
    }

    /**
     * Forward focus goes from next to cancel and from cancel to back, while from back it returns
     * the container; backward goes from back to cancel and from cancel to next. Focus enters at
     * next, which is also the default.
     */
    private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {

	@Override
	public Component getComponentAfter(Container aContainer, Component aComponent) {

	    return (aComponent == back ? aContainer : aComponent == next ? cancel : back);
	}

	@Override
	public Component getComponentBefore(Container aContainer, Component aComponent) {
	    return (aComponent == back ? cancel : aComponent == cancel ? next : aContainer);
	}

	@Override
	public Component getFirstComponent(Container aContainer) {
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
