package com.solralia.wizard.elapsedtimesig.gui;

import com.solralia.wizard.util.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Button bar with Back, Next and Cancel, all sending events to one shared listener. The listener
 * tells the buttons apart by their action commands, "Back", "Next" and "Cancel". A private focus
 * policy sets the order in which the keyboard moves focus between them.
 */
public class Navigation extends JPanel {

	JButton back = null;
	JButton next = null;
	JButton cancel = null;
	ActionListener actionListener = null;
	
	public Navigation(ActionListener actionListener, 
			Constants.COLOR_THEME theme) {
		
		this.actionListener=actionListener;

		back = new JButton("Back");
        next = new JButton("Next");
        cancel = new JButton("Cancel");
        
        // Commands are fixed here, so later changes to a button's text do not change what the
        // listener receives.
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
		
		this.setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
	}

	public void setBackEnabled(boolean enabled) {
		back.setEnabled(enabled);
	}
	
	public void setNextEnabled(boolean enabled) {
		next.setEnabled(enabled);
	}
	
	/**
	 * Changes only the text; the command stays "Next", so the listener must know for itself when
	 * this is the last step.
	 */
	public void setNextToFinish() {
		next.setText("Finish");
	}
	public void setFinishToNext() {
		next.setText("Next");
	}

	/**
	 * Focus starts on Next, with Cancel after it and Back after Cancel; Back is the last
	 * component.
	 */
	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy{
		
		public Component getComponentAfter(Container container, Component component) {
			// For example, Next is followed by Cancel, Cancel by Back, and Back by the container.
			return (component == back) ? container : (component == next) ? cancel : back;
		}
		
		public Component getComponentBefore(Container container, Component component) {
			// For example, Back is preceded by Cancel, Cancel by Next, and Next by the container.
			return (component == back) ? cancel : (component == cancel) ? next : container;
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
