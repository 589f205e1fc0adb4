package plugin.progmodel;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.PrognosticModel;
import com.solralia.core.RULDescriptor;
import com.solralia.core.ReadOnlyMessage;
import com.solralia.project.model.PrognosticModelManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import plugin.progmodel.phm_weibull.PHM_WEIBULL;

/** Prognostic model plug-ins made by type name, calibrated on degradation data and monitored. */
class PrognosticModelPluginsTest {

	static ReadOnlyMessage msg(Map<String, Object> m) {
		ReadOnlyMessage r = new ReadOnlyMessage() {};
		r.setMap(m);
		return r;
	}

	static PrognosticModel model(String type, Object... configs) throws Exception {
		PrognosticModel p = PrognosticModelManager.newInstance(type);
		if (configs.length > 0) {
			ArrayList<Object> c = p.getConfigs();
			for (int i = 0; i < configs.length; i++) if (configs[i] != null) c.set(i, configs[i]);
			p.setConfigs(c);
		}
		return p;
	}

	@Test
	void gpmAndPaceCalibratedOnDegradationPathsEstimateTheRemainingLife() throws Exception {
		// GPM: a linear path d = 2 + 0.5u reaches the limit 50 at u = 96.
		PrognosticModel gpm = model("GPM", null, false, 50.0, 20);
		gpm.setMonitoringDegradationSignals(new ArrayList<>(List.of("U", "D")));
		gpm.monitoringStarted();
		RULDescriptor rul = null;
		for (int u = 0; u < 30; u++) rul = gpm.prognose(msg(Map.of("U", (double) u, "D", 2 + 0.5 * u, "TIME", 1000L * u)));
		assertEquals(96 - 29, rul.getRUL(), 1e-6);

		// PACE: two run-to-failure paths (failing at usage 100 and 50), then a path like the first.
		PrognosticModel pace = model("PACE");
		pace.setCalibrationDegradationSignals(new ArrayList<>(List.of("U", "D")));
		pace.setMonitoringDegradationSignals(new ArrayList<>(List.of("U", "D")));
		pace.calibrationStarted();
		pace.startCalibration(0);
		for (double rate : new double[] {0.5, 1.0}) {
			double life = 50 / rate;
			for (int u = 0; u <= life; u++)
				pace.calibrate(msg(Map.of("U", (double) u, "D", rate * u + 0.01 * u * u, "FAILURE_USAGE_MSG", life)));
			if (rate == 0.5) pace.dataSetChanged();
		}
		pace.stopCalibration(0);
		pace.calibrationStopped();
		assertTrue(pace.isCalibrated());
		pace.monitoringStarted();
		for (int u = 0; u <= 40; u++) rul = pace.prognose(msg(Map.of("U", (double) u, "D", 0.5 * u + 0.01 * u * u)));
		assertEquals(100 - 40, rul.getRUL(), 10);
	}

	@Test
	void weibullModelsGiveTheMeanResidualLife() throws Exception {
		// Shape 1 is the exponential life: the mean residual life is the scale at any usage.
		PrognosticModel w = model("WEIBULL", 1.0, 100.0, 0.0);
		w.setMonitoringDegradationSignals(new ArrayList<>(List.of("U")));
		w.monitoringStarted();
		assertEquals(100, w.prognose(msg(Map.of("U", 50.0))).getRUL(), 1e-3);
		PrognosticModel w2 = model("WEIBULL", 2.0, 100.0, 0.0);
		w2.setMonitoringDegradationSignals(new ArrayList<>(List.of("U")));
		assertTrue(w2.prognose(msg(Map.of("U", 50.0))).getRUL() < 100 * 0.8862);

		// PHM_WEIBULL: a covariate with coefficient ln 2 doubles the hazard and halves the life at stress 1.
		PHM_WEIBULL phm = (PHM_WEIBULL) model("PHM_WEIBULL");
		phm.setShapeParam(1.0);
		phm.setScaleParam(100.0);
		phm.setLocationParam(0.0);
		phm.setMonitoringDegradationSignals(new ArrayList<>(List.of("U", "S")));
		phm.setHazardCoeffs(new double[] {Math.log(2)});
		phm.monitoringStarted();
		assertEquals(50, phm.prognose(msg(Map.of("U", 10.0, "S", 1.0))).getRUL(), 1e-3);
		assertEquals(100, phm.prognose(msg(Map.of("U", 10.0, "S", 0.0))).getRUL(), 1e-3);
	}
}
