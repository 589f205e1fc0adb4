package plugin.tool.pathlibrary;

import com.solralia.core.daccess.DataPoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.PathFitUtils;
import plugin.tool.pathfit.ProjectionResult;

/**
 * <p>Quadratic degradation model d = a + bx + cx<sup>2</sup> implementation. The
 * time-of-failure prediction is done by solving the quadratic equation for
 * its roots.</p>
 */
public class Quadratic implements DegradationPath
{
	private static final Logger log = Logger.getLogger(Quadratic.class.getName());
	
	/**
	 * Three names, so coefficient arrays must have length 3.
	 */
	static final String[] COEFF_NAMES = new String[] {"a", "b", "c"};
	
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
				// Offset is the first usage and scale is the span to the last nonzero usage. When
				// every usage is 0, the scale keeps its previous value.
				this.usageOffset = ((Number)data[0].getVal(0)).doubleValue();
				for (int i = data.length - 1; i >= 0; i--)
				{
					if (Math.abs(((Number)data[i].getVal(0)).doubleValue()) != 0.0)
					{
						this.scalingValue = ((Number)data[i].getVal(0)).doubleValue() -
							this.usageOffset;
						break;
					}
				}
			}
			// Coefficients come back in scaled usage units. Any exception below yields null.
			return PathFitUtils.FitToDegradationData2(data, COEFF_NAMES.length, this);
		}
		catch (Exception ignore)
		{
			if (Quadratic.log.isLoggable(Level.FINE))
				Quadratic.log.fine("Unable to fit quad polynomial to deg path");
		}
		return null;
	}
	
	@Override
	public ProjectionResult ProjectTo(double targetDegradation, 
		double extrapolationStartUsage, double extrapolationDelta, 
		DegradationPath.PATH_DIRECTION thresholdDirection, double[] coeffs, 
		double[] pctDevCoeffs)
	{
		if (Double.isNaN(extrapolationStartUsage) || Double.isNaN(targetDegradation) ||
			Double.isNaN(extrapolationDelta) || thresholdDirection == null || coeffs ==
			null || coeffs.length != COEFF_NAMES.length)
			return null;
		
		// A zero 'c' would make the divisions by 2c below undefined, so null is returned.
		if (coeffs[2] == 0.0) // coeff 'c' cannot be zero.
		{
			if (Quadratic.log.isLoggable(Level.FINE))
				Quadratic.log.log(Level.FINE, "coeff 'c' is zero.");
			return null;
		}
		// Gather prediction results.
		ProjectionResult rslt = null;
		double tmp = 0.0;
		
		// Scale the extrapolation delta.
		extrapolationDelta /= this.scalingValue;
		
		// Compute the discriminant of the quadratic equation.
		double discr = Math.pow(coeffs[1], 2.0) - 4.0*coeffs[2]*(coeffs[0] -
			targetDegradation);
		// A negative discriminant means the curve never reaches the target. It is reported as
		// target usage 0 rather than null.
		if (discr < 0.0)
		{
			if (Quadratic.log.isLoggable(Level.FINE))
				Quadratic.log.log(Level.FINE, "Discriminant is negative. Cannot " +
					"compute target usage; target deg : {0}, current usage : {1}",
					new Object[] {targetDegradation, extrapolationStartUsage});
			
			rslt = new ProjectionResult();
			rslt.setTargetUsage(0);
			rslt.setTargetDegradation(targetDegradation);
			return rslt;
		}
		
		// Solve real valued root (for x).
		tmp = (-coeffs[1] + Math.sqrt(discr))/(2.0*coeffs[2]);
		// The smaller root is kept. If it is negative, the result is usage 0 even when the other
		// root is positive. Example: a 3, b -4, c 1, target 0 gives roots 3 and 1, so 1 is used.
		tmp = Math.min(tmp, (-coeffs[1] - Math.sqrt(discr))/(2.0*coeffs[2]));
		// A negative scaled root lies before the first fitted usage.
		if (tmp < 0.0)
		{
			if (Quadratic.log.isLoggable(Level.FINE))
				Quadratic.log.log(Level.FINE, "Target usage negative; target deg : {0}, " +
					"current usage : {1}",
					new Object[] {targetDegradation, extrapolationStartUsage});
			
			rslt = new ProjectionResult();
			rslt.setTargetUsage(0);
			rslt.setTargetDegradation(targetDegradation);
			return rslt;
		}
		
		// Now, compute the target usage value.
		rslt = new ProjectionResult();
		// Undo the scaling. Example: scale 400, offset 100, scaled root 1 gives 500.
		rslt.setTargetUsage((tmp*this.scalingValue) + this.usageOffset);
		rslt.setTargetDegradation(targetDegradation);
		
		return rslt;
	}
	
	@Override
	public String GetDescription()
	{
		return "a + bt +ct2";
	}
	
	@Override
	public String[] GetCoeffNames()
	{
		return COEFF_NAMES;
	}
	
	@Override
	public double ComputeDegradation(double[] usage, double[] coeffs)
	{
		double deg = Double.NaN;
		
		// Exactly one usage value and three coefficients are required; otherwise NaN.
		if (usage != null && usage.length == 1 && coeffs != null &&
			coeffs.length == COEFF_NAMES.length)
			deg = coeffs[0] + (coeffs[1]*(usage[0] - this.usageOffset))/
				this.scalingValue + (coeffs[2]*Math.pow(((usage[0] -
				this.usageOffset)/this.scalingValue), 2.0));
		
		return deg;
	}
	
	@Override
	public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix, int row)
	{
		// Only the row index is checked. The row needs at least 4 columns, and column 0 is left
		// untouched.
		if (designMatrix != null && designMatrix.length > row)
		{
			designMatrix[row][1] = 1.0;
			designMatrix[row][2] = (usage[row][0] - this.usageOffset)/this.scalingValue;
			designMatrix[row][3] = Math.pow(((usage[row][0] - this.usageOffset)/
				this.scalingValue), 2.0);
		}
	}
}
