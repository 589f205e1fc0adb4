package com.solralia.gui;
import com.solralia.core.GUIToolkit;
import com.solralia.gui.utils.UserOptionPane;
import com.solralia.model.Histogram;
import com.solralia.model.Plot;
import com.solralia.model.PlotUtil;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.model.Project;
import com.solralia.project.utils.PlotInfo;
import com.solralia.wizard.correlationtool.controller.CorrelationToolController;
import com.solralia.wizard.correlationtool.gui.CorrelationWizardPanel;
import com.solralia.wizard.gui.WizardListener;
import com.solralia.wizard.modeltest.controller.ModelTestingWizardController;
import com.solralia.wizard.modeltest.gui.ModelTestingWizardPanel;
import com.solralia.wizard.olm.controller.MonitoringWizardController;
import com.solralia.wizard.olm.gui.MonitoringWizardPanel;
import com.solralia.wizard.progtrain.controller.PrognosticModelTrainingWizardController;
import com.solralia.wizard.progtrain.gui.PrognosticModelTrainingWizardPanel;
import com.solralia.wizard.projecttrain.controller.ProjectTrainingWizardController;
import com.solralia.wizard.projecttrain.gui.ProjectTrainingWizardPanel;
import com.solralia.wizard.stattool.controller.StatisticsToolController;
import com.solralia.wizard.stattool.gui.StatisticsWizardPanel;
import com.solralia.wizard.ua.controller.UAWizardController;
import com.solralia.wizard.ua.gui.UAWizardPanel;
import com.solralia.wizard.updatetrain.controller.UpdateTrainingWizardController;
import com.solralia.wizard.updatetrain.gui.UpdateTrainingWizardPanel;
import com.solralia.wizard.util.Constants;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Design environment for a Project. Each analysis wizard runs as a tab in processPane, which sits
 * inside rightPane and is hidden while no wizard is open.
 */
