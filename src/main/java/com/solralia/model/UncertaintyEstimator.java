/*
 * Estimates the uncertainty of a predictive model from three arrays that setSources fills in
 * order: noise variance of the test data from a kernel smoother, prediction variance from n
 * bootstrap recalibrations, and bias from the test error that the first two do not explain. The
 * arrays stay null until setSources has run, so the getters, getCI and getPI all need that call
 * first. The model is recalibrated in place, and a completed setSources leaves it calibrated on
 * the full reduced data.
 */
package com.solralia.model;

import com.solralia.core.Calibration;
import com.solralia.core.DataPointConverter;
import com.solralia.core.PredictiveModel;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.util;
import com.solralia.gui.utils.ProgressProcessStatus;
import com.solralia.utils.KernelSmoother;

public class UncertaintyEstimator {

	/**
	 * Square root of the squared bias estimate, with negative estimates clamped to zero before the
	 * root.
	 */
	private double[] bias = null;

	private double[] noiseVariance = null;

	private double[] variance = null;

	/**
	 * Receives progress and status text and is polled for abort requests during the bootstrap
	 * loop.
	 */
	private transient ProgressProcessStatus pStatus;

	public UncertaintyEstimator(ProgressProcessStatus pStatus) {
		this.pStatus = pStatus;
	}

	public double[] getBias() {
		return bias;
	}

	/**
	 * Element by element, twice the square root of variance plus squared bias; for example
	 * variance 0.05 and bias 0.1 give 2 * sqrt(0.06), about 0.49.
	 */
	public double[] getCI() {
		double[] uncertainty = new double[bias.length];
		for (int i = 0; i < uncertainty.length; i++) {
			uncertainty[i] = 2 * Math.sqrt(variance[i] + bias[i] * bias[i]);
		}
		return uncertainty;
	}

	public double[] getNoiseVariance() {
		return noiseVariance;
	}

	/**
	 * Adds the noise variance to the CI sum, so with non-negative noise variance this band is
	 * never narrower than getCI at the same index.
	 */
	public double[] getPI() {
		double[] uncertainty = new double[bias.length];
		for (int i = 0; i < uncertainty.length; i++) {
			uncertainty[i] = 2 * Math.sqrt(noiseVariance[i] + variance[i] + bias[i] * bias[i]);
		}
		return uncertainty;
	}

	public double[] getVariance() {
		return variance;
	}

	public void setSources(PredictiveModel predictor, DataPoint[] reducedData, DataPoint[] testData, int n) throws Exception {
		// The maximum of n + 2 matches the increments: one after the noise variance, one per
		// bootstrap iteration in calcVariance, and one after the bias.
		pStatus.setMaxProgress(n + 2);
		double[][] train = DataPointConverter.doubleValue(reducedData);
		double[][] x = DataPointConverter.doubleValue(testData);

		pStatus.appendln("Calculating Noise Variance");
		noiseVariance = calcNoiseVariance(x);
		pStatus.incrementProgress();

		pStatus.appendln("Calculating Prediction Variance");
		variance = calcVariance(predictor, train, x, n);

		pStatus.appendln("Calculating Bias");
		// Bias must come last because it subtracts both earlier arrays from the MSE; calcBias also
		// recalibrates on the full reduced data, since calcVariance leaves the model calibrated on
		// its last bootstrap sample.
		bias = calcBias(predictor, train, x, variance, noiseVariance);
		pStatus.incrementProgress();
	}

	/*
	 * Bias from the test MSE minus prediction variance and noise variance.
	 */
	private double[] calcBias(PredictiveModel predictor, double[][] reducedData, double[][] testData, double[] variance, double[] noiseVariance) throws Exception {

		((Calibration) predictor).invalidateCalibration();
		((Calibration) predictor).calibrate(DataPointConverter.dataPointValue(reducedData));
		double[][] pred = new double[testData.length][testData[0].length];
		for (int i = 0; i < testData.length; i++) {
			pred[i] = DataPointConverter.doubleValue(predictor.predict(DataPointConverter.dataPointValue(testData[i])));
		}
		double[] mse = util.mean(util.pow(util.subtract(pred, testData), 2));

		// clamp negative squared bias estimates to zero
		double[] biasArray = util.subtract(mse, util.add(variance, noiseVariance));
		for (int i = 0; i < biasArray.length; i++) {
			if (biasArray[i] < 0) {
				biasArray[i] = 0;
			}
		}

		// The square root turns squared bias back into bias; for example MSE 0.5, variance 0.3 and
		// noise variance 0.1 leave 0.1, giving a bias of about 0.316.
		return util.pow(biasArray, 0.5);
	}

	/*
	 * Calculate Variance noise / meas error based on kernel smoother.
	 */
	private double[] calcNoiseVariance(double[][] x) {

		KernelSmoother smoother = new KernelSmoother(x);
		smoother.setDisplay(false);
		double[] bandwidth = { 0.5, 1, 2 };
		int[] windowSize = { 10, 25, 50 };
		// The smoother picks its setting from the three bandwidths and three window sizes given
		// here.
		smoother.optimize(bandwidth, windowSize);
		double[][] xs = smoother.getSmoothedData();

		// Whatever the smoothed data does not follow is treated as measurement noise, so its
		// variance is the noise variance.
		return util.var(util.subtract(x, xs));
	}

	private double[] calcVariance(PredictiveModel predictor, double[][] reducedData, double[][] testData, int n) throws Exception {
		int nobs = testData.length;
		int numsignals = testData[0].length;
		double[][] pred = util.zeros(nobs, numsignals);
		double[][] expectedpred = util.zeros(nobs, numsignals);
		double[][] sum1 = util.zeros(nobs, numsignals);
		double[][] sum2 = util.zeros(nobs, numsignals);

		int[] sampledRows;
		double[][] prototypeTrain;

		// Each iteration checks for abort, draws a bootstrap sample, recalibrates on it, predicts
		// every test row and adds the predictions and their squares to the running sums.
		for (int i = 0; i < n; i++) {
			// if the calculation is stopped
			if (!pStatus.isProcessRequired()) {
				// Aborting here leaves the model calibrated on the most recent bootstrap sample.
				throw new Exception("Uncertainty Analysis aborted on user request");
			}
			pStatus.incrementProgress();

			// bootstrap resample of the training rows
			sampledRows = util.randint(reducedData.length, 0, reducedData.length - 1);

			prototypeTrain = util.getrow(reducedData, sampledRows);
			((Calibration) predictor).invalidateCalibration();
			((Calibration) predictor).calibrate(DataPointConverter.dataPointValue(prototypeTrain));

			for (int j = 0; j < testData.length; j++) {
				pred[j] = DataPointConverter.doubleValue(predictor.predict(DataPointConverter.dataPointValue(testData[j])));
			}
			expectedpred = util.add(expectedpred, pred);
			sum1 = util.add(sum1, util.pow(pred, 2));
			sum2 = util.add(sum2, pred);
		}

		// get "mean"
		expectedpred = util.divide(expectedpred, n);

		// var
		sum1 = util.mult(sum1, n);
		sum2 = util.pow(sum2, 2);
		sum1 = util.subtract(sum1, sum2);
		// This is the sample variance (n * sum of squares - square of sum) / (n * (n - 1)), which
		// needs n of at least 2; for predictions 1 and 3, (2 * 10 - 16) / 2 = 2.
		sum1 = util.divide(sum1, n * (n - 1));

		// The per-cell variances are reduced by util.quantile at the 0.95 level before being
		// returned as the variance array.
		return util.quantile(sum1, 0.95);
	}

}
