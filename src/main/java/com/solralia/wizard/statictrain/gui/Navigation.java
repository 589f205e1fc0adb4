package com.solralia.wizard.statictrain.gui;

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
 * Navigation panel created for wizards. This panel has 3 buttons:
 * "Back" takes back to the last calibration step
 * "Next" takes to the next calibration step
 * "Cancel" exits out of calibration wizard
 * 
 */

public class Navigation extends JPanel
  {
  JButton back = null;
  JButton next = null;
  JButton cancel = null;
  
  ActionListener actionListener = null;
  
  /**
   * Sole constructor for this panel. 
   * @param actionListener Used for listening to button actions
   * @param theme Scheme of colors used
   */
  
  public Navigation (ActionListener actionListener,Constants.COLOR_THEME theme)
    {
    this.actionListener = actionListener;
    
    back = new JButton ("Back");
    next = new JButton ("Next");
    cancel = new JButton ("Cancel");

    // The shared listener tells the buttons apart by action command, not by label, so each command
    // must stay in step with its setText call.
    back.setActionCommand ("Back");
    next.setActionCommand ("Next");
    cancel.setActionCommand ("Cancel");
    
    back.addActionListener (actionListener);
    next.addActionListener (actionListener);
    cancel.addActionListener (actionListener);
    
    back.setBackground (theme.componentBackGround);
    back.setForeground (theme.componentForeGround);
    next.setBackground (theme.componentBackGround);
    next.setForeground (theme.componentForeGround);
    cancel.setBackground (theme.componentBackGround);
    cancel.setForeground (theme.componentForeGround);
    
    setBackground (theme.panelBackGroundDark);
    setForeground (theme.panelForeGroundDark);
    
    GridBagConstraints gbc = null;
    setLayout (new GridBagLayout ());
    
    // Each button has weightx 1, so extra width is split equally across the three. The outer 50
    // pixel insets pad only the left of Back and the right of Cancel.
    gbc = new GridBagConstraints (0,0,1,1,1,0
        ,GridBagConstraints.PAGE_START
        ,GridBagConstraints.HORIZONTAL
        ,new Insets (10,50,10,10), 0,0);
    
    add (back, gbc);   
    
    gbc = new GridBagConstraints (1,0,1,1,1,0
        ,GridBagConstraints.PAGE_START
        ,GridBagConstraints.HORIZONTAL
        ,new Insets (10,10,10,10), 0,0); 
    
    add (next, gbc);
    
    gbc = new GridBagConstraints (2,0,1,1,1,0
        ,GridBagConstraints.PAGE_START
        ,GridBagConstraints.HORIZONTAL
        ,new Insets (10,10,10,50), 0,0);
    
    add (cancel, gbc);
    

    // Tab order comes from the policy below instead of from the order the buttons were added.
    setFocusTraversalPolicy (new NavigationFocusTraversalPolicy ());

    }
  
  /**
   * Sets whether the back button is enabled
   * @param enabled Boolean flag determining if specified button is enabled
   */
  public void setBackEnabled (boolean enabled)
    {
    back.setEnabled (enabled);
    }

  /**
   * Sets whether the next button is enabled
   * @param enabled Boolean flag determining if specified button is enabled
   */
  public void setNextEnabled (boolean enabled)
    {
    next.setEnabled (enabled);
    }

  /**
   * Sets whether the cancel button is enabled
   * @param enabled Boolean flag determining if specified button is enabled
   */
  public void setCancelEnabled (boolean enabled)
    {
    cancel.setEnabled (enabled);
    }

  /**
   * Sets the label for the next button to "Start Calibration"
   */
  public void setNextToStart ()
    {
    // The action command changes along with the label, so the listener receives "Start
    // Calibration" instead of "Next". setFinishToNext restores both.
    next.setText ("Start Calibration");
    next.setActionCommand ("Start Calibration");
    }

  /**
   * Sets the label for the next button to "Stop Calibration"
   */
  public void setNextToStop ()
    {
    next.setText ("Stop Calibration");
    next.setActionCommand ("Stop Calibration");
    }

  /**
   * Sets the label for the next button to "View Report"
   */
  public void setNextToViewReport ()
    {
    next.setText ("View Report");
    next.setActionCommand ("View Report");
    }

  /**
   * Sets the label for the next button to "Next"
   */
  public void setFinishToNext ()
    {
    next.setText ("Next");
    next.setActionCommand ("Next");
    }

  
  /**
   * Forward focus runs Next, Cancel, Back and then the panel itself. Backward runs the reverse.
   * Next is both the first and the default component, and Back is the last.
   */
  private class NavigationFocusTraversalPolicy extends
      FocusTraversalPolicy {

    @Override
    public Component getComponentAfter (Container container, Component component)
      {
      return (component==back?container:(component==next?cancel:back));
      }

    @Override
    public Component getComponentBefore (Container container, Component component)
      {
      return (component==back?cancel:(component==cancel?next:container));
      }

    @Override
    public Component getFirstComponent (Container container)
      {
      return next;
      }

    @Override
    public Component getLastComponent (Container container)
      {
      return back;
      }

    @Override
    public Component getDefaultComponent (Container container)
      {
      return next;
      }
    
    }


  }
