/*
 * Builds phase determiners through PhaseManager and calibration data reducers through
 * CalibrationDataReducer, then binds them to Double-typed signals. Determiners get one point each
 * and must name the expected phase. Reducers run every reduction pass over the same points, and
 * their output is checked for size and for whether the values of each vector stay together.
 */
package plugin.phasedet;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.DataReducer;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataPoint;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.PhaseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Phase determiners and calibration data reducers made by type name, as their managers use them. */
class PhaseReducerPluginsTest {

	/**
	 * One value per argument, stored at indexes 0, 1, ...
	 */
	static DataPoint point(long t, double... v) {
		DataPoint p = new DataPoint(v.length);
		p.setTime(t);
		for (int i = 0; i < v.length; i++) p.setVal(v[i], i);
		return p;
	}

	@Test
	void eachPhaseDeterminerRoutesObservationsToItsPhases() throws Exception {
		// type, configs, input value, expected phase (or its index in getPhaseNames())
		Object[][] cases = {
				{"NOPHASES", null, 5.0, 0},
				{"POWERPHASES", null, 1000.0, 0}, {"POWERPHASES", null, 800.0, 1}, {"POWERPHASES", null, 500.0, 2},
				{"RANGE", List.of(10.0, 11.0), 10.5, 0}, {"RANGE", List.of(10.0, 11.0), 12.0, 1},
				{"STANDARDPHASEDETERMINER", null, 80.0, 0}, {"STANDARDPHASEDETERMINER", null, 10.0, 1},
				{"TESTPHASEDET", null, 0.0, "NORMAL"}, {"TESTPHASEDET", null, 1.0, "IDLE"}, {"TESTPHASEDET", null, 2.0, "GOLD_MODEL"}};
		// The last column is either a phase name to expect or an Integer index into
		// getPhaseNames().
		for (Object[] c : cases) {
			PhaseDeterminer pd = PhaseManager.newInstance((String) c[0]);
			// Given configs replace the whole list.
			if (c[1] != null) pd.setConfigs(new ArrayList<>((List<?>) c[1]));
			// Signals are named after the plugin's own input parameter names, so their number
			// matches what it expects.
			pd.setInputSignals(signals(pd.getInputParamNames().toArray(new String[0])));
			String phase = pd.determine(point(0, (Double) c[2])).getName();
			assertEquals(c[3] instanceof String ? c[3] : pd.getPhaseNames().get((Integer) c[3]), phase, c[0] + " at " + c[2]);
		}
	}

	static ArrayList<Signal> signals(String... names) {
		ArrayList<Signal> sigs = new ArrayList<>();
		for (String n : names) {
			ObservedTag t = new ObservedTag();
			t.setName(n);
			t.setDataType(Double.class);
			ObservedSignal s = new ObservedSignal();
			s.setTag(t);
			sigs.add(s);
		}
		return sigs;
	}

	@Test
	void eachDataReducerReducesCalibrationVectorsToItsTarget() throws Exception {
		ArrayList<Signal> sigs = signals("A", "B");
		for (String type : new String[] {"CLUSTER", "MEAN", "MEDIAN", "RAND", "SAMPLE", "VECORDER"}) {
			DataReducer r = CalibrationDataReducer.newInstance(type);
			r.setInputSignals(sigs);
			r.setTargetSize(50);
			for (int pass = 0; pass < r.getNumReductionPasses(); pass++) {
				r.startReduction(pass);
				// A cycles through 0 to 99 ten times and B is always 2A. Picking whole vectors or
				// averaging them both keep B = 2A; mixing values from different vectors would
				// break the check below.
				for (int i = 0; i < 1000; i++) r.reduce(pass, point(i, i % 100, 2 * (i % 100)));
				r.stopReduction(pass);
			}
			DataPoint[] out = r.getReducedDataPoints();
			// With a target of 50, between 2 and 100 points are accepted.
			assertTrue(out.length > 1 && out.length <= 100, type + " gave " + out.length);
			for (DataPoint p : out) {
				double a = ((Number) p.getVal(0)).doubleValue(), b = ((Number) p.getVal(1)).doubleValue();
				assertTrue(a >= 0 && a <= 99, type + " value " + a);
				assertEquals(2 * a, b, 1e-9, type + " keeps the vectors' relation");
			}
		}
	}

	@Test
	void randomAndPeriodicSamplingKeepTextValuedObservations() throws Exception {
		for (String type : new String[] {"RAND", "SAMPLE"}) {
			DataReducer r = CalibrationDataReducer.newInstance(type);
			assertTrue(r.isCompatibleInputType(String.class), type);
			r.setInputSignals(signals("A", "MODE"));
			r.setTargetSize(10);
			for (int pass = 0; pass < r.getNumReductionPasses(); pass++) {
				r.startReduction(pass);
				for (int i = 0; i < 100; i++) {
					DataPoint p = point(i, i, 0);
					// MODE is RUN at even A and IDLE at odd A, so the check below shows whether
					// text stayed paired with its number.
					p.setVal(i % 2 == 0 ? "RUN" : "IDLE", 1);
					r.reduce(pass, p);
				}
				r.stopReduction(pass);
			}
			DataPoint[] out = r.getReducedDataPoints();
			assertTrue(out != null && out.length > 0 && out.length <= 10, type);
			for (DataPoint p : out)
				assertEquals(((Number) p.getVal(0)).intValue() % 2 == 0 ? "RUN" : "IDLE", p.getVal(1), type);
		}
	}
}
