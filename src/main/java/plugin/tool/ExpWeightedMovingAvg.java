package plugin.tool;

/**
 * <p>Computes a simple exponentially weighted moving average.</p>
 */
public class ExpWeightedMovingAvg
{
	/**
	 * Smoothing weight comes from this count. It is clamped to at least 1 only in the constructor;
	 * setNumPts stores the value as given.
	 */
	private int numPts = 1;
	private transient double ewmaConst = Double.NaN;
	private transient boolean haveFirstPt = false;
	private transient double ewmaValue = Double.NaN;
	
	/**
	 * Creates a new instance. Pts to consider will be set to 1.
	 */
	public ExpWeightedMovingAvg()
	{
	}
	
	/**
	 * Creates a new instance.
	 * @param numPtsIn Num. of pts. to be averaged. The input <code>numPtsIn</code> cannot
	 *        be less than 1. If it is such, it will be set to 1.
	 * @see #setNumPts(int)
	 */
	public ExpWeightedMovingAvg(int numPtsIn)
	{
		numPts = Math.max(1, numPtsIn);
	}
	
	/**
	 * <p>Sets the number of "to-be averaged" points.</p>
	 * <p>
	 * IMPORTANT : Once the number of points is set using this member function,
	 * an internal call is made to {@link #reset()}. Applications should therefore
	 * know what they are doing.
	 * @param pts Number of points to consider.
	 * @see #reset()
	 */
	public void setNumPts(int pts)
	{
		numPts = pts;
		this.reset();
	}
	
	/**
	 * Gets the number of points to be averaged.
	 * @return Number of points.
	 */
	public int getNumPts()
	{
		return this.numPts;
	}
	
	/**
	 * Adds data and returns the moving average if calculated. In addition to the
	 * moving average, the returned val will also help determine if the filter has
	 * been initialized. Note that all future calls to this member function will
	 * depend on the values computed for the former data points.
	 * @param val New data point to add to the moving average.
	 * @return Moving average is initialized or not can be checked by calling the
	 *     {@link Double#isNaN(double)} function.
	 */
	public double addData(double val)
	{
		// The constant is derived once, on the first addData after construction or reset(), so
		// numPts changes take effect only through reset(). Example: numPts 4 gives 3/4 = 0.75.
		if (Double.isNaN(this.ewmaConst))
			this.ewmaConst = ((double)(this.numPts - 1)) / ((double)(this.numPts));
		
		// With numPts 1 the constant is 0, so each new point simply replaces the average.
		if (this.ewmaConst <= 0.0)
			this.ewmaValue = val;
		else
		{
			// The first point seeds the average so later blends never start from NaN.
			if (this.haveFirstPt == false)
			{
				this.haveFirstPt = true;
				this.ewmaValue = val;
			}
			else
				this.ewmaValue =
					(this.ewmaConst * this.ewmaValue) + ((1.0 - this.ewmaConst)*val);
		}
		
		// Example: constant 0.75, average 10, new point 14 gives 0.75*10 + 0.25*14 = 11.
		return this.ewmaValue;
	}
	
	/**
	 * Returns the exponentially weighted moving average value computed so far. It is
	 * possible that the it is not-a-number. It can be checked for using the
	 * {@link Double#isNaN(double)} function.
	 * @return Moving average value if available or not-a-number.
	 */
	public double getValue()
	{
		return this.ewmaValue;
	}
	
	/**
	 * Clears all existing data and start over again. All call to the
	 * {@link #addData(double)} function after this call will be fresh.
	 * @see #addData(double)
	 */
	public void reset()
	{
		// Clearing the constant makes the next addData recompute it from the current numPts.
		this.ewmaConst = Double.NaN;
		this.haveFirstPt = false;
		this.ewmaValue = Double.NaN;
	}
}
