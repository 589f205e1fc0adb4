package plugin.dreducer.sample;

import com.solralia.core.DReducerException;
import com.solralia.core.DataReducer;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * Two-pass periodic sampler. Pass 0 counts the complete points, and pass 1 keeps every
 * windowSize-th complete point until the buffer holds blockSize points.
 */
public class SAMPLE extends DataReducer
{
    /** 
     * The number of raw data points that must be traversed in order to reach the
     * next selected point.
     */
    private transient int windowSize;
    
    /** 
     * The number of points read from the raw data in the first pass of the
     * reduction.
     */
    private transient int numPts;
    
    /** 
     * Counter for the number of points that have been traversed so far that do 
     * not appear in the reduced points.
     */
    private transient int numWindowPts;
    
    /** 
     * The number of points that have been placed in the reduced points buffer
     * so far.
     */
    private transient int numReducedBPts;
    
    /** 
     * The time stamps for the reduced points.
     */
    private transient Long[] reducedBTimes;
    
    /** 
     * The sample data for the reduced points.
     */
    private transient Object[][] reducedBData;
    
    /** 
     * The reduced points.
     */
    private transient DataPoint[] reducedPts;
    
    public String getDescription()
    {
       return "Periodic sampling selects every nth data vector from the input data.";
    }

    public ArrayList<String> getConfigNames()
    {
        return null;
    }
    
    public ArrayList<Class<?>> getConfigTypes()
    {
        return null;
    }

    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException
    {
    }

    public ArrayList<Object> getConfigs()
    {
        return null;
    }
    
    public boolean isCompatibleInputType(Class<?> type)
    {
        return true;
    }
    
    public int getNumReductionPasses()
    {
        return 2;
    }
    
    public void startReduction(int passIndex) throws DReducerException
    {
        switch (passIndex)
        {
            case 0:
                // Resetting the count and the result lets the reducer run again without carrying
                // over the last run.
                numPts = 0;
                reducedPts = null;
                break;
            case 1:
                int numSigs = getInputSignals().size();
                // blockSize is kept between 1 and numPts. Example: 1000 points with target 300
                // give blockSize 300 and windowSize 1000/300 = 3. Zero points give 1 and 1.
                int blockSize = Math.max(1, Math.min(getTargetSize(), numPts));
                windowSize = Math.max(1, numPts/blockSize);
                numWindowPts = 0;
                reducedBTimes = new Long[blockSize];
                reducedBData = new Object[blockSize][numSigs];
                numReducedBPts = 0;
                break;
        }
    }

    public void reduce(int passIndex, DataPoint obs) throws DReducerException
    {
        // Skip any points with missing (null/NaN) values.
        for (Object val : obs.getVals()) {
            // Only Number values are checked for NaN. The same skip runs in both passes, so
            // pass 1 walks exactly the points counted in pass 0.
            if (val == null || ((val instanceof Number) && Double.isNaN(((Number)val).doubleValue())))
                return;
        }
        
        switch (passIndex)
        {
            case 0:
                numPts++;
                break;
            case 1:
                // The buffers hold blockSize = min(target, numPts) entries, so this guard keeps
                // the store index in range. With windowSize 3 it stops after 300 of a possible 333
                // picks.
                if (numReducedBPts >= getTargetSize() || numReducedBPts >= numPts)
                    return;
                
                numWindowPts++;
                // The first windowSize-1 points of each window are dropped. With windowSize 3 the
                // 3rd, 6th, 9th... points are kept.
                if (numWindowPts < windowSize)
                    return;
            
                // Store the current point.
                reducedBTimes[numReducedBPts] = obs.getTime();
                // The buffer row holds one slot per input signal, so obs must not carry more
                // values than there are input signals.
                System.arraycopy(obs.getVals(), 0, reducedBData[numReducedBPts], 0, obs.getNumVals());
                numReducedBPts++;
                numWindowPts = 0;
                break;
        }
    }

    public void stopReduction(int passIndex) throws DReducerException
    {
        switch (passIndex)
        {
            case 1:
                // If nothing was stored, reducedPts stays null from pass 0.
                if (reducedBData == null || numReducedBPts <= 0)
                    return;
                
                // Fill the reduced points buffer
                reducedPts = new DataPoint[numReducedBPts];
                ArrayList<Signal> inSigs = getInputSignals();
                for (int i = 0; i < numReducedBPts; i++)
                {
                    reducedPts[i] = new DataPoint(inSigs.size());
                    reducedPts[i].setTime(reducedBTimes[i]);
                    for (int j = 0; j < inSigs.size(); j++)
                        reducedPts[i].setVal(reducedBData[i][j], j);
                }
                break;
        }
    }

    public DataPoint[] getReducedDataPoints()
    {
        // Returns null until pass 1 has stored at least one point.
        return reducedPts;
    }

    public void verify() throws VerifyException
    {
        if (getInputSignals().isEmpty())
            throw new SignalBindingVerifyException(this, "No input signals specified");
    }
}
