/*
 * Flags whether the spread of a numeric signal over a window of recent points is below, within or
 * above a noise band that is either trained or set by hand. Each accepted point goes into a
 * circular window, and running sums of x, x², y, y² and xy are kept in step with it, so getNoise
 * can compute the sample standard deviation of the values, or of their residuals from a
 * least-squares line, without rescanning the window. Calibration runs one pass that widens
 * minNoise and maxNoise to cover the noise of every full window seen. detect then compares each
 * full-window noise with those bounds. Training and validation share the window and the sums, so
 * trainingStarted, validatingStarted and restart each clear them before a new run.
 */
package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

public class NOISE implements MultipassCalibration 
{
	// Description
	private static final String DESCRIPTION = 
		"NOISE validation kernel triggers a fault if the noise in " +
		"the data points exceeds the specified range of values for " +
		"a specified number of consecutive windows.";
	
	// States
	private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();
	/**
	 * The order LOW, NORMAL, HIGH is fixed here, and getStateNames hands out this same shared list
	 * rather than a new one.
	 */
	static
	{
		STATE_NAMES.add(MState.State.LOW.name());
		STATE_NAMES.add(MState.State.NORMAL.name());
		STATE_NAMES.add(MState.State.HIGH.name());
	}
	
	public static final double MIN_NOISE			= 0;
	public static final double MAX_NOISE			= 1.0e10;
	
	/**
	 * getNoise divides by the point count minus one, so a window needs at least two points to
	 * yield a noise value.
	 */
	public static final int MIN_WINDOW_SIZE			= 2;
	public static final int MAX_WINDOW_SIZE			= 1000;
	public static final int DEFAULT_WINDOW_SIZE		= 10;
	
	public static final int MIN_CHECK_INTERVAL_SIZE		= 1;
	public static final int DEFAULT_CHECK_INTERVAL_SIZE	= 1;
	
	// Detection parameters
	private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;
	
	private double minNoise			= MIN_NOISE;
	private double maxNoise			= MAX_NOISE;
	/**
	 * Holds double[] entries. Each is {x, y} when fitLineRemoved is set, or {y} otherwise, so the
	 * layout depends on the flag at the time the point was added.
	 */
	private CircularArray inWindow		= new CircularArray(DEFAULT_WINDOW_SIZE);
	private int checkInterval			= DEFAULT_CHECK_INTERVAL_SIZE;
	private boolean fixedWindow			= false;
	private boolean fitLineRemoved		= false;
	private boolean trainingNoiseUsed	= false;
	private boolean noiseTrained		= false;
	
	// Set once validation starts, cleared when training starts
	private transient boolean validating = false;
	
	/**
	 * currX is the x coordinate given to the next point when a line is fitted. It counts accepted
	 * points from zero and returns to zero on each reset.
	 */
	private transient int 		currX			= 0;
	private transient double	currSumX		= 0;
	private transient double	currSumX2		= 0;
	private transient double	currSumY		= 0;
	private transient double	currSumY2		= 0;
	private transient double	currSumXY		= 0;
	
	/**
	 * Holds the last decided state. detect returns it unchanged for NaN inputs and while the
	 * window is still filling, so it stays UNDECIDED until the first full window after clearState.
	 */
	private transient String	lastStateName			= ""+MState.State.UNDECIDED;
	/**
	 * These count consecutive full windows whose noise was below or above the band. A window on
	 * the other side resets the opposing count, and an in-band window resets both.
	 */
	private transient int		numMinNoiseStrikes	= 0;
	private transient int		numMaxNoiseStrikes	= 0;
	
	transient Namable identifiableParent;
	
	////////////////
	//// Methods
	////////////////
	
