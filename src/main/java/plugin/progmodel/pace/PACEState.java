package plugin.progmodel.pace;

import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * This class keeps track of the fitted degradation path.
 * Helps to keep the transient variables separated out 
 *
 */
public class PACEState {
	
	// The observed degradation relative to the first observation of the path
	private ArrayList<Number> myPathObs = new ArrayList<Number>();
	// The usage/time of each observation relative to the first observation of the path
	private ArrayList<Number> myPathTimes = new ArrayList<Number>();
	
	// Transient variables
	private transient double timeOffset = Double.NaN; 
	private transient double obsOffset = Double.NaN;
	/**
	 * Defaults to full accumulation. When off, each list holds only the latest sample.
	 */
	private transient boolean accumulateData = true;
	
	public void setMyPathObs(ArrayList<Number> obs){
		this.myPathObs = obs;
	}
	
	public ArrayList<Number> getMyPathObs(){
		return this.myPathObs;
	}
	
	public void setMyPathTimes(ArrayList<Number> times){
		this.myPathTimes = times;
	}
	
	public ArrayList<Number> getMyPathTimes(){
		return this.myPathTimes;
	}

	public void disableAccumulation(){
		accumulateData = false;
	}
	
	public void enableAccumulation(){
		accumulateData = true;
	}
	
	/**
	 * Gets the observation corresponding to the last recorded time step in the state
	 * @return the last observable value
	 */
	public double getLastPathObs(){
		// Returns NaN until a sample arrives; PACE.prognose treats that as no prediction.
		if (myPathObs.isEmpty()){
			return Double.NaN;
		} 
		return myPathObs.get(myPathObs.size()-1).doubleValue();
	}
	
	/**
	 * Gets the last recorded time step in the state
	 * @return the last path time
	 */
	public double getLastPathTime(){
		if (myPathTimes.isEmpty()){
			return Double.NaN;
		}
		return myPathTimes.get(myPathTimes.size()-1).doubleValue();
	}
	
	/**
	 * Creates a dataset of the path observation
	 * @return the degradation path of the state
	 */
	public DataPoint[] getPathDataPoints(){
		if (!myPathObs.isEmpty()){
			
			// There should be the same number of observations and corresponding times
			if (myPathObs.size() != myPathTimes.size()){
				throw new RuntimeException("Unequal number of elements in observation and timestamp collections");
			}
			
			DataPoint[] pathObsArray = new DataPoint[myPathObs.size()];
			DataPoint pt = null;
			for (int i=0; i < myPathObs.size(); i++){
				pt = new DataPoint(2);
				// Time is the absolute usage rebuilt from the offset and truncated to long. Value
				// 0 holds relative usage and value 1 holds relative degradation.
				pt.setTime((long)this.getTimeFromPathTime(myPathTimes.get(i).doubleValue()));
				pt.setVal(myPathTimes.get(i).doubleValue(), 0);
				pt.setVal(myPathObs.get(i).doubleValue(), 1);
				pathObsArray[i] = pt;
			}
			return pathObsArray;
		}
		// Returns null when empty; PACEModel.updateMemory then leaves the slot unset.
		return null;
	}
	
	/**
	 * Reset the path
	 */
	public void reset(){
		myPathObs = new ArrayList<Number>();
		myPathTimes = new ArrayList<Number>();
		// Offsets are cleared so the next sample becomes the new baseline.
		obsOffset = Double.NaN;
		timeOffset = Double.NaN;
	}
	
	/**
	 * Updates the state with information from the message about the observable and time
	 * @param elapsedTime: the current usage/time value
	 * @param message: the message containing the current value of the state
	 * @param sigName: the name of the signal associated with the state
	 */
	public void update(double elapsedTime, ReadOnlyMessage message, String sigName){
		double degradationObs = ((Number) message.getData(sigName)).doubleValue();
		// A NaN reading records neither time nor value, so both lists keep equal length.
		if (Double.isNaN(degradationObs)){
			return;
		}
		updateSampleTime(elapsedTime);
		updateDegradationPath(degradationObs);
	}
	
	/**
	 * Appends an observation to the degradation path
	 * @param degradationObs: the observable value at the new time step
	 */
	private void updateDegradationPath(double degradationObs){
		// The first sample sets the baseline, so the first stored value is 0 for finite readings.
		if (myPathObs.isEmpty()){
			obsOffset = degradationObs;
		}
		if (accumulateData){
			myPathObs.add(degradationObs - obsOffset);
		} else {
			if (myPathObs.isEmpty()){
				myPathObs.add(degradationObs - obsOffset);
			} else {
				// When not accumulating, slot 0 holds the latest relative reading; for example, a
				// baseline of 2.0 and a reading of 2.7 store 0.7.
				myPathObs.set(0, degradationObs - obsOffset);
			}
		}
	}
	
	/**
	 * Appends a time to the times associated with the degradation path
	 * @param currentTime: the time at which the observation was made
	 */
	private void updateSampleTime(double currentTime){
		if (myPathTimes.isEmpty()){
			timeOffset = currentTime;
		}
		if (accumulateData){
			myPathTimes.add(currentTime - timeOffset);
		} else {
			if (myPathTimes.isEmpty()){
				myPathTimes.add(currentTime - timeOffset);
			} else {
				myPathTimes.set(0, currentTime - timeOffset);
			}
		}
	}
	
	/**
	 * Inverse of getTimeFromPathTime; NaN until the first sample after a reset.
	 */
	public double getTimeForPathFunction(double time){
		return time - timeOffset;
	}
	
	public double getTimeFromPathTime(double time){
		return time + timeOffset;
	}
}
