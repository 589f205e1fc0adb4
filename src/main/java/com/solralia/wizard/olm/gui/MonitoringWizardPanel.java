/*
 * Frames one step of the monitoring wizard: the current step panel fills the upper grid cell and a
 * Navigation button bar sits below it. One listener object passed to the constructor serves both
 * as the buttons' ActionListener and as the target the ProjectAccessingListener methods forward
 * to. Button state changes pass straight to Navigation, setCurrent swaps the visible step panel,
 * and closeWizard hides this panel and notifies the WizardListener registered through
 * addWizardListener.
 */
package com.solralia.wizard.olm.gui;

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

public class MonitoringWizardPanel extends JPanel implements
		ProjectAccessingListener, WizardPanel {

	Navigation navigationPanel = null;

	JPanel mainPanel = null;

	ActionListener actionListener = null;

	ProjectAccessingListener modelListener = null;

	WizardListener wizardListener = null;

	JFrame parent = null;

	public MonitoringWizardPanel(EventListener eventListener, JFrame parent, Constants.COLOR_THEME theme) {
		// eventListener must implement both ActionListener and ProjectAccessingListener; otherwise
		// one of these casts throws ClassCastException.
		actionListener = (ActionListener) eventListener;
		modelListener = (ProjectAccessingListener) eventListener;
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

		// Row 0 with weighty 1.0 takes all extra height, leaving the navigation bar in row 1 at
		// its preferred height.
		gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		add(mainPanel, gc);
	}

	public void closeWizard() {
		// Off the event dispatch thread, the private closeWizardEDT is found with
		// getDeclaredMethod and made accessible so EDTExecThread.invokeOnEDT can call it; if the
		// lookup throws, the close is skipped.
		if (SwingUtilities.isEventDispatchThread()) {
			closeWizardEDT();
		} else {
			try {
				Method m = MonitoringWizardPanel.class
						.getDeclaredMethod("closeWizardEDT",
								new Class[] {});
				m.setAccessible(true);
				EDTExecThread.invokeOnEDT(this, m, new Object[] {});
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * addWizardListener must have been called first, since wizardListener is used without a null
	 * check.
	 */
	private void closeWizardEDT() {
		setVisible(false);
		validate();
		wizardListener.wizardClosed();
	}

	/**
	 * Keeps a single listener; a later call replaces the earlier one.
	 */
	public void addWizardListener(WizardListener listener) {
		this.wizardListener = listener;
	}

	public JPanel getCurrent() {
		return mainPanel;
	}

	/**
	 * The old panel is hidden but stays a child of this container; the new one is added to the
	 * same grid cell, where only the visible panel shows.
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
	
	public void setNextToPause() {
		navigationPanel.setNextToPause();
	}
	
	public void setNextToResume() {
		navigationPanel.setNextToResume();
	}
	
	public void setCancelToStop() {
		navigationPanel.setCancelToStop();
	}
	
	public void resetNext() {
		navigationPanel.resetNext();
	}

	public void restCancel() {
		navigationPanel.restCancel();
	}

	/**
	 * Each ProjectAccessingListener call is forwarded unchanged to the constructor's listener,
	 * exceptions included.
	 */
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
