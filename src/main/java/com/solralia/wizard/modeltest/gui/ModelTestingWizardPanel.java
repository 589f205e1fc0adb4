/*
 * Hosts a wizard page: one swappable main panel sits above a fixed navigation bar, button-state
 * calls are forwarded to that bar, and project open, close and change events are relayed to the
 * listener given at construction. That listener is cast to both ActionListener and
 * ProjectAccessingListener, so it must implement both. setCurrent shows a new page in the main
 * cell, and closeWizard hides the panel on the event dispatch thread, then notifies the wizard
 * listener.
 */
package com.solralia.wizard.modeltest.gui;

import com.solralia.gui.EDTExecThread;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.WizardListener;
import com.solralia.wizard.gui.WizardPanel;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.EventListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ModelTestingWizardPanel extends JPanel implements ProjectAccessingListener, WizardPanel {
	Navigation navigationPanel = null;
	JPanel mainPanel = null;
	ActionListener actionListener = null;
	ProjectAccessingListener modelListener = null;
	WizardListener wizardListener = null;
	JFrame parent = null;

	public ModelTestingWizardPanel(EventListener eventListener, JFrame parent, Constants.COLOR_THEME theme) {
		// Either cast throws ClassCastException if the listener lacks that interface, so
		// construction fails early rather than at the first button press or project event.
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

		// The navigation bar sits below the main panel and takes no extra height.
		GridBagConstraints gc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		add(navigationPanel, gc);

		// Fill BOTH with weight 1.0 makes the main panel take all remaining space.
		gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		add(mainPanel, gc);

		// Keeps the page and navigation bar usable when the enclosing window shrinks.
		setMinimumSize(new Dimension(540, 267));
	}

	public void closeWizard() {
		// Called on the dispatch thread, the close runs at once; from any other thread, the
		// private method is looked up by name and queued on the dispatch thread. The name string
		// must match closeWizardEDT exactly, since a NoSuchMethodException is swallowed and
		// nothing closes.
		if ( SwingUtilities.isEventDispatchThread() ) {
			closeWizardEDT();
		}
		else {
			try {
				Method m = ModelTestingWizardPanel.class.getDeclaredMethod("closeWizardEDT");
				m.setAccessible(true);
				EDTExecThread.invokeOnEDT(this, m, new Object[] {});
			}
			catch (NoSuchMethodException e) {	}
		}
	}

	private void closeWizardEDT() {
		setVisible(false);
		validate();
		// addWizardListener must have been called before closing, as this dereferences the stored
		// listener.
		wizardListener.wizardClosed();
	}

	public void addWizardListener(WizardListener listener) {
		// Only one listener is kept; a later call replaces the earlier one.
		wizardListener = listener;
	}

	public JPanel getCurrent() {
		return mainPanel;
	}

	public void setCurrent(JPanel panel) {
		// The previous page is only hidden, not removed, so it stays a child of this panel in the
		// same cell (0,0) as the new one.
		mainPanel.setVisible(false);
		mainPanel = panel;
		mainPanel.setVisible(true);
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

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

	public void setBackToPause() {
		navigationPanel.setBackToPause();
	}

	public void setBackToStep() {
		navigationPanel.setBackToStep();
	}

	public void setStepToBack() {
		navigationPanel.setStepToBack();
	}

	public void setNextToStart() {
		navigationPanel.setNextToStart();
	}

	public void setNextToViewReport() {
		navigationPanel.setNextToViewReport();
	}

	public void setStartToResume() {
		navigationPanel.setStartToResume();
	}

	public void setCancelToStop() {
		navigationPanel.setCancelToStop();
	}

	public void setStopToCancel() {
		navigationPanel.setStopToCancel();
	}

	public void setResumeToNext() {
		navigationPanel.setResumeToNext();
	}

	public void projectOpened(Project model) throws Exception {
		// Each project event goes only to the listener captured in the constructor.
		modelListener.projectOpened(model);
	}

	public void projectClosed(Project model) throws Exception {
		modelListener.projectClosed(model);
	}

	public void projectChanged(Object source) throws Exception {
		modelListener.projectChanged(source);
	}
}
