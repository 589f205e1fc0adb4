package com.solralia.core.daccess;

/**
 * A ratio signal is one that can have only certain allowed values 
 * (e.g. 0, 1, 5 but not 0, 0.5). It always have the differentiability, 
 * order and difference properties and also implements a true zero
 * to indicate nothingness.
 * 
 * Examples of statistical measurements include  
 * mean, standard deviations, maximum negative and positive values
 * e.t.c. For example if X = {-1, 0, 1, 3}, then the set has a maximum
 * interval between 1 and -1, which is 2. It also has maximum negative interval
 * of -1.
 */

public interface RatioDataStatistic extends IntervalDataStatistic {

    /**
     * Results are double, unlike the Object values of OrdinalDataStatistic, since ratio data is
     * numeric.
     */
    public double getMeanVal();
    
    public double getStdDevVal();
    
    public double getMaxNegDelta();
    
    public double getMaxPosDelta();
}
