package plugin.tool.bcp;

import com.solralia.core.CircularArray;
import com.solralia.core.MState;

/**
 * <p>Implements the batch change point algorithm given in reference
 * [1].</p>
 * <p>
 * Reference [1] : <i>On-line Bayesian Change Point Detection for Proportional Hazard
 * Models Using Adiabatically Increasing Features</i></p>
 */
public class BCP
{
	public static final double DEFAULT_PCL = 0.95;
	public static final double DEFAULT_PH0 = 0.5;
	public static final double DEFAULT_FA_PROB = 0.001;
	public static final double DEFAULT_MA_PROB = 0.01;
	public static final int MIN_SERIES_LEN = 1;
	public static final int MAX_SERIES_LEN = 1000;
	public static final int DEFAULT_SERIES_LEN = 10;
	
	private double pcl = DEFAULT_PCL;
	private double ph0 = DEFAULT_PH0;
	private double faProb = DEFAULT_FA_PROB;
	private double maProb = DEFAULT_MA_PROB;
	private CircularArray decSeries = new CircularArray(DEFAULT_SERIES_LEN);
	
	/**
	 * Counts of the ABNORMAL and NORMAL entries now held in decSeries. filter() keeps them matched
	 * to the window contents.
	 */
	private transient int currNumNorms = 0;
	private transient int currNumAbnorms = 0;
	/**
	 * Stays UNDECIDED until the window fills for the first time.
	 */
	private transient MState.State lastDec = MState.State.UNDECIDED;
	/**
	 * Holds 0 until reset() or the first full window assigns it.
	 */
	private transient double CP_Hj;
	
	/**
	 * Sets the change point level (CPL). This is a required algorithm
	 * input. The change point level check is performed alongside the
	 * filter(...) function to determine the current decision considering
	 * a series of prior decisions. This setter method has no effect
	 * for any value less than or equal to 0.0 or greater than or equal
	 * to 1.0. Default is {@link #DEFAULT_PCL}.
	 * @param pclIn Input change point level (CPL) in the range (0, 1).
	 */
	public void setPCL(double pclIn)
	{
		// Out-of-range values are ignored without notice, and the previous level is kept.
		if (pclIn > 0.0 && pclIn < 1.0)
			this.pcl = pclIn;
	}
	
	/**
	 * Gets the current change point level (CPL). This is a required
	 * algorithm input. Default is {@link #DEFAULT_PCL}.
	 * @return Current change point level (CPL).
	 * @see #setPCL(double)
	 */
	public double getPCL()
	{
		return this.pcl;
	}
	
	/**
	 * Sets the initial hypothesis probability. This is a required algorithm
	 * input. Default is {@link #DEFAULT_PH0}. A value outside the range
	 * (0, 1) has no effect.
	 * @param ph0In Initial hypothesis probability. Acceptable range is
	 *     (0, 1).
	 */
	public void setPH0(double ph0In)
	{
		if (ph0In > 0.0 && ph0In < 1.0)
			this.ph0 = ph0In;
	}
	
	/**
	 * Gets the current initial hypothesis probability. This is a required
	 * algorithm input. Default is {@link #DEFAULT_PH0}.
	 * @return Initial hypothesis probability.
	 * @see #setPH0(double)
	 */
	public double getPH0()
	{
		return this.ph0;
	}
	
	/**
	 * Sets the false-alarm probability. Default is 1e-3. Acceptable
	 * range is (0, 1).
	 * @param faProbIn False-alarm probability. Acceptable range is
	 *     (0, 1).
	 */
	public void setFAProb(double faProbIn)
	{
		if (faProbIn > 0.0 && faProbIn < 1.0)
			this.faProb = faProbIn;
	}
	
	/**
	 * Gets the false-alarm probability. Default is {@link #DEFAULT_FA_PROB}.
	 * @return False-alarm probability.
	 * @see #setFAProb(double)
	 */
	public double getFAProb()
	{
		return this.faProb;
	}
	
