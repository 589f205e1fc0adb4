/*
 * Provides the container for the statistics wizard: the current step's panel fills row 0, and a
 * Navigation bar sits in row 1. The single eventListener given to the constructor must be both an
 * ActionListener, which receives the navigation actions, and a ProjectAccessingListener, which
 * receives every project event this panel gets. The controller swaps steps with setCurrent and
 * changes the button states through the delegating setters. closeWizard hides the panel and
 * notifies the one registered WizardListener.
 */
package com.solralia.wizard.stattool.gui;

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
 * Panel to display the statistics wizard. The panel has two regions. 
 * 1.  the navigation panel at the bottom. This allows the user to go back, forward and cancel the wizard.
 * 2. The panel displaying the component of the current state of display
 */
public class StatisticsWizardPanel extends JPanel implements ProjectAccessingListener, WizardPanel {
	Navigation navigationPanel = null;
	JPanel mainPanel = null;
	ActionListener actionListener = null;
	ProjectAccessingListener modelListener = null;
	WizardListener wizardlistener = null;
	JFrame parent = null;
	
	/**
	 * Both casts run here, so passing a listener that lacks either interface fails at construction
	 * with a ClassCastException.
	 */
	public StatisticsWizardPanel(EventListener eventListener, JFrame parent, Constants.COLOR_THEME theme) {
		actionListener = (ActionListener)eventListener;
		modelListener = (ProjectAccessingListener)eventListener;
		this.parent = parent;
		
		setLayout(new GridBagLayout()); 

		navigationPanel = new Navigation(actionListener, theme);
		mainPanel = new JPanel();

		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);
		mainPanel.setBackground(theme.panelBackGround);
		mainPanel.setForeground(theme.panelForeGround);
		GridBagConstraints gc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, 
				new Insets(0, 0, 0, 0), 0, 0);
		add(navigationPanel, gc);
	
		gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0);
		add(mainPanel, gc);
	}
	
	/**
	 * From the event dispatch thread, the panel closes directly. From any other thread, it passes
	 * the private method to EDTExecThread, and a swallowed NoSuchMethodException would leave the
	 * wizard open.
	 */
	public void closeWizard() {
		if (SwingUtilities.isEventDispatchThread()) {
			closeWizardEDT();
		} else {
			try {
				Method m = StatisticsWizardPanel.class.getDeclaredMethod("closeWizardEDT");
				m.setAccessible(true);
				EDTExecThread.invokeOnEDT(this, m, new Object[0]);
			} catch (NoSuchMethodException e) {}
		}
	}
	
	/**
	 * This needs addWizardListener to have been called first; otherwise wizardlistener is null and
	 * the notification throws a NullPointerException.
	 */
	private void closeWizardEDT() {
		setVisible(false);
		validate();
		wizardlistener.wizardClosed();
	} 
	
	/**
	 * Only one listener is kept, so a later call replaces the earlier one.
	 */
	public void addWizardListener(WizardListener listener) {
		wizardlistener = listener;
	}

	public JPanel getCurrent() {
		return mainPanel;
	}	
	
	/**
	 * The previous panel is hidden rather than removed, so it stays a child of this panel in the
	 * same grid cell. The new panel is added at row 0 with full weight so it fills the space above
	 * the navigation bar.
	 */
	public void setCurrent(JPanel panel) {
		mainPanel.setVisible(false);
		mainPanel = panel;
		mainPanel.setVisible(true);
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0);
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
	
	public void projectOpened(Project model) throws Exception {
		modelListener.projectOpened(model);
	}

	public void projectClosed(Project model) throws Exception {
		modelListener.projectClosed(model);	
	}

	public void projectChanged(Object source) throws Exception {
		modelListener.projectChanged(source);
	}
}
