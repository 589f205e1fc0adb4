/*
 * Downsamples numeric signals in two passes. Pass 0 counts the usable input points. Pass 1 splits
 * them into consecutive equal windows and stores each signal's getMean value per window, timed at
 * the window's last point. The passes must run in order, since the window size set when pass 1
 * starts comes from the pass-0 count. stopReduction then wraps the buffered doubles as DataPoint
 * objects for getReducedDataPoints.
 */
package plugin.dreducer.mean;

import com.solralia.core.DReducerException;
import com.solralia.core.DataReducer;
import com.solralia.core.DataStatistic;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

public class MEAN extends DataReducer
{
    /**
     * Number of valid points folded into one output value; for 10 points and a target of 3 it is
     * 10/3 = 3.
     */
    private transient int windowSize;
    /**
     * Points from pass 0 with no null or NaN value; pass 1 sizes windows from it and never emits
     * more outputs than it.
     */
    private transient int numPts;
    private transient int numWindowPts;
    /**
     * Outputs filled so far, which is also the next free row in reducedBTimes and reducedBData.
     */
    private transient int numReducedBPts;
    private transient Long[] reducedBTimes;
    private transient double[][] reducedBData;
    private transient DataPoint[] reducedPts;

    /**
     * One accumulator per input signal, indexed in the order of the point's values.
     */
    private transient DataStatistic[] dStats;

    @Override
    public String getDescription()
    {
        return("Mean sampling uses the mean value of each input signal from each successive window " + 
               "of input data vectors as the sampled value for the signal.");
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
        // Only Number types pass, which the casts in reduce depend on.
        return(Number.class.isAssignableFrom(type));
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
                // Clears any earlier result, so getReducedDataPoints returns null until pass 1
                // emits at least one point.
                numPts = 0;
                reducedPts = null;
                break;

            case 1:
                int numSigs = getInputSignals().size();
                // At least 1 so the division below never divides by zero; with no points nothing
                // is emitted anyway, because reduce needs numReducedBPts < numPts.
                int blockSize = Math.max(1,Math.min(getTargetSize(),numPts));

                // Integer division drops points after the last full window: 10 points and target 3
                // give windows ending at points 3, 6 and 9, and point 10 is unused. With fewer
                // points than the target each window is 1 point.
                windowSize = Math.max(1,numPts/blockSize);
                numWindowPts = 0;

                reducedBTimes = new Long[blockSize];
                reducedBData = new double[blockSize][numSigs];
                numReducedBPts = 0;

                dStats = new DataStatistic[numSigs];
                for(int i=0;i<dStats.length;i++)
                {
                    dStats[i] = new DataStatistic(true);
                }
            default:
                break;
        }
    }

    @Override
    public void reduce(int passIndex, DataPoint obs) throws DReducerException
    {
        // Skipping a point with any null or NaN value in both passes keeps pass 1 consistent with
        // the pass-0 count.
        for(Object val : obs.getVals())
        {
            if ((val == null) || Double.isNaN(((Number)val).doubleValue()))
                return;
        }

        switch(passIndex)
        {
            case 0:
                numPts++;
                break;

            case 1:
                if ((numReducedBPts < getTargetSize()) && (numReducedBPts < numPts))
                {
                    for(int i=0;i<obs.getNumVals();i++)
                    {
                        dStats[i].addVal(((Number)obs.getVal(i)).doubleValue());
                    }

                    numWindowPts++;
                    // On a full window the means are stored and every accumulator is reset, so
                    // windows never share points.
                    if (numWindowPts >= windowSize)
                    {
                        reducedBTimes[numReducedBPts] = obs.getTime();
                        for(int i=0;i<dStats.length;i++)
                        {
                            reducedBData[numReducedBPts][i] = dStats[i].getMean();
                        }
                        numReducedBPts++;

                        numWindowPts = 0;

                        for(DataStatistic dStat : dStats)
                        {
                            dStat.reset();
                        }
                    }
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
                // With no completed window reducedPts stays null.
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
                            Signal inSig = inSigs.get(j);

                            // Each double is passed through UserToolkit.cast with the data type of
                            // that signal's tag.
                            reducedPts[i].setVal(UserToolkit.cast(new Double(reducedBData[i][j]),inSig.getTag().getDataType()),j);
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
