package com.solralia.wizard.stattool.gui;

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
 * This class implements the navigation buttons in the statistical analysis wizard.
 * The buttons that are implemented are "Back", "Next", "Cancel".
 */
@SuppressWarnings("serial")
public class Navigation extends JPanel {
	
	// control buttons
	JButton back = null;
	JButton next = null; // this button is also used for Start, Stop and View Report
	JButton cancel = null;
	ActionListener actionListener = null;
	
	/**
	 * Every button reports its action command to this listener. The controller matches those
	 * strings case-insensitively, so the literals here and in the setNextTo methods must stay in
	 * step with its checks.
	 */
	public Navigation(ActionListener actionListener, Constants.COLOR_THEME theme){
		this.actionListener = actionListener;
		
		// create new buttons
		back = new JButton("Back");
		next = new JButton("Next");
		cancel = new JButton("Cancel");
		
		// Set action commands for each button.
		back.setActionCommand("Back");
		next.setActionCommand("Next");  
		cancel.setActionCommand("Cancel");
		
		// associate button press actions with action performed listener
		back.addActionListener(actionListener);
		next.addActionListener(actionListener);
		cancel.addActionListener(actionListener);
		
		// set theme colors
		back.setBackground(theme.componentBackGround);
		back.setForeground(theme.componentForeGround);
		next.setBackground(theme.componentBackGround);
		next.setForeground(theme.componentForeGround);
		cancel.setBackground(theme.componentBackGround);
		cancel.setForeground(theme.componentForeGround);
		this.setBackground(theme.panelBackGroundDark);
		this.setForeground(theme.panelForeGroundDark);
		
		// set layout
		GridBagConstraints gbc = null;
		
		setLayout(new GridBagLayout());
		
		// All three columns have weightx 1.0, so extra width is shared evenly. The 50-pixel outer
		// insets pad left of Back and right of Cancel.
		gbc=new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,
				new Insets(10,50,10,10),0,0);
		add(back,gbc);
		
		gbc=new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL, 
				new Insets(10,10,10,10),0,0);
		add(next,gbc);
		
		gbc= new GridBagConstraints(2,0,1,1,1.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,
				new Insets(10, 10, 10, 50),0,0);
		add(cancel,gbc);
		
		// custom focus order among the navigation buttons
		setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
		
	}
	
    /**
    *
    * Sets the focus traversal policy for the Navigation panel.
    */
   private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {

       /**
        * Default gets transfer from cancel to back
        */
       @Override
	public Component getComponentAfter(Container container, Component component) {
           Component result = null;
           if (component == back)
			result = container;
           else if (component == next)
               result = cancel;
           else
               result = back;
           return result;
       }

       /**
        * Default gets transfer from back to cancel
        */
       @Override
	public Component getComponentBefore(Container container,
                                           Component component) {
           Component result = null;
           if (component == back)
               result = cancel;
           else if (component==cancel)
               result = next;
           else
               result = container;
           return result;
       }

       /**
        * Default gets focus to next
        */
       @Override
	public Component getFirstComponent(Container container) {
           // Focus enters the panel on Next rather than on Back.
           return next; //start at "next"
       }

       /**
        * Default gets focus to back.
        */
       @Override
	public Component getLastComponent(Container container) {
           return back;
       }

       /**
        * Default gets focus to next.
        */
       @Override
	public Component getDefaultComponent(Container container) {
           return next;
       }
   }
	
	
	
	public void setBackEnabled(boolean enabled){
		back.setEnabled(enabled);
	}

	public void setNextEnabled(boolean enabled){
		next.setEnabled(enabled);
	}
	
	public void setCancelEnabled(boolean enabled){
		cancel.setEnabled(enabled);
	}
	
	/**
	 * Text and command change together. The controller acts on the command, so changing only the
	 * label would not change what the button does.
	 */
	public void setNextToStart(){
		next.setText("Start Statistical Analysis");
		next.setActionCommand("Start Statistical Analysis");
	}
	
	public void setNextToStop(){
		next.setText("Stop Statistical Analysis");
		next.setActionCommand("Stop Statistical Analysis");
	}

	public void setNextToViewReport() {
		next.setText("View Report");
		next.setActionCommand("View Report");
	}

	/**
	 * Restores the plain Next command after the Start label is no longer needed.
	 */
	public void setFinishToNext() {
		next.setText("Next");
		next.setActionCommand("Next");
	}
}