	/**
	 * Sets the missed-anomaly probability. Default is 1e-2. It is necessary
	 * that the missed-anomaly probability is larger than the false-alarm
	 * probability (FAP) for the BCP algorithm to work. Acceptable range is
	 * (0, 1). <b>This is an optional input</b>
	 * @param maProbIn Missed-anomaly probability. Acceptable range is
	 *     (0, 1).
	 */
	public void setMAProb(double maProbIn)
	{
		if (maProbIn > 0.0 && maProbIn < 1.0)
			this.maProb = maProbIn;
	}
	
	/**
	 * Gets the missed-anomaly probability. Default is {@link #DEFAULT_MA_PROB}.
	 * @return missed-anomaly probability.
	 * @see #setMAProb(double)
	 */
	public double getMAProb()
	{
		return this.maProb;
	}
	
	/**
	 * Sets the decision filter. Default length is {@link #DEFAULT_SERIES_LEN}.
	 * @param decSeriesIn Input decision series.
	 */
	public void setDecSeries(CircularArray decSeriesIn)
	{
		// The normal and abnormal counters are not recomputed here. They only match the new series
		// after reset().
		this.decSeries = decSeriesIn;
	}
	
	/**
	 * Gets the decision filter. Default length is {@link #DEFAULT_SERIES_LEN}.
	 * @return Decision filter.
	 */
	public CircularArray getDecSeries()
	{
		return this.decSeries;
	}
	
	/**
	 * Sets the maximum sequence length of the input decision series. The
	 * input must be between {@link #MIN_SERIES_LEN} and {@link #MAX_SERIES_LEN}.
	 * <b>This is an optional input</b>
	 * @param sLen Input maximum series length.
	 * @throws IllegalArgumentException If the input series length is less
	 *     than {@link #MIN_SERIES_LEN} or more than {@link #MAX_SERIES_LEN}.
	 */
	public void setSeriesLen(int sLen)
	{
		if (sLen < MIN_SERIES_LEN)
			throw new IllegalArgumentException("Series length must be at least " +
				MIN_SERIES_LEN);
		else if (sLen > MAX_SERIES_LEN)
			throw new IllegalArgumentException("Series length must be at most " +
				MAX_SERIES_LEN);
		
		// Swapping in a new empty series leaves the counters and lastDec as they were. reset()
		// realigns them.
		this.decSeries = new CircularArray(sLen);
	}
	
	/**
	 * Gets the initial prior odds. This is a function of the initial hypothesis
	 * probability (see {@link #getPH0()}).
	 * @return Initial prior odds value. It can be {@link Double#NaN} if the initial
	 *     hypothesis probability is not in the range (0, 1).
	 */
	public double getP_odds()
	{
		// Example: ph0 0.5 gives odds 1, and ph0 0.2 gives odds 4.
		if (this.ph0 <= 0 || this.ph0 >= 1)
			return Double.NaN;
		return (1.0 - this.ph0)/this.ph0;
	}
	
	/**
	 * Gets the normal state likelihood ratio. This is a function of the false-alarm
	 * probability (see {@link #getFAProb()}) and the missed-anomaly probability (see
	 * {@link #getMAProb()}).
	 * @return Likelihood ratio normal. It can be {@link Double#NaN} if the false-alarm
	 *     probability or the missed-anomaly probability is out of the range (0, 1).
	 */
	public double getL_normal()
	{
		if (this.faProb <= 0 || this.faProb >= 1 || this.maProb <= 0 ||
			this.maProb >= 1)
			return Double.NaN;
		// With the defaults this is 0.01/0.999, about 0.01001.
		return this.maProb/(1.0 - this.faProb);
	}
	
	/**
	 * Gets the abnormal state likelihood ratio. This is a function of the false-alarm
	 * probability (see {@link #getFAProb()}) and the missed-anomaly probability (see
	 * {@link #getMAProb()}).
	 * @return Likelihood ratio abnormal. It can be {@link Double#NaN} if the false-alarm
	 *     probability or the missed-anomaly probability is out of the range (0, 1).
	 */
	public double getL_abnormal()
	{
		if ( this.faProb <= 0 || this.faProb >= 1 || this.maProb <= 0 ||
				this.maProb >= 1)
				return Double.NaN;
		// With the defaults this is 0.99/0.001 = 990.
		return (1.0 - this.maProb)/this.faProb;
	}
	
