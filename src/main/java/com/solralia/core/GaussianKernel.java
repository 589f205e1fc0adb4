package com.solralia.core;

/**
 * Gaussian kernel weights of stored observations for a query vector, computed on data scaled with
 * the per-variable mean and std.
 */
public class GaussianKernel {
	public static final double DEFAULT_BANDWIDTH = 1.0;

	protected double[] max;
	protected double[] mean;
	protected double[] min;
	protected double[][] sdata; // scaled data
	protected double[] std;
	protected double bandwidth;

	/** Construct a kernel weighter object. */
	public GaussianKernel() {
	}

	/** Construct a kernel weighter object.
	 * @param x multivariate distribution data vectors
	 */
	public GaussianKernel(double[][] x) {
		this(x, 1.0);
	}

	/** Construct a kernel weighter object.
	 * @param x multivariate distribution data vectors
	 * @param bandwidth kernel bandwidth
	 */
	public GaussianKernel(double[][] x, double bandwidth) {
		// min and max come from the scaled data, so the range test in getDistance is in scaled
		// units.
		this.setBandwidth(bandwidth);

		this.mean = util.mean(x);
		this.std = util.std(x);
		this.sdata = util.scale(x, this.mean, this.std);
		this.max = util.max(this.sdata);
		this.min = util.min(this.sdata);
	}
	
	public double[] getMax() {
		return this.max;
	}
	public void setMax(double[] d) {
		this.max = d;
	}
	public double[] getMean() {
		return this.mean;
	}
	public void setMean(double[] d) {
		this.mean = d;
	}
	public double[] getMin() {
		return this.min;
	}
	public void setMin(double[] d) {
		this.min = d;
	}
	public double[][] getSdata() {
		return this.sdata;
	}
	public void setSdata(double[][] d) {
		this.sdata = d;
	}
	public double[] getStd() {
		return this.std;
	}
	public void setStd(double[] d) {
		this.std = d;
	}

	public double getBandwidth() {
		return this.bandwidth;
	}
	
	/** Returns the original distribution data vectors.
	 * @return double[][]
	 */
	public double[][] getData() {
		return util.unscale(this.sdata, this.mean, this.std);
	}
	
/** Returns the number of data vectors.
 * @return int
 */
	public int getNumberOfObservations() {
		return this.sdata.length;
	}
	
	/** Returns the number of variables of a data vector.
	 * @return int
	 */
	public int getNumberOfVariables() {
		// Needs at least one observation; an empty set throws.
		return this.sdata[0].length;
	}
	
	/** Returns a data vector.
	 * @param n an index
	 * @return double[]
	 */
	public double[] getObservation(int n) {
		return util.unscale(this.sdata[n], this.mean, this.std);	}
	
/** Returns weights for a data vector.
 * @param x data vector
 * @return double[]
 */
	public double[] getWeights(double[] x) {
		// The query is scaled like the stored data. Weights are normalised to sum 1 only when the
		// sum is nonzero; all zeros stay zero.
		double[] xs = util.scale(x, this.mean, this.std);
		double[] w = this.getDistance(this.sdata, xs);
		w = this.evaluate(w);
		double s = util.sum(w);
		if (s != 0) {
			w = util.divide(w, s);
		}

		for (int i = 0; i < w.length; i++) {
			// Non-finite weights become 0, so the result may then not sum to 1.
			if (Double.isNaN(w[i]) | Double.isInfinite(w[i])) {
				w[i] = 0.0;
			}
		}

		return w;
	}

	public final void setBandwidth(double bandwidth) {
		this.bandwidth = bandwidth;
	}

	@Override
	public String toString() {
		return "com.solralia.core.GaussianKernel: " + this.sdata.length  +
				" obs | " + this.sdata[0].length  + " vars | bandwidth = " + this.bandwidth;
	}
	
	private double[] evaluate(double[] d) {
		double[] e = util.zeros(d.length);
		// getDistance fills every slot with -1 when the query is out of range on every variable;
		// all weights then stay 0.
		if (d[0] != -1) {
			// Normal density with std equal to bandwidth: with bandwidth 1, distance 0 gives about
			// 0.399 and distance 1 about 0.242.
			double a = 1 / (this.bandwidth * util.sqrt(2 * Math.PI));
			for (int i = 0; i < d.length; i++) {
				double b = -1 * d[i] * d[i];
				b =  Math.exp(b / (2 * this.bandwidth * this.bandwidth));
				e[i] = a * b;
			}
		}
		return e;
	}
	
	private double[] getDistance(double[][] x1, double[] x2) {
		// Works on a copy so the substitution below never changes sdata.
		double[][] xc = util.copy(x1);
		double[] d = new double[xc.length];
		int np = 0;
		for (int i = 0; i < x2.length; i++) {
			// A query value outside the stored range of its variable is copied into every
			// observation, so that variable adds no difference to any distance.
			if ((x2[i] < this.min[i]) | (x2[i] > this.max[i])) {
				for (int j = 0; j < xc.length; j++) {
					xc[j][i] = x2[i];
				}
				np++;
			}
		}
		
		// If every variable is out of range no distance is left and all are marked -1.
		if (np < xc[0].length) {
			for (int i = 0; i < x1.length; i++) {
				d[i] = util.dist(xc[i], x2);
			}
		} else {
			for (int i = 0; i < xc.length; i++) {
				d[i] = -1;
			}
		}
		return d;
	}
}
