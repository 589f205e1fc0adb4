/*
 * Builds predictive models through PredictiveModelManager, binds them to Double signals S0, S1,
 * ... and calibrates them the way the manager does, then checks their predictions on held-out
 * points. Relation models (the FUNC_ types) treat the last input as the fitted output and report
 * the fitted coefficients through getConfigs after a leading flag. The last test runs a calibrated
 * model inside a PredictiveModelManager with fault masking and compares the results of two input
 * orders.
 */
package plugin.predmodel;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.Calibration;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.core.Signal;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.daccess.DataPoint;
import com.solralia.project.model.PredictiveModelManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

/**
 * Predictive model plug-ins made by type name, bound to signals and calibrated and run as the
 * predictive model manager of a phase does it (one-pass or multi-pass calibration, then monitoring).
 */
class PredictiveModelPluginsTest {

	static PredictiveModel model(String type, int numInputs) throws Exception {
		PredictiveModel m = PredictiveModelManager.newInstance(type);
		ArrayList<Signal> sigs = new ArrayList<>();
		for (int i = 0; i < numInputs; i++) {
			ObservedTag t = new ObservedTag();
			t.setName("S" + i);
			t.setDataType(Double.class);
			ObservedSignal s = new ObservedSignal();
			s.setTag(t);
			sigs.add(s);
		}
		if (m instanceof BoundParamPredictiveModel)
			((BoundParamPredictiveModel) m).setInputSignals(sigs);
		else
			((UnboundParamPredictiveModel) m).setInputSignals(sigs);
		return m;
	}

	/** Calibration as PredictiveModelManager.train does it (none for models without it), then monitoringStarted. */
	static void calibrate(PredictiveModel m, DataPoint[] pts) throws Exception {
		m.calibrationStarted();
		// Multi-pass calibration is used only when the model prefers it; otherwise a calibratable
		// model gets all points in one calibrate call.
		if (m instanceof MultipassCalibration && ((MultipassCalibration) m).getPreferredCalibrationMethod()
				== MultipassCalibration.CalibrationMethod.MULTIPASS) {
			MultipassCalibration mp = (MultipassCalibration) m;
			for (int pass = 0; pass < mp.getNumCalibrationPasses(); pass++) {
				mp.startCalibration(pass);
				for (DataPoint p : pts) mp.calibrate(pass, p);
				mp.stopCalibration(pass);
			}
		} else if (m instanceof Calibration)
			((Calibration) m).calibrate(pts);
		m.calibrationStopped();
		// Any model that can be calibrated must report itself calibrated, or the test fails with
		// the model's name.
		assertTrue(!(m instanceof Calibration) || ((Calibration) m).isCalibrated(), m.getName());
		m.monitoringStarted();
	}

	/** Point i of signals f_k(t_i). */
	static DataPoint[] points(int from, int n, DoubleUnaryOperator... f) {
		DataPoint[] pts = new DataPoint[n];
		for (int i = 0; i < n; i++) {
			pts[i] = new DataPoint(f.length);
			pts[i].setTime(1000L * (from + i));
			for (int k = 0; k < f.length; k++) pts[i].setVal(f[k].applyAsDouble(from + i), k);
		}
		return pts;
	}

	/** Largest error of output 0 against the first signal over the held-out points. */
	static double maxError(PredictiveModel m, DataPoint[] test, int skip) throws Exception {
		double err = 0;
		for (int i = 0; i < test.length; i++) {
			DataPoint p = m.predict(test[i]);
			if (i >= skip) err = Math.max(err, Math.abs((Double) p.getVal(0) - (Double) test[i].getVal(0)));
		}
		return err;
	}

