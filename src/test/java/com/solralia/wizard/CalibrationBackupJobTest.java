package com.solralia.wizard;

import static com.solralia.wizard.WizardGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.Calibration;
import com.solralia.core.CalibrationException;
import com.solralia.core.FaultDetector;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictiveModel;
import com.solralia.core.Signal;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.gui.DesignWindow;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.HTMLReporter;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.wizard.statictrain.controller.StaticTrainingWizardController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import plugin.faultdet.bounds.BOUNDS_FAULTDET;
import plugin.faultdet.spc_mean.SPC_MEAN_FAULTDET;
import plugin.faultdet.spc_range.SPC_RANGE_FAULTDET;
import plugin.predmodel.Relation;
import plugin.predmodel.ar.AR;
import plugin.predmodel.psa.PSA;

/**
 * AR, PSA and a fitted FUNC_1 relation, and BOUNDS, SPC_MEAN and SPC_RANGE detectors on Flow, added
 * to the fixture project's phase: Run > Calibrate > Correlation Models backs them up and calibrates
 * them, Run > Test flags the step in Flow, and a rollback gives each its earlier calibration back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalibrationBackupJobTest {

	@TempDir
	static Path home;
	static Phase phase;

	@Test
	@Order(1)
	void correlationModelWithTheSixCalibratesAndItsTestFlagsTheStep() throws Exception {
		DesignWindow win = mainWindow(home);
		Project p = openWithRangeFilter(win, home, "Six");
		CorrelationModel cm = p.getCorrModelManager().getElements().get(0);
		phase = cm.getPhaseManager().getElements().get(0);
		Signal pressure = cm.getObsSignalManager().getElements().get(0), flow = cm.getObsSignalManager().getElements().get(1);
		// Pressure is twice Flow in the data, so FUNC_1 (y = a + bx) on x = Flow fits a = 0, b = 2.
		Object[][] models = { { "AR", List.of(flow) }, { "PSA", List.of(pressure, flow) }, { "FUNC_1", List.of(flow, pressure) } };
		for (Object[] m : models) {
			PredictiveModel pm = PredictiveModelManager.newInstance((String) m[0]);
			pm.setName((String) m[0]);
			ArrayList<Signal> in = new ArrayList<>((List<Signal>) m[1]);
			if (pm instanceof BoundParamPredictiveModel)
				((BoundParamPredictiveModel) pm).setInputSignals(in);
			else
				((UnboundParamPredictiveModel) pm).setInputSignals(in);
			phase.getPredModelManager().addElement(pm);
			RunPHM.runphm.projectChanged(pm);
		}
		Object[][] detectors = { { "BOUNDS", List.of(90.0, 110.0, 1) }, { "SPC_MEAN", List.of(5) }, { "SPC_RANGE", List.of(5) } };
		for (Object[] d : detectors) {
			FaultDetector fd = FaultDetectorManager.newInstance((String) d[0]);
			fd.setName((String) d[0]);
			fd.setConfigs(new ArrayList<>((List<?>) d[1]));
			fd.setInputSignal(flow);
			phase.getFaultDetManager().addElement(fd);
			RunPHM.runphm.projectChanged(fd);
		}
		p.getOfflineDataSetManager().setStaticTrainingDataSets(
				new ArrayList<OfflineDataSet>(List.of(p.getOfflineDataSetManager().getElement("train"))));

		String report = Files.readString(report(calibrate(win), StaticTrainingWizardController.class).toPath());
		assertTrue(p.getCorrModelManager().isCalibrated(), p.getReasonNotCalibrated());
		for (String sig : new String[] { "AR.Flow_R", "PSA.Flow_R", "PSA.Pressure_R", "FUNC_1.Pressure_R" })
			assertTrue(report.contains(sig), sig);
		ArrayList<Object> ab = phase.getPredModelManager().getElement("FUNC_1").getConfigs();
		assertEquals(0, (Double) ab.get(1), 0.05);
		assertEquals(2, (Double) ab.get(2), 0.001);

		runTest(win, "test");
		String tested = Files.readString(Path.of(HTMLReporter.getReportPath(p, HTMLReporter.REPORT_DATASET.TESTING), "test", "test_Testing.html"));
		// Flow steps from 50 to 100 at the 32nd of the 60 points (22:13:51), into the bounds 90 to 110;
		// the sample of 5 that holds the step ends at 22:13:54.
		assertTrue(tested.contains("<B>29</B> alarms in phase Operating for fault detector BOUNDS"), tested);
		assertTrue(tested.contains("fault detector SPC_MEAN"), tested);
		assertTrue(tested.contains("fault detector SPC_RANGE <BR/>1 alarms in HIGH state. First occurrence: 11/14/2023 22:13:54"), tested);
	}

	/**
	 * A recalibration on three points that fails or ends uncalibrated (AR and the SPC detectors reset
	 * their statistics in place first) is rolled back to the calibration from the wizard.
	 */
	@Test
	@Order(2)
	void rollbackGivesEachOfTheSixItsEarlierCalibrationBack() throws Exception {
		DataPoint[] few = new DataPoint[3];
		for (int i = 0; i < few.length; i++) {
			few[i] = new DataPoint(2);
			few[i].setVal(40.0 + i, 0);
			few[i].setVal(3 * (40.0 + i) + 7, 1);
		}
		String[] six = { "AR", "PSA", "FUNC_1", "BOUNDS", "SPC_MEAN", "SPC_RANGE" };
		for (int i = 0; i < six.length; i++) {
			Pluggable el = i < 3 ? phase.getPredModelManager().getElement(six[i]) : phase.getFaultDetManager().getElement(six[i]);
			Calibration c = (Calibration) el;
			String before = state(el);
			el.calibrationBackup();
			try {
				c.calibrate(few);
			} catch (CalibrationException e) {
				// too few points for AR and the SPC detectors
			}
			c.invalidateCalibration();
			if (i != 3)
				assertNotEquals(before, state(el), six[i]);
			el.calibrationRollback();
			assertEquals(before, state(el), six[i]);
			assertTrue(c.isCalibrated(), six[i]);
		}
	}

	/** What calibration sets in each of the six, as File > Save writes it. */
	static String state(Pluggable el) {
		return UserToolkit.encodeXMLDoc(el instanceof AR ar ? new Object[] { ar.getCoefs(), ar.getDStat() }
				: el instanceof PSA psa ? new Object[] { psa.getDStats(), psa.getErrors(), psa.getWeights() }
				: el instanceof Relation r ? new Object[] { r.getConfigs(), r.getChi2(), r.getCoef_det() }
				: el instanceof BOUNDS_FAULTDET b ? b.getBoundsKernel()
				: el instanceof SPC_MEAN_FAULTDET m ? new Object[] { m.getSpc(), m.isLimitsSet() }
				: new Object[] { ((SPC_RANGE_FAULTDET) el).getSpc(), ((SPC_RANGE_FAULTDET) el).isLimitsSet() });
	}
}
