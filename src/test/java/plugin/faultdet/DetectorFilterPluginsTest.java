/*
 * Builds fault detectors and data filters through their managers, overwrites their leading configs
 * and binds each to a single Double signal S0. It calibrates them on points 0 to 399 of normal(i),
 * then feeds points 400 to 459 of normal data and 460 to 519 of faulty data. Detector tests check
 * the last state reached in each stretch, and filter tests count how many points each stretch had
 * filtered. Two fault shapes are used: step adds 50 to the normal value, and noisy alternates
 * between +20 and -20.
 */
package plugin.faultdet;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.Calibration;
import com.solralia.core.DataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.Pluggable;
import com.solralia.core.RULDescriptor;
import com.solralia.core.Selectable;
import com.solralia.core.Signal;
import com.solralia.core.BoundParamDataFilter;
import com.solralia.core.UnboundParamDataFilter;
import com.solralia.core.daccess.DataPoint;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.StaticDataFilterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Fault detectors and static and dynamic data filters made by type name, configured, calibrated
 * on normal data as their managers do it and then run on normal and faulty data.
 */
class DetectorFilterPluginsTest {

	/**
	 * Each call makes a new Double-typed observed signal named S0.
	 */
	static Signal signal() {
		ObservedTag t = new ObservedTag();
		t.setName("S0");
		t.setDataType(Double.class);
		ObservedSignal s = new ObservedSignal();
		s.setTag(t);
		return s;
	}

	/** Normal data: a small deterministic wiggle around 0. */
	static double normal(int i) {
		// Its magnitude never exceeds 0.8 (0.5 + 0.3), which keeps normal data well inside the ±5
		// bounds and thresholds below, while the +50 step lands far outside them.
		return 0.5 * Math.sin(i * 1.3) + 0.3 * Math.cos(i * 0.7);
	}

	static DataPoint point(int i, Object v) {
		DataPoint p = new DataPoint(1);
		// Times continue from calibration into the test stretches, since both use 1000 × i.
		p.setTime(1000L * i);
		p.setVal(v, 0);
		return p;
	}

	/**
	 * Replaces default configs by position, with null keeping the default. For example,
	 * configure(p, 5.0, null, true) changes entries 0 and 2 only; more values than defaults makes
	 * set throw IndexOutOfBoundsException.
	 */
	static <P extends Pluggable> P configure(P p, Object... configs) throws Exception {
		if (configs.length > 0) {
			ArrayList<Object> c = p.getConfigs();
			for (int i = 0; i < configs.length; i++) if (configs[i] != null) c.set(i, configs[i]);
			p.setConfigs(c);
		}
		return p;
	}

	/** Calibration on 400 normal points, one-pass or multi-pass as the managers call it. */
	static void calibrate(Pluggable p) throws Exception {
		calibrate(p, 400);
	}

	static void calibrate(Pluggable p, int numPts) throws Exception {
		// calibrationStarted, calibration, calibrationStopped and monitoringStarted come in this
		// order for every plugin. Plugins that implement neither calibration interface only get
		// these lifecycle calls.
		p.calibrationStarted();
		DataPoint[] pts = new DataPoint[numPts];
		for (int i = 0; i < pts.length; i++) pts[i] = point(i, normal(i));
		if (p instanceof MultipassCalibration) {
			MultipassCalibration mp = (MultipassCalibration) p;
			for (int pass = 0; pass < mp.getNumCalibrationPasses(); pass++) {
				mp.startCalibration(pass);
				// Each pass gets a new DataPoint rebuilt from the stored time and value, so no
				// pass receives a point object that another pass was already given.
				for (DataPoint d : pts) mp.calibrate(pass, point((int) (d.getTime() / 1000), d.getVal(0)));
				mp.stopCalibration(pass);
			}
		} else if (p instanceof Calibration)
			((Calibration) p).calibrate(pts);
		p.calibrationStopped();
		p.monitoringStarted();
	}