	@Test
	void eachModelKindCalibratedOnDataPredictsHeldOutPoints() throws Exception {
		// Stays between 8.5 and 11.5; twice and plus are exact linear functions of it, giving
		// redundant inputs to the multi-signal models.
		DoubleUnaryOperator wave = t -> 10 + Math.sin(t / 6.0) + 0.5 * Math.sin(t / 17.0);
		DoubleUnaryOperator twice = t -> 2 * wave.applyAsDouble(t), plus = t -> wave.applyAsDouble(t) + 3;
		DataPoint[] train1 = points(0, 600, wave), test1 = points(600, 60, wave);
		DataPoint[] train3 = points(0, 600, wave, twice, plus), test3 = points(600, 60, wave, twice, plus);

		PredictiveModel ar = model("AR", 1);
		ar.setConfigs(new ArrayList<>(List.of(4)));
		calibrate(ar, train1);
		// With order 4, the first 4 held-out predictions are skipped.
		assertEquals(0, maxError(ar, test1, 4), 0.1);

		PredictiveModel esee = model("ESEE", 3);
		calibrate(esee, train3);
		assertEquals(0, maxError(esee, test3, 0), 0.1);

		PredictiveModel ewma = model("EWMA", 1);
		ewma.setConfigs(new ArrayList<>(List.of(3)));
		calibrate(ewma, train1);
		double lag = maxError(ewma, test1, 5);
		// Smoothing makes the output lag behind the wave, so the error must be noticeable (above
		// 0.01) yet below 0.6.
		assertTrue(lag > 0.01 && lag < 0.6, "smoothed " + lag);

		DoubleUnaryOperator offBy = t -> wave.applyAsDouble(t) + 0.2;
		PredictiveModel psa = model("PSA", 3);
		// PSA learns from three identical inputs; at prediction time S2 is off by 0.2. S0 must be
		// estimated within 0.2, and outputs 0 and 2 must be the same estimate.
		calibrate(psa, points(0, 600, wave, wave, wave));
		DataPoint[] redundant = points(600, 60, wave, wave, offBy);
		DataPoint p = psa.predict(redundant[0]);
		assertEquals((Double) redundant[0].getVal(0), (Double) p.getVal(0), 0.2);
		assertEquals((Double) p.getVal(0), (Double) p.getVal(2), 1e-9);

		// Relations: the last input is the fitted output, the earlier ones its arguments.
		PredictiveModel lin = model("FUNC_MD1", 3);
		// S2 = 2 + 0.5·S0 − 3·S1 exactly; points start at 1, and after rounding the fit must
		// report true then 2, 0.5 and -3.
		calibrate(lin, points(1, 200, t -> t % 17, t -> Math.sqrt(t), t -> 2 + 0.5 * (t % 17) - 3 * Math.sqrt(t)));
		assertEquals(List.of(true, 2.0, 0.5, -3.0), rounded(lin.getConfigs()));
		// For inputs 4 and 5 the relation gives 2 + 2 − 15 = −11, and an exact fit gives a
		// determination coefficient of 1.
		assertEquals(2 + 0.5 * 4 - 3 * 5, (Double) lin.predict(points(0, 1, t -> 4, t -> 5)[0]).getVal(0), 1e-6);
		assertEquals(1.0, ((Relation) lin).getCoef_det(), 1e-9);

		PredictiveModel nonlin = model("FUNC_8002", 2);
		// S1 = 1.5 + 3·exp(−S0/2.5), so the expected configs are true, 1.5, 3 and 2.5, and points
		// 200 to 219 lie outside the training range.
		DoubleUnaryOperator x = t -> t / 20.0, y = t -> 1.5 + 3 * Math.exp(-x.applyAsDouble(t) / 2.5);
		calibrate(nonlin, points(0, 200, x, y));
		assertEquals(List.of(true, 1.5, 3.0, 2.5), rounded(nonlin.getConfigs()));
		for (DataPoint h : points(200, 20, x, y))
			assertEquals((Double) h.getVal(1), (Double) nonlin.predict(h).getVal(0), 1e-6);
	}

	@Test
	void arOfOrderTwoPredictsASampledSineExactly() throws Exception {
		// 10 + sin(t/5) follows x(t) = c + 2cos(0.2)*x(t-1) - x(t-2), which order 2 fits without error.
		DoubleUnaryOperator sine = t -> 10 + Math.sin(t / 5.0);
		PredictiveModel ar = model("AR", 1);
		ar.setConfigs(new ArrayList<>(List.of(2)));
		calibrate(ar, points(0, 200, sine));
		assertEquals(0, maxError(ar, points(200, 40, sine), 2), 1e-6);
	}

	@Test
	void eseeKeepsItsCalibrationWhenItsSettingsAreAppliedUnchanged() throws Exception {
		// 40 points give fewer reference rows than the preferred 100; getConfigs reports the row count.
		DoubleUnaryOperator wave = t -> 10 + Math.sin(t / 6.0);
		PredictiveModel esee = model("ESEE", 2);
		// Forty points with S1 = 2·S0.
		calibrate(esee, points(0, 40, wave, t -> 2 * wave.applyAsDouble(t)));
		assertNotEquals(100, esee.getConfigs().get(1));
		// Applying the model's own reported configs must not reset its calibration.
		esee.setConfigs(esee.getConfigs());
		assertTrue(((Calibration) esee).isCalibrated());
	}

