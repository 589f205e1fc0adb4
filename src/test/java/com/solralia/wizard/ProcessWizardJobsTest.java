package com.solralia.wizard;

import static com.solralia.wizard.WizardGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.DynamicDataFilter;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PrognosticModel;
import com.solralia.core.Signal;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.gui.DesignWindow;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.gui.ComponentDisplay;
import com.solralia.project.gui.MComponent;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.ElapsedTimeSignal;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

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

	@TempDir
	static Path home;
	static DesignWindow win;

	@BeforeAll
	static void projectInMainWindow() throws Exception {
		if (RunPHM.runphm == null) {
			System.setProperty("user.home", home.toString());
			RunPHM.runGUI(new String[] { "wstat" });
		}
		win = waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof DesignWindow && f.isShowing() && ((DesignWindow) f).getElement() != null)
					return (DesignWindow) f;
			return null;
		}, 30000);
		File dir = home.resolve("Wiz").toFile();
		dir.mkdirs();
		File svm = EmbeddedProjectFixture.save(dir, "Wiz");
		onEdt(() -> {
			try {
				win.openModel(svm);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Project p = project();
		// a dynamic filter makes the calibration store usable by Run > Update
		CorrelationModel cm = p.getCorrModelManager().getElements().get(0);
		Phase phase = cm.getPhaseManager().getElements().get(0);
		DynamicDataFilter f = DynamicDataFilterManager.newInstance("RANGE");
		f.setName("R");
		ObservedSignal in = cm.getObsSignalManager().getElements().get(0);
		((com.solralia.core.BoundParamDynamicDataFilter) f).setInputSignals(new ArrayList<Signal>(Arrays.asList(in)));
		phase.getDynamicDataFilterManager().addElement(f);
		RunPHM.runphm.projectChanged(f);
		// a prognostic model on an elapsed-time and an observed degradation signal, with two
		// run-to-failure data sets, enables Run > Calibrate > Prognostic Models and > Project
		ElapsedTimeSignal age = new ElapsedTimeSignal();
		age.setName("Age");
		age.setSelectedUnit(ElapsedTimeSignal.ELAPSED_TIME_UNITS.S);
		age.setServiceStartTime(1700000000000L);
		CompositeObservedSignal obs = new CompositeObservedSignal();
		obs.setName("ObsP");
		obs.addSignal(in);
		p.getDegSignalManager().addElement(age);
		p.getDegSignalManager().addElement(obs);
		MComponent comp = new MComponent();
		comp.setName("Pump");
		comp.setCompDisplay(new ComponentDisplay(), true);
		p.getCompManager().addElement(comp);
		PrognosticModel pace = PrognosticModelManager.newInstance("PACE");
		pace.setName("PACE");
		pace.setAssociatedComponent("Pump");
		ArrayList<String> degNames = new ArrayList<String>(Arrays.asList("Age", "ObsP"));
		pace.setCalibrationDegradationSignals(degNames);
		pace.setMonitoringDegradationSignals(degNames);
		p.getProgModelManager().addElement(pace);
		TreeMap<OfflineDataSet, HashMap<PrognosticModel, Object>> rtf = new TreeMap<>();
		for (String name : new String[] { "train", "test" }) {
			HashMap<PrognosticModel, Object> fail = new HashMap<>();
			fail.put(pace, name.equals("train") ? 900.0 : 70.0);
			rtf.put(p.getOfflineDataSetManager().getElement(name), fail);
		}
		p.getProgModelManager().setProgTrainingDataSets(rtf);
		RunPHM.runphm.projectChanged(p.getProgModelManager());
		p.getOfflineDataSetManager().setStaticTrainingDataSets(
				new ArrayList<OfflineDataSet>(Arrays.asList(p.getOfflineDataSetManager().getElement("train"))));
	}

	static Project project() {
		return win.getElement();
	}

	/** Clicks the menu item at the path, e.g. "Run", "Calibrate", "Project". */
	static void menu(String... path) throws Exception {
		act(() -> {
			MenuElement m = win.getJMenuBar();
			for (String name : path)
				for (MenuElement e : (m instanceof JMenu ? ((JMenu) m).getPopupMenu() : m).getSubElements())
					if (e instanceof AbstractButton && name.equals(((AbstractButton) e).getText())) {
						m = e;
						break;
					}
			if (!((JMenuItem) m).isEnabled())
				throw new AssertionError(Arrays.toString(path) + " is disabled");
			((JMenuItem) m).doClick();
		});
	}

	/** The open wizard panel of the type. */
	static Container panel(Class<? extends Container> type) {
		return (Container) RunPHM.runphm.getProcessPanelReg().getElements(type.asSubclass(javax.swing.JPanel.class)).get(0);
	}

	/** Waits for View Report and returns the report the controller wrote. */
	static File report(Container panel, Class<?> controller) throws Exception {
		waitFor(() -> all(panel, AbstractButton.class).stream().anyMatch(b -> "View Report".equals(b.getText()) && b.isEnabled()), 120000);
		java.lang.reflect.Field inst = controller.getDeclaredField("controllerInstance");
		inst.setAccessible(true);
		java.lang.reflect.Field name = controller.getDeclaredField("reportFileName");
		name.setAccessible(true);
		File f = new File((String) name.get(inst.get(null)));
		assertTrue(f.isFile(), f.getPath());
		click(panel, "Cancel");
		waitFor(() -> RunPHM.runphm.getThreadReg().getElements(Thread.class).isEmpty(), 30000);
		return f;
	}

	/** Moves the data set named so from the unused list (the first list) to the used one. */
	static void use(Container panel, String dSet) throws Exception {
		onEdt(() -> {
			JList<?> unused = all(panel, JList.class).get(0);
			for (int i = 0; i < unused.getModel().getSize(); i++)
				if (unused.getModel().getElementAt(i).toString().equals(dSet))
					unused.setSelectedIndex(i);
			button(panel, ">>").doClick();
		});
	}

	@Test
	@Order(1)
	void calibrateCorrelationModels() throws Exception {
		menu("Run", "Calibrate", "Correlation Models");
		Container w = panel(com.solralia.wizard.statictrain.gui.StaticTrainingWizardPanel.class);
		click(w, "Start Calibration");
		File f = report(w, com.solralia.wizard.statictrain.controller.StaticTrainingWizardController.class);
		assertTrue(project().getCorrModelManager().isCalibrated());
		assertTrue(new File(f.getParentFile(), "status.html").isFile());
	}

	@Test
	@Order(2)
	void calibratePrognosticModels() throws Exception {
		menu("Run", "Calibrate", "Prognostic Models");
		Container w = panel(com.solralia.wizard.progtrain.gui.PrognosticModelTrainingWizardPanel.class);
		click(w, "Start Calibration");
		report(w, com.solralia.wizard.progtrain.controller.PrognosticModelTrainingWizardController.class);
		assertTrue(project().getProgModelManager().isCalibrated());
	}

	@Test
	@Order(2)
	void calibrateProjectChainsCorrelationPrognosticAndProfiling() throws Exception {
		menu("Run", "Calibrate", "Project");
		Container w = panel(com.solralia.wizard.projecttrain.gui.ProjectTrainingWizardPanel.class);
		click(w, "Next");
		assertTrue(all(w, javax.swing.JTextArea.class).stream().anyMatch(a -> a.getText().equals("train")));
		onEdt(() -> find(w, javax.swing.JCheckBox.class).setSelected(true));
		click(w, "Start Calibration");
		File f = report(w, com.solralia.wizard.projecttrain.controller.ProjectTrainingWizardController.class);
		assertTrue(new File(f.getParentFile(), "status.html").isFile(), f.getPath());
		assertTrue(project().isCalibrated());
		assertEquals("[train]", project().getOfflineDataSetManager().getStaticTrainingDataSets().toString());
	}

	@Test
	@Order(3)
	void monitorOnlineDataSetStartPauseResumeStop() throws Exception {
		menu("Run", "Monitor");
		Container w = panel(com.solralia.wizard.olm.gui.MonitoringWizardPanel.class);
		click(w, "Next");
		click(w, "Start Monitoring");
		click(w, "Pause Monitoring");
		click(w, "Resume Monitoring");
		waitFor(() -> all(w, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().matches("[1-9][0-9]*")), 30000);
		click(w, "Stop Monitoring");
		waitFor(() -> all(w, AbstractButton.class).stream().anyMatch(b -> "Start Monitoring".equals(b.getText()) && b.isEnabled()), 60000);
		File dir = new File(com.solralia.model.HTMLReporter.getReportPath(project(), com.solralia.model.HTMLReporter.REPORT_DATASET.MONITORING));
		assertTrue(dir.isDirectory() && dir.list().length > 0, dir.getPath());
		click(w, "Cancel");
	}

	@Test
	@Order(5)
	void statisticsAndCorrelationToolsReportOnTheChosenDataSet() throws Exception {
		menu("Tools", "Statistics");
		Container w = panel(com.solralia.wizard.stattool.gui.StatisticsWizardPanel.class);
		use(w, "test");
		click(w, "Next");
		click(w, "Start Statistical Analysis");
		assertTrue(report(w, com.solralia.wizard.stattool.controller.StatisticsToolController.class).length() > 0);

		menu("Tools", "Correlation");
		Container c = panel(com.solralia.wizard.correlationtool.gui.CorrelationWizardPanel.class);
		use(c, "test");
		click(c, "Next");
		click(c, "Start Correlation Analysis");
		assertTrue(report(c, com.solralia.wizard.correlationtool.controller.CorrelationToolController.class).length() > 0);
	}

	@Test
	@Order(6)
	void uncertaintyAnalysisReportsOnTheTestDataSet() throws Exception {
		menu("Tools", "Uncertainty Analysis");
		Container w = panel(com.solralia.wizard.ua.gui.UAWizardPanel.class);
		onEdt(() -> find(w, javax.swing.JFormattedTextField.class).setText("2"));
		click(w, "Next");
		click(w, "Start Uncertainty Analysis");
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
		Object[] got = new Object[2];
		act(() -> start.accept((n, v) -> {
			got[0] = n;
			got[1] = v;
		}));
		javax.swing.JFrame f = window(type);
		Container c = f.getContentPane();
		if (newName != null) {
			onEdt(() -> find(c, javax.swing.JTextField.class).setText(""));
			assertTrue(clickAnswering(c, "Next", "OK").contains("valid name"));
			onEdt(() -> find(c, javax.swing.JTextField.class).setText(newName));
		}
		click(c, "Next");
		if (corrModelScreen) {
			onEdt(() -> find(c, javax.swing.JComboBox.class).setSelectedIndex(0));
			click(c, "Next");
		}
		onEdt(() -> pick.accept(c));
		click(c, "Finish");
		assertTrue(!f.isDisplayable());
		return got;
	}

	static void setFirstRow(Container c, Object value) {
		find(c, javax.swing.JTable.class).setValueAt(value, 0, 1);
	}

	@Test
	@Order(7)
	void degradationSignalWizardsCreateAndEditTheirSignals() throws Exception {
		Project p = project();
		javax.swing.JComponent pane = win.getExplorerPane();
		com.solralia.project.model.DegradationSignalManager degs = p.getDegSignalManager();
		Phase phase = p.getCorrModelManager().getElements().get(0).getPhaseManager().getElements().get(0);
		ObservedSignal flow = p.getCorrModelManager().getElements().get(0).getObsSignalManager().getElements().get(1);
		Object pred = phase.getPredModelManager().getPredSignalManager().getElements().get(0);
		Object res = phase.getPredModelManager().getResSignalManager().getElements().get(0);
		Object fd = phase.getFaultDetManager().getElements().get(0);

		Object[] got = walk(l -> com.solralia.wizard.obsdegsig.controller.ObsDegSigController.startWizard(p, pane, null, l),
				com.solralia.wizard.obsdegsig.gui.ObsDegSignalFrame.class, "ObsF", true,
				c -> find(c, javax.swing.JComboBox.class).setSelectedItem(flow));
		CompositeObservedSignal obs = (CompositeObservedSignal) degs.getElement("ObsF");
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

		got = walk(l -> com.solralia.wizard.elapsedtimesig.controller.ElapsedTimeSigController.startWizard(p, pane, null, l),
				com.solralia.wizard.elapsedtimesig.gui.ElapsedTimeSignalFrame.class, "Hours", false,
				c -> find(c, javax.swing.JComboBox.class).setSelectedItem(ElapsedTimeSignal.ELAPSED_TIME_UNITS.S));
		assertEquals(Arrays.asList("ElapsedTimeSig", degs.getElement("Hours")), Arrays.asList(got));

		// editing hands back the same signal
		got = walk(l -> com.solralia.wizard.resdegsig.controller.ResDegSigController.startWizard(p, pane, rs, l),
				com.solralia.wizard.resdegsig.gui.ResDegSignalFrame.class, null, true, c -> setFirstRow(c, res));
		assertEquals(Arrays.asList("ResDegSig", rs), Arrays.asList(got));
	}
}
