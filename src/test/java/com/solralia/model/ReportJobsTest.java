/*
 * Runs the report-producing jobs end to end against one calibrated project built once for the
 * class. The setup points user.home at a temporary folder, starts the program with an empty
 * unattended job file, and builds project Pump from two generated CSV data sets. It adds an EWMA
 * model and a threshold detector per signal, calibrates on Train and saves the project to
 * projFile. The ordered tests then read that file in turn: two unattended runs, once plain and
 * once encrypted, and the configuration report with image export between them. The tests without
 * @Order need none of this state. The helpers drive Swing dialogs from the test thread.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.StatusPanel;
import com.solralia.wizard.util.Constants;
import com.solralia.project.ProjectLibrary;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.core.UnboundParamPredictiveModel;

import com.solralia.gui.HistogramWindow;
import com.solralia.gui.PlotWindow;
import com.solralia.utils.FileLockUtil;
import com.solralia.utils.NumberDataStatistic;
import com.solralia.utils.SystemDiagnostics;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The report jobs: unattended run, project configuration report, plot image export. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportJobsTest {

	@TempDir
	static Path home;
	/**
	 * Set by the setup and opened by all three ordered tests; Order 3 also writes Locked.svm into
	 * its folder.
	 */
	static File projFile;

	/** Starts the program (empty unattended run), then builds, calibrates and saves project Pump as the GUI would. */
	@BeforeAll
	static void calibratedProject() throws Exception {
		// Must come before the first runGUI call so that the program's home-based folders resolve
		// under the temp dir the tests later read.
		System.setProperty("user.home", home.toString());
		File init = home.resolve("init.txt").toFile();
		Files.writeString(init.toPath(), "");
		// An empty job file gives an unattended run with no work; RunPHM.runphm is used from here
		// on for change notices, threads and windows.
		RunPHM.runGUI(new String[] { "unrun", init.getPath() });

		Project p = new Project();
		p.setName("Pump");
		p.getProjectSettings().setIncludePlotInReport(true);
		projFile = new File(home.toFile(), "Pump/Pump.svm");
		projFile.getParentFile().mkdirs();
		for (String name : new String[] { "Train", "Test" }) {
			File csv = new File(home.toFile(), name + ".csv");
			// Seven header lines, then 300 rows built below, each with a timestamp in seconds, a
			// pressure value and a flow value.
			StringBuilder sb = new StringBuilder("pump\nTRUE\n2\n300\nTime,P,F\nGMT_SEC,psi,gpm\nt,pressure,flow\n");
			for (int i = 0; i < 300; i++) {
				// v stays within sin's range plus at most 0.06: at i = 6, (6 % 7) * 0.01 adds
				// 0.06.
				double v = Math.sin(i / 10.0) + (i % 7) * 0.01;
				// Flow is about twice pressure, except rows 201 to 299 of Test, which are 50.
				// Train flow peaks near 2 * 1.06 + 0.04 = 2.16, well under the threshold of 10 set
				// below.
				double f = name.equals("Test") && i > 200 ? 50 : 2 * v + (i % 5) * 0.01;
				// Timestamps step by one second per row.
				sb.append(1700000000 + i).append(',').append(v).append(',').append(f).append('\n');
			}
			Files.writeString(csv.toPath(), sb);
			OfflineDataSet ds = new OfflineDataSet();
			ds.setName(name);
			p.getOfflineDataSetManager().addElement(ds);
			OfflineDataReader r = OfflineDataSet.newInstance("CSV");
			r.setName("CSV");
			ArrayList<Object> c = new ArrayList<Object>();
			c.add(csv);
			r.setConfigs(c);
			ds.addElement(r);
			// Tags come only from the first data set's streams; Test has the same columns and
			// binds to those tags through autoBindTags.
			if (p.getObsTagManager().getElements().isEmpty()) {
				for (DataStream s : r.getDataStreams()) {
					ObservedTag t = new ObservedTag();
					t.setName(s.getName());
					t.setDataType(s.getDataType());
					t.setEncoding(s.getEncoding());
					p.getObsTagManager().addElement(t);
				}
			}
			ds.autoBindTags(p.getObsTagManager().getElements());
			RunPHM.runphm.projectChanged(ds);
		}
		ArrayList<Signal> sigs = new ArrayList<Signal>();
		// The fixture fills sigs with the model's signals, which the loops below give one model
		// and one detector each.
		Phase phase = EmbeddedProjectFixture.correlationModel(p, sigs);
		for (Signal s : sigs) {
			PredictiveModel pm = PredictiveModelManager.newInstance("EWMA");
			// The model is named after its signal's tag, e.g. a signal on tag F gives EWMA_F.
			pm.setName("EWMA_" + s.getTag());
			((UnboundParamPredictiveModel) pm).setInputSignals(new ArrayList<Signal>(List.of(s)));
			phase.getPredModelManager().addElement(pm);
			RunPHM.runphm.projectChanged(pm);
		}
		for (Signal s : sigs) {
			FaultDetector fd = FaultDetectorManager.newInstance("THRESHOLD");
			// Named by tag, so the detector on F is TH_F, the name in the alarm plot image the
			// first test expects.
			fd.setName("TH_" + s.getTag());
			fd.setInputSignal(s);
			ArrayList<Object> fc = fd.getConfigs();
			fc.set(0, 10.0); // fixed threshold: F of data set Test (50 from row 201) alarms
			fc.set(2, false);
			fd.setConfigs(fc);
			phase.getFaultDetManager().addElement(fd);
			RunPHM.runphm.projectChanged(fd);
		}
		DesignWindow.updateProjectFileDir(p, projFile);

		// The latch waits for the calibration thread's callback, which reports through b whether
		// an error occurred.
		CountDownLatch done = new CountDownLatch(1);
		boolean[] error = new boolean[1];
		ArrayList<OfflineDataSet> train = new ArrayList<OfflineDataSet>();
		train.add(p.getOfflineDataSetManager().getElement("Train"));
		StaticCalibrationExecThread t = new StaticCalibrationExecThread(p, train,
				new StatusPanel(Constants.COLOR_THEME.values()[0], p.getProjectSettings(), false), b -> {
					error[0] = b;
					done.countDown();
				});
		RunPHM.runphm.getThreadReg().start(t);
		// Fails both on a timeout after 60 seconds and on a callback that flagged an error.
		assertTrue(done.await(60, TimeUnit.SECONDS) && !error[0]);
		assertTrue(p.isCalibrated(), p.getReasonNotCalibrated());
		// Saves the calibrated project as XML to projFile, the file every ordered test opens.
		UserToolkit.encodeXMLDoc(new ProjectLibrary(p, "3.7.0"), projFile);
	}

	@Test
	@Order(1)
	void unattendedRunWritesOneReportPerBlockAndSummary() throws Exception {
		File jobs = home.resolve("jobs.txt").toFile();
		// Two MONITOR blocks on the same project, each a quoted project path followed by a data
		// set name.
		Files.writeString(jobs.toPath(), "[MONITOR]\n\"" + projFile + "\" Train\n[MONITOR]\n\"" + projFile + "\" Test\n");
		RunPHM.runGUI(new String[] { "unrun", jobs.getPath() });

		File reports = new File(home.toFile(), "FTE 3.7/Reports");
		String html = Files.readString(new File(reports, "UnattendedSummary_jobs.html").toPath());
		assertTrue(new File(home.toFile(), "FTE 3.7/logs/UnattendedLog_jobs.log").exists());
		// Group 1 is set when the heading carries class=alarm, group 2 is the block's report link,
		// group 3 the data set name inside Pump[...]; the tag name h3 matches in any case.
		Matcher m = Pattern.compile("<(?i:h3)( class=alarm)?>Data Set : <a HREF=\"([^\"]+)\">Pump\\[(\\w+)\\]").matcher(html);
		List<String> blocks = new ArrayList<String>();
		while (m.find()) {
			File report = new File(reports, m.group(2));
			assertTrue(report.exists(), report.getPath());
			// Records e.g. "Test alarm" for an alarmed Test block, so the list below checks both
			// order and alarm state.
			blocks.add(m.group(3) + (m.group(1) != null ? " alarm" : ""));
			if (m.group(1) != null)
				assertTrue(ImageIO.read(new File(report.getParentFile(), "images/AlarmPlot_TH_F_Operating.png")).getWidth() > 0);
		}
		// Train never alarms, since its flow stays near 2.16 at most; Test alarms once flow jumps
		// to 50 at row 201.
		assertEquals(List.of("Train", "Test alarm"), blocks);
	}

	@Test
	@Order(2)
	void configurationReportAndPlotImages() throws Exception {
		DesignWindow dw = new DesignWindow();
		RunPHM.runphm.getWinReg().show(dw);
		// Opening the project in a window takes the file lock released in finally.
		Project p = dw.openModel(projFile);
		try {
			// Report > Project Configuration
			String conf = HTMLReporter.getModelConfigReporterInstance(p).writeModelConfigurationHTML();
			// The returned path must name the Configuration.html file, and that file must mention
			// CM.
			assertTrue(conf.endsWith("Configuration.html") && Files.readString(Path.of(conf)).contains("CM"), conf);

			// Plot / Histogram > Save As Image
			CorrelationModel cm = p.getCorrModelManager().getElements().get(0);
			ArrayList<Object> params = new ArrayList<Object>(cm.getObsSignalManager().getElements());
			Object phase = cm.getPhaseManager().getElements().get(0);
			// The plot action asks for no file, so null is passed as the chooser answer.
			onEDT(() -> dw.plot(params, phase), null);
			PlotWindow pw = (PlotWindow) RunPHM.runphm.getWinReg().getElements(PlotWindow.class).get(0);
			com.solralia.wizard.WizardGui.keepSize(pw, 600, 400);
			File jpg = home.resolve("plot.jpg").toFile();
			// Saves only once plotting has finished or the wait has run out, so the image holds a
			// drawn plot.
			waitWhile(pw::isPlotRunning);
			// The save dialog's chooser gets plot.jpg, and the last message shown must be the
			// success text.
			assertEquals("Image file created", onEDT(pw::savePlotAsImageFile, jpg));
			onEDT(() -> dw.histogram(params, phase), null);
			HistogramWindow hw = (HistogramWindow) RunPHM.runphm.getWinReg().getElements(HistogramWindow.class).get(0);
			com.solralia.wizard.WizardGui.keepSize(hw, 600, 400);
			File bmp = home.resolve("HIST.BMP").toFile();
			waitWhile(hw::isHistogramRunning);
			assertEquals("Image file created", onEDT(hw::saveHistogramAsImageFile, bmp));
			// Reading each file back with ImageIO proves both the JPG and the BMP were written in
			// a decodable format.
			assertTrue(ImageIO.read(jpg).getWidth() > 0);
			assertTrue(ImageIO.read(bmp).getWidth() > 0);
		} finally {
			// Runs even when a check fails, so Order 3 can open projFile again.
			FileLockUtil.releaseLock(projFile.getAbsolutePath());
			// Closes the tool windows and the dialogs they own, so none is left to the next test class in a shared JVM.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof PlotWindow || w instanceof HistogramWindow)
						w.dispose();
			});
		}
	}

	/** A password-protected project runs unattended with its read password or its write password. */
	@Test
	@Order(3)
	void unattendedRunOpensAProtectedProjectWithEitherPassword() throws Exception {
		Project p = DesignWindow.openModel(projFile, null);
		p.setWritePassword("write".toCharArray());
		p.setReadPassword("read".toCharArray());
		File xml = home.resolve("Locked.xml").toFile(), locked = new File(projFile.getParentFile(), "Locked.svm");
		// Writes the passworded project as plain XML first, then encrypts it into Locked.svm
		// beside Pump.svm.
		UserToolkit.encodeXMLDoc(new ProjectLibrary(p, "3.7.0"), xml);
		RunPHM.runphm.encrypt(xml, locked);
		File jobs = home.resolve("locked.txt").toFile();
		// A third field after the data set gives the password: the read password for Train, the
		// write password for Test.
		Files.writeString(jobs.toPath(), "[MONITOR]\n\"" + locked + "\" Train read\n[MONITOR]\n\"" + locked + "\" Test write\n");
		RunPHM.runGUI(new String[] { "unrun", jobs.getPath() });

		String html = Files.readString(new File(home.toFile(), "FTE 3.7/Reports/UnattendedSummary_locked.html").toPath());
		// Both blocks in the summary show that the project opened with each password.
		assertTrue(html.contains("Pump[Train]") && html.contains("Pump[Test]"), html);
	}

	/** Statistics of a report column reset for a new summary keep nothing of the values added before. */
	@Test
	void numberStatisticResetStartsANewSummary() {
		NumberDataStatistic<Double> s = new NumberDataStatistic<>(true);
		s.addVal(100.0);
		s.reset();
		s.addVal(2.0);
		s.addVal(4.0);
		// After the reset only 2 and 4 count: 2 values, mean (2 + 4) / 2 = 3.0, min 2, max 4; a
		// leftover 100 would change the count, mean and max.
		assertEquals(List.of(2, 3.0, 2.0, 4.0), List.of(s.getNumVals(), s.getMean(), s.getMinVal(), s.getMaxVal()));
	}

	/** The project settings of the diagnostic report list the enabled static filter and fault detector types. */
	@Test
	void diagnosticReportListsTheEnabledStaticFilterAndDetectorTypes() {
		String info = SystemDiagnostics.projectInfo(new Project());
		// Pattern.quote makes the type list match literally, " *=" allows padding before the
		// equals sign, and the newline pins the list to the end of its line so a longer list
		// fails.
		assertTrue(Pattern.compile("Enabled Static Filter Types *= " + Pattern.quote(StaticDataFilterManager.getTypeNames() + "\n")).matcher(info).find(), info);
		assertTrue(Pattern.compile("Enabled Fault Detector Types *= " + Pattern.quote(FaultDetectorManager.getTypeNames() + "\n")).matcher(info).find(), info);
	}

	/**
	 * Polls at most 100 times 100 ms, about 10 seconds, then always sleeps 500 ms more.
	 */
	private static void waitWhile(BooleanSupplier running) throws InterruptedException {
		for (int i = 0; i < 100 && running.getAsBoolean(); i++)
			Thread.sleep(100);
		Thread.sleep(500);
	}

	/**
	 * Runs a GUI action as a user would: a file chooser gets the file f, a message or choice is
	 * answered OK. Returns the last message shown, once the action has returned.
	 */
	private static String onEDT(Runnable action, File f) throws Exception {
		// A one-element array lets the EDT lambda set the flag this thread polls.
		boolean[] done = new boolean[1];
		String msg = null;
		// invokeLater rather than invokeAndWait keeps this thread free to answer modal dialogs; a
		// modal dialog blocks the action on the EDT until it is answered.
		SwingUtilities.invokeLater(() -> {
			action.run();
			done[0] = true;
		});
		// watched for at least a second: a question may come from a thread that the action started
		for (int i = 0; i < 200 && (!done[0] || i < 10); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				// Only visible JDialogs are answered; a chooser or option pane is searched for in
				// each one's component tree.
				if (!(w instanceof JDialog) || !w.isShowing())
					continue;
				JFileChooser fc = find((JDialog) w, JFileChooser.class);
				JOptionPane op = find((JDialog) w, JOptionPane.class);
				if (fc != null) {
					// Swing components are touched on the EDT; approveSelection accepts f as if
					// the user had picked it.
					SwingUtilities.invokeAndWait(() -> {
						fc.setSelectedFile(f);
						fc.approveSelection();
					});
				} else if (op != null) {
					// Overwritten for each pane answered, so the caller gets the last message.
					msg = String.valueOf(op.getMessage());
					SwingUtilities.invokeAndWait(() -> {
						// Input dialogs get their initial selection as the entered value before
						// OK.
						if (op.getWantsInput())
							op.setInputValue(op.getInitialSelectionValue());
						op.setValue(JOptionPane.OK_OPTION);
					});
				}
			}
		}
		// Fails if the action has not returned within the polling window.
		assertTrue(done[0]);
		return msg;
	}

	/**
	 * Depth-first over child components in order, returning the first instance of type; a subtree
	 * that holds a match is searched a second time to return it, and null means none was found.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container && find((Container) k, type) != null)
				return find((Container) k, type);
		}
		return null;
	}
}
