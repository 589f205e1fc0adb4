package com.solralia.core.daccess;

/**
 * A nominal signal is one that can only have any kind of values but has
 * only the differentiability property (e.g. true and false are different
 * but neither is 'bigger' than the other). 
 * 
 * Examples of statistical measurements include {minimum, maximum} cout/size, 
 * mode and a subset of an ordinal interval (quantity or ratio) data set's mean, etc. 
 * that can be obtained by mapping the nominal values to (no-smaller-neigbor) 
 * integers and obtaining the same without respecting the actual values. 
 * 
 * For example, If categories = {A:true, B:true, C:false}, then is has 
 * two categories with different values. The mode is any of A and B. 
 * 
 */
public interface NominalDataStatistic extends DataStatisticBase {
    public int getNumCategories();
    /**
     * When counts tie, as with A and B in the example above, any of the tied values may be
     * returned.
     */
    public Object getModeVal();
}
