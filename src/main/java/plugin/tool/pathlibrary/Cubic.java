package plugin.tool.pathlibrary;

import com.solralia.core.daccess.DataPoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.PathFitUtils;
import plugin.tool.pathfit.ProjectionResult;

/**
 * <p>Cubic degradation model d = a + bx + cx<sup>2</sup> + dx<sup>3</sup>
 * implementation. The time-of-failure prediction is done by solving the
 * cubic equation for its real root.</p>
 */
public class Cubic implements DegradationPath
{
	private static final Logger log = Logger.getLogger(Cubic.class.getName());
	
	/**
	 * The length of this array fixes the coefficient count checked by ProjectTo and
	 * ComputeDegradation and passed to the fit.
	 */
	static final String[] COEFF_NAMES = new String[] {"a", "b", "c", "d"};
	
	private double scalingValue = 1.0;
	private double usageOffset = 0.0;
	
	/**
	 * Gets the scaling value that is used to scale the input data points
	 * before regression is done for a target method (like a coefficients
	 * fit as in {@link #FitToDegradationData(DataPoint[])} or the like).
	 * @return The scaling value that is used to divide the input data.
	 *    This is 1.0 if there is no scaling involved by default.
	 */
	public double getScalingValue()
	{
		return this.scalingValue;
	}
	
	/**
	 * Sets the scaling value that is made use of to scale the input usage
	 * data before any of the processing is done. By default this is
	 * set to 1.0 (no effect). The calculated coefficients
	 * are computed internally based on the usage scaling which is what
	 * need to be taken into account while computing degradation values.
	 * @param s Scaling value ot be stored.
	 */
	public void setScalingValue(double s)
	{
		this.scalingValue = s;
	}
	
	/**
	 * Gets the implementation-defined usage offset value. The calculated coefficients
	 * are computed internally based on the usage offsetting which is what
	 * need to be taken into account while computing degradation values.
	 * @return The offset value that is used to offset the input usage.
	 *   This is 0 if there is no offset scaling by default.
	 */
	public double getUsageOffset()
	{
		return this.usageOffset;
	}
	
	/**
	 * Sets the implementation-defined usage offset value. The calculated coefficients
	 * are computed internally based on the usage offsetting which is what
	 * need to be taken into account while computing degradation values.
	 * @param u Offset value ot be stored.
	 */
	public void setUsageOffset(double u)
	{
		this.usageOffset = u;
	}
	
	@Override
	public FitResult FitToDegradationData(DataPoint[] data)
	{
		try
		{
			if (data != null && data.length > 0)
			{
				// Offset is the first usage. Scale is the last nonzero usage minus that offset.
				// Example: usages 100..500 give offset 100 and scale 400, so scaled usage runs
				// 0..1. If every usage is 0, the scale keeps its previous value.
				this.usageOffset = ((Number)data[0].getVal(0)).doubleValue();
				for (int i = data.length - 1; i >= 0; i--)
				{
					// Entries whose usage is exactly zero are skipped when choosing the scale.
					if (Math.abs(((Number)data[i].getVal(0)).doubleValue()) != 0.0)
					{
						this.scalingValue = ((Number)data[i].getVal(0)).doubleValue() -
							this.usageOffset;
						break;
					}
				}
			}
			// Offset and scale are set before this call, so the fit runs in the same scaled units
			// that ComputeDegradation and ProjectTo use.
			return PathFitUtils.FitToDegradationData2(data, COEFF_NAMES.length, this);
		}
		catch (Exception ignore)
		{
			// Any failure, including a usage value that is not a Number, ends in a null result.
			if (Cubic.log.isLoggable(Level.FINE))
				Cubic.log.fine("Unable to fit cubic polynomial to deg path");
		}
		return null;
	}
	
