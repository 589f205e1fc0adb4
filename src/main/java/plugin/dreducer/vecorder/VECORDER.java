package plugin.dreducer.vecorder;

import com.solralia.core.DReducerException;
import com.solralia.core.DataReducer;
import com.solralia.core.DataStatistic;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * Two-pass reducer. Pass 0 gathers per-signal statistics. Pass 1 cuts the complete points into
 * blocks, thins each full block with getUniquePoints and then vector ordering, and joins the kept
 * points in block order.
 */
public class VECORDER extends DataReducer
{
    /** 
     * An array of DataStatistic objects containing summary statistics for each
     * input signal of the reducer.
     */
    private DataStatistic[] dStats = null;
    
    /** 
     * A two-dimensional array of the normalized raw points in the current block
     * of data points.
     */
    private transient double[][] currBData = null;
    
    /** 
     * A one-dimensional array of the raw points in the current block of data points.
     */
    private transient DataPoint[] currBPts = null;
    
    /**
     * The data points after the last reduction pass.
     */
    private transient DataPoint[] reducedPts;
    
    /** 
     * The number of points in the current window.
     */
     private transient int numCurrBPts;
    
    /** 
     * A three-dimensional array of the normalized data of the points selected
     * in each block.  The first dimension is for the block, the second dimension
     * is for the points, and the third dimension is for the attributes. Use block
     * index.
     */
    private transient double[][][] workingBData;
    
    /** 
     * A two-dimensional array of arrays of raw data point objects contained in 
     * the different windows. Use window index for first variable.
     */
    private transient DataPoint[][] workingBPts;
    
    /** 
     * The index of the current window.
     */
    private transient int blockIndx;
    
    /** 
     * The total number of windows for this reduction run. 
     */
    private transient int numBlocks;
    
    /** 
     * The current block Size.
     */
    private transient int currBlockSize;
    
    /** 
     * Set the DataStatistic objects for this reducer.
     * 
     * @param dStatsIn the DataStatistic objects to set for this reducer.
     */
    public void setDStats(DataStatistic[] dStatsIn)
    {
        dStats = dStatsIn;
    }
    
    /** 
     * Get the DataStatistic objects for this reducer.
     * 
     * @return the DataStatistic objects for this reducer.
     */
    public DataStatistic[] getDStats()
    {
        return dStats;
    }
    
