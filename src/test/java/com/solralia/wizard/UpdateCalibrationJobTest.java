package com.solralia.wizard;

import static com.solralia.wizard.WizardGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.gui.DesignWindow;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.wizard.updatetrain.controller.UpdateTrainingWizardController;
import com.solralia.wizard.updatetrain.gui.UpdateTrainingWizardPanel;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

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

	@Test
	void updateRecalibratesFromTheGoodPointsOfATestRunAndReports() throws Exception {
		win = mainWindow(home);
		Project p = openWithRangeFilter(win, home, "Upd");
		Phase phase = p.getCorrModelManager().getElements().get(0).getPhaseManager().getElements().get(0);
		p.getOfflineDataSetManager().setStaticTrainingDataSets(
				new ArrayList<OfflineDataSet>(Arrays.asList(p.getOfflineDataSetManager().getElement("train"))));

		finish(calibrate(win));

		runTest(win, "test");
		// the menus follow the good points on the next project change
		onEdt(() -> {
			try {
				RunPHM.runphm.projectChanged(p);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		long before = p.getIdentifier();

		menu(win, "Run", "Update");
		Container w = panel(UpdateTrainingWizardPanel.class);
		// a data set change refreshes the first page, which keeps the phases of the model it selects
		onEdt(() -> {
			try {
				RunPHM.runphm.projectChanged(p.getOfflineDataSetManager());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		onEdt(() -> {});
		assertEquals(phase, all(w, javax.swing.JComboBox.class).get(1).getSelectedItem());
		click(w, "Next");
		assertTrue(all(w, javax.swing.JTextArea.class).stream().anyMatch(a -> a.getText().contains("Operating")));
		click(w, "Start Calibration");
		File report = reportFile(w, UpdateTrainingWizardController.class);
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
