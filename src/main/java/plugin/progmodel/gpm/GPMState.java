package plugin.progmodel.gpm;

import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.ExpWeightedMovingAvg;

/**
 * <p>
 * Class that tracks the state (or variables) of a general path model (GPM).
 * The usage (or the path variable x) and estimated degradation (or the path) variable y are stored here.
 * Only the most recent 'numLookbackPts' worth of values are stored.
 *
 */
public final class GPMState {

	/**
	 * Marker for an unusable value. A snapshot whose usage, degradation or time truncates to this
	 * int is dropped, e.g. -9999.7 truncates to -9999. It is also returned by getLastTimeObs on an
	 * empty window.
	 */
	public static final int INVALID_VALUE = -9999;
	
	/** True to smooth degradation observations. */
	private boolean smoothDegradObs = false;

	/**
	 * Used only when smoothDegradObs is true. GPM always builds its state with false.
	 */
	private transient ExpWeightedMovingAvg ewmaDegradObs = new ExpWeightedMovingAvg(GPM.NUM_SMOOTH_POINTS);

	private int numLookbackPts = -1;

	private ArrayList<Number> myDegradPathObs =  new ArrayList<Number>();

	private ArrayList<Number> myUsagePathObs = new ArrayList<Number>();

	private ArrayList<Number> myTimePathObs = new ArrayList<Number>();
	
	/** Constructs an initialized GPM state. */
	public GPMState(int numLookbackPts, boolean smoothDegradObs) {
		this.numLookbackPts = numLookbackPts;
		this.smoothDegradObs = smoothDegradObs;
		this.reset();
	}
	
	public void setNumLookbackPts(int numLookbackPtsTmp) {
		this.numLookbackPts = numLookbackPtsTmp;
	}
	
	public int getNumLookbackPts() {
		return this.numLookbackPts;
	}
	
	public void setSmoothDegradObs(boolean smoothDegradObsTmp) {
		this.smoothDegradObs = smoothDegradObsTmp;
	}
	
	public boolean isSmoothDegradObs() {
		return this.smoothDegradObs;
	}
 
	public void setMyDegradPathObs(ArrayList<Number> degradObs) {
		this.myDegradPathObs = degradObs;
	}
	
	public ArrayList<Number> getMyDegradPathObs() {
		return this.myDegradPathObs;
	}
	
	public void setMyUsagePathObs(ArrayList<Number> usageObs) {
		this.myUsagePathObs = usageObs;
	}
	
	public ArrayList<Number> getMyUsagePathObs() {
		return this.myUsagePathObs;
	}
	

	public void setMyTimePathObs(ArrayList<Number> timeObs) {
		this.myTimePathObs = timeObs;
	}
	
	public ArrayList<Number> getMyTimePathObs() {
		return this.myTimePathObs;
	}
	
	/**
	 * Returns NaN on an empty window, so callers must not treat the result as a real usage value.
	 */
	public double getLastUsageObs() {
		if (myUsagePathObs.isEmpty())
			return Double.NaN;
		else
			return myUsagePathObs.get(myUsagePathObs.size()-1).doubleValue();
	}
	
	public double getLastDegradObs() {
		if (myDegradPathObs.isEmpty())
			return Double.NaN;
		else
			return myDegradPathObs.get(myDegradPathObs.size()-1).doubleValue();
	}
	
	public long getLastTimeObs() {
		if (myTimePathObs.isEmpty())
			return INVALID_VALUE;
		else
			return myTimePathObs.get(myTimePathObs.size()-1).longValue();
	}

