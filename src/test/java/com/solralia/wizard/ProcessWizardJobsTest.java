/*
 * Drives the main window's Run and Tools wizards on one project opened once for the class, using
 * the static helpers of WizardGui. The setup opens the Wiz project with a range filter, adds the
 * prognosis fixture, notifies the program and sets train as the static training data set. The
 * ordered tests share that window and the project it holds, read afresh through project(). Later
 * tests rely on earlier ones: the project recalibration at Order 4 runs after those at Order 2,
 * the degradation wizards take the first predicted and residual signals of the calibrated phase,
 * and Order 8 adds its own correlation model. Most tests end by waiting for the wizard's report
 * file.
 */
package com.solralia.wizard;

import static com.solralia.wizard.WizardGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.ObservedSignal;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.gui.DesignWindow;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.ElapsedTimeSignal;

import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process wizards as the main window opens them from its menus, on a project with CSV data
 * sets, a CSVON online data set and one correlation model: each run ends in its report.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProcessWizardJobsTest {

	/**
	 * One temp folder for the whole class, handed to both the main window and the project setup.
	 */
	@TempDir
	static Path home;
	static DesignWindow win;

	@BeforeAll
	static void projectInMainWindow() throws Exception {
		win = mainWindow(home);
		// a dynamic filter makes the calibration store usable by Run > Update
		Project p = openWithRangeFilter(win, home, "Wiz");
		// a prognostic model on an elapsed-time and an observed degradation signal, with two
		// run-to-failure data sets, enables Run > Calibrate > Prognostic Models and > Project
		EmbeddedProjectFixture.prognosis(p);
		// Sent after the fixture has added the prognostic models, so the window knows about them
		// before any wizard runs.
		RunPHM.runphm.projectChanged(p.getProgModelManager());
		// Only train is a static training set; Order 2's project run checks that the list is still
		// exactly [train].
		p.getOfflineDataSetManager().setStaticTrainingDataSets(
				new ArrayList<OfflineDataSet>(Arrays.asList(p.getOfflineDataSetManager().getElement("train"))));
	}

	/**
	 * Read from the window each call rather than kept in a field.
	 */
	static Project project() {
		return win.getElement();
	}

	@Test
	@Order(1)
	void calibrateCorrelationModels() throws Exception {
		// The returned report file's folder must also hold status.html.
		File f = report(calibrate(win), com.solralia.wizard.statictrain.controller.StaticTrainingWizardController.class);
		assertTrue(project().getCorrModelManager().isCalibrated());
		assertTrue(new File(f.getParentFile(), "status.html").isFile());
	}

	@Test
	@Order(2)
	void calibratePrognosticModels() throws Exception {
		menu(win, "Run", "Calibrate", "Prognostic Models");
		Container w = panel(com.solralia.wizard.progtrain.gui.PrognosticModelTrainingWizardPanel.class);
		// Calibration starts from the wizard's first screen, with no Next step.
		click(w, "Start Calibration");
		report(w, com.solralia.wizard.progtrain.controller.PrognosticModelTrainingWizardController.class);
		assertTrue(project().getProgModelManager().isCalibrated());
	}

	/** Run > Calibrate > Prognostic Models: the work panel, set again after another one, is shown rather than left hidden. */
	@Test
	@Order(2)
	void prognosticCalibrationShowsAWorkPanelSetAgain() throws Exception {
		menu(win, "Run", "Calibrate", "Prognostic Models");
		com.solralia.wizard.progtrain.gui.PrognosticModelTrainingWizardPanel w = (com.solralia.wizard.progtrain.gui.PrognosticModelTrainingWizardPanel) panel(
				com.solralia.wizard.progtrain.gui.PrognosticModelTrainingWizardPanel.class);
		// The panel shown when the wizard opens; it is swapped out and then set again below.
		javax.swing.JPanel train = w.getCurrent();
		// Both setCurrent calls run on the EDT, so train is set again right after another panel
		// replaced it.
		onEdt(() -> {
			w.setCurrent(new javax.swing.JPanel());
			w.setCurrent(train);
		});
		assertTrue(train.isShowing());
		// Cancel closes the wizard, so later tests open a new one.
		click(w, "Cancel");
	}

	@Test
	@Order(2)
	void calibrateProjectChainsCorrelationPrognosticAndProfiling() throws Exception {
		menu(win, "Run", "Calibrate", "Project");
		Container w = panel(com.solralia.wizard.projecttrain.gui.ProjectTrainingWizardPanel.class);
		click(w, "Next");
		// The options screen must list train among its text areas, matching the static training
		// set from setup.
		assertTrue(all(w, javax.swing.JTextArea.class).stream().anyMatch(a -> a.getText().equals("train")));
		// Ticks the first check box found; Order 4 clears the same box for its run without
		// profiling.
		onEdt(() -> find(w, javax.swing.JCheckBox.class).setSelected(true));
		click(w, "Start Calibration");
		File f = report(w, com.solralia.wizard.projecttrain.controller.ProjectTrainingWizardController.class);
		assertTrue(new File(f.getParentFile(), "status.html").isFile(), f.getPath());
		assertTrue(project().isCalibrated());
		// The run leaves the list of static training data sets unchanged.
		assertEquals("[train]", project().getOfflineDataSetManager().getStaticTrainingDataSets().toString());
	}

	/**
	 * A second run in the same Run > Calibrate > Project wizard, without profiling and with signal
	 * reports on: the correlation model report lists no profiling of the first run, and the
	 * signal reports are written.
	 */
	@Test
	@Order(4)
	void projectRecalibrationWithoutProfilingWritesSignalReports() throws Exception {
		menu(win, "Run", "Calibrate", "Project");
		Container w = panel(com.solralia.wizard.projecttrain.gui.ProjectTrainingWizardPanel.class);
		click(w, "Next");
		// The first run has the box ticked, so there is an earlier profiling run for the second
		// report to leave out.
		onEdt(() -> find(w, javax.swing.JCheckBox.class).setSelected(true));
		click(w, "Start Calibration");
		reportFile(w, com.solralia.wizard.projecttrain.controller.ProjectTrainingWizardController.class);
		// Back then Next returns to the options screen of the same wizard for the second run.
		click(w, "Back");
		click(w, "Next");
		onEdt(() -> find(w, javax.swing.JCheckBox.class).setSelected(false));
		// Switched on for the second run only; finally switches it off even if the run fails, so
		// later reports are unaffected.
		project().getProjectSettings().setCreateSignalReports(true);
		File dir;
		try {
			click(w, "Start Calibration");
			dir = report(w, com.solralia.wizard.projecttrain.controller.ProjectTrainingWizardController.class).getParentFile();
		} finally {
			project().getProjectSettings().setCreateSignalReports(false);
		}
		// dir is the second run's folder, so a profiling summary here would have come from the
		// first run.
		String corr = java.nio.file.Files.readString(new File(dir, "Correlation_Model_Calibration.html").toPath());
		assertTrue(!corr.contains("Profiling Summary"));
		// try-with-resources closes the Files.walk stream; any HTML file under Signal counts.
		try (java.util.stream.Stream<Path> s = java.nio.file.Files.walk(dir.toPath().resolve("Signal"))) {
			assertTrue(s.anyMatch(f -> f.toString().endsWith(".html")));
		}
	}

	@Test
	@Order(3)
	void monitorOnlineDataSetStartPauseResumeStop() throws Exception {
		menu(win, "Run", "Monitor");
		Container w = panel(com.solralia.wizard.olm.gui.MonitoringWizardPanel.class);
		click(w, "Next");
		click(w, "Start Monitoring");
		click(w, "Pause Monitoring");
		click(w, "Resume Monitoring");
		// Continues once some label reads a positive whole number: "12" matches, but "0" or "012"
		// do not.
		waitFor(() -> all(w, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().matches("[1-9][0-9]*")), 30000);
		click(w, "Stop Monitoring");
		// The stop is complete once Start Monitoring is enabled again.
		waitFor(() -> all(w, AbstractButton.class).stream().anyMatch(b -> "Start Monitoring".equals(b.getText()) && b.isEnabled()), 60000);
		File dir = new File(com.solralia.model.HTMLReporter.getReportPath(project(), com.solralia.model.HTMLReporter.REPORT_DATASET.MONITORING));
		// The monitoring report folder must exist and hold at least one entry.
		assertTrue(dir.isDirectory() && dir.list().length > 0, dir.getPath());
		click(w, "Cancel");
	}

	@Test
	@Order(5)
	void statisticsAndCorrelationToolsReportOnTheChosenDataSet() throws Exception {
		menu(win, "Tools", "Statistics");
		Container w = panel(com.solralia.wizard.stattool.gui.StatisticsWizardPanel.class);
		use(w, "test");
		click(w, "Next");
		click(w, "Start Statistical Analysis");
		// Each tool must write a non-empty report file.
		assertTrue(report(w, com.solralia.wizard.stattool.controller.StatisticsToolController.class).length() > 0);

		menu(win, "Tools", "Correlation");
		Container c = panel(com.solralia.wizard.correlationtool.gui.CorrelationWizardPanel.class);
		use(c, "test");
		click(c, "Next");
		click(c, "Start Correlation Analysis");
		// The correlation tool is checked in the same way as the statistics tool.
		assertTrue(report(c, com.solralia.wizard.correlationtool.controller.CorrelationToolController.class).length() > 0);
	}

	@Test
	@Order(6)
	void uncertaintyAnalysisReportsOnTheTestDataSet() throws Exception {
		menu(win, "Tools", "Uncertainty Analysis");
		Container w = panel(com.solralia.wizard.ua.gui.UAWizardPanel.class);
		onEdt(() -> find(w, javax.swing.JFormattedTextField.class).setText("2"));
		click(w, "Next");
		click(w, "Start Uncertainty Analysis");
		// Passes once the wizard produces its report.
		report(w, com.solralia.wizard.ua.controller.UAWizardController.class);
	}


	/**
	 * Walks a degradation-signal wizard as the explorer opens it: a new signal must first be refused
	 * without a name; then each screen keeps or takes its first choice, pick fills the last one, and
	 * Finish hands the signal to the main window's listener, which is returned with its property.
	 */
	static Object[] walk(java.util.function.Consumer<com.solralia.wizard.util.PropertyUpdate> start,
			Class<? extends javax.swing.JFrame> type, String newName, boolean corrModelScreen,
			java.util.function.Consumer<Container> pick) throws Exception {
		// Holds the two values the listener receives: the property name and the signal.
		Object[] got = new Object[2];
		act(() -> start.accept((n, v) -> {
			got[0] = n;
			got[1] = v;
		}));
		// The wizard frame of the requested type; its content pane holds every screen.
		javax.swing.JFrame f = window(type);
		Container c = f.getContentPane();
		// With a new name, Next is first tried on a blank name; the refusal must mention a valid
		// name before the real name is typed.
		if (newName != null) {
			onEdt(() -> find(c, javax.swing.JTextField.class).setText(""));
			assertTrue(clickAnswering(c, "Next", "OK").contains("valid name"));
			onEdt(() -> find(c, javax.swing.JTextField.class).setText(newName));
		}
		click(c, "Next");
		// Wizards with a correlation-model screen get its first combo entry.
		if (corrModelScreen) {
			onEdt(() -> find(c, javax.swing.JComboBox.class).setSelectedIndex(0));
			click(c, "Next");
		}
		// pick sets the choice on the final screen before Finish.
		onEdt(() -> pick.accept(c));
		click(c, "Finish");
		// Finish must dispose the frame, not just hide it.
		assertTrue(!f.isDisplayable());
		return got;
	}

	static void setFirstRow(Container c, Object value) {
		// Puts value in column 1 of row 0, the first entry of the first table found.
		find(c, javax.swing.JTable.class).setValueAt(value, 0, 1);
	}

	@Test
	@Order(7)
	void degradationSignalWizardsCreateAndEditTheirSignals() throws Exception {
		Project p = project();
		javax.swing.JComponent pane = win.getExplorerPane();
		com.solralia.project.model.DegradationSignalManager degs = p.getDegSignalManager();
		// The first phase of the first correlation model, whose first predicted and residual
		// signals and first detector the wizards below take.
		Phase phase = p.getCorrModelManager().getElements().get(0).getPhaseManager().getElements().get(0);
		// Flow is the second observed signal; pressure is the first.
		ObservedSignal flow = p.getCorrModelManager().getElements().get(0).getObsSignalManager().getElements().get(1);
		Object pred = phase.getPredModelManager().getPredSignalManager().getElements().get(0);
		Object res = phase.getPredModelManager().getResSignalManager().getElements().get(0);
		Object fd = phase.getFaultDetManager().getElements().get(0);

		// A null signal opens the wizard to create one; the combo on the last screen gets flow.
		Object[] got = walk(l -> com.solralia.wizard.obsdegsig.controller.ObsDegSigController.startWizard(p, pane, null, l),
				com.solralia.wizard.obsdegsig.gui.ObsDegSignalFrame.class, "ObsF", true,
				c -> find(c, javax.swing.JComboBox.class).setSelectedItem(flow));
		CompositeObservedSignal obs = (CompositeObservedSignal) degs.getElement("ObsF");
		// The listener gets the property name and the very signal stored under ObsF.
		assertEquals(Arrays.asList("ObsDegSig", obs), Arrays.asList(got));
		assertEquals(Arrays.asList(flow), obs.getSignals());

		got = walk(l -> com.solralia.wizard.preddegsig.controller.PredDegSigController.startWizard(p, pane, null, l),
				com.solralia.wizard.preddegsig.gui.PredDegSignalFrame.class, "PredP", true, c -> setFirstRow(c, pred));
		com.solralia.utils.CompositePredictedSignal ps = (com.solralia.utils.CompositePredictedSignal) degs.getElement("PredP");
		assertEquals(Arrays.asList("PredDegSig", ps), Arrays.asList(got));
		assertEquals(Arrays.asList(pred), ps.getSignals());

		got = walk(l -> com.solralia.wizard.resdegsig.controller.ResDegSigController.startWizard(p, pane, null, l),
				com.solralia.wizard.resdegsig.gui.ResDegSignalFrame.class, "ResP", true, c -> setFirstRow(c, res));
		com.solralia.utils.CompositeResidualSignal rs = (com.solralia.utils.CompositeResidualSignal) degs.getElement("ResP");
		assertEquals(Arrays.asList("ResDegSig", rs), Arrays.asList(got));
		assertEquals(Arrays.asList(res), rs.getSignals());

		got = walk(l -> com.solralia.wizard.faultdegsig.controller.FaultDegSigController.startWizard(p, pane, null, l),
				com.solralia.wizard.faultdegsig.gui.FaultDegSigFrame.class, "FaultP", true, c -> setFirstRow(c, fd));
		com.solralia.utils.CompositeFaultDetector fs = (com.solralia.utils.CompositeFaultDetector) degs.getElement("FaultP");
		assertEquals(Arrays.asList("FaultDegSig", fs), Arrays.asList(got));
		assertEquals(Arrays.asList(fd), fs.getFaultDetectors());

		// The elapsed-time wizard has no correlation-model screen and sets its unit from the
		// combo.
		got = walk(l -> com.solralia.wizard.elapsedtimesig.controller.ElapsedTimeSigController.startWizard(p, pane, null, l),
				com.solralia.wizard.elapsedtimesig.gui.ElapsedTimeSignalFrame.class, "Hours", false,
				c -> find(c, javax.swing.JComboBox.class).setSelectedItem(ElapsedTimeSignal.ELAPSED_TIME_UNITS.S));
		assertEquals(Arrays.asList("ElapsedTimeSig", degs.getElement("Hours")), Arrays.asList(got));

		// editing hands back the same signal
		got = walk(l -> com.solralia.wizard.resdegsig.controller.ResDegSigController.startWizard(p, pane, rs, l),
				com.solralia.wizard.resdegsig.gui.ResDegSignalFrame.class, null, true, c -> setFirstRow(c, res));
		assertEquals(Arrays.asList("ResDegSig", rs), Arrays.asList(got));
	}

	/**
	 * Tools > Correlation with filtering on a model with two enabled phases: the observations that
	 * the static filter drops are left out of the all-phases table too, so with every observation in
	 * one phase the two tables agree.
	 */
	@Test
	@Order(8)
	void correlationToolAllPhasesTableLeavesOutTheFilteredObservations() throws Exception {
		Project p = project();
		// A second correlation model CR, built in code with one observed signal per tag.
		com.solralia.project.model.CorrelationModel cr = new com.solralia.project.model.CorrelationModel("RANGE");
		cr.setName("CR");
		p.getCorrModelManager().addElement(cr);
		for (com.solralia.core.ObservedTag t : p.getObsTagManager().getElements())
			cr.getObsSignalManager().addElement(cr.getObsSignalManager().createObservedSignal(t));
		RunPHM.runphm.projectChanged(cr.getObsSignalManager());
		ArrayList<com.solralia.core.Signal> pressure = new ArrayList<>(List.of(cr.getObsSignalManager().getElements().get(0)));
		// The phase detector reads pressure, the first observed signal, with the configs 0.0 and
		// 1000.0.
		cr.getPhaseManager().getPhaseDet().setConfigs(new ArrayList<Object>(List.of(0.0, 1000.0)));
		cr.getPhaseManager().getPhaseDet().setInputSignals(pressure);
		// the operating phase drops the points above 100.5
		com.solralia.core.StaticDataFilter f = com.solralia.model.StaticDataFilterManager.newInstance("RANGE");
		// The filter reads pressure too, so the drop applies to whole observations.
		f.setConfigs(new ArrayList<Object>(List.of(-1000.0, 100.5, 1)));
		((com.solralia.core.BoundParamDataFilter) f).setInputSignals(pressure);
		cr.getPhaseManager().getElement("Operating").getStaticDataFilterManager().addElement(f);
		RunPHM.runphm.projectChanged(f);

		menu(win, "Tools", "Correlation");
		Container c = panel(com.solralia.wizard.correlationtool.gui.CorrelationWizardPanel.class);
		use(c, "test");
		// Ticks the first check box found before the analysis starts.
		onEdt(() -> find(c, javax.swing.JCheckBox.class).setSelected(true));
		click(c, "Next");
		click(c, "Start Correlation Analysis");
		String html = java.nio.file.Files.readString(
				report(c, com.solralia.wizard.correlationtool.controller.CorrelationToolController.class).toPath());
		String operating = table(html, "CR</h2><h2>Phase: Operating</h2>");
		// The Operating table must contain span markup, so two empty tables cannot pass the
		// equality below.
		assertTrue(operating.contains("<span"), html);
		// With the filter dropping the same observations from the all-phases table, it equals the
		// Operating table.
		assertEquals(operating, table(html, "CR</h2><h2>All Active Phases</h2>"));
	}

	static String table(String html, String heading) {
		int at = html.indexOf(heading);
		assertTrue(at >= 0, heading + " in " + html);
		// Returns the text between the heading and the next "</Table>", which is matched
		// case-sensitively; without a closing tag the end index is -1 and substring throws.
		return html.substring(at + heading.length(), html.indexOf("</Table>", at));
	}
}
