package com.solralia.wizard;

import static com.solralia.wizard.WizardGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.DynamicDataFilter;
import com.solralia.core.Signal;
import com.solralia.embedded.EmbeddedProjectFixture;
import com.solralia.gui.DesignWindow;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.wizard.modeltest.gui.ModelTestingWizardPanel;
import com.solralia.wizard.statictrain.gui.StaticTrainingWizardPanel;
import com.solralia.wizard.updatetrain.controller.UpdateTrainingWizardController;
import com.solralia.wizard.updatetrain.gui.UpdateTrainingWizardPanel;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Run > Update recalibrates from the good points that the dynamic filters kept during Run > Test
 * (dynamic filtering needs FTE_DYN_FILTER=true in the environment; the build sets it for this class).
 */
class UpdateCalibrationJobTest {

	@TempDir
	static Path home;
	static DesignWindow win;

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

	static Container panel(Class<? extends JPanel> type) {
		return RunPHM.runphm.getProcessPanelReg().getElements(type).get(0);
	}

	/** Waits for View Report, then closes the wizard and waits for its threads. */
	static void finish(Container w) throws Exception {
		waitFor(() -> all(w, AbstractButton.class).stream().anyMatch(b -> "View Report".equals(b.getText()) && b.isEnabled()), 120000);
		click(w, "Cancel");
		waitFor(() -> RunPHM.runphm.getThreadReg().getElements(Thread.class).isEmpty(), 30000);
	}

	@Test
	void updateRecalibratesFromTheGoodPointsOfATestRunAndReports() throws Exception {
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
		File dir = home.resolve("Upd").toFile();
		dir.mkdirs();
		File svm = EmbeddedProjectFixture.save(dir, "Upd");
		onEdt(() -> {
			try {
				win.openModel(svm);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Project p = win.getElement();
		CorrelationModel cm = p.getCorrModelManager().getElements().get(0);
		Phase phase = cm.getPhaseManager().getElements().get(0);
		DynamicDataFilter f = DynamicDataFilterManager.newInstance("RANGE");
		f.setName("R");
		((com.solralia.core.BoundParamDynamicDataFilter) f).setInputSignals(
				new ArrayList<Signal>(Arrays.asList(cm.getObsSignalManager().getElements().get(0))));
		phase.getDynamicDataFilterManager().addElement(f);
		RunPHM.runphm.projectChanged(f);
		p.getOfflineDataSetManager().setStaticTrainingDataSets(
				new ArrayList<OfflineDataSet>(Arrays.asList(p.getOfflineDataSetManager().getElement("train"))));

		menu("Run", "Calibrate", "Correlation Models");
		Container cal = panel(StaticTrainingWizardPanel.class);
		click(cal, "Start Calibration");
		finish(cal);

		menu("Run", "Test");
		Container test = panel(ModelTestingWizardPanel.class);
		onEdt(() -> {
			JList<?> unused = all(test, JList.class).get(0);
			for (int i = 0; i < unused.getModel().getSize(); i++)
				if (unused.getModel().getElementAt(i).toString().equals("test"))
					unused.setSelectedIndex(i);
			button(test, ">>").doClick();
		});
		click(test, "Next");
		click(test, "Start Testing");
		finish(test);
		// the menus follow the good points on the next project change
		onEdt(() -> {
			try {
				RunPHM.runphm.projectChanged(p);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		long before = p.getIdentifier();

		menu("Run", "Update");
		Container w = panel(UpdateTrainingWizardPanel.class);
		click(w, "Next");
		assertTrue(all(w, javax.swing.JTextArea.class).stream().anyMatch(a -> a.getText().contains("Operating")));
		click(w, "Start Calibration");
		waitFor(() -> all(w, AbstractButton.class).stream().anyMatch(b -> "View Report".equals(b.getText()) && b.isEnabled()), 120000);
		Field inst = UpdateTrainingWizardController.class.getDeclaredField("controllerInstance");
		inst.setAccessible(true);
		Field name = UpdateTrainingWizardController.class.getDeclaredField("reportFileName");
		name.setAccessible(true);
		File report = new File((String) name.get(inst.get(null)));
		assertTrue(report.isFile() && Files.readString(report.toPath()).contains("CM"), report.getPath());
		assertTrue(new File(report.getParentFile(), "status.html").isFile());
		assertTrue(p.isCalibrated() && p.getIdentifier() > before, p.getIdentifier() + " after " + before);
		assertTrue(phase.isEnabled());
		// the fault detectors now rest on the 60 good points of "test", not on the 800 of "train"
		plugin.faultdet.threshold.THRESHOLD_FAULTDET fd = (plugin.faultdet.threshold.THRESHOLD_FAULTDET) phase.getFaultDetManager().getElements().get(0);
		assertEquals(60, fd.getThresholdKernel().getDStat().getNumVals());
		click(w, "Cancel");
	}
}
