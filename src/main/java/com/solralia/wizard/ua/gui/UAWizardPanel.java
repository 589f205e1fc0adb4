/*
 * Hosts one wizard step at a time above a navigation bar, forwarding button-state calls to that
 * bar and project events to the listener given at construction. That single EventListener is cast
 * to both ActionListener and ProjectAccessingListener, so it has to implement both. closeWizard
 * hides the panel and notifies the registered WizardListener, switching to the event dispatch
 * thread through reflection when it is called from another thread.
 */
package com.solralia.wizard.ua.gui;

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

@SuppressWarnings("serial")
public class UAWizardPanel extends JPanel implements
  ProjectAccessingListener, WizardPanel {

  /**
   * The navigation bar occupies grid row 1, under the step content.
   */
  Navigation navigationPanel = null;

  /**
   * The content of the current step, in grid row 0; setCurrent replaces it.
   */
  JPanel mainPanel = null;

  ActionListener actionListener = null;
  ProjectAccessingListener modelListener = null;

  /**
   * Holds a single listener, and closeWizardEDT calls it without a null check, so one must be
   * registered before the wizard is closed.
   */
  WizardListener wizardListener = null;

  JFrame parent = null;

  public UAWizardPanel(EventListener eventListener, JFrame parent,
    Constants.COLOR_THEME theme) {

    super();

    // Both casts throw ClassCastException if the listener does not implement the matching
    // interface.
    this.actionListener = (ActionListener) eventListener;
    modelListener = (ProjectAccessingListener) eventListener;
    this.parent = parent;

    setLayout(new GridBagLayout());

    navigationPanel = new Navigation(actionListener, theme);
    mainPanel = new JPanel();

    setBackground(theme.panelBackGround);
    setForeground(theme.panelForeGround);
    mainPanel.setBackground(theme.panelBackGround);
    mainPanel.setForeground(theme.panelForeGround);

    // The navigation row has weighty 0 so it keeps its preferred height, while the content row
    // below uses weighty 1.0 and takes the extra vertical space.
    GridBagConstraints gc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
      GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0);

    add(navigationPanel, gc);

    gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
      0);

    add(mainPanel, gc);
  }

  public void closeWizard() {
    if (SwingUtilities.isEventDispatchThread()) {
      closeWizardEDT();
    } else {
      try {
        Method method =
            UAWizardPanel.class.getDeclaredMethod("closeWizardEDT",
              new Class[] {});
        method.setAccessible(true);
        // Runs the private closeWizardEDT with no arguments.
        EDTExecThread.invokeOnEDT(this, method, new Object[] {});
      } catch (NoSuchMethodException e) {
      }
    }
  }

  private void closeWizardEDT() {
    // The panel is hidden and the layout revalidated before the listener hears that the wizard
    // closed.
    setVisible(false);
    validate();
    wizardListener.wizardClosed();
  }

  @Override
  public void addWizardListener(WizardListener listener) {
    // Replaces any listener registered earlier instead of adding to it.
    wizardListener = listener;
  }

  public JPanel getCurrent() {
    return mainPanel;
  }

  /**
   * Hides the previous content and adds the new panel with the same constraints the first content
   * panel used, so only the new one shows in row 0.
   */
  public void setCurrent(JPanel panel) {
    mainPanel.setVisible(false);
    mainPanel = panel;
    mainPanel.setVisible(true);
    GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
      GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
      new Insets(0, 0, 0, 0), 0, 0);

    add(mainPanel, gc);

    repaint();
  }

  public void setBackEnabled(boolean enabled) {
    navigationPanel.setBackEnabled(enabled);
  }

  public void setNextEnabled(boolean enabled) {
    navigationPanel.setNextEnabled(enabled);
  }

  public void setCancelEnabled(boolean enabled) {
    navigationPanel.setCancelEnabled(enabled);
  }

  public void setNextToStart() {
    navigationPanel.setNextToStart();
  }

  public void setNextToStop() {
    navigationPanel.setNextToStop();
  }
  
  public void setNextToViewReport() {
    navigationPanel.setNextToViewReport();
  }

  public void setFinishToNext() {
    navigationPanel.setFinishToNext();
  }

  /**
   * All three project events are passed on to the listener captured in the constructor.
   */
  @Override
  public void projectOpened(Project model) throws Exception {
    modelListener.projectOpened(model);

  }

  @Override
  public void projectClosed(Project model) throws Exception {
    modelListener.projectClosed(model);
  }

  @Override
  public void projectChanged(Object source) throws Exception {
    modelListener.projectChanged(source);
  }
}
