/*
 * Drives a two-screen statistical analysis wizard as a single shared controller: a data set
 * selection screen, then a statistics screen that runs the analysis. Button presses arrive in
 * actionPerformed by action command; since the Next button is relabeled to Start, Stop and View
 * Report, the command and currentScreen together decide the step. Next stores the selection and
 * filter flag and validates them before switching screens. Start builds a StatisticsExec from the
 * selection, filter flag and the statistics screen's status panel and hands it to the thread
 * registry; its callback writes the log, generates the report and re-enables the buttons. Project
 * change events close the wizard or prune the selection.
 */
package com.solralia.wizard.stattool.controller;

import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.HTMLViewer;
import com.solralia.gui.StatusPanel;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.StatisticsExec;
import com.solralia.model.ThreadCallBack;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.stattool.gui.SelectDataSetScreen;
import com.solralia.wizard.stattool.gui.StatisticsScreen;
import com.solralia.wizard.stattool.gui.StatisticsWizardPanel;
import com.solralia.wizard.stattool.validator.StatisticValidator;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class StatisticsToolController implements ActionListener, ProjectAccessingListener {

	// singleton instance
	private static StatisticsToolController controllerInstance;
	
	/* holder for statistics execution thread */
	private StatisticsExec statExec = null;
	
	/**
	 * Selected data sets, replaced on each Next from the data set screen, passed to both screens
	 * and the execution, and pruned in projectChanged.
	 */
	private ArrayList<Object> statDataSets = new ArrayList<>();
	
	/**
	 * Filter flag read from the data set screen and passed to StatisticsExec.
	 */
	private boolean filter = false;

	/** The main panel on which all different wizard screen are displayed */
	private StatisticsWizardPanel mainFrame;

	/**
	 * These flags record whether Back is enabled and whether Next carries a non-"Next" label, so
	 * setNavigation changes buttons only when the screen state switches.
	 */
	private boolean previousScreenExist = false;
	private boolean finishButtonExist = false;

	/**  possible screens in the statistical analysis wizard */
	public enum ScreenType {
		DataSetScreen, StatScreen
	}

	/** Current active screen type */
	private ScreenType currentScreen = null;

	/** holds a list of all validation errors */
	private List<String> errors = null;
	
	/** Executing status panel */
	private StatusPanel statusPanel;

	/**
	 * Constructor
	 * 
	 * @param model
	 * @param parent
	 * @param theme
	 */
	private StatisticsToolController(Project model, JFrame parent,
                                     Constants.COLOR_THEME theme) {
		this.model = model;
		this.parent = parent;
		this.theme = theme;
		// Back starts disabled because the first screen shown is the data set screen.
		mainFrame = new StatisticsWizardPanel(this, parent, theme);
		mainFrame.setBackEnabled(false);
		mainFrame.setNextEnabled(true);
		mainFrame.setVisible(true);
		showDataSetScreen();
	}

	/**
	 * 
	 * @param model
	 * @param parent
	 * @param theme
	 * @throws Exception
	 */
	public static StatisticsWizardPanel startWizard(Project model,
                                                    DesignWindow parent, Constants.COLOR_THEME theme) throws Exception {
		// An open wizard is reused, so the model, parent and theme of later calls are ignored
		// until closeWizard clears the instance.
		if (controllerInstance == null)
			controllerInstance = new StatisticsToolController(model, parent,
					theme);
		controllerInstance.abortRequested = false;
		return controllerInstance.mainFrame;
	}

	public static void closeWizard() {
		if (controllerInstance != null) {
			controllerInstance.mainFrame.closeWizard();
			// Clearing the instance makes isWizardClosed true and lets the next startWizard build
			// a new controller.
			controllerInstance = null;
		}
	}

	private boolean isWizardClosed() {
		return controllerInstance == null;
	}

	public void actionPerformed(ActionEvent e) {
		// Errors are reset per event so messages from an earlier action are not shown again.
		errors = null;// clear all errors
		mainFrame.setNextEnabled(true);
		// If the cancel button is pressed, then close the window.
		if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
			closeWizard();
			return;
		} else if (e.getActionCommand().equalsIgnoreCase("Next")) {
			switch (currentScreen) {
			case DataSetScreen:
				// The selection must be stored first because the validator checks statDataSets;
				// with an empty selection an error is reported and the screen stays.
				processDataSetScreen();
				errors = StatisticValidator
						.validateDataSetScreen(statDataSets);
				if (errors == null || errors.isEmpty())
					showCorrScreen();
				else
					mainFrame.getCurrent().requestFocusInWindow();
				break;
			// Next has no effect here since the button is relabeled to Start on this screen.
			case StatScreen:
				break;
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Back")) {
			switch (currentScreen) {
			case StatScreen:
				processCorrScreen();
				// errors was cleared at the start of this event and processCorrScreen does not set
				// it, so this returns to the data set screen.
				if (errors == null || errors.isEmpty())
					showDataSetScreen();
				else
					mainFrame.getCurrent().requestFocusInWindow();
				break;
			case DataSetScreen:
				break;
			}
		} else if (e.getActionCommand().equalsIgnoreCase(
				"Start Statistical Analysis")) {
			switch (currentScreen) {
			case StatScreen:
				try {
					EditorPanel.elementChanged();
				} catch (Exception ex) {
					// A failure from elementChanged becomes an error message that blocks the start
					// and is shown in the dialog below.
					errors = new ArrayList<String>();
					errors.add(ex.getMessage());
				}
				// The status panel is fetched before the run because StatisticsExec and the
				// callback write to it.
				processCorrScreen();
				if (errors == null || errors.isEmpty()) {
					statusPanel.clearStatus();
					statusPanel.resetLog();
					// Cleared so View Report is enabled only after generateReport stores the new
					// report name.
					reportFileName = "";
					statExec = new StatisticsExec(model, 
							statDataSets, statusPanel, filter, new StatThreadCallBackImpl());
					// Next becomes Stop, and Back and Cancel stay disabled until the callback runs
					// resetNavigation.
					mainFrame.setNextToStop();
					mainFrame.setBackEnabled(false);
					mainFrame.setCancelEnabled(false);
					RunPHM.runphm.getThreadReg().start(statExec);
					// Returning skips setNavigation, which would relabel the Stop button back to
					// Start.
					return;
				} else
					mainFrame.getCurrent().requestFocusInWindow();
				break;
			default:
				break;
			}
		} else if (e.getActionCommand().equalsIgnoreCase(
				"Stop Statistical Analysis")) {
			switch (currentScreen) {
			case StatScreen:
				// A stop is requested only once per run; abortRequested makes the callback log the
				// abort instead of generating a report.
				if (statExec != null && !statExec.isStopping()) {
					abortRequested = true;
					statExec.setStopping();
					mainFrame.setNextEnabled(false);
				}
				return;
			default:
				break;
			}
		} else if (e.getActionCommand().equalsIgnoreCase("View Report")) {
			viewReport();
			return;
		}
		// All messages go into one dialog, one per line, before the buttons are updated for the
		// current screen.
		if (errors != null && !errors.isEmpty())
			OptionDialog.showErrorDialog(mainFrame, theme,
					"Statistical Analysis Wizard Error",
					getString(errors));
		setNavigation();
	}

	/* display data set selection screen */
	private void showDataSetScreen() {
		mainFrame.setCurrent(new SelectDataSetScreen(model, statDataSets, filter,
				parent, theme));
		mainFrame.getCurrent().requestFocusInWindow();
		currentScreen = ScreenType.DataSetScreen;
	}

	/* display statistics screen */
	private void showCorrScreen() {
		mainFrame.setCurrent(new StatisticsScreen(model, statDataSets, parent, theme));
		mainFrame.getCurrent().requestFocusInWindow();
		currentScreen = ScreenType.StatScreen;
	}

	/* get selected data set from the screen */
	private void processDataSetScreen() {
		statDataSets = ((SelectDataSetScreen) mainFrame.getCurrent())
				.getSelectedDataSets();
		filter = ((SelectDataSetScreen) mainFrame.getCurrent()).isApplyFilter();
	}

	/* get the status panel from the statistics screen */
	private void processCorrScreen() {
		statusPanel = ((StatisticsScreen) mainFrame.getCurrent())
				.getStatusPanel();
	}

	/* update navigation buttons for the current screen */
	private void setNavigation() {
		// Moving to the statistics screen turns Next into Start and enables Back; returning to the
		// data set screen restores "Next" and disables Back.
		if (currentScreen == ScreenType.StatScreen) {
			mainFrame.setNextToStart();
			finishButtonExist = true;
		} else if (finishButtonExist) {
			mainFrame.setFinishToNext();
			finishButtonExist = false;
		}

		if (currentScreen == ScreenType.DataSetScreen) {
			mainFrame.setBackEnabled(false);
			previousScreenExist = false;
		} else if (!previousScreenExist) {
			mainFrame.setBackEnabled(true);
			previousScreenExist = true;
		}
	}

	private void resetNavigation() {
		// View Report is enabled only when the run was not aborted and generateReport stored a
		// report name.
		final boolean enabled = !abortRequested
				&& !"".equals(reportFileName);
		// Button changes are posted to the Swing event thread through invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mainFrame.setNextToViewReport();
				mainFrame.setNextEnabled(enabled);
				mainFrame.setBackEnabled(true);
				mainFrame.setCancelEnabled(true);
			}
		});
		// Safe to clear here because the enabled value was captured above.
		abortRequested = false;
	}

	/* get string content from a list */
	private String getString(List<String> strings) {
		StringBuilder s = new StringBuilder();
		for (String str : strings)
			s.append(str).append("\n");
		return s.toString();
	}

	private transient boolean abortRequested = false;
	private transient String reportFileName = "";
	private Project model;
	

	private void generateReport() {
		reportFileName = statExec.getReportFileName();
		statusPanel.statusReportingDone();
		try {
			// The status page is copied as status.html beside the report file and the temporary
			// copy deleted; any failure here is ignored.
			UserToolkit.copyFile("statisticStatus.html",
					new File(new File(reportFileName).getParentFile(),
							"status.html").getAbsolutePath());
			new File("statisticStatus.html").delete();
		} catch (Exception e) {
		}
		statusPanel.resetLog();
	}

	private void viewReport() {
		HTMLViewer.viewInExternalBrowser(parent, reportFileName);
	}
	
	
	// Thread call back implementation
	class StatThreadCallBackImpl implements ThreadCallBack {
		@Override
		public void doneRunningThread(boolean error) {
			// On error the log handling is skipped, but resetNavigation below still restores the
			// buttons.
			if (!error) {
				statusPanel.statusReportingDone();
				if (abortRequested) {
					statusPanel.appendln("Statistical analysis aborted");
				} else {
					try {
						// The log is written to the working directory and renamed to
						// statisticStatus.html, which generateReport then copies next to the
						// report.
						statusPanel.copyLogTo(new File("."));
						new File("status.html")
								.renameTo(new File("statisticStatus.html"));
					} catch (Exception e) {
					}
					generateReport();
				}
				statusPanel.resetLog(); // close log file
			}
			resetNavigation();
		}
	}

	// nothing to do when a project opens
	@Override
	public void projectOpened(Project model) throws Exception {
	}

	// close wizard if the underline project close
	@Override
	public void projectClosed(Project model) throws Exception {
		closeWizard();
	}
	
	private JFrame parent;
	private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;

	// Take care of data set changing; close the wizard if the project changed or has no data sets
	@SuppressWarnings("unchecked")
	@Override
	public void projectChanged(Object source) throws Exception {
		// Events arriving after the wizard closed are ignored.
		if (isWizardClosed())
			return;
		if (source instanceof OfflineDataSetManager
				|| source instanceof OfflineDataSet) {
			OfflineDataSetManager dSetMngr = UserToolkit.getParent(
					OfflineDataSetManager.class, source);
			// Only changes belonging to a data set manager are handled.
			if (dSetMngr == null)
				return;
			// if model changed, or no data set is found
			if (model != UserToolkit.getParent(Project.class, source)
					|| model.getOfflineDataSetManager().getElements().isEmpty()) {
				closeWizard();
				return;
			}
			switch (currentScreen) {
			case DataSetScreen:
				// On the selection screen the selection is dropped and the screen reloads the
				// project's data sets.
				statDataSets.clear();
				((SelectDataSetScreen) mainFrame.getCurrent())
						.updataDataSets(model);
				break;
			case StatScreen:
				ArrayList<OfflineDataSet> dSets = model
						.getOfflineDataSetManager().getElements();
				// Selected data sets no longer in the manager are removed; if none remain the
				// wizard returns to the selection screen.
				for (Iterator<Object> dSetIter = statDataSets
						.iterator(); dSetIter.hasNext();) {
					if (dSets.indexOf(dSetIter.next()) == -1)
						dSetIter.remove();
				}
				if (statDataSets.isEmpty()) {
					showDataSetScreen();
					setNavigation();
					break;
				}
				((StatisticsScreen) mainFrame.getCurrent()).updateDataSets(statDataSets);
				break;
			default:
				break;
			}
		}
	}
}
