package com.solralia.wizard.progtrain.gui;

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
 * Prognostic Model Calibration conatiner.
 * This panel contains resources for the Prognostic Model Calibration local panel.
 * 
 */
public class PrognosticModelTrainingWizardPanel extends JPanel 
  	implements ProjectAccessingListener, WizardPanel {
		
	/**
	 * Local panel allowing user to navigate in the model calibration process
	 */
	Navigation navigationPanel = null;
	
	/**
	 * Container for the current panel of the Prognostic Model Calibration process
	 */
	JPanel mainPanel = null;
	
	/**
	 * Receives the navigation buttons actions
	 */
	ActionListener actionListener = null;
	
	/**
	 * Receives the project accessing events forwarded through this container
	 */ 
	ProjectAccessingListener modelListener = null;
	
	/**
	 * Notified when the wizard is closed
	 */
	WizardListener wizardListener = null;
	
	JFrame parent = null;

	/**
	 * Contructor.
	 */
	public PrognosticModelTrainingWizardPanel(EventListener eventlistener, JFrame parent, Constants.COLOR_THEME th) {
		
		// The single listener is cast to both interfaces. It must implement ActionListener and
		// ProjectAccessingListener, or construction throws ClassCastException.
		actionListener = (ActionListener) eventlistener;
		modelListener = (ProjectAccessingListener) eventlistener;
		this.parent = parent;
		
		this.setLayout( new GridBagLayout() );
		
		navigationPanel = new Navigation(actionListener, th);
		
		mainPanel = new JPanel();
		
		this.setBackground(th.panelBackGround);
		this.setForeground(th.panelForeGround);
		mainPanel.setBackground(th.panelBackGround);
		mainPanel.setForeground(th.panelForeGround);
		
		// The navigation row sits in grid row 1, under the work panel. With weighty 0 it keeps its
		// height, and only the work panel grows vertically.
		GridBagConstraints gc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, // activate horizontal stretching
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0);
		
		add(navigationPanel, gc);

		gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, // activate dimension and vertical stretching
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		
		add(mainPanel, gc);
	}
	
	/**
	 * Close Wizard method that can be called outside EDT
	 */
	public void closeWizard() {
		
		if ( SwingUtilities.isEventDispatchThread() ) {
			closeWizardEDT();
		} else {
			try {
				// The no-argument closeWizardEDT is looked up by name and handed to
				// EDTExecThread.invokeOnEDT. Renaming the method breaks this lookup silently,
				// because the catch below does nothing.
				Method m = PrognosticModelTrainingWizardPanel.class.getDeclaredMethod("closeWizardEDT", new Class[0]);
				m.setAccessible(true);
				EDTExecThread.invokeOnEDT(this, m, new Object[0]);
				
			} catch (NoSuchMethodException e) {
				// not probable since method exists, do nothing
			}
		}
	}
	
	/**
	 * This runs the Swing calls, so it must be called on the EDT. addWizardListener must be called
	 * first, or wizardClosed throws NullPointerException.
	 */
	public void closeWizardEDT() {		
		setVisible(false);
		validate();
		wizardListener.wizardClosed();
	}
	
	/**
	 * Register the WizardListener
	 */
	public void addWizardListener(WizardListener listener) {
		// Only one listener is kept, and a later call replaces the earlier one.
		wizardListener = listener;
	}
	
	/**
	 * Returns the current local panel
	 */
	public JPanel getCurrent() {
		return mainPanel;
	}
	
	/**
	 * Sets panel as the current container of the work panels.
	 * Used to switch between the work panels of the Prognostic Model Calibration process.
	 */
	public void setCurrent(JPanel panel) {
		// The old panel is hidden, not removed. GridBagLayout skips invisible components, so the
		// new panel holds cell (0,0) alone.
		mainPanel.setVisible(false);
		mainPanel = panel;
		mainPanel.setVisible(true);
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, // activate dimension and vertical stretching
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		
		add(mainPanel, gc);
		this.repaint();
	}
	
	/**
	 * Enables/Disables back navigation button.
	 */
	public void setBackEnabled(boolean b) {
		navigationPanel.setBackEnabled(b);
	}
	
	/**
	 * Enables/Disables next navigation button.
	 */
	public void setNextEnabled(boolean b) {
		navigationPanel.setNextEnabled(b);
	}
	
	/**
	 * Enables/Disables cancel navigation button.
	 */
	public void setCancelEnabled(boolean b) {
		navigationPanel.setCancelEnabled(b);
	}
	
	/**
	 * Changes next button label to Start Calibration.
	 */
	public void setNextToStart() {
		navigationPanel.setNextToStart();
	}
	
	/**
	 * Changes next button label to View Report.
	 */
	public void setNextToViewReport() {
		navigationPanel.setNextToViewReport();
	}
	
	/**
	 * Changes next button label to Stop Calibration.
	 */
	public void setNextToStop() {
		navigationPanel.setNextToStop();
	}
	
	/**
	 * Changes next button label to Next.
	 */
	public void setFinishToNext() {
		navigationPanel.setFinishToNext();
	}
	
	/**
	 * Forwards that the project has been opened.
	 */
	public void projectOpened(Project model) throws Exception {
		// The project events go on to the listener given to the constructor.
		modelListener.projectOpened(model);
	}

	/**
	 * Forwards that the project has been closed.
	 */
	public void projectClosed(Project model) throws Exception {
		modelListener.projectClosed(model);
	}

	/**
	 * Forwards that the project has been changed.
	 */
	public void projectChanged(Object source) throws Exception {
		modelListener.projectChanged(source);
	}
}
