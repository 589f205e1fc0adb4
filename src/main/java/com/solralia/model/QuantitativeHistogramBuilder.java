package com.solralia.model;

import com.solralia.plot.histogram.Bin;

/**
 * Counts numeric values into equal-width bins between a minimum and a maximum.
 */
public class QuantitativeHistogramBuilder {

	private double min;
	private double max;
	private int[] freq;

	/**
	 * With max not above min, every value falls into one bin.
	 */
	public QuantitativeHistogramBuilder(int numBins, double min, double max) {
		this.min = min;
		this.max = max;
		freq = new int[max > min ? Math.max(numBins, 1) : 1];
	}

	/**
	 * NaN is ignored. Values outside the range are counted in the first or last bin, and the
	 * maximum itself falls into the last bin.
	 */
	public void add(double val) {
		if (Double.isNaN(val)) return;
		int indx = 0;
		if (freq.length > 1) {
			indx = (int) Math.floor((val - min) / (max - min) * freq.length);
			indx = Math.max(0, Math.min(freq.length - 1, indx));
		}
		freq[indx]++;
	}

	/**
	 * The bins with their lower and upper limits and centre, in the order of getFreq.
	 */
	public Bin[] getBins() {
		Bin[] bins = new Bin[freq.length];
		double width = (max - min) / freq.length;
		for (int i = 0; i < bins.length; i++) {
			double lower = min + i * width;
			double upper = (i == bins.length - 1) ? max : min + (i + 1) * width;
			bins[i] = new Bin(lower, upper, (lower + upper) / 2.0);
		}
		return bins;
	}

	public int[] getFreq() {
		return freq;
	}
}