	/** States of the detector over 60 normal points, then over 60 points of the fault. */
	static String[] detect(FaultDetector fd, java.util.function.IntFunction<Object> fault) throws Exception {
		String before = null, after = null;
		// Only the last state of each 60-point stretch is kept, which leaves the detector room to
		// settle.
		for (int i = 400; i < 460; i++) before = fd.detect(point(i, normal(i))).getName();
		for (int i = 460; i < 520; i++) after = fd.detect(point(i, fault.apply(i))).getName();
		return new String[] {before, after};
	}

	@Test
	void eachFaultDetectorReportsTheFaultItIsConfiguredFor() throws Exception {
		// noisy averages 0 but jumps by 40 at every step, which suits the detectors that watch
		// deltas, noise or range.
		java.util.function.IntFunction<Object> step = i -> normal(i) + 50, noisy = i -> (i % 2 == 0 ? 20.0 : -20.0);
		// Rows give the type, the fault and the leading configs; an empty array keeps every
		// default.
		Object[][] cases = {
				{"ADAPTIVE_MEAN", step, new Object[0]},
				{"BOUNDS", step, new Object[] {40.0, 60.0, 1}},
				{"DELTA", noisy, new Object[] {5.0, false}},
				{"NOISE", noisy, new Object[] {0.0, 2.0, 10, false, 1, false, false}},
				{"RANGE", step, new Object[] {-5.0, 5.0, 1, false, 0}},
				{"SPC_MEAN", step, new Object[] {5}},
				{"SPC_RANGE", noisy, new Object[] {5}},
				{"THRESHOLD", step, new Object[] {5.0, 5.0, false}}};
		for (Object[] c : cases) {
			FaultDetector fd = configure(FaultDetectorManager.newInstance((String) c[0]), (Object[]) c[2]);
			fd.setInputSignal(signal());
			calibrate(fd);
			@SuppressWarnings("unchecked")
			String[] states = detect(fd, (java.util.function.IntFunction<Object>) c[1]);
			assertEquals("NORMAL", states[0], c[0] + " on normal data");
			assertNotEquals("NORMAL", states[1], c[0] + " on the fault");
			// The state on the fault must be decided and not NORMAL.
			assertNotEquals("UNDECIDED", states[1], c[0] + " on the fault");
		}
		// MINRUL: a remaining life under the configured minimum.
		FaultDetector minrul = configure(FaultDetectorManager.newInstance("MINRUL"), 10.0, 1);
		minrul.restart();
		String[] states = detect(minrul, i -> new RULDescriptor(5, 6, 4, 0.5, "rul"));
		// During the first stretch it is fed plain numbers rather than RUL descriptors, and it
		// stays UNDECIDED.
		assertEquals("UNDECIDED", states[0]);
		assertEquals("NORMAL", minrul.detect(point(0, new RULDescriptor(50, 60, 40, 0.5, "rul"))).getName());
		// A remaining life of 5 lies below the configured 10, so the state is LOW, whereas 50 gave
		// NORMAL.
		assertEquals("LOW", minrul.detect(point(1, new RULDescriptor(5, 6, 4, 0.5, "rul"))).getName());
	}

	@Test
	void positiveOnlyThresholdReportsHighOnAFaultSwingingBothWays() throws Exception {
		// Entries 3 and 5 are set and entry 4 keeps its default; the plain THRESHOLD case only
		// asked for a decided non-NORMAL state, while this one requires HIGH on the ±20 swing.
		FaultDetector fd = configure(FaultDetectorManager.newInstance("THRESHOLD"), 5.0, 5.0, false, 1, null, true);
		fd.setInputSignal(signal());
		calibrate(fd);
		String[] states = detect(fd, i -> (i % 2 == 0 ? 20.0 : -20.0));
		assertEquals("NORMAL", states[0]);
		assertEquals("HIGH", states[1]);
	}

	@Test
	void noiseWithFitLineRemovedOnASlidingWindowSeesNoNoiseInAPureTrend() throws Exception {
		FaultDetector fd = configure(FaultDetectorManager.newInstance("NOISE"), 0.0, 2.0, 10, true, 1, false, false);
		fd.setInputSignal(signal());
		calibrate(fd);
		String state = null;
		// The 2 × i line runs for 55 points, well past the window of 10, so the residual after
		// fitting a line is zero; times restart at 0 after calibration.
		for (int i = 0; i < 55; i++) state = fd.detect(point(i, 2.0 * i)).getName();
		assertEquals("NORMAL", state);
	}