	@Override
	public ProjectionResult ProjectTo(double targetDegradation,
		double extrapolationStartUsage, double extrapolationDelta,
		DegradationPath.PATH_DIRECTION thresholdDirection, double[] coeffs,
		double[] pctDevCoeffs)
	{
		// pctDevCoeffs is not read. The start usage is only checked and logged.
		if (Double.isNaN(extrapolationStartUsage) || Double.isNaN(targetDegradation) ||
			Double.isNaN(extrapolationDelta) || thresholdDirection == null || coeffs ==
			null || coeffs.length != COEFF_NAMES.length)
			return null;
		
		// Uses Cardano's method to determine the real roots.
		if (coeffs[3] == 0) // coeff 'd' cannot be zero.
		{
			// A zero 'd' coefficient ends the projection with null, not a result.
			if (Cubic.log.isLoggable(Level.FINE))
				Cubic.log.log(Level.FINE, "coeff 'd' is zero.");
			return null;
		}
		
		// Gather prediction results.
		ProjectionResult rslt = null;
		
		// Compute parameters for cubic root finding operation of a reduced
		// cubic equation.
		double R = (2.0*Math.pow(coeffs[2], 3.0)) - (9.0*coeffs[1]*coeffs[2]*coeffs[3])
			+ (27.0*Math.pow(coeffs[3], 2.0)*(coeffs[0] - targetDegradation));
		// Both terms use 'a' minus the target, so the root found is where the curve meets the
		// target.
		double D1 = Math.pow(coeffs[2], 2.0) - 3.0*coeffs[3]*coeffs[1];
		double Q2 = Math.pow(R, 2.0) - 4.0*Math.pow(D1, 3.0);
		// A negative value is the three-real-root case. There the square root below would be NaN,
		// so it is reported as target usage 0 instead.
		if (Q2 < 0)
		{
			if (Cubic.log.isLoggable(Level.FINE))
				Cubic.log.log(Level.FINE, "Cannot compute target usage; target " +
					"deg : {0}, current usage : {1}",
					new Object[] {targetDegradation, extrapolationStartUsage});
			
			rslt = new ProjectionResult();
			rslt.setTargetUsage(0);
			rslt.setTargetDegradation(targetDegradation);
			return rslt;
		}
		
		// Solve real valued cubic root (for x).
		double Q = Math.sqrt(Q2);
		double tmp = -coeffs[2]/3.0*coeffs[3] - Math.cbrt((R + Q)/2.0)/3.0*coeffs[3]
			- Math.cbrt((R - Q)/2.0)/3.0*coeffs[3];
		// A negative root lies before the first fitted usage and is reported as 0.
		if (tmp < 0.0)
		{
			if (Cubic.log.isLoggable(Level.FINE))
				Cubic.log.log(Level.FINE, "Target usage negative; target deg : {0}, " +
					"current usage : {1}",
					new Object[] {targetDegradation, extrapolationStartUsage});
			
			rslt = new ProjectionResult();
			rslt.setTargetUsage(0);
			rslt.setTargetDegradation(targetDegradation);
			return rslt;
		}
		
		// Now, compute the target usage value.
		rslt = new ProjectionResult();
		// Undo the scaling. Example: scale 400, offset 100, scaled root 1.5 gives 700.
		rslt.setTargetUsage((tmp*this.scalingValue) + this.usageOffset);
		rslt.setTargetDegradation(targetDegradation);
		
		return rslt;
	}
	
	@Override
	public String GetDescription()
	{
		return "a + bt +ct2 + dt3";
	}
	
	@Override
	public String[] GetCoeffNames()
	{
		// The shared static array is returned, so changes by a caller affect every instance.
		return COEFF_NAMES;
	}
	
	@Override
	public double ComputeDegradation(double[] usage, double[] coeffs)
	{
		double deg = Double.NaN;
		
		// Exactly one usage value is accepted; anything else gives NaN.
		if (usage != null && usage.length == 1 && coeffs != null &&
			coeffs.length == COEFF_NAMES.length)
			deg = coeffs[0] + (coeffs[1]*(usage[0] - this.usageOffset))/
				this.scalingValue + (coeffs[2]*Math.pow(((usage[0] -
				this.usageOffset)/this.scalingValue), 2.0)) + (coeffs[3]*Math.pow(((usage[0]
				- this.usageOffset)/this.scalingValue), 3.0));
		
		return deg;
	}
	
	@Override
	public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix, int row)
	{
		// Only the row index is checked. The row needs at least 5 columns, and column 0 is left
		// untouched.
		if (designMatrix != null && designMatrix.length > row)
		{
			designMatrix[row][1] = 1.0;
			designMatrix[row][2] = (usage[row][0] - this.usageOffset)/this.scalingValue;
			designMatrix[row][3] = Math.pow(((usage[row][0] - this.usageOffset)/
				this.scalingValue), 2.0);
			designMatrix[row][4] = Math.pow(((usage[row][0] - this.usageOffset)/
				this.scalingValue), 3.0);
		}
	}
}