    public String getDescription()
    {
       return "ArrayList ordering sorts the input data vectors by their Euclidean distance from the origin and then samples " +
               "the sorted vectors using a spacing criteria.";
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
        return Number.class.isAssignableFrom(type);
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
                // The statistics are rebuilt on every run, so counts from an earlier run never
                // leak into the block arithmetic.
                int numSigs = getInputSignals().size();
                dStats = new DataStatistic[numSigs];
                for (int i = 0; i < numSigs; i++)
                    dStats[i] = new DataStatistic();
                reducedPts = null;
                break;
            case 1:
                // Compute the block size.
                int blockSize = Math.max(1, Math.min(getBlockSize(), dStats[0].getNumVals()));
                blockIndx = 0;
                if (dStats[0].getNumVals() <= blockSize)
                    numBlocks = 1;
                else if (dStats[0].getNumVals()%blockSize == 0)
                    numBlocks = dStats[0].getNumVals()/blockSize;
                else
                    numBlocks = dStats[0].getNumVals()/blockSize + 1;
                // blockIndx is 0 here, so only a single-block run starts with the full point
                // count. Every other run starts with blockSize.
                currBlockSize = blockIndx == numBlocks - 1 ? dStats[0].getNumVals() - blockSize*blockIndx : blockSize;
                
                // Check that the target size allows two points per signal for each block.
                if (getTargetSize() < 2*dStats.length*numBlocks)
                    throw new DReducerException(this, "Cannot reduce data to target size\n" +
                            "Please increase the block sizein Model->Settings OR\n" +
                            "Please increase the data reducer target size OR\n" +
                            "Please decrease the amount of data to be reduced");
                        
                currBData = new double[blockSize][dStats.length];
                currBPts = new DataPoint[blockSize];
                workingBData = new double[numBlocks][][];
                workingBPts = new DataPoint[numBlocks][];
                numCurrBPts = 0;
                break;
        }
    }

    public void reduce(int passIndex, DataPoint obs) throws DReducerException
    {
        // Skip any points with missing (null/NaN) values.
        for (Object val : obs.getVals()) {
            if (val == null || Double.isNaN(((Number)val).doubleValue()))
                return;
        }
        
        switch (passIndex)
        {
            case 0:
                for (int i = 0; i < dStats.length; i++)
                    dStats[i].addVal(((Number)obs.getVal(i)).doubleValue());    
                break;
            case 1:
                // Update the current window data.
                for (int i = 0; i < obs.getNumVals(); i++)
                {
                    // Each value is normalized with the pass-0 statistics of its own signal. obs
                    // must not carry more values than dStats has entries.
                    currBData[numCurrBPts][i] = dStats[i].getNormVal(((Number)obs.getVal(i)).doubleValue());
                    currBPts[numCurrBPts] = obs;
                }
                numCurrBPts++;
                
                // Return if the current window is not yet full.
                if (numCurrBPts < currBlockSize)
                    return;
                
                // Update the reduced window.
                updateReducedBlock();
                
                // This is the same block size as in startReduction, so the size of the last block
                // comes out the same.
                int blockSize = Math.max(1, Math.min(getBlockSize(), dStats[0].getNumVals()));
                blockIndx++;
                // Continuing the example: after the second block, blockIndx is 2 = numBlocks-1, so
                // currBlockSize = 2500 - 1000*2 = 500.
                currBlockSize = blockIndx == numBlocks - 1 ? dStats[0].getNumVals() - blockSize*blockIndx : blockSize;
               
                // Reset the current window buffers.
                numCurrBPts = 0;
                break;
        }
    }

    public void stopReduction(int passIndex) throws DReducerException
    {
        switch (passIndex)
        {
            case 1:
                // Nothing to join if pass 1 never set up the block arrays.
                if (workingBPts == null || workingBPts.length <= 0)
                    return;
                int numPts = 0;
                // Blocks that were never filled stay null and add no points.
                for (DataPoint[] pts : workingBPts)
                    numPts += pts != null ? pts.length : 0;
                reducedPts = new DataPoint[numPts];
                numPts = 0;
                for (DataPoint[] pts : workingBPts)
                {
                    if (pts != null)
                    {
                        System.arraycopy(pts, 0, reducedPts, numPts, pts.length);
                        numPts += pts.length;
                    }
                }
                // Only the joined result is kept. The per-block arrays are dropped after copying.
                workingBPts = null;
                workingBData = null;
                break;
        }
    }

    public DataPoint[] getReducedDataPoints()
    {
        return reducedPts;
    }

    public void verify() throws VerifyException
    {
        if (getInputSignals().isEmpty())
            throw new SignalBindingVerifyException(this, "No input signals specified");
    }
    
    /*
     * Computes the reduced data for the current block of data points using the
     * distance from the origin pruning algorithm. The data is reduced to a size
     * that is smaller than the target size by the same ratio as the current block
     * size is to the total data size.
     * @throws DReducerException if an error occurs.
     */
    private void updateReducedBlock() throws DReducerException
    {    
        // Use a preference algorithm to eliminate redundant data.
        int[] selIndices = null;
        try
        {
            // The returned indices point into the first numCurrBPts entries of currBPts and
            // currBData.
            selIndices = UserToolkit.getUniquePoints(currBPts, numCurrBPts);
        }
        catch(Exception ex)
        {
            throw new DReducerException(this, ex);
        }
    
        DataPoint[] selPointsTmp = new DataPoint[selIndices.length];
        double[][] selDataTmp = new double[selIndices.length][];
        int i=0;
        for (i=0; i<selIndices.length; i++)
        {
            selPointsTmp[i] = currBPts[selIndices[i]];
            selDataTmp[i] = currBData[selIndices[i]];
        }
     
        // Determined the prefered reduced size for the block.
        int redSize = (int) (getTargetSize()*((double)currBlockSize/(double)dStats[0].getNumVals()));
        
        // Store the preference points (if any) in the arrays that store the working block.
        if (selIndices.length <= redSize)
        {
            workingBPts[blockIndx] = selPointsTmp;
            workingBData[blockIndx] = selDataTmp;
        }
        else
        {
            // Determine the preferred points of the previously selected points.
            int[] selWorkingBIndices= null;
            try
            {
              // With false, only the preferred min/max points are set aside before ordering the
              // rest. Indices returned point into selDataTmp.
              selWorkingBIndices = VecOrdering.getPrefVecOrdPoints(selDataTmp, selIndices.length, redSize, false);
            }
            catch(Exception ex)
            {
                throw new DReducerException(this, ex);
            }
            DataPoint[] redPoints = new DataPoint[selWorkingBIndices.length];
            double[][] redData = new double[selWorkingBIndices.length][];
            for (i=0; i<selWorkingBIndices.length; i++)
            {
                redPoints[i] = selPointsTmp[selWorkingBIndices[i]];
                redData[i] = selDataTmp[selWorkingBIndices[i]];
            }
            
            workingBPts[blockIndx] = redPoints;
            workingBData[blockIndx] = redData;
        }
    }
}
