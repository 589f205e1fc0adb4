package com.solralia.core.daccess;

/**
 * An interval signal is one that can have any kind of values but has 
 * a value quantity difference (i.e. there is an obtainable value difference).
 * 
 * Examples of statistical measurements include interval (quantity or ratio) 
 * data set mean, standard deviations, maximum negative and positive values
 * e.t.c. For example if X = {-1, 0, 1, 3}, then the set has a maximum
 * interval between 1 and -1, which is 2. It also has maximum negative interval
 * of -1.
 */
public interface IntervalDataStatistic extends OrdinalDataStatistic {

}
