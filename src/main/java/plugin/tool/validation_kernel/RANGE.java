package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

public class RANGE implements MultipassCalibration 
{
	// Description
	private static final String DESCRIPTION = 
		"RANGE validation kernel triggers a fault if the data points " +
		"go out of the specified range of values.";
	
	// States
	private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();
	static
	{
		STATE_NAMES.add(MState.State.LOW.name());
		STATE_NAMES.add(MState.State.NORMAL.name());
		STATE_NAMES.add(MState.State.HIGH.name());
	}
	
	public static final double MIN_RANGE			= -1.0e10;
	public static final double MAX_RANGE			= 1.0e10;
	
	public static final int MIN_WINDOW_SIZE			= 1;
	public static final int MAX_WINDOW_SIZE			= 1000;
	/**
	 * With a single slot, each point decides the state on its own.
	 */
	public static final int DEFAULT_WINDOW_SIZE		= 1;
	
	public static final int MIN_NONNORM_COUNT		= 2;
	public static final int DEF_NONNORM_COUNT		= 0;
	
	// Detection parameters
	private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;
	
	private double minRange				= MIN_RANGE;
	private double maxRange				= MAX_RANGE;
	private CircularArray inWindow		= new CircularArray(DEFAULT_WINDOW_SIZE);
	private boolean trainingRangeUsed	= false;
	private boolean rangeTrained		= false;
	private int nonNormals				= DEF_NONNORM_COUNT;
	
	// Set once validation starts, cleared when training starts
	private transient boolean validating = false;
	
	private transient int 		currNumMinExceedances = 0;
	private transient int 		currNumMaxExceedances = 0;
	private transient int 		currNumNonExceedances = 0;
	private transient String	currStateName = MState.State.UNDECIDED.name();
	
	transient Namable identifiableParent;
	
	///////////
	//// Methods
	///////////
	
