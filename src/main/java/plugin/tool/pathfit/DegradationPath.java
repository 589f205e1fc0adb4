package plugin.tool.pathfit;

import com.solralia.core.daccess.DataPoint;

/**
 * <p>All PHM model definitions will have their degradation paths defined as a set of
 * equations rather than zillion concrete classes. For this to work, input
 * values and their corresponding coefficients must ideally come with double type. In
 * general, all degradation values are double and can therefore use a function to
 * compute the degradation given the input custom variables. The coefficient values
 * however could be obtained by solving a curve fitting problem. Math APIs such as
 * JAMA require data to be fed as a matrix of doubles. A class implementing this
 * interface will compute arbitrary degradation for the following type of
 * equations.<br/><br/>&nbsp;&nbsp;d = a + bx + cx<sup>2</sup> + ...
 * ax<sup>N</sup> where d is the degradation, a, b, c, ... are the model coefficients
 * and x is a custom variable (usage count, temperature, voltage, etc) involved in
 * the computations.</p>
 * <p>
 * <b>The coefficients must be ordered in increasing power for instance [a b c ...] and
 * so is the curve fitting process.</b>
 * <br/><br/>
 * Apart from the model equation a degradation path has a number of operations associated
 * with it. They are :</p>
 * <ul>
 *   <li>Degradation path description</li>
 *   <li>Coefficient names for exposing the names of the computed coefficients</li>
 *   <li>Compute degradation value for a multi-variable equation</li>
 *   <li>Update design matrix for use with JAMA operations</li>
 *   <li>Predict the appropriate usage for a certain threshold</li>
 * </ul>
 */
public interface DegradationPath
{
	/**
	 * In the implementations in this library, usage is mapped to (usage - offset)/scale before
	 * powers are taken. The fitted coefficients are therefore in scaled units. Design matrix rows
	 * get 1.0 in column 1 and increasing powers in the columns after it. Column 0 is never
	 * written. ProjectTo only requires thresholdDirection to be non-null; the root chosen does not
	 * depend on it.
	 */
	public static enum PATH_DIRECTION
	{
		/**
		 * <p>Increasing degradation path. An increasing degradation path is evolution that
		 * involves an ever-increasing fault manifestation. For instance, internal resistance
		 * indicator for a battery is increasing degradation curve because solid-state
		 * deposits in the battery increases as the battery ages.</p>
		 * <p>
		 * In summary such an aging indicator is increasing (from zero) to
		 * an upper specification threshold.</p>
		 */
		INCREASING,
		
		/**
		 * <p>Decreasing degradation path. A decreasing degradation path is evolution that
		 * involves an ever-decreasing failure manifestation. For instance, state of health
		 * indicator of the battery is a decreasing degradation curve because the charge
		 * storing (or capacity) characteristics of the battery degrade as the battery
		 * ages.</p>
		 * <p>
		 * In summary such an aging indicator is decreasing (from 100%) to
		 * a lower specification threshold.</p>
		 */
		DECREASING
	}
	
	/**
	 * Fit the input degradation data points of the input data series to an appropriate
	 * order polynomial. The polynomial coefficients must be ordered in increasing power.
	 * @param data Input degradation data series.
	 * @return Fit result containing the calculated coefficients for the model order.
	 */
	public FitResult FitToDegradationData(DataPoint[] data);
	
	/**
	 * <p>Predicts the usage at which the degradation path reaches the given target
	 * degradation.</p>
	 * <p>
	 * The result may also contain upper and lower target usage values giving a spread
	 * of the target usage around the particular threshold.</p>
	 * @param targetDegradation Target degradation value to project to.
	 * @param extrapolationStartUsage Input usage to start prediction from.
	 * @param extrapolationDelta Input usage increase per prediction step.
	 * @param thresholdDirection Input parameter indicating which direction the
	 * threshold is to be crossed.
	 * @param coeffs Curve fit coefficients for the degradation path. These
	 * coefficients must be ordered in increasing power.
	 * @param pctDevCoeffs Percent deviation coefficients. These are used to
	 * determine the upper and lower bounds of the target.
	 * @return Predicted result, or null on failure.
	 */
	public ProjectionResult ProjectTo(double targetDegradation,
		double extrapolationStartUsage, double extrapolationDelta,
		DegradationPath.PATH_DIRECTION thresholdDirection, double[] coeffs,
		double[] pctDevCoeffs);
	
	/**
	 * Gets a very short description of the path. This description is just a function
	 * of the equation of the degradation path. For instance, a 1st order model can
	 * be described as "a + bx".
	 * @return Very short description of the degradation. Must not be null.
	 */
	public String GetDescription();
	
	/**
	 * Gets the coefficient names of the equation. The coefficients must
	 * be ordered in increasing power in the list.
	 * @return List of coefficient names of the degradation path. For instance, for a
	 * second order equation, the list could be ["a", "b", "c"].
	 */
	public String[] GetCoeffNames();
	
	/**
	 * <p>Computes the degradation value from a given set of coefficients and input
	 * variable values (usage, temperature, voltage, etc). The coefficient values
	 * will be ordered in increasing power in the array. This function can be used
	 * to validate the degradation model.</p>
	 * @param usage Input variable values to be used in the computation. These are
	 * actual (raw) engineering values.
	 * @param coeffs Input equation coefficients. These coefficients must be
	 * ordered in increasing power in an equation. The <code>coeffs</code> should be of
	 * same length as the one returned by {@link #GetCoeffNames()} method.
	 * @return Degradation value. If either of the input paramaters is not acceptable (null,
	 * wrong length, etc) the returned value will be {@link Double#NaN}.
	 */
	public double ComputeDegradation(double[] usage, double[] coeffs);
	
	/**
	 * Updates a row of the design matrix for the given set of input usage values. The
	 * design matrix must have as many rows as the input usage matrix.
	 * <b>The calling function must be responsible for creating the design matrix.</b>
	 * @param usage Input usage data for which to update the design matrix row with. This
	 * input data must have same number of rows as <code>designMatrix</code>.
	 * @param designMatrix Degradation path design matrix. This matrix must have same number
	 * of rows as the <code>usage</code>. This function does NOT reset it.
	 * The row with index <code>rowIndex</code> will be updated.
	 * @param rowIndex Input row index in the matrix to update.
	 */
	public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix,
		int rowIndex);
}
