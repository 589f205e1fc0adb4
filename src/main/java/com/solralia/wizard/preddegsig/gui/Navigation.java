/*
 * Builds the wizard's bottom bar of Back, Next and Cancel buttons. Each button sends its own fixed
 * action command to the single listener passed in, so the caller tells them apart by command
 * rather than by button. Callers enable or disable Back and Next and swap Next's label between
 * Next and Finish as the steps change, and a private focus policy decides the keyboard focus
 * order.
 */
package com.solralia.wizard.preddegsig.gui;

import com.solralia.wizard.util.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class Navigation extends JPanel {
	JButton back = null ;
	JButton next = null ;
	JButton cancel = null ;
	
	ActionListener actionListener = null ;
	
	public Navigation(ActionListener actionListener, Constants.COLOR_THEME theme) {
		this.actionListener = actionListener ;
		
		back = new JButton("Back") ;
		next = new JButton("Next") ;
		cancel = new JButton("Cancel") ;
		
		// Assign commands
		back.setActionCommand("Back") ;
		// The command is set explicitly, so the listener still receives "Next" after
		// setNextToFinish relabels the button to Finish.
		next.setActionCommand("Next") ;
		cancel.setActionCommand("Cancel") ;
				
		// Assign listeners
		back.addActionListener(actionListener) ;
		next.addActionListener(actionListener) ;
		cancel.addActionListener(actionListener) ;
		
		// Set the look and feel for the buttons
		back.setBackground(theme.componentBackGround);
		back.setForeground(theme.componentForeGround);
		next.setBackground(theme.componentBackGround);
		next.setForeground(theme.componentForeGround);
		cancel.setBackground(theme.componentBackGround);
		cancel.setForeground(theme.componentForeGround);
		// The bar itself takes the dark panel colours, while the buttons take the component
		// colours.
		this.setBackground(theme.panelBackGroundDark);
		this.setForeground(theme.panelForeGroundDark);
		
		// Add the components
		add(back) ;
		add(next) ;
		add(cancel) ;
		
		// Set the new focus traversal policy
		setFocusTraversalPolicy(new NavigationFocusTraversalPolicy()) ;
	}
	
	public void setBackEnabled( boolean enabled ) {
		back.setEnabled(enabled) ;
	}
	
	public void setNextEnabled( boolean enabled ) {
		next.setEnabled(enabled) ;
	}
	
	/**
	 * Changes only the visible label; the action command stays "Next", so Finish is handled by the
	 * same listener branch.
	 */
	public void setNextToFinish( ) {
		next.setText("Finish");
	}
	
	public void setFinishToNext( ) {
		next.setText("Next");
	}
	
	/**
	 * Forward focus starts at Next (both first and default), goes to Cancel, then Back, and from
	 * Back returns the container itself; backward runs Back to Cancel to Next.
	 */
	private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {
		
		public Component getComponentAfter( Container aContainer, Component aComponent ) {

			Component afterComp = null ;

			if( aComponent == back ) {
				afterComp = aContainer ;
			} else if( aComponent == next ) {
				afterComp = cancel ;
			} else {
				afterComp = back ;
			}

			return afterComp ;
		}
		
		public Component getComponentBefore( Container aContainer, Component aComponent ) {
			
			Component beforeComp = null ;
			
			if( aComponent == back ) {
				beforeComp = cancel ;
			} else if( aComponent == cancel ) {
				beforeComp = next ;
			} else {
				// Reached for Next and any other component, which all step backward to the
				// container.
				beforeComp = aContainer ;
			}
			
			return beforeComp ;
		}
		
		public Component getFirstComponent( Container aContainer ) {
			return next ;
		}
		
		public Component getLastComponent( Container aContainer ) {
			return back ;
		}
		
		public Component getDefaultComponent( Container aContainer ) {
			return next ;
		}
	}
	
}
