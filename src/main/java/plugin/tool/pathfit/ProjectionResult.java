package plugin.tool.pathfit;

/**
 * <p>Contains the results of a degradation path prediction operation. A prediction
 * operation is (usually) one where a certain degradation threshold is given to the
 * path and the degradation path must determine the appropriate usage count to cross
 * the threshold. But it must be noted that since there could be some error involved
 * in the process, it is good practice to give a 3-sigma value (for instance) of a
 * range of usage count values. Note also that these values could be determined
 * numerically.</p>
 * <p>
 * Typical applications (as in PHM) expect three pieces of information from a prediction
 * operation. They are</p>
 * <ul>
 *   <li>Target usage</li>
 *   <li>Upper limit target usage</li>
 *   <li>Lower limit target usage</li>
 * </ul>
 */
public class ProjectionResult
{
	/**
	 * All fields start at 0.0. The projections in the path library set only targetUsage and
	 * targetDegradation, so both bounds stay 0.0. They also report a target usage of 0 when no
	 * usable root exists, so 0 can mean either case.
	 */
	double targetUsage;
	double targetDegradation;
	double upperBound;
	double lowerBound;
	
	/**
	 * Gets the degradation threshold value the prediction was made for.
	 * @return Degradation threshold.
	 */
	public double getTargetDegradation()
	{
		return targetDegradation;
	}
	
	/**
	 * Sets the degradation threshold value the prediction was made for.
	 * @param value Degradation Threshold.
	 */
	public void setTargetDegradation(double value)
	{
		this.targetDegradation = value;
	}
	
	/**
	 * Gets the target usage.
	 * @return Target usage.
	 */
	public double getTargetUsage()
	{
		return targetUsage;
	}
	
	/**
	 * Sets the target usage value determined by the prediction operation.
	 * @param value Target usage.
	 */
	public void setTargetUsage(double value)
	{
		this.targetUsage = value;
	}
	
	/**
	 * Gets the upper limit target usage value.
	 * @return Target usage upper limit.
	 */
	public double getTargetUsageUpperBound()
	{
		return upperBound;
	}
	
	/**
	 * Sets the upper limit target usage value.
	 * @param value Target usage upper limit.
	 */
	public void setTargetUsageUpperBound(double value)
	{
		this.upperBound = value;
	}
	
	/**
	 * Gets the lower limit target usage value.
	 * @return Target usage lower limit.
	 */
	public double getTargetUsageLowerBound()
	{
		return lowerBound;
	}
	
	/**
	 * Sets the lower limit target usage value.
	 * @param value Target usage lower limit.
	 */
	public void setTargetUsageLowerBound(double value)
	{
		this.lowerBound = value;
	}
}
