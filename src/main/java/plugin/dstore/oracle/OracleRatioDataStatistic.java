package plugin.dstore.oracle;

import com.solralia.core.daccess.RatioDataStatistic;

/**
 * NaN in any field means that value has not been set. The fields are package-private, so code in
 * this package can assign them without the setters.
 */
public class OracleRatioDataStatistic extends OracleOrdinalDataStatistic implements
		RatioDataStatistic {

	double meanValue;
	double stdDevValue;
	double maxNegDelta = Double.NaN;
	double maxPosDelta = Double.NaN;
	
	public OracleRatioDataStatistic() {
		super();
		// Callers must test these fields with Double.isNaN. NaN never compares equal, even to
		// itself, so checks like value == Double.NaN are always false.
		meanValue = Double.NaN;
		stdDevValue = Double.NaN;
		maxNegDelta = Double.NaN;
		maxPosDelta = Double.NaN;
	}
	
	/**
	 * Returns the mean value for the data points in this data set
	 * @return  The mean value for the data points in this data set
	 */
	@Override
	public double getMeanVal() {
		return meanValue;
	}

	/**
	 * Returns the standard deviation for the numerical values in this data set
	 * @return  The standard deviation for the numerical values in this data set
	 */
	@Override
	public double getStdDevVal() {
		return stdDevValue;
	}

	/**
	 * Identifies the largest negative change in value from one data point to the next in sequence
	 * @return  The largest negative change in value from one data point to the next in sequence
	 */
	@Override
	public double getMaxNegDelta() {
		return maxNegDelta;
	}

	/**
	 * Identifies the largest positive change in value from one data point to the next in sequence
	 * @return  The largest positive change in value from one data point to the next in sequence
	 */
	@Override
	public double getMaxPosDelta() {
		return maxPosDelta;
	}

	/**
	 * Sets the mean of the statistic
	 * @param mean
	 */
	public void setMeanVal(double mean) {
		this.meanValue = mean;
	}

	/**
	 * Sets the standard deviation of the statistic
	 * @param stdev
	 */
	public void setStdDevVal(double stdev) {
		this.stdDevValue = stdev;
	}

	/**
	 * Sets the maximum negative change in value from one data point to the next in sequence
	 * @param maxNegDelta  The maximum negative change in value from one data point to the next in sequence
	 */
	public void setMaxNegDelta(double maxNegDelta) {
		this.maxNegDelta = maxNegDelta;
	}

	/**
	 * Sets the maximum positive change in value from one data point to the next in sequence
	 * @param maxPosDelta  The maximum positive change in value from one data point to the next in sequence
	 */
	public void setMaxPosDelta(double maxPosDelta) {
		this.maxPosDelta = maxPosDelta;
	}

}