public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener,
		EditorPanel.EditorPanelHandler {
	
	/**
	 * This theme is passed to every wizard started from this window and also colors each wizard's
	 * tab label.
	 */
	private Constants.COLOR_THEME theme = Constants.COLOR_THEME.DEFAULT;
	
	private JSplitPane rightPane;	
	private JTabbedPane processPane;
	/**
	 * When set, prognostic model calibration asks for the project's write password, and project
	 * calibration is refused.
	 */
	private boolean writePwdRequired;
	
	/**
	 * One instance per launched wizard panel. It tears down that panel's tab and registry entry
	 * when the wizard reports it has closed.
	 */
	private class WizardListenerImpl implements WizardListener {
		
		private JPanel procPanel;
		public WizardListenerImpl(JPanel panel) {
			procPanel = panel;
		}
		
		@Override
		public void wizardClosed() {
			// Whether the closing panel is the selected tab must be read before remove(), because
			// removing the tab changes the selection.
			boolean currPanel = processPane.getSelectedComponent() == procPanel;
			processPane.remove(procPanel);
			// Once the last wizard tab is gone the pane is hidden, so the split pane can give its
			// space back when the divider is reset below.
			if (processPane.getTabCount() == 0) {
				processPane.setVisible(false);
			} else if (!currPanel){
				processPane.setSelectedIndex(0);
			}
			rightPane.resetToPreferredSizes();
			
			//unregister
			RunPHM.runphm.getProcessPanelReg().unregister(procPanel);
		}
		
	}
	
	/**
	 * Each wizard action follows the same order: commit editor changes, check preconditions, make
	 * the system window visible, then either select the existing panel of that type or start,
	 * label, register and show a new one.
	 */
	class ActionHandler extends WindowAdapter
			implements ActionListener {		

		private void trainProgModels() {
			try {
				// Pending editor edits are committed before anything else. If that throws, the
				// action stops before any check or launch, and the exception message becomes the
				// dialog text.
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Calibrate ", e.getMessage());
				return;
			}
			
			// Only the latest version of a project may be calibrated. Older versions must be
			// rolled back first.
			if(!getElement().isLatest()){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Calibration Error",
						"Cannot calibrate older version of project.  Rollback is required.");
				
				return;
			}

			if (writePwdRequired) {
				char[] pwd = UserOptionPane.showPasswordPane(DesignWindow.this, "Enter password:", "Project Write Password");
				// A cancelled prompt returns null and is rejected. Arrays.equals compares the
				// characters one by one.
				if (pwd == null || !Arrays.equals(pwd, getElement().getWritePassword())) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid Write Password", "Invalid Write Password");
					return;
				}
			}
			
			// The registry holds at most one panel per wizard type. A second request selects that
			// panel instead of starting another wizard.
			ArrayList<JPanel> progTrainExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(PrognosticModelTrainingWizardPanel.class);
			
			// The system window is shown before the tab is selected or created, whichever branch
			// runs.
			showSystemWindow();	//make sure that system explorer window is visible
			
			if (progTrainExecPanels.size()>0) { //show existing execution panel
				PrognosticModelTrainingWizardPanel progTrainer = (PrognosticModelTrainingWizardPanel)progTrainExecPanels.get(0);
				processPane.setSelectedComponent(progTrainer);
				rightPane.resetToPreferredSizes();
			} else {
				PrognosticModelTrainingWizardPanel progTrainer;
				//create a new training execution panel
				try {
					// Any Throwable from the wizard start is reported and nothing is added, so no
					// tab or registry entry is left behind.
					progTrainer = PrognosticModelTrainingWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch prognostic model calibration wizard", t);
					return;
				}
				processPane.add(progTrainer);
				// The index is looked up only after add(), because the tab does not exist before
				// then. The label then replaces the plain tab title.
				int tabIndx = processPane.indexOfComponent(progTrainer);
				JLabel tabComp = new JLabel("Prognostic Model Calibration");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(progTrainer);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(progTrainer);
				
				// The listener is attached after registration, so a close always finds the panel
				// registered and removes both the tab and the registry entry.
				progTrainer.addWizardListener(new WizardListenerImpl(progTrainer));
			}

		}

		private void trainProject() {
			try {
				EditorPanel.elementChanged();
				// Read-only and password-protected projects are refused outright here. Prognostic
				// model calibration instead prompts for the write password.
				if(isReadOnlyElement() || isWritePwdRequired())
					throw new Exception("The project is read only. Please create a writeable copy using the File->Save As menu.");
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Calibrate ", e.getMessage());
				return;
			}

			if(!getElement().isLatest()){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Calibration Error",
						"Cannot calibrate older version of project.  Rollback is required.");

				return;
			}

			// An unsaved project that has history must be written to a file first. Cancelling
			// aborts. After a save attempt, successful or not, the method returns without
			// launching, so calibration has to be started again.
			if(getCurrFile() == null && getElement().getProjectHistory() != null){
				int option = JOptionPane.showConfirmDialog(DesignWindow.this,
                        "Project must be saved to file before calibration.  Save?",
                        "Saving Required for Calibration",
                        JOptionPane.OK_CANCEL_OPTION);

                //cut out early, no save wanted
                if(option != JOptionPane.OK_OPTION)
                    return;

                try{
                    saveNewModel();
                }catch(Throwable t){
                    ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to Save Project", t);
                }

                return;

            }

            if (writePwdRequired) {
				char[] pwd = UserOptionPane.showPasswordPane(DesignWindow.this, "Enter password:", "Project Write Password");
				if (pwd == null || !Arrays.equals(pwd, getElement().getWritePassword())) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid Write Password", "Invalid Write Password");
					return;
				}
			}
			ArrayList<JPanel> trainExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(ProjectTrainingWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (trainExecPanels.size()>0) { //show existing execution panel
				ProjectTrainingWizardPanel modelTrainer = (ProjectTrainingWizardPanel)trainExecPanels.get(0);
				processPane.setSelectedComponent(modelTrainer);
				rightPane.resetToPreferredSizes();
			} else {
				ProjectTrainingWizardPanel modelTrainer;
				//create a new training execution panel
				try {
					modelTrainer= ProjectTrainingWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch calibration wizard", t);
					return;
				}
				processPane.add(modelTrainer);
				int tabIndx = processPane.indexOfComponent(modelTrainer);
				JLabel tabComp = new JLabel("Project Calibration");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(modelTrainer);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(modelTrainer);
				
				modelTrainer.addWizardListener(new WizardListenerImpl(modelTrainer));
			}
			
		}
		
		private void test() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Test ", e.getMessage());
				return;
			}
			
			// A false result from saveModelBeforeRun stops testing here, before any panel is
			// looked up or created.
			if(!saveModelBeforeRun())
				return;
			
			ArrayList<JPanel> testExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(ModelTestingWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (testExecPanels.size()>0) { //show existing execution panel
				ModelTestingWizardPanel modelTester = (ModelTestingWizardPanel)testExecPanels.get(0);
				processPane.setSelectedComponent(modelTester);
				rightPane.resetToPreferredSizes();
			} else {
				ModelTestingWizardPanel modelTester;
				//create a new testing execution panel
				try {
					modelTester = ModelTestingWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch model testing wizard", t);
					return;
				}
				processPane.add(modelTester);
				int tabIndx = processPane.indexOfComponent(modelTester);
				JLabel tabComp = new JLabel("Model Testing");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(modelTester);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(modelTester);
				
				modelTester.addWizardListener(new WizardListenerImpl(modelTester));
			}
			
		}

		private void monitor() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Monitor ", e.getMessage());
				return;
			}
			
			// A false result from saveModelBeforeRun stops monitoring here, before any panel is
			// looked up or created.
			if(!saveModelBeforeRun())
				return;
			
			ArrayList<JPanel> monitorExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(MonitoringWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (monitorExecPanels.size()>0) { //show existing execution panel
				MonitoringWizardPanel olmPanel = (MonitoringWizardPanel)monitorExecPanels.get(0);
				processPane.setSelectedComponent(olmPanel);
				rightPane.resetToPreferredSizes();
			} else {
				MonitoringWizardPanel olmPanel;
				//create a new monitoring execution panel
				try {
					olmPanel = MonitoringWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch online monitoring wizard", t);
					return;
				}
				processPane.add(olmPanel);
				int tabIndx = processPane.indexOfComponent(olmPanel);
				JLabel tabComp = new JLabel("Online Monitoring");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(olmPanel);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(olmPanel);
				
				olmPanel.addWizardListener(new WizardListenerImpl(olmPanel));
			}
		}
		
		private void update() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Update Calibration ", e.getMessage());
				return;
			}
			
			// Calibration updates follow the same latest-version rule as calibration itself.
			if(!getElement().isLatest()){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Updating Error",
						"Cannot update older version of model.  Rollback is required.");
				
				return;
			}
			
			ArrayList<JPanel> updateExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(UpdateTrainingWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (updateExecPanels.size()>0) { //show existing execution panel
				UpdateTrainingWizardPanel updatePanel = (UpdateTrainingWizardPanel)updateExecPanels.get(0);
				processPane.setSelectedComponent(updatePanel);
				rightPane.resetToPreferredSizes();
			} else {
				UpdateTrainingWizardPanel updatePanel;
				//create a new update execution panel
				try {
					updatePanel = UpdateTrainingWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch calibration update wizard", t);
					return;
				}
				processPane.add(updatePanel);
				int tabIndx = processPane.indexOfComponent(updatePanel);
				JLabel tabComp = new JLabel("Update Calibration");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(updatePanel);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(updatePanel);
				
				updatePanel.addWizardListener(new WizardListenerImpl(updatePanel));
			}
		}
		
		/**
		 * Unlike the wizard actions, plotting does not commit pending editor edits first.
		 */
		private void plot(String templateName) {
			if (!PlotUtil.canAccessDataStore()) {
				JOptionPane.showMessageDialog(DesignWindow.this,
						"Plot data not accessible. Application is currently busy.",
						"Cannot plot", JOptionPane.INFORMATION_MESSAGE);
			} 
			
			// A null template name or an unknown template leaves info null, which gives a blank
			// plot with no template attached.
			PlotInfo info= getElement().getPlotTemplate(templateName);
			if (info!=null && !Plot.canPlotTemplate(getElement(), info)) {
				JOptionPane.showMessageDialog(DesignWindow.this,
						"Plot data not accessible. Application is currently busy.",
						"Cannot plot " + templateName, JOptionPane.INFORMATION_MESSAGE);
			}
			
			final PlotWindow plotWin = new PlotWindow(DesignWindow.this);
			Plot newPlot = new Plot(getElement());
			newPlot.setName("New Plot");
			
			if (info != null) {
				newPlot.setPlotInfo(info.clonePlotInfo());
				plotWin.setTemplateName(templateName);	//let plot remember template
			}
			
			// If the plot cannot be attached, the window is never centered or shown through the
			// window registry.
			try{
				plotWin.setElement(newPlot);
			}catch(Throwable t){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Opening PlotWindow Error", t);
				return;
			}
			GUIToolkit.centerOnComponent(plotWin, DesignWindow.this);
			RunPHM.runphm.getWinReg().show(plotWin);
		}

		private void histogram() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot generate histogram ", e.getMessage());
				return;
			}
			final HistogramWindow plotWin = new HistogramWindow(DesignWindow.this);
			Histogram newPlot = new Histogram(DesignWindow.this.getElement());
			newPlot.setName("New Histogram");
			
			// If the histogram cannot be attached, the window is never centered or shown through
			// the window registry.
			try{
				plotWin.setElement(newPlot);
			}catch(Throwable t){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Opening HistogramWindow Error", t);
				return;
			}
			GUIToolkit.centerOnComponent(plotWin, DesignWindow.this);
			RunPHM.runphm.getWinReg().show(plotWin);
		}
		
		/**
		 * Statistics has no version or save precondition. Only committing the editor changes must
		 * succeed.
		 */
		private void calcStatistics() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Compute Data Statistics ", e.getMessage());
				return;
			}
			
			ArrayList<JPanel> statPanels = RunPHM.runphm.getProcessPanelReg().getElements(StatisticsWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (statPanels.size()>0) { //show existing execution panel
				StatisticsWizardPanel statTool = (StatisticsWizardPanel)statPanels.get(0);
				processPane.setSelectedComponent(statTool);
				rightPane.resetToPreferredSizes();
			} else {
				StatisticsWizardPanel statTool;
				//create a new statistics execution panel
				try {
					statTool = StatisticsToolController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch correlation analysis wizard", t);
					return;
				}
				processPane.add(statTool);
				int tabIndx = processPane.indexOfComponent(statTool);
				JLabel tabComp = new JLabel("Statistical Analysis");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(statTool);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(statTool);
				
				statTool.addWizardListener(new WizardListenerImpl(statTool));
			}
		}
		
		/**
		 * Correlation analysis has no version or save precondition. Only committing the editor
		 * changes must succeed.
		 */
		private void calcCorrelations() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Compute Correlations ", e.getMessage());
				return;
			}
			
			ArrayList<JPanel> corrPanels = RunPHM.runphm.getProcessPanelReg().getElements(CorrelationWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (corrPanels.size()>0) { //show existing execution panel
				CorrelationWizardPanel corrTool = (CorrelationWizardPanel)corrPanels.get(0);
				processPane.setSelectedComponent(corrTool);
				rightPane.resetToPreferredSizes();
			} else {
				CorrelationWizardPanel corrTool;
				//create a new correlation execution panel
				try {
					corrTool = CorrelationToolController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch correlation analysis wizard", t);
					return;
				}
				processPane.add(corrTool);
				int tabIndx = processPane.indexOfComponent(corrTool);
				JLabel tabComp = new JLabel("Correlation Analysis");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(corrTool);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(corrTool);
				
				corrTool.addWizardListener(new WizardListenerImpl(corrTool));
			}
		}
		
		/**
		 * Uncertainty analysis has no version or save precondition. Only committing the editor
		 * changes must succeed.
		 */
		private void calcUA() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot perform Uncertainty Analysis ", e.getMessage());
				return;
			}
			
			ArrayList<JPanel> uaPanels = RunPHM.runphm.getProcessPanelReg().getElements(UAWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (uaPanels.size()>0) { //show existing execution panel
				UAWizardPanel uaWizard = (UAWizardPanel)uaPanels.get(0);
				processPane.setSelectedComponent(uaWizard);
				rightPane.resetToPreferredSizes();
			} else {
				UAWizardPanel uaWizard;
				//create a new UA execution panel
				try {
					uaWizard = UAWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch model ncertainty analysis wizard", t);
					return;
				}
				processPane.add(uaWizard);
				int tabIndx = processPane.indexOfComponent(uaWizard);
				JLabel tabComp = new JLabel("Model Uncertainty Analysis");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(uaWizard);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(uaWizard);
				
				uaWizard.addWizardListener(new WizardListenerImpl(uaWizard));
			}
		}
		
		/**
		 * Opens the application options with the MODEL option set, owned by this window.
		 */
		private void changeApplicOptions() {
			ApplicOptionDialog dialog = new ApplicOptionDialog(
					DesignWindow.this,
					ApplicOptionDialog.OptionType.MODEL);
			dialog.setVisible(true);
		}
		
	}
}
