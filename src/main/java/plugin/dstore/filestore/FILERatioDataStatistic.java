package plugin.dstore.filestore;

import com.solralia.core.DataStatistic;
import com.solralia.core.daccess.RatioDataStatistic;

/**
 * Holds output data analytics for real valued signals.
 * NOTE: This class does not do any analytics calculations. It is used
 * to hold the results of other calculations in a common unified datatype.
 */
public class FILERatioDataStatistic implements RatioDataStatistic
{
    DataStatistic stat = null;

    /**
     * A null statistic is rejected here, so none of the getters has to check for one.
     */
    public FILERatioDataStatistic(DataStatistic statIn)
    {
        if (statIn == null)
        {
            throw new IllegalArgumentException("Null data statistic");
        }
        this.stat = statIn;
    }

    @Override
    public double getMeanVal()
    {
        return stat.getMean();
    }

    @Override
    public double getStdDevVal()
    {
        return stat.getStdDev();
    }

    /**
     * Minimum, maximum, median and mode are returned as the wrapped statistic's objects, not
     * converted to double.
     */
    @Override
    public Object getMinVal()
    {
        return stat.getMinVal();
    }

    @Override
    public Object getMaxVal()
    {
        return stat.getMaxVal();
    }

    @Override
    public Object getMedianVal()
    {
        return stat.getMedian();
    }

    /**
     * The category count is the number of distinct values recorded by the wrapped statistic.
     */
    @Override
    public int getNumCategories()
    {
        return stat.getNumUniqueVals();
    }

    @Override
    public Object getModeVal()
    {
        return stat.getMode();
    }

    @Override
    public int getNumVals()
    {
        return stat.getNumVals();
    }

    @Override
    public double getMaxNegDelta()
    {
        return stat.getMaxNegDelta();
    }

    @Override
    public double getMaxPosDelta()
    {
        return stat.getMaxPosDelta();
    }
}
