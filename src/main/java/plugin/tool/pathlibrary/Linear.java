package plugin.tool.pathlibrary;

import com.solralia.core.daccess.DataPoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.PathFitUtils;
import plugin.tool.pathfit.ProjectionResult;

/**
 * <p>1st order degradation model d = a + bx implementation.</p>
 */
public class Linear implements DegradationPath
{
	private static final Logger log = Logger.getLogger(Linear.class.getName());
	
	/**
	 * Two names, so coefficient arrays must have length 2.
	 */
	static final String[] COEFF_NAMES = new String[] {"a", "b"};
	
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
				// Get (default) usage offset value and default scaling value.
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
			if (Linear.log.isLoggable(Level.FINE))
				Linear.log.fine("Unable to fit line to deg path");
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
			Double.isNaN(extrapolationDelta) || thresholdDirection == null ||
			coeffs == null || coeffs.length != COEFF_NAMES.length)
			return null;
		
		// Gather prediction results.
		ProjectionResult rslt = null;
		
		// Compute the target usage value.
		double tmp = targetDegradation - coeffs[0];
		// A zero slope never reaches the target, so null is returned instead of dividing by zero.
		if (coeffs[1] == 0) // coeff 'b' cannot be zero.
			return null;
		tmp /= coeffs[1];
		rslt = new ProjectionResult();
		// A negative scaled usage becomes 0. Otherwise it is unscaled. Example: a 2, b 4, target
		// 10 gives 2, and with scale 400, offset 100 that is 900.
		rslt.setTargetUsage(tmp < 0 ? 0.0 : (tmp*this.scalingValue) + this.usageOffset);
		rslt.setTargetDegradation(targetDegradation);
		return rslt;
	}
	
	@Override
	public String GetDescription()
	{
		return "a + bt";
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
		
		// Exactly one usage value and two coefficients are required; otherwise NaN.
		if (usage != null && usage.length == 1 && coeffs != null &&
			coeffs.length == COEFF_NAMES.length)
			deg = coeffs[0] + (coeffs[1]*(usage[0] - this.usageOffset))/this.scalingValue;
		
		return deg;
	}
	
	@Override
	public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix,
		int row)
	{
		// Only the row index is checked. The row needs at least 3 columns, and column 0 is left
		// untouched.
		if (designMatrix != null && designMatrix.length > row)
		{
			designMatrix[row][1] = 1.0;
			designMatrix[row][2] = (usage[row][0] - this.usageOffset)/this.scalingValue;
		}
	}
}