	@Test
	void adaptiveVarFilterWithAManualLevelCalibratesOnFewerThan100Points() throws Exception {
		DataFilter f = DynamicDataFilterManager.newInstance("ADAPTIVE_VAR");
		// Config 1 is a Selectable; index 2 is chosen, and configure writes it back unchanged
		// along with false at entry 0.
		Selectable<?> level = (Selectable<?>) f.getConfigs().get(1);
		level.setSelectedIndex(2);
		configure(f, false, level);
		((BoundParamDataFilter) f).setInputSignals(new ArrayList<>(List.of(signal())));
		// Only 50 calibration points instead of 400.
		calibrate(f, 50);
		assertEquals(0, filtered(f, i -> normal(i))[0]);
	}

	/** Counts of points filtered over 60 normal points, then over 60 faulty ones. */
	static int[] filtered(DataFilter f, java.util.function.IntFunction<Object> fault) {
		int[] n = new int[2];
		for (int i = 400; i < 460; i++) if (f.isFiltered(point(i, normal(i)))) n[0]++;
		for (int i = 460; i < 520; i++) if (f.isFiltered(point(i, fault.apply(i)))) n[1]++;
		return n;
	}

	@Test
	void eachStaticAndDynamicFilterScreensWhatItIsConfiguredFor() throws Exception {
		java.util.function.IntFunction<Object> step = i -> normal(i) + 50, noisy = i -> (i % 2 == 0 ? 20.0 : -20.0);
		// The first column chooses the manager: S is the static one, D the dynamic one.
		Object[][] cases = {
				{"S", "DELTA", noisy, new Object[] {5.0}},
				{"S", "NOISE", noisy, new Object[] {0.0, 2.0, 10, false}},
				{"S", "RANGE", step, new Object[] {-5.0, 5.0, 1}},
				{"D", "ADAPTIVE_MEAN", step, new Object[0]},
				{"D", "ADAPTIVE_VAR", noisy, new Object[0]},
				{"D", "DELTA", noisy, new Object[] {5.0, false}},
				{"D", "NOISE", noisy, new Object[] {0.0, 2.0, 10, false, false}},
				{"D", "RANGE", step, new Object[] {-5.0, 5.0, 1, false}},
				{"D", "RMS", step, new Object[] {5.0, false}},
				{"D", "THRESHOLD", step, new Object[] {5.0, 5.0, false}}};
		for (Object[] c : cases) {
			DataFilter f = c[0].equals("S") ? StaticDataFilterManager.newInstance((String) c[1])
					: DynamicDataFilterManager.newInstance((String) c[1]);
			configure(f, (Object[]) c[3]);
			ArrayList<Signal> sigs = new ArrayList<>(List.of(signal()));
			// Any filter that is neither bound nor unbound would throw ClassCastException here.
			if (f instanceof BoundParamDataFilter) ((BoundParamDataFilter) f).setInputSignals(sigs);
			else ((UnboundParamDataFilter) f).setInputSignals(sigs);
			calibrate(f);
			@SuppressWarnings("unchecked")
			int[] n = filtered(f, (java.util.function.IntFunction<Object>) c[2]);
			assertEquals(0, n[0], c[1] + " on normal data");
			assertTrue(n[1] > 0, c[1] + " on the fault " + Arrays.toString(n));
		}
		// The same RANGE filter with a wider range lets the step through.
		DataFilter wide = configure(StaticDataFilterManager.newInstance("RANGE"), -100.0, 100.0, 1);
		((BoundParamDataFilter) wide).setInputSignals(new ArrayList<>(List.of(signal())));
		// Bounds of ±100 contain 50 ± 0.8, so none of the step is filtered; this filter is never
		// calibrated.
		assertEquals(0, filtered(wide, i -> normal(i) + 50)[1]);
	}
}