	/**
	 * Probability of change point at P[Hj].
	 * @return Change-point probability at Hj.
	 */
	public double getCP_Hj()
	{
		return this.CP_Hj;
	}
	
	/**
	 * Filters the input item passed as an input while saving it for future use. This
	 * call uses the implementation described in reference [1] of the class description.
	 * @param input The most recent state to consider. This input must be either
	 *              {@link MState.State#NORMAL}, {@link MState.State#ABNORMAL}
	 *              or {@link MState.State#UNDECIDED}. For the latter, this
	 *              function does nothing but returning the last decision made.
	 * @return Most recent decision made.
	 */
	public MState.State filter(MState.State input)
	{
		// UNDECIDED inputs are never stored, so they do not move the window or the counters.
		if (input == MState.State.UNDECIDED)
			return this.lastDec;
		else if (input != MState.State.NORMAL && input != MState.State.ABNORMAL)
			throw new IllegalArgumentException("Invalid decision filter input");
		
		// Remove one to have room for the new data point if needed.
		if (this.decSeries.getNumElements() == this.decSeries.getNumSlots())
		{
			// The counter update assumes element 0 is the entry the next addElement will displace
			// once the series is full.
			MState.State val = (MState.State)this.decSeries.getElement(0);
			// Only NORMAL and ABNORMAL are ever stored, so anything that is not ABNORMAL counts as
			// normal.
			if (val == MState.State.ABNORMAL)
				this.currNumAbnorms--;
			else
				this.currNumNorms--;
		}
		
		// Now store input and re-evaluate result.
		this.decSeries.addElement(input);
		// Reads the newest element back from the series. It equals the input just added.
		MState.State val = (MState.State)this.decSeries.getElement(
			this.decSeries.getNumElements() - 1);
		if (val == MState.State.ABNORMAL)
			this.currNumAbnorms++;
		else
			this.currNumNorms++;
		
		// No decision is made until the window is full. Until then the previous decision,
		// UNDECIDED at first, is returned.
		if (this.decSeries.getNumElements() == this.decSeries.getNumSlots())
		{
			// Posterior = odds*Ln^n*La^a / (1 + the same). With the defaults and a window of 10, 4
			// abnormal entries give about 0.49 (NORMAL) and 5 give about 0.99999 (ABNORMAL).
			this.CP_Hj = 1.0/(1.0 + (1.0/(this.getP_odds()*Math.pow(this.getL_normal(),
					this.currNumNorms)*Math.pow(this.getL_abnormal(), this.currNumAbnorms))));
			// The threshold is inclusive: a probability equal to pcl is already ABNORMAL.
			if (this.CP_Hj >= this.pcl)
				this.lastDec = MState.State.ABNORMAL;
			else
				this.lastDec = MState.State.NORMAL;
		}
		
		return this.lastDec;
	}
	
	/**
	 * Gets the last decision made by the filter. Note that any prior call to the
	 * {@link #filter(MState.State)} function must have been made.
	 * @return Last decision made.
	 */
	public MState.State getLastDec()
	{
		return this.lastDec;
	}
	
	/**
	 * Resets all data and start over. To "re-start" the filter, one just need to
	 * call the filter(...) function again using the input data.
	 */
	public void reset()
	{
		this.decSeries.removeAllElements();
		this.currNumAbnorms = 0;
		this.currNumNorms = 0;
		this.lastDec = MState.State.UNDECIDED;
		// odds/(odds+1) reduces to 1 - ph0. Example: ph0 0.5 gives 0.5. The setters keep ph0 in
		// (0, 1), so the NaN branch is reached only if that range is bypassed.
		double P_odds = this.getP_odds();
		if (!Double.isNaN(P_odds))
			this.CP_Hj = this.getP_odds()/(this.getP_odds() + 1.0);
	}
}
