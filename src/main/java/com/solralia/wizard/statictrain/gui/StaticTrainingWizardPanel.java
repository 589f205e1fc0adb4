/*
 * Hosts one wizard step above a Navigation button bar. The single listener passed in handles the
 * button actions and also receives projectOpened, projectClosed and projectChanged, which are
 * forwarded unchanged. The step panel in row 0 is swapped by setCurrent, and the setNext and
 * enable methods pass straight through to the navigation bar. closeWizard hides this panel and
 * notifies the listener set by addWizardListener, so that listener must be registered before
 * closing.
 */
package com.solralia.wizard.statictrain.gui;

import com.solralia.gui.EDTExecThread;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.WizardListener;
import com.solralia.wizard.gui.WizardPanel;
import com.solralia.wizard.util.Constants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.EventListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel for static training wizard. The Wizard panel is divided into 2 parts, the top panel which can be any main wizard panel and the bottom navigation panel.
 * 
 *
 */
public class StaticTrainingWizardPanel extends JPanel implements
    ProjectAccessingListener, WizardPanel
  {
  Navigation navigationPanel = null;
  JPanel mainPanel = null;

  ActionListener actionListener = null;
  ProjectAccessingListener modelListener = null;
  WizardListener wizardlistener = null;
  JFrame parent = null;

  /**
   * Sole constructor for this training panel.
   * @param actionListenerArg Used for listening to Navigation button actions and project events
   * @param parent Parent frame for this panel
   * @param theme Color theme used.
   */
  public StaticTrainingWizardPanel (EventListener actionListenerArg, JFrame parent, Constants.COLOR_THEME theme)
    {
    // Both casts apply to the same object, so the argument must implement ActionListener and
    // ProjectAccessingListener, or construction fails with a ClassCastException.
    actionListener = (ActionListener)actionListenerArg;
    modelListener = (ProjectAccessingListener)actionListenerArg;
    this.parent = parent;
    
    this.setLayout (new GridBagLayout ());

    navigationPanel = new Navigation (actionListener,theme);
    mainPanel = new JPanel ();
    this.setBackground (theme.panelBackGround);
    this.setForeground (theme.panelForeGround);
    
    mainPanel.setBackground (theme.panelBackGround);
    mainPanel.setForeground (theme.panelForeGround);
    
    // The navigation bar goes in row 1 with no vertical weight and keeps its preferred height. The
    // main panel in row 0, with weight 1.0 in both directions, takes all extra space.
    GridBagConstraints gc = new GridBagConstraints (0, 1, 1, 1, 1.0, 0,
        GridBagConstraints.PAGE_START
        , GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0);

    this.add (navigationPanel, gc);

    gc = new GridBagConstraints (0, 0, 1, 1, 1.0, 1.0
        , GridBagConstraints.PAGE_START
        , GridBagConstraints.BOTH, new Insets (0, 0, 0, 0), 0, 0);

    this.add (mainPanel, gc);
    }

  public void closeWizard ()
    {
    // On the event dispatch thread the close runs directly. From any other thread, the private
    // closeWizardEDT is looked up by name and handed to EDTExecThread.
    if (SwingUtilities.isEventDispatchThread ())
      closeWizardEDT ();
    else
      try
      {
      Method m = StaticTrainingWizardPanel.class.getDeclaredMethod ("closeWizardEDT");	
      m.setAccessible (true);
      EDTExecThread.invokeOnEDT (this, m, new Object[0]);
      } catch (NoSuchMethodException e)
      {
			}
    }

  private void closeWizardEDT ()
    {
    this.setVisible (false);
    this.validate ();
    // Throws a NullPointerException if addWizardListener has not been called.
    wizardlistener.wizardClosed ();
    }

  @Override
  public void addWizardListener (WizardListener listener)
    {
    // Only one listener is held; a later call replaces the earlier one.
    wizardlistener = listener;
    }

  public JPanel getCurrent ()
    {
    return mainPanel;
    }
  public void setCurrent (JPanel panel)
    {
    // The old panel is hidden but stays a child of this container. The new one is added in the
    // same row 0 cell, and repaint redraws the panel.
    mainPanel.setVisible (false);
    mainPanel = panel;
    mainPanel.setVisible (true);
    GridBagConstraints gc = new GridBagConstraints (0, 0, 1, 1, 1.0, 1.0
        , GridBagConstraints.PAGE_START
        , GridBagConstraints.BOTH, new Insets (0, 0, 0, 0), 0, 0);

    this.add (mainPanel, gc);
    this.repaint ();
    }

  public void setBackEnabled (boolean enabled)
    {
    navigationPanel.setBackEnabled (enabled);
    }

  public void setNextEnabled (boolean enabled)
    {
    navigationPanel.setNextEnabled (enabled);
    }

  public void setCancelEnabled (boolean enabled)
    {
    navigationPanel.setCancelEnabled (enabled);
    }

  public void setNextToStart ()
    {
    navigationPanel.setNextToStart ();
    }

  public void setNextToStop ()
    {
    navigationPanel.setNextToStop ();
    }

  public void setNextToViewReport ()
    {
    navigationPanel.setNextToViewReport ();
    }

  public void setFinishToNext ()
    {
    navigationPanel.setFinishToNext ();
    }

  @Override
  public void projectOpened (Project model) throws Exception
    {
    modelListener.projectOpened (model);
    }

  @Override
  public void projectClosed (Project model) throws Exception
    {
    modelListener.projectClosed (model);
    }

  @Override
  public void projectChanged (Object source) throws Exception
    {
    modelListener.projectChanged (source);
    }
  }
