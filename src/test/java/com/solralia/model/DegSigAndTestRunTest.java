/*
 * Builds a calibrated project from scratch inside a GUI started by RunPHM.runGUI with user.home
 * set to a temporary folder, then saves it as XML and opens it again in the main window. The
 * project holds CSV training, testing and run-to-failure data sets, an EWMA predictive model, a
 * threshold fault detector, a degradation signal of each of the five composite kinds and a
 * prognostic model. The tests share the main window, the opened project and a testing wizard kept
 * in a static field, and the Order annotations sequence them. In order they check the reopened
 * degradation signals and calibrate the prognostic model, drive Run ▸ Test with and without a
 * simulated failure, plot and edit degradation signals, and open a hand-written project in the
 * older format. The histogram builder test stands apart from the GUI.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.Signal;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.StatusPanel;
import com.solralia.project.ProjectLibrary;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.FailSimulator;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.wizard.WizardGui;
import com.solralia.wizard.modeltest.gui.ModelTestingWizardPanel;
import com.solralia.wizard.util.Constants;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Degradation signals saved and reopened, prognostic calibration on them, and Run ▸ Test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DegSigAndTestRunTest {

	@TempDir
	static Path home;
	static DesignWindow win;
	static File projFile;

	/**
	 * A status panel with the first colour theme and the project's settings, handed to the
	 * calibration threads.
	 */
	static StatusPanel status(Project p) {
		return new StatusPanel(Constants.COLOR_THEME.values()[0], p.getProjectSettings(), false);
	}

	/** Runs a calibration thread as the wizards do and returns its callback flag. */
	static boolean runThread(Project p, java.util.function.Function<ThreadCallBack, Thread> make) throws Exception {
		// The thread reports through its callback; the latch lets the test block until then, and
		// the one-element array carries the flag out of the lambda.
		CountDownLatch done = new CountDownLatch(1);
		boolean[] flag = new boolean[1];
		RunPHM.runphm.getThreadReg().start(make.apply(b -> {
			flag[0] = b;
			done.countDown();
		}));
		// Fails if no callback came within two minutes; the result is whatever flag the thread
		// passed to its callback.
		assertTrue(done.await(120, TimeUnit.SECONDS));
		return flag[0];
	}

	/**
	 * Writes name.csv under home with a seven-line header and n rows one second apart from
	 * 1700000000 s, adds it to the project as a CSV-read data set and binds it to the project's
	 * tags.
	 */
	static OfflineDataSet dataSet(Project p, String name, int n, double drift) throws Exception {
		File csv = new File(home.toFile(), name + ".csv");
		StringBuilder sb = new StringBuilder("pump\nTRUE\n2\n" + n + "\nTime,A,B\nGMT_SEC,psi,gpm\nt,a,b\n");
		for (int i = 0; i < n; i++) {
			// A is a sine wave plus a small repeating ripple and a linear drift; B is twice A plus
			// its own ripple. Example: i = 10, drift 0.01 gives sin(1) + 0.03 + 0.1 ≈ 0.9715.
			double a = Math.sin(i / 10.0) + (i % 7) * 0.01 + drift * i;
			sb.append(1700000000 + i).append(',').append(a).append(',').append(2 * a + (i % 5) * 0.01).append('\n');
		}
		Files.writeString(csv.toPath(), sb);
		OfflineDataSet ds = new OfflineDataSet();
		ds.setName(name);
		p.getOfflineDataSetManager().addElement(ds);
		OfflineDataReader r = OfflineDataSet.newInstance("CSV");
		r.setName("CSV");
		r.setConfigs(new ArrayList<Object>(Arrays.asList(csv)));
		ds.addElement(r);
		// Tags are made from the streams of the first data set only; later data sets are bound to
		// those same tags.
		if (p.getObsTagManager().getElements().isEmpty()) {
			for (DataStream s : r.getDataStreams()) {
				ObservedTag t = new ObservedTag();
				t.setName(s.getName());
				t.setUnit(s.getUnit());
				t.setDataType(s.getDataType());
				t.setEncoding(s.getEncoding());
				p.getObsTagManager().addElement(t);
			}
		}
		ds.autoBindTags(p.getObsTagManager().getElements());
		return ds;
	}

	@BeforeAll
	static void calibratedProjectReopened() throws Exception {
		// Set before runGUI so the program's settings go under the temporary home.
		System.setProperty("user.home", home.toString());
		RunPHM.runGUI(new String[] { "wstat" });
		// Waits up to 30 s for the main window to show with a project.
		win = WizardGui.waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof DesignWindow && f.isShowing() && ((DesignWindow) f).getElement() != null)
					return (DesignWindow) f;
			return null;
		}, 30000);

		Project p = new Project();
		p.setName("Pump");
		projFile = new File(home.toFile(), "Pump/Pump.svm");
		projFile.getParentFile().mkdirs();
		OfflineDataSet train = dataSet(p, "Train", 300, 0);
		// The one testing data set, which Run ▸ Test uses.
		p.getOfflineDataSetManager().setTestingDataSets(new ArrayList<OfflineDataSet>(Arrays.asList(dataSet(p, "Test", 300, 0))));
		ArrayList<Signal> sigs = new ArrayList<Signal>();
		// The helper fills sigs with the model's signals and returns the phase they belong to.
		Phase phase = EmbeddedProjectFixture.correlationModel(p, sigs);
		PredictiveModel pm = PredictiveModelManager.newInstance("EWMA");
		pm.setName("EWMA");
		pm.setConfigs(new ArrayList<Object>(Arrays.asList(10)));
		((UnboundParamPredictiveModel) pm).setInputSignals(new ArrayList<Signal>(sigs.subList(0, 1)));
		phase.getPredModelManager().addElement(pm);
		RunPHM.runphm.projectChanged(pm);
		FaultDetector fd = FaultDetectorManager.newInstance("THRESHOLD");
		fd.setName("TH_A");
		// Changes entries 0 and 2 of the detector's configuration list, then sets the list back.
		ArrayList<Object> th = fd.getConfigs();
		th.set(0, 1.0);
		th.set(2, false);
		fd.setConfigs(th);
		// The detector watches the first residual signal, which the phase holds once the
		// predictive model has been added.
		fd.setInputSignal(phase.getPredModelManager().getResSignalManager().getElements().get(0));
		phase.getFaultDetManager().addElement(fd);
		RunPHM.runphm.projectChanged(fd);

		CompositeObservedSignal obs = new CompositeObservedSignal();
		obs.setName("ObsA");
		obs.addSignal((ObservedSignal) sigs.get(0));
		// A smoothing window of 3, checked again after reopening.
		obs.setSmoothingWindowSize((short) 3);
		CompositePredictedSignal pred = new CompositePredictedSignal();
		pred.setName("PredA");
		pred.addSignal(phase.getPredModelManager().getPredSignalManager().getElements().get(0));
		CompositeResidualSignal res = new CompositeResidualSignal();
		res.setName("ResA");
		res.addSignal(phase.getPredModelManager().getResSignalManager().getElements().get(0));
		CompositeFaultDetector fault = new CompositeFaultDetector();
		fault.setName("FaultA");
		fault.getFaultDetectors().add(fd);
		ElapsedTimeSignal age = new ElapsedTimeSignal();
		age.setName("Age");
		age.setSelectedUnit(ElapsedTimeSignal.ELAPSED_TIME_UNITS.S);
		// The first CSV row's time, 1700000000 s, given in milliseconds.
		age.setServiceStartTime(1700000000000L);
		for (DegradationSignal d : new DegradationSignal[] { obs, pred, res, fault, age })
			p.getDegSignalManager().addElement(d);

		// pace is called with the elapsed-time signal and three of the composite signals, by name.
		PrognosticModel pace = EmbeddedProjectFixture.pace(p, "Age", "ObsA", "PredA", "ResA");
		TreeMap<OfflineDataSet, HashMap<PrognosticModel, Object>> rtf = new TreeMap<>();
		// Two run-to-failure sets of 200 rows; Run1 drifts 0.01 per row and Run2 0.02, and each
		// maps the model to 150.0.
		for (String name : new String[] { "Run1", "Run2" }) {
			HashMap<PrognosticModel, Object> fail = new HashMap<>();
			fail.put(pace, 150.0);
			rtf.put(dataSet(p, name, 200, name.equals("Run1") ? 0.01 : 0.02), fail);
		}
		p.getProgModelManager().setProgTrainingDataSets(rtf);
		// The project is tied to its file before calibration and saving.
		DesignWindow.updateProjectFileDir(p, projFile);

		// Calibrates the correlation model on Train; the callback flag must be false and the model
		// calibrated afterwards.
		assertFalse(runThread(p, cb -> new StaticCalibrationExecThread(p, new ArrayList<>(Arrays.asList(train)), status(p), cb)));
		assertTrue(p.getCorrModelManager().isCalibrated(), p.getReasonNotCalibrated());
		// The project is saved as XML and opened in the main window, so the tests work on the
		// reopened project, not on p.
		UserToolkit.encodeXMLDoc(new ProjectLibrary(p, "3.7.0"), projFile);
		SwingUtilities.invokeAndWait(() -> {
			try {
				win.openModel(projFile);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	@Order(1)
	void degradationSignalsReopenIntactAndCalibratePrognosticModel() throws Exception {
		Project p = win.getElement();
		ArrayList<DegradationSignal> degs = p.getDegSignalManager().getElements();
		// All five degradation signals must survive the round trip with their settings and links.
		assertEquals(5, degs.size());
		CompositeObservedSignal obs = (CompositeObservedSignal) p.getDegSignalManager().getElement("ObsA");
		assertEquals(3, obs.getSmoothingWindowSize());
		// The member signal must belong to the reopened project.
		assertSame(p, UserToolkit.getParent(Project.class, obs.getSignals().get(0)));
		assertEquals("psi", obs.getUnit());
		CompositeFaultDetector fault = (CompositeFaultDetector) p.getDegSignalManager().getElement("FaultA");
		assertSame(p, UserToolkit.getParent(Project.class, fault.getFaultDetectors().get(0)));
		assertEquals(1, ((CompositePredictedSignal) p.getDegSignalManager().getElement("PredA")).getSignals().size());
		assertEquals(1, ((CompositeResidualSignal) p.getDegSignalManager().getElement("ResA")).getSignals().size());
		assertEquals(1700000000000L, ((ElapsedTimeSignal) p.getDegSignalManager().getElement("Age")).getServiceStartTime());

		// The project is not yet calibrated after reopening; training on both run-to-failure sets
		// must make it calibrated.
		assertFalse(p.isCalibrated());
		assertFalse(runThread(p, cb -> new PrognosticModelTrainExec(p,
				new ArrayList<>(p.getProgModelManager().getProgTrainingDataSets().keySet()), status(p), cb)));
		assertTrue(p.isCalibrated(), p.getReasonNotCalibrated());
	}

	/**
	 * Set by the first runTest call and reused by later ones, which step back through it instead
	 * of opening a new wizard.
	 */
	static ModelTestingWizardPanel wizard;

	/** Run ▸ Test: the menu item opens the wizard; Next and Start Testing run the test until View Report is enabled. */
	static String runTest(Object[] failure, boolean step) throws Exception {
		// First call: clicks each main menu item labelled Test, then takes the first testing
		// wizard in the registry.
		if (wizard == null) {
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < win.getJMenuBar().getMenuCount(); i++)
					for (java.awt.Component c : win.getJMenuBar().getMenu(i).getMenuComponents())
						if (c instanceof JMenuItem && "Test".equals(((JMenuItem) c).getText()))
							((JMenuItem) c).doClick();
			});
			wizard = (ModelTestingWizardPanel) RunPHM.runphm.getProcessPanelReg().getElements(ModelTestingWizardPanel.class).get(0);
		} else {
			// Later calls step Back to the first page, once more when a table page is showing.
			WizardGui.click(wizard, "Back");
			if (WizardGui.all(wizard, JTable.class).size() > 0)
				WizardGui.click(wizard, "Back");
		}
		// The check box turns failure simulation on exactly when a failure row is given.
		WizardGui.onEdt(() -> WizardGui.find(wizard, JCheckBox.class).setSelected(failure != null));
		if (failure != null) {
			WizardGui.click(wizard, "Next");
			JTable t = WizardGui.find(wizard, JTable.class);
			WizardGui.onEdt(() -> {
				// Row 0 of the failure table gets each value, column by column.
				for (int c = 0; c < failure.length; c++)
					t.getModel().setValueAt(failure[c], 0, c);
			});
		}
		WizardGui.click(wizard, "Next");
		WizardGui.onEdt(() -> {
			WizardGui.button(wizard, "Start Testing").doClick();
			if (step)
				WizardGui.button(wizard, "Pause").doClick(0);
		});
		if (step) {
			TestExecThread t = (TestExecThread) RunPHM.runphm.getThreadReg().getElements(TestExecThread.class).get(0);
			// Waits up to 10 s for the paused thread to be waiting.
			WizardGui.waitFor(t::isWaiting, 10000);
			String paused = labels();
			// Reading twice must give the same labels, so nothing advanced while paused.
			assertEquals(paused, labels());
			WizardGui.click(wizard, "Step");
			// One step must change the labels and leave the thread waiting again.
			WizardGui.waitFor(() -> t.isWaiting() && !paused.equals(labels()), 10000);
			WizardGui.click(wizard, "Resume Testing");
		}
		// The test has finished when View Report is enabled, waited for up to 60 s.
		WizardGui.waitFor(() -> WizardGui.all(wizard, AbstractButton.class).stream()
				.anyMatch(b -> "View Report".equals(b.getText()) && b.isEnabled()), 60000);
		// Returns Testing.html from the project's testing report folder.
		return Files.readString(Path.of(HTMLReporter.getReportPath(win.getElement(), HTMLReporter.REPORT_DATASET.TESTING), "Testing.html"));
	}

	static String labels() throws Exception {
		// The sleep and an empty event-thread task let pending label updates run before the labels
		// are read.
		Thread.sleep(300);
		WizardGui.onEdt(() -> {});
		return WizardGui.all(wizard, JLabel.class).stream().map(JLabel::getText).toList().toString();
	}

	@Test
	@Order(2)
	void runTestSummaryShowsTheSimulatedFailure() throws Exception {
		String plain = runTest(null, false);
		// Without a failure the report must link Test_Testing.html.
		assertTrue(plain.contains("Test_Testing.html"), plain);
		String failed = runTest(new Object[] { win.getElement().getObsTagManager().getElement("A"),
				FailSimulator.FailMode.SHIFT, 1700000100000L, 1700000299000L, 20.0 }, false);
		assertNotEquals(plain, failed);
		String alarm = HTMLHelper.getAlarmH3("Data Set");
		// Only the part of the alarm heading before the data set name is kept, so it matches
		// whichever data set follows.
		alarm = alarm.substring(0, alarm.indexOf("Data Set"));
		assertFalse(plain.contains(alarm), plain);
		assertTrue(failed.contains(alarm), failed);
	}

	@Test
	@Order(3)
	void pauseHoldsTheRunAndStepValidatesOneObservation() throws Exception {
		assertTrue(runTest(null, true).contains("Test_Testing.html"));
	}

	/** Explorer ▸ Plot of a degradation signal on a data set longer than the plot point limit (Tools ▸ Options): the thinned points span the whole run. */
	@Test
	@Order(3)
	void thinnedDegradationPlotSpansTheWholeDataSet() throws Exception {
		int max = com.solralia.project.model.ApplicOptions.getMaxNumPlotPoints();
		// The limit is set to 50 here and restored in finally, so later tests see the old value.
		com.solralia.project.model.ApplicOptions.setMaxNumPlotPoints(50);
		try {
			Project p = win.getElement();
			Object age = p.getDegSignalManager().getElement("Age");
			// plot asks for the data set in an input pane, found below by its title.
			SwingUtilities.invokeLater(() -> win.plot(new ArrayList<Object>(Arrays.asList(age)), "All Phases"));
			javax.swing.JOptionPane choice = WizardGui.waitFor(() -> java.util.Arrays.stream(java.awt.Window.getWindows())
					.filter(w -> w.isShowing() && w instanceof javax.swing.JDialog && "Plot Data Set".equals(((javax.swing.JDialog) w).getTitle()))
					.map(w -> WizardGui.find((javax.swing.JDialog) w, javax.swing.JOptionPane.class)).findFirst().orElse(null), 20000);
			WizardGui.onEdt(() -> {
				choice.setInputValue(p.getOfflineDataSetManager().getElement("Test"));
				choice.setValue(javax.swing.JOptionPane.OK_OPTION);
			});
			com.solralia.gui.PlotWindow pw = WizardGui.window(com.solralia.gui.PlotWindow.class);
			WizardGui.keepSize(pw, 600, 400);
			// the run is confirmed and the note that the plot is thinned is acknowledged
			WizardGui.waitFor(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w.isShowing() && w instanceof javax.swing.JDialog && Arrays.asList("Run Data Set Confirmation", "Plot Data Sampled").contains(((javax.swing.JDialog) w).getTitle()))
						SwingUtilities.invokeLater(() -> WizardGui.all(w, javax.swing.JOptionPane.class).forEach(o -> o.setValue(javax.swing.JOptionPane.YES_OPTION)));
				return !pw.isPlotRunning();
			}, 60000);
			com.solralia.plot.PlotParam trace = pw.getPlotPanel().getPlotParams()[0];
			// The trace must be thinned to exactly the limit of 50 points.
			assertEquals(50, trace.getNumPoints());
			// Test holds 300 points one second apart: the kept points reach its end, not only its first 50 seconds
			double span = trace.getXData(49) - trace.getXData(0);
			assertTrue(span > 290000, span + " ms");
			SwingUtilities.invokeAndWait(pw::dispose);
		} finally {
			com.solralia.project.model.ApplicOptions.setMaxNumPlotPoints(max);
		}
	}

	/** Editing an observed degradation signal: the name page, set again after Next, is shown rather than left hidden. */
	@Test
	@Order(3)
	void degradationSignalWizardShowsAPageSetAgain() throws Exception {
		Project p = win.getElement();
		WizardGui.onEdt(() -> win.edit(p.getDegSignalManager().getElement("ObsA"), p.getDegSignalManager()));
		com.solralia.wizard.obsdegsig.gui.ObsDegSignalFrame obs = WizardGui.window(com.solralia.wizard.obsdegsig.gui.ObsDegSignalFrame.class);
		// The current page is the name page when the wizard opens.
		javax.swing.JPanel name = obs.getCurrent();
		WizardGui.click(obs, "Next");
		// Sets the first page again after Next; it must then be showing.
		WizardGui.onEdt(() -> obs.setCurrent(name));
		assertTrue(name.isShowing());
		WizardGui.click(obs, "Cancel");
	}

	/** Editing a degradation signal: a new name taken past Next is dropped by Cancel. */
	@Test
	@Order(3)
	void degradationSignalWizardCancelKeepsTheOldName() throws Exception {
		Project p = win.getElement();
		DegradationSignal sig = p.getDegSignalManager().getElement("ObsA");
		WizardGui.onEdt(() -> win.edit(sig, p.getDegSignalManager()));
		com.solralia.wizard.obsdegsig.gui.ObsDegSignalFrame obs = WizardGui.window(com.solralia.wizard.obsdegsig.gui.ObsDegSignalFrame.class);
		// Types ObsB into the text field of the first page.
		WizardGui.onEdt(() -> WizardGui.find(obs.getCurrent(), javax.swing.JTextField.class).setText("ObsB"));
		WizardGui.click(obs, "Next");
		WizardGui.click(obs, "Cancel");
		// After Cancel the signal keeps its name and is still found under it.
		assertEquals("ObsA", sig.getName());
		assertSame(sig, p.getDegSignalManager().getElement("ObsA"));
	}

	@Test
	@Order(4)
	void fileOpenUpgradesAnOlderProjectWithItsPlotTemplate() throws Exception {
		File old = new File(home.toFile(), "Old/Old.svm");
		old.getParentFile().mkdirs();
		// An XMLDecoder document with a project name, a monitoring limit of 77 and one plot
		// template T whose trace has a legend with a non-ASCII character and a dependent maximum
		// of 9.5.
		Files.writeString(old.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java version=\"1.6\" class=\"java.beans.XMLDecoder\">\n"
				+ " <object class=\"phm.ts\"><void property=\"name\"><string>Old</string></void>\n"
				+ "  <void property=\"modelSettings\"><void property=\"maxMonitoringObs\"><int>77</int></void></void>\n"
				+ "  <void property=\"plotTemplates\"><void method=\"put\"><string>T</string><object class=\"phm._e\">\n"
				+ "   <void property=\"traceSpecs\"><void method=\"add\"><object class=\"phm.ti\">\n"
				+ "    <void property=\"legendLabel\"><string>Druck \u00b0C</string></void><void property=\"depParamMax\"><double>9.5</double></void>\n"
				+ "   </object></void></void></object></void></void>\n </object>\n</java>\n");
		SwingUtilities.invokeAndWait(() -> {
			try {
				win.openModel(old);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Project p = win.getElement();
		assertEquals("Old", p.getName());
		assertEquals(77, p.getProjectSettings().getMaxMonitoringObs());
		com.solralia.project.utils.TraceSpec spec = p.getPlotTemplate("T").getTraceSpecs().get(0);
		assertEquals("Druck \u00b0C", spec.getLegendLabel());
		assertEquals(9.5, spec.getDepParamMax());
		// The trace names no data set, so it must read back as UNDEF.
		assertEquals("UNDEF", spec.getDataSet());
	}

	@Test
	void histogramBinsCountEachValueOnceAndTheMaximumInTheLastBin() {
		// Four bins of width 2 over 0 to 8: 0 and 1.9 fall in bin 0, 2 in bin 1, 7.9 and the
		// maximum 8 in bin 3, and NaN is not counted, giving 2, 1, 0, 2.
		QuantitativeHistogramBuilder h = new QuantitativeHistogramBuilder(4, 0, 8);
		for (double v : new double[] { 0, 1.9, 2, 7.9, 8, Double.NaN })
			h.add(v);
		assertArrayEquals(new int[] { 2, 1, 0, 2 }, h.getFreq());
		// The last bin's value is 7.0, the middle of 6 to 8.
		assertEquals(7.0, ((Number) h.getBins()[3].getValue()).doubleValue());
	}
}