	///// Calibration Methods /////
	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) { preferredTrainingMethod = tMethodIn; }
	@Override
	public CalibrationMethod getPreferredCalibrationMethod() { return preferredTrainingMethod; }
	
	///// Other Methods /////
	/**
	 * @param minRangeIn
	 *            the minimum range
	 */
	public void setMinRange(double minRangeIn) { minRange = minRangeIn; }

	/**
	 * @return the minimum range
	 */
	public double getMinRange() { return minRange; }

	/**
	 * @param maxRangeIn
	 *            the maximum range
	 */
	public void setMaxRange(double maxRangeIn) { maxRange = maxRangeIn; }

	/**
	 * @return the maximum range
	 */
	public double getMaxRange() { return maxRange; }
	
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
	 * @param trainingRangeUsedIn
	 *            whether the bounds for the range is trained
	 */
	public void setTrainingRangeUsed(boolean trainingRangeUsedIn) { trainingRangeUsed = trainingRangeUsedIn; }

	/**
	 * @return whether the bounds for the range is trained
	 */
	public boolean isTrainingRangeUsed() { return trainingRangeUsed; }

	public void setRangeTrained(boolean rangeTrainedIn) { rangeTrained = rangeTrainedIn; }
	public boolean isRangeTrained() { return rangeTrained; }
	
	/**
	 *  Returns the number of observations that should be out of range before declaring
	 *  the observations within the moving window to be out of range.
	 *  
	 * @return the count of observations that should be out of range
	 */
	public int getNonNormalCount() {
		return this.nonNormals;
	}
	
	// Set the number of observations that should be out of range before declaring
	// the observations within the moving window to be out of range.
	public void setNonNormalCount(int non) {
		this.nonNormals = non;
	}
	
	/////////////////////////
	//// ValidationKernel Implementation
	/////////////////////////
	
	///// Descriptor Methods /////
	public String getShortName() { return "RANGE"; }
	public String getDescription() { return DESCRIPTION; }
	
	///// Input/State Info Methods /////
	public ArrayList<String> getStateNames() { return STATE_NAMES; }
	public int getWindowSize() { if(null != inWindow) return inWindow.getNumSlots(); return -1; }
	public boolean isCompatibleInputType(Class<?> type) { return (Number.class.isAssignableFrom(type)); }
	
	///// Invocation/Detection Methods /////
	private void reset()
	{
		inWindow.removeAllElements();
		// A reset also forgets the decided state, so a restart while validating begins again from
		// UNDECIDED.
		currStateName			= ""+MState.State.UNDECIDED;
		currNumMinExceedances	= 0;
		currNumMaxExceedances	= 0;
		currNumNonExceedances	= 0;
	}
	
	public void trainingStarted() { reset(); validating = false; invalidateCalibration(); }
	public void validatingStarted() { reset(); validating = true; }
	/**
	 * During training a restart leaves the window and the counters as they are.
	 */
	public void restart() { if(validating) reset(); }
	
	@Override
	public boolean isCalibrated()
	{
		// When the range is not trained, the configured minRange and maxRange are used as they
		// are.
		if(!trainingRangeUsed) return true;
		return rangeTrained && !Double.isNaN(minRange) && !Double.isNaN(maxRange);
	}
	
	@Override
	public void invalidateCalibration() { rangeTrained = false; }

	///////////////
	//// Calibration Implementation
	///////////////
	
	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException 
	{
		for(int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++)
		{
			startCalibration(pIndx);
			for(DataPoint value : values)
				calibrate(pIndx, value);
			stopCalibration(pIndx);
		}
	}
	
	@Override
	public int getNumCalibrationPasses() { return (trainingRangeUsed) ? 1 : 0; }
	@Override
	public void startCalibration(int pass) throws CalibrationException 
	{
		if(!trainingRangeUsed) return;
		
		switch(pass)
		{
		case 0:
			// Clearing to NaN makes the trained extremes replace any range set earlier.
			minRange			= Double.NaN;
			maxRange			= Double.NaN;
			
			rangeTrained	= false;
			break;
			
		default: break;
		}
	}
	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException
	{ 
		if(Double.isNaN(((Number)value.getVal(0)).doubleValue())) return;
		if(!trainingRangeUsed) return;
		
		switch(pass)
		{
		case 0:
			// Training takes the minimum and maximum of the raw values and uses no window, so one
			// non-NaN point is enough. NaN marks "no point yet".
			double val = ((Number)value.getVal(0)).doubleValue();
			
			// Track min and max values
			if(Double.isNaN(minRange) || Double.isNaN(maxRange)) minRange = maxRange = val;
			else if(val < minRange) minRange = val;
			else if(val > maxRange) maxRange = val;
			break;
			
		default: break;
		}
	}
	@Override
	public void stopCalibration(int pass) throws CalibrationException 
	{
		if(!trainingRangeUsed) return;
		
		switch(pass)
		{
		case 0:
			if(!Double.isNaN(minRange) && !Double.isNaN(maxRange))
			{
				rangeTrained = true;
				reset();
			}
			else throw new CalibrationDataException(identifiableParent, "Training requires at least 1 point");
			break;
			
		default: break;
		}
	}
	
	/////////////////
	//// ValidationKernel Implementation
	/////////////////
	
	public MState detect(DataPoint value)
	{
		// Unlike NOISE, this returns UNDECIDED for NaN input and until the window is full, rather
		// than the last state.
		String stateName = MState.State.UNDECIDED.name();
		if(Double.isNaN(((Number)value.getVal(0)).doubleValue())) return new MState(stateName);
		
		// When the window is full, the count for element 0 is decremented before the add, so the
		// three counters always sum to the number of elements in the window.
		if(inWindow.getNumElements() == inWindow.getNumSlots())
		{
			double val = ((Number)inWindow.getElement(0)).doubleValue();
			if(val < minRange) 		 currNumMinExceedances--;
			else if(val > maxRange)	 currNumMaxExceedances--;
			else					 currNumNonExceedances--;
		}
		
		// Add the input, and update the min and max counters
		inWindow.addElement((Number)value.getVal(0));
		
		double val = ((Number)inWindow.getElement(inWindow.getNumElements()-1)).doubleValue();
		if(val < minRange) 		currNumMinExceedances++;
		else if(val > maxRange)	currNumMaxExceedances++;
		else 					currNumNonExceedances++;
		
		// Compute state
		if(inWindow.getNumElements() == inWindow.getNumSlots())
		{
			// A count of 0 means every slot must be out of range on the same side. Otherwise that
			// many low or high points anywhere in the window are enough. With 5 slots and a count
			// of 2, two low points give LOW.
			if(getNonNormalCount() == 0) {
				if(currNumMinExceedances >= inWindow.getNumSlots()) 		currStateName = MState.State.LOW.name();
				else if(currNumMaxExceedances >= inWindow.getNumSlots())	currStateName = MState.State.HIGH.name();
				else if(currNumNonExceedances >= inWindow.getNumSlots())	currStateName = MState.State.NORMAL.name();
			} else {
				// LOW is tested before HIGH. If no rule matches, the previous state stays in
				// place. With 5 slots, a count of 0 and 4 low points, the state stays whatever it
				// was, or UNDECIDED after a reset.
				if(currNumMinExceedances >= this.getNonNormalCount())		currStateName = MState.State.LOW.name();
				else if(currNumMaxExceedances >= this.getNonNormalCount())	currStateName = MState.State.HIGH.name();
				// don't want to exclude the possibility of a high or a low in the 
				// window because non-normal count is less than the number of slots.
				else if(currNumNonExceedances >= inWindow.getNumSlots())	currStateName = MState.State.NORMAL.name();
			}
			stateName = currStateName;
		}
		
		return new MState(stateName);
	}
	
	public void setIdentifiableParent(Namable parentIn) 
	{
		identifiableParent = parentIn;
	}
}