	@Test
	void fittedRelationsRecoverTheCoefficientsOfTheirOwnFormula() throws Exception {
		// The relation code of each type selects its own formula, with two or more nonlinear ones.
		Object[][] cases = {
				{"FUNC_MD2162", new double[] {1.5, 3, 0.7, 2, 1.3}},
				{"FUNC_MD2164", new double[] {1.5, 3, 2, -1.3}},
				{"FUNC_MD2146", new double[] {1.5, 3, 2.5, -4}},
				{"FUNC_CE12", new double[] {1.5, -2}}};
		for (Object[] c : cases) {
			double[] want = (double[]) c[1];
			// truth is given the coefficients directly and produces the outputs; fit must recover
			// them from those outputs.
			PredictiveModel truth = model((String) c[0], 3), fit = model((String) c[0], 3);
			ArrayList<Object> configs = new ArrayList<>(List.of(true));
			for (double v : want) configs.add(v);
			truth.setConfigs(configs);
			// S0 takes values from 5 to 8.9 and S1 from 1 to 3.9, both stepping in tenths.
			DataPoint[] pts = points(0, 60, t -> 5 + (t * 7 % 40) / 10.0, t -> 1 + (t * 3 % 30) / 10.0);
			for (DataPoint p : pts) {
				DataPoint q = new DataPoint(3);
				q.setVal(p.getVal(0), 0);
				q.setVal(p.getVal(1), 1);
				q.setVal(truth.predict(p).getVal(0), 2);
				// Turns each two-input point into a three-value point whose last value is truth's
				// prediction.
				p.setVals(q.getVals());
			}
			calibrate(fit, pts);
			ArrayList<Object> got = fit.getConfigs();
			// Entry 0 of the configs is the flag, so coefficient i sits at i + 1.
			for (int i = 0; i < want.length; i++) assertEquals(want[i], (Double) got.get(i + 1), 1e-6, c[0] + " " + i);
		}
		// Too few points for the coefficients: calibration fails with the relation's own error.
		PredictiveModel few = model("FUNC_MD2162", 3);
		// Three points are fewer than the five coefficients of this relation.
		Exception e = assertThrows(Exception.class, () -> ((Calibration) few).calibrate(points(0, 3, t -> t, t -> t, t -> t)));
		assertTrue(e.getMessage().contains("Error fitting function to data"), e.getMessage());
	}

	/** Error masking in the manager feeds back the alarming signal, whatever the order of the model's inputs. */
	@Test
	void errorMaskingFeedsBackTheAlarmingSignalInAnyInputOrder() throws Exception {
		DoubleUnaryOperator wave = t -> 10 + Math.sin(t / 6.0) + 0.5 * Math.sin(t / 17.0);
		DoubleUnaryOperator twice = t -> 2 * wave.applyAsDouble(t), plus = t -> wave.applyAsDouble(t) + 3;
		PredictiveModel esee = model("ESEE", 3);
		esee.setName("ESEE");
		calibrate(esee, points(0, 600, wave, twice, plus));
		ArrayList<ObservedSignal> in = new ArrayList<>();
		for (Signal s : esee.getInputSignals()) in.add((ObservedSignal) s);
		// S0 is off and alarming; the same point read in the model's input order and in reverse
		DataPoint fwd = points(600, 1, t -> wave.applyAsDouble(t) + 3, twice, plus)[0];
		DataPoint rev = new DataPoint(3);
		for (int k = 0; k < 3; k++) rev.setVal(fwd.getVal(2 - k), k);
		ArrayList<ObservedSignal> revOrder = new ArrayList<>(List.of(in.get(2), in.get(1), in.get(0)));
		BitSet alarmFwd = new BitSet(), alarmRev = new BitSet();
		alarmFwd.set(0);
		alarmRev.set(2);
		DataPoint[] pred = new DataPoint[2];
		for (int o = 0; o < 2; o++) {
			// A new manager for each order, so the two runs share only the calibrated model.
			PredictiveModelManager mngr = new PredictiveModelManager(null);
			mngr.addElement(esee);
			mngr.setInputSignalOrder(o == 0 ? in : revOrder);
			mngr.enableFaultMasking(esee);
			mngr.monitoringStarted();
			pred[o] = mngr.predict(o == 0 ? fwd : rev, o == 0 ? alarmFwd : alarmRev);
		}
		// The same index is compared in both runs, so the outputs must come out in the same order
		// whichever input order the manager was given.
		for (int k = 0; k < 3; k++) assertEquals((Double) pred[0].getVal(k), (Double) pred[1].getVal(k), 1e-9, "S" + k);
	}

	/**
	 * Rounds Doubles to six decimals, e.g. 0.49999999973 becomes 0.5, so fitted values compare
	 * with exact literals; other entries such as the flag are kept as they are.
	 */
	static List<Object> rounded(List<Object> configs) {
		List<Object> r = new ArrayList<>();
		for (Object o : configs) r.add(o instanceof Double ? Math.round((Double) o * 1e6) / 1e6 : o);
		return r;
	}
}
