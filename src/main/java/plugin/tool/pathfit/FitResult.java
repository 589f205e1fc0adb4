package plugin.tool.pathfit;

/**
 * Contains the results of a degradation path fitting operation.
 */
public class FitResult
{
	/**
	 * Curve fit coefficients as determined by the curve fitting process. Coefficients
	 * are in increasing order i.e. a 0th order degradation path implementation must
	 * have its coefficient array as [0].
	 */
	double[] coeffs;
	
	/**
	 * R<sup>2</sup> or variance as obtained by the fitting function.
	 */
	double fitMetric;
	
	/**
	 * Gets the Path fit Coefficients as determined by the curve fitting process. These
	 * coefficients are ordered and saved such that increasing order of coefficient is
	 * maintained i.e. a 0th order degradation path implementation must have its
	 * coefficient array as [0] (say).
	 * @return Ordered Coefficients.
	 */
	public double[] getPathCoeffecients()
	{
		// Returns the stored array itself, so changes by the caller show up here.
		return this.coeffs;
	}
	
	/**
	 * Sets the Path fit Coefficients as determined by the curve fitting process. These
	 * coefficients <i>must</i> be ordered and saved such that increasing order of
	 * coefficient is maintained i.e. a 0th order degradation path implementation must
	 * have its coefficient array as [0] (say).
	 * @param value Calculated Coefficients.
	 */
	public void setPathCoeffecients(double[] value)
	{
		// Keeps the given reference without copying. null is accepted.
		this.coeffs = value;
	}
	
	/**
	 * Gets R<sup>2</sup> or variance as obtained by the fitting function.
	 * @return R<sup>2</sup> value
	 */
	public double getFitMetric()
	{
		// 0.0 until setFitMetric is called.
		return this.fitMetric;
	}
	
	/**
	 * Sets R<sup>2</sup> or variance as obtained by the fitting function.
	 * @param value Calculated R<sup>2</sup> value.
	 */
	public void setFitMetric(double value)
	{
		this.fitMetric = value;
	}
}
