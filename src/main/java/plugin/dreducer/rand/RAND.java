/*
 * Samples input points at random in two passes. Pass 0 counts points that hold no null or NaN
 * value. Starting pass 1 draws up to the target number of positions among them into the sorted
 * list selIndices. reduce then copies each point whose running position ptIndex equals the head of
 * that list. Values are stored as received, so every input type is accepted, and stopReduction
 * wraps the stored rows in DataPoint objects.
 */
package plugin.dreducer.rand;

import com.solralia.core.DReducerException;
import com.solralia.core.DataReducer;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RAND extends DataReducer
{
    /**
     * Position of the current valid point in pass 1, counted exactly as numPts is in pass 0, so
     * drawn positions match points.
     */
    private transient int ptIndex;
    private transient int numPts;
    private transient int numReducedBPts;
    private transient Long[] reducedBTimes;
    private transient Object[][] reducedBData;
    private transient DataPoint[] reducedPts;
    /**
     * Ascending, distinct positions still to copy; the head is the next one due.
     */
    private transient ArrayList<Integer> selIndices;

    @Override
    public String getDescription()
    {
        return("Random sampling uses random selection to choose data vectors from the input data.");
    }

    @Override
    public ArrayList<String> getConfigNames()
    {
        return(null);
    }

    @Override
    public ArrayList<Class<?>> getConfigTypes()
    {
        return(null);
    }

    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException
    {
        // empty
    }

    @Override
    public ArrayList<Object> getConfigs()
    {
        return(null);
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type)
    {
        return(true);
    }

    @Override
    public int getNumReductionPasses()
    {
        return(2);
    }

    @Override
    public void startReduction(int passIndex) throws DReducerException
    {
        switch(passIndex)
        {
            case 0:
                numPts = 0;
                // Clears the previous result so getReducedDataPoints returns null until pass 1
                // copies something.
                reducedPts = null;
                break;

            case 1:
                int numSigs = getInputSignals().size();
                int blockSize = Math.max(1,Math.min(getTargetSize(),numPts));
                // Unseeded, so each run may choose a different subset.
                Random random = new Random();
                Integer selIndx;
                int indx;

                // sorted list of distinct randomly selected point indices
                selIndices = new ArrayList<Integer>();
                // Draws are with replacement, and a repeated position is found and left as is, so
                // the list can be shorter than blockSize. With 5 points and blockSize 3, draws 2,
                // 4, 2 give [2, 4] and only two outputs.
                for(int i=0;(numPts > 0) && (i<blockSize);i++)
                {
                    selIndx = new Integer(random.nextInt(numPts));
                    if ((indx = Collections.binarySearch(selIndices,selIndx)) >= 0)
                        selIndices.set(indx,selIndx);
                    else
                    {
                        // A negative binarySearch result encodes the insertion point as
                        // -(point)-1; inserting there keeps the list sorted for later searches and
                        // for head-first use in reduce.
                        indx = -(indx+1);
                        selIndices.ensureCapacity(indx);
                        selIndices.add(indx,selIndx);
                    }
                }

                ptIndex = 0;

                reducedBTimes = new Long[blockSize];
                reducedBData = new Object[blockSize][numSigs];
                numReducedBPts = 0;
            default:
                break;
        }
    }

    @Override
    public void reduce(int passIndex, DataPoint obs) throws DReducerException
    {
        for(Object val : obs.getVals())
        {
            // Only Number values are tested for NaN; a null or NaN anywhere skips the point in
            // both passes so positions stay aligned.
            if ((val == null) || ((val instanceof Number) && Double.isNaN(((Number)val).doubleValue())))
                return;
        }

        switch(passIndex)
        {
            case 0:
                numPts++;
                break;

            case 1:
                if ((numReducedBPts < getTargetSize()) && (numReducedBPts < numPts) && (selIndices.size() >= 1))
                {
                    // Entries are distinct, so at most one matches a given ptIndex.
                    while((selIndices.size() > 0) && (ptIndex == selIndices.get(0).intValue()))
                    {
                        reducedBTimes[numReducedBPts] = obs.getTime();
                        // Copies the values without conversion into the next buffer row.
                        System.arraycopy(obs.getVals(),0,reducedBData[numReducedBPts],0,obs.getNumVals());
                        numReducedBPts++;
                        selIndices.remove(0);
                    }
                    ptIndex++;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void stopReduction(int passIndex) throws DReducerException
    {
        ArrayList<Signal> inSigs;

        switch(passIndex)
        {
            case 1:
                if ((reducedBData != null) && (numReducedBPts > 0))
                {
                    reducedPts = new DataPoint[numReducedBPts];
                    inSigs = getInputSignals();
                    for(int i=0;i<numReducedBPts;i++)
                    {
                        reducedPts[i] = new DataPoint(inSigs.size());
                        reducedPts[i].setTime(reducedBTimes[i]);
                        for(int j=0;j<inSigs.size();j++)
                        {
                            // Values are emitted exactly as they were copied in.
                            reducedPts[i].setVal(reducedBData[i][j],j);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public DataPoint[] getReducedDataPoints()
    {
        return(reducedPts);
    }

    @Override
    public void verify() throws VerifyException
    {
        // Fails verification when no input signal is bound.
        if (getInputSignals().isEmpty())
            throw(new SignalBindingVerifyException(this, "No input signals specified"));
    }
}