	public DataPoint[] getPathDataPoints(boolean useInverseFunc) {

		DataPoint[] pathObsArray = null; 

		// Returns null when the window is empty or the usage and degradation lists differ in
		// length. update keeps all three lists the same length.
		if (!myUsagePathObs.isEmpty() && (myUsagePathObs.size() == myDegradPathObs.size())) {

			Object[] pathTimeObjectArray = myTimePathObs.toArray();
			Object[] pathUsageObjectArray = myUsagePathObs.toArray();
			Object[] pathDegradObjectArray = myDegradPathObs.toArray();

			final int numObjects = pathUsageObjectArray.length;
			pathObsArray = new DataPoint[numObjects];
			DataPoint pt = null;

			for (int i = 0; i < numObjects; i++) {
				// Create an instance of DataPoint
				// and set the time, usage and degradation values
				pt = new DataPoint(2);
				pt.setTime(((Number)pathTimeObjectArray[i]).longValue());
				// Note: if using the inverse function to get the end of life usage, then 
				// usage and degradation variables are swapped.
				if (useInverseFunc) {
					pt.setVal(((Number)pathUsageObjectArray[i]).doubleValue(), 1);
					pt.setVal(((Number)pathDegradObjectArray[i]).doubleValue(), 0);
				}
				else {
					pt.setVal(((Number)pathUsageObjectArray[i]).doubleValue(), 0);
					pt.setVal(((Number)pathDegradObjectArray[i]).doubleValue(), 1);
				}
				pathObsArray[i] = pt;
			}
		}

		return pathObsArray;
	}

	public void reset() {
			// New lists replace the old ones, so lists obtained earlier through the getters keep
			// the old data. The capacity argument only presizes them.
			myUsagePathObs = new ArrayList<Number>(numLookbackPts);
			myDegradPathObs = new ArrayList<Number>(numLookbackPts);
			myTimePathObs = new ArrayList<Number>(numLookbackPts);
			ewmaDegradObs.reset();
	}

	public void update(final ReadOnlyMessage message, ArrayList<String> signalNames) {

		// A missing signal, a non-numeric value or a missing TIME entry throws before any list is
		// changed. The snapshot is then silently dropped and the lists stay the same length.
		try {
			// Update the state with values for the usage and the smoothed degradation values. 
			double currUsageObs = ((Number) message.getData(signalNames.get(0))).doubleValue();

			double currDegradObs = ((Number) message.getData(signalNames.get(1))).doubleValue();

			if (smoothDegradObs) {
				ewmaDegradObs.addData(currDegradObs);
				currDegradObs = ewmaDegradObs.getValue();
			}

			long currTimeObs = ((Number) message.getData("TIME")).longValue();

			// This check runs after the degradation value has already been fed into its average,
			// so a dropped snapshot still moves that average.
			if (((int)currUsageObs == INVALID_VALUE) || ((int)currDegradObs == INVALID_VALUE) || ((int)currTimeObs == INVALID_VALUE))
				return;

			// Update the data for the current snapshot.
			this.updateUsagePath(currUsageObs);
			this.updateDegradPath(currDegradObs);
			this.updateTimePath(currTimeObs);
		}
		catch (Exception e) {

		}
	}

	private void updateUsagePath(double usageObs) {
		
		// When the window is full, the oldest value is shifted out, e.g. a window of 3 holding
		// [1,2,3] becomes [2,3,4] after adding 4.
		if (myUsagePathObs.size() < numLookbackPts)
			// Fill up the buffer
			myUsagePathObs.add(usageObs);
		else
		{
			while (myUsagePathObs.size() > numLookbackPts)
				myUsagePathObs.remove(0);
			// Buffer full; need to store last numLookbackPts
			for (int i = 0; i < (numLookbackPts-1); i++)
				myUsagePathObs.set(i, myUsagePathObs.get(i+1));
			myUsagePathObs.set((numLookbackPts-1), usageObs);
		}
	}
	
	private void updateDegradPath(double degradObs) {
		
		if (myDegradPathObs.size() < numLookbackPts)
			// Fill up the buffer
			myDegradPathObs.add(degradObs);
		else
		{
			while (myDegradPathObs.size() > numLookbackPts)
				myDegradPathObs.remove(0);
			// Buffer full; need to store last numLookbackPts
			for (int i = 0; i < (numLookbackPts-1); i++)
				myDegradPathObs.set(i, myDegradPathObs.get(i+1));
			myDegradPathObs.set((numLookbackPts-1), degradObs);
		}
	}
	
	private void updateTimePath(long timeObs) {
		
		if (myTimePathObs.size() < numLookbackPts)
			// Fill up the buffer
			myTimePathObs.add(timeObs);
		else
		{
			while (myTimePathObs.size() > numLookbackPts)
				myTimePathObs.remove(0);
			// Buffer full; need to store last numLookbackPts
			for (int i = 0; i < (numLookbackPts-1); i++)
				myTimePathObs.set(i, myTimePathObs.get(i+1));
			myTimePathObs.set((numLookbackPts-1), timeObs);
		}
	}
}