	///// Calibration Methods /////
	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) { preferredTrainingMethod = tMethodIn; }
	@Override
	public CalibrationMethod getPreferredCalibrationMethod() { return preferredTrainingMethod; }
	
	///// Other Methods /////
	/**
	 * @param minNoiseIn
	 *            the minimum noise
	 */
	public void setMinNoise(double minNoiseIn) { minNoise = minNoiseIn; }

	/**
	 * @return the minimum noise
	 */
	public double getMinNoise() { return minNoise; }

	/**
	 * @param maxNoiseIn
	 *            the maximum noise
	 */
	public void setMaxNoise(double maxNoiseIn) { maxNoise = maxNoiseIn; }

	/**
	 * @return the maximum noise
	 */
	public double getMaxNoise() { return maxNoise; }
	
	/**
	 * @param inWindowIn
	 *            the input sliding window
	 */
	public void setInWindow(CircularArray inWindowIn) { inWindow = inWindowIn; }

	/**
	 * @return the input sliding window
	 */
	public CircularArray getInWindow() { return inWindow; }

	/**
	 * @param fitLineRemovedIn
	 *            flag to indicate if fit line is removed before computing noise
	 */
	public void setFitLineRemoved(boolean fitLineRemovedIn) { fitLineRemoved = fitLineRemovedIn; }

	/**
	 * @return whether fit line is removed before computing noise
	 */
	public boolean isFitLineRemoved() { return fitLineRemoved; }

	/**
	 * @param fixedWindowIn
	 *            flag to indicate if the window has a fixed length
	 */
	public void setFixedWindow(boolean fixedWindowIn) { fixedWindow = fixedWindowIn; }

	/**
	 * @return whether the window has a fixed length
	 */
	public boolean isFixedWindow() { return fixedWindow; }

	/**
	 * @param checkIntervalIn
	 *            the checking interval expressed in terms of the number of windows
	 */
	public void setCheckInterval(int checkIntervalIn) { checkInterval = checkIntervalIn; }

	/**
	 * @return the checking interval expressed in terms of the number of windows
	 */
	public int getCheckInterval() { return checkInterval; }

	/**
	 * @param trainingNoiseUsedIn
	 *            whether the bounds for the noise is trained
	 */
	public void setTrainingNoiseUsed(boolean trainingNoiseUsedIn) { trainingNoiseUsed = trainingNoiseUsedIn; }

	/**
	 * @return whether the bounds for the noise is trained
	 */
	public boolean isTrainingNoiseUsed() { return trainingNoiseUsed; }

	public void setNoiseTrained(boolean noiseTrainedIn) { noiseTrained = noiseTrainedIn; }
	public boolean isNoiseTrained() { return noiseTrained; }
	
	/////////////////////////
	//// ValidationKernel Implementation
	/////////////////////////
	
	///// Descriptor Methods /////
	public String getShortName() { return "NOISE"; }
	public String getDescription() { return DESCRIPTION; }
	
	///// Input/State Info Methods /////
	public ArrayList<String> getStateNames() { return STATE_NAMES; }
	/**
	 * Returns -1 when no window object is set.
	 */
	public int getWindowSize() { if(null != inWindow) return inWindow.getNumSlots(); return -1; }
	/**
	 * Only Number subtypes are accepted, because every input value is cast to Number before its
	 * doubleValue is read.
	 */
	public boolean isCompatibleInputType(Class<?> type) { return (Number.class.isAssignableFrom(type)); }
	
	///// Invocation/Detection Methods /////
	private void reset()
	{
		inWindow.removeAllElements();
		currX		= 0;
		currSumX	= 0;
		currSumX2	= 0;
		currSumY	= 0;
		currSumY2	= 0;
		currSumXY	= 0;
	}
	
	/**
	 * Clears the window and sums but not the strike counters or last state. validatingStarted
	 * clears those before detect uses them.
	 */
	public void trainingStarted() { reset(); validating = false; invalidateCalibration(); }
	private void clearState()
	{
		lastStateName		= ""+MState.State.UNDECIDED;
		numMinNoiseStrikes	= 0;
		numMaxNoiseStrikes	= 0;
	}
	public void validatingStarted() { reset(); clearState(); validating = true; }
	/**
	 * Has an effect only during validation, so a restart during training leaves the partly filled
	 * window and the sums intact.
	 */
	public void restart() { if(validating) { reset(); clearState(); } }
	
	@Override
	public boolean isCalibrated()
	{
		// With training off, the bounds come from the setters and are taken as ready.
		if(!trainingNoiseUsed) return true;
		// NaN bounds mean a calibration pass has started but no full window has been scored yet.
		return noiseTrained && !Double.isNaN(minNoise) && !Double.isNaN(maxNoise);
	}
	
	@Override
	public void invalidateCalibration() { noiseTrained = false; }

	///////////////
	//// Calibration Implementation
	///////////////
	
	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException 
	{
		// getNumCalibrationPasses is zero when training is off, so the loop runs no passes and the
		// configured bounds stay untouched.
		for(int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++)
		{
			startCalibration(pIndx);
			for(DataPoint value : values)
				calibrate(pIndx, value);
			stopCalibration(pIndx);
		}
	}
	
	@Override
	public int getNumCalibrationPasses() { return (trainingNoiseUsed) ? 1 : 0; }
	@Override
	public void startCalibration(int pass) throws CalibrationException 
	{
		if(!trainingNoiseUsed) return;
		
		switch(pass)
		{
		case 0:
			// NaN marks both bounds as unset, so the first full-window noise seeds both of them.
			minNoise		= Double.NaN;
			maxNoise		= Double.NaN;
			
			noiseTrained	= false;
			break;
			
		default: break;
		}
	}
	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException
	{ 
		// NaN points are dropped before they reach the window, so they neither count toward
		// filling it nor shift the sums.
		if(Double.isNaN(((Number)value.getVal(0)).doubleValue())) return;
		if(!trainingNoiseUsed) return;
		
		switch(pass)
		{
		case 0:
			/** Get the input **/
			double[] val = null;
			// When the window is already full, element 0 is taken as the point about to drop out,
			// and its terms are removed from the sums first so that the sums match the window
			// after the add.
			if(inWindow.getNumElements() == inWindow.getNumSlots())
			{
				val = (double[])inWindow.getElement(0);
				if(fitLineRemoved)
				{
					currSumX	-= val[0];
					currSumX2	-= Math.pow(val[0], 2);
					currSumY	-= val[1];
					currSumY2	-= Math.pow(val[1], 2);
					currSumXY	-= val[0]*val[1];
				}
				else
				{
					currSumY	-= val[0];
					currSumY2	-= Math.pow(val[0], 2);
				}
			}
			
			if(fitLineRemoved)
			{
				val 	= new double[2];
				val[0]	= currX;
				currX	= currX+1;
				val[1]	= ((Number)value.getVal(0)).doubleValue();
			}
			else
			{
				val 	= new double[1];
				val[0]	= ((Number)value.getVal(0)).doubleValue();
			}
			inWindow.addElement(val);
			
			// The sums are updated from the newest stored entry, which mirrors the removal above
			// using the same layout.
			val = (double[])inWindow.getElement(inWindow.getNumElements()-1);
			if(fitLineRemoved)
			{
				currSumX	+= val[0];
				currSumX2	+= Math.pow(val[0], 2);
				currSumY	+= val[1];
				currSumY2	+= Math.pow(val[1], 2);
				currSumXY	+= val[0]*val[1];
			}
			else
			{
				currSumY	+= val[0];
				currSumY2	+= Math.pow(val[0], 2);
			}
			
			// Noise is scored only once the window is full. For example, a window of 10 yields no
			// bound until the tenth non-NaN point.
			if(inWindow.getNumElements() == inWindow.getNumSlots())
			{
				double noise = getNoise(currSumX, currSumX2, currSumY, currSumY2, currSumXY, inWindow.getNumElements(), fitLineRemoved);
				// The branches are exclusive, so the first scored window sets both bounds, and
				// later ones can only push minNoise down or maxNoise up.
				if(Double.isNaN(minNoise) || Double.isNaN(maxNoise)){ minNoise = noise; maxNoise = noise; }
				else if(noise < minNoise) minNoise = noise;
				else if(noise > maxNoise) maxNoise = noise;
				
				// With a fixed window, the window is emptied after each score, so windows do not
				// overlap. A window of 10 is scored at points 10, 20, 30 instead of at every point
				// from 10 on.
				if(fixedWindow) reset();
			}
			break;
			
		default: break;
		}
	}
	@Override
	public void stopCalibration(int pass) throws CalibrationException 
	{
		if(!trainingNoiseUsed) return;
		
		switch(pass)
		{
		case 0:
			// Both bounds are still NaN when no full window was ever scored, for example when only
			// 9 usable points are fed to a window of 10. That case raises the exception instead of
			// marking the noise trained.
			if(!Double.isNaN(minNoise) && !Double.isNaN(maxNoise))
			{
				noiseTrained = true;
				// The training window and sums are cleared, so validation does not start from
				// leftover training data.
				reset();
			}
			else throw new CalibrationDataException(identifiableParent, "Training requires at least "+inWindow.getNumSlots()+" points");
			break;
			
		default: break;
		}
	}
	
	/////////////////
	//// ValidationKernel Implementation
	/////////////////
	
	public MState detect(DataPoint value)
	{
		String stateName = lastStateName;
		// A NaN input leaves the window, the sums and the strike counters alone and repeats the
		// last decided state.
		if(Double.isNaN(((Number)value.getVal(0)).doubleValue())) return new MState(stateName);
		
		if(inWindow.getNumElements() == inWindow.getNumSlots())
		{
			double[] val = (double[])inWindow.getElement(0);
			if(fitLineRemoved)
			{
				currSumX	-= val[0];
				currSumX2	-= Math.pow(val[0], 2);
				currSumY	-= val[1];
				currSumY2	-= Math.pow(val[1], 2);
				currSumXY	-= val[0]*val[1];
			}
			else
			{
				currSumY	-= val[0];
				currSumY2	-= Math.pow(val[0], 2);
			}
		}
		
		// Add the input
		double[] val = null;
		if(fitLineRemoved)
		{
			val 	= new double[2];
			val[0]	= currX;
			currX	= currX+1;
			val[1]	= ((Number)value.getVal(0)).doubleValue();
		}
		else
		{
			val 	= new double[1];
			val[0]	= ((Number)value.getVal(0)).doubleValue();
		}
		inWindow.addElement(val);
		
		val = (double[])inWindow.getElement(inWindow.getNumElements()-1);
		if(fitLineRemoved)
		{
			currSumX	+= val[0];
			currSumX2	+= Math.pow(val[0], 2);
			currSumY	+= val[1];
			currSumY2	+= Math.pow(val[1], 2);
			currSumXY	+= val[0]*val[1];
		}
		else
		{
			currSumY	+= val[0];
			currSumY2	+= Math.pow(val[0], 2);
		}
		
		// Compute state
		if(inWindow.getNumElements() == inWindow.getNumSlots())
		{
			double noise = getNoise(currSumX, currSumX2, currSumY, currSumY2, currSumXY, inWindow.getNumElements(), fitLineRemoved);
			// LOW or HIGH is reported only after checkInterval consecutive windows fall on the
			// same side of the band. With checkInterval 3, for example, noise below minNoise for
			// two windows keeps the previous state, and the third switches it to LOW. A single
			// in-band window reports NORMAL at once.
			if(noise < minNoise) 		{ numMinNoiseStrikes++; numMaxNoiseStrikes = 0; if(numMinNoiseStrikes >= checkInterval) lastStateName = MState.State.LOW.name(); }
			else if(noise > maxNoise) 	{ numMaxNoiseStrikes++; numMinNoiseStrikes = 0; if(numMaxNoiseStrikes >= checkInterval) lastStateName = MState.State.HIGH.name(); }
			else { numMinNoiseStrikes = 0; numMaxNoiseStrikes = 0; lastStateName = MState.State.NORMAL.name(); }
			
			if(fixedWindow) reset();
			// Only a newly scored window updates the returned state. Points that only partly
			// refill a fixed window return the earlier decision.
			stateName = lastStateName;
		}
		
		return new MState(stateName);
	}
	
	/**
	 * Without a line fit, this is the sample variance (sumY2 − sumY²/n)/(n−1). For the values 1,
	 * 2, 3 it gives (14 − 36/3)/2 = 1 and a noise of 1.
	 */
	private double getNoise(double sumX, double sumX2, double sumY, double sumY2, double sumXY, int numPts, boolean fitLineRemoved)
	{
		double yVar		= 0;
		double yStdDev	= 0;
		if(fitLineRemoved)
		{
			/** Compute the Coefficients **/
			double[] coefs = new double[2];
			getFitLineCoefs(sumX, sumX2, sumY, sumXY, numPts, coefs);	
			
			/** Remove coefficients and compute variance of diff **/
			double sumYDiff		= sumY - (coefs[1]*sumX + coefs[0]*numPts);
			// For least-squares coefficients, the subtracted term equals the sum of squared fitted
			// values, so sumY2Diff is the residual sum of squares. For y = 1, 3, 5 at x = 0, 1, 2,
			// that is 35 − (4·5 + 2·2·1·3 + 3·1) = 0, so the noise is zero.
			double sumY2Diff	= sumY2 - (Math.pow(coefs[1], 2)*sumX2 + 2*coefs[1]*coefs[0]*sumX + numPts*Math.pow(coefs[0], 2));
			// For a least-squares fit, sumYDiff is essentially zero. When the fit is degenerate
			// and both coefficients are zero, this falls back to the plain variance of y.
			yVar = (sumY2Diff - Math.pow(sumYDiff, 2)/numPts) / (numPts-1);
		}
		else yVar = (sumY2 - Math.pow(sumY, 2)/numPts) / (numPts-1);
		
		/** Compute std deviation **/
		if(yVar > 0) yStdDev = Math.sqrt(yVar);
		else yStdDev = 0;
		return yStdDev;
	}
	
	/** Output: coefs (array of length 2): coefs[0] (intercept) coefs[1] (slope) **/
	private void getFitLineCoefs(double sumX, double sumX2, double sumY, double sumXY, int numPts, double[] coefs)
	{
		if(numPts < 2)
		{
			coefs[1] = 0;
			coefs[0] = 0;
			return;
		}
		
		double xMean = sumX/numPts;
		double yMean = sumY/numPts;
		
		// tmpVal is the sum of squared deviations of x from its mean. It is zero only when all x
		// values are equal, and then no slope can be found.
		double tmpVal = sumX2 - xMean*sumX;
		if(tmpVal == 0.0)
		{
			coefs[1] = 0;
			coefs[0] = 0;
			return;
		}
		
		// Least-squares slope = Sxy/Sxx, and the intercept makes the line pass through the mean
		// point. For x = 0, 1, 2 and y = 1, 3, 5 this gives slope (13 − 9)/2 = 2 and intercept 3 −
		// 2·1 = 1.
		coefs[1] = (sumXY - xMean*sumY)/tmpVal;
		coefs[0] = yMean - coefs[1]*xMean;
	}
	
	/**
	 * The parent is used only to label the CalibrationDataException raised when training scores no
	 * full window.
	 */
	public void setIdentifiableParent(Namable parentIn) { identifiableParent = parentIn; }
}
