package com.solralia.core.daccess;

/**
 * An ordinal signal is one that can have only certain allowed values 
 * (e.g. 0, 1, 5 but not 0, 0.5). It is always have the differentiability 
 * and order properties (true and false are different
 * but neither is 'greater' than the other). 
 * 
 * An ordinal signal(or attribute) is not necessarily quantitative or real-ordered 
 * but a subset of its values when mapped to real numbers (or the integers) 
 * are always quantitative.
 * 
 * Examples of statistical measurements include {minimum, maximum} value,  
 * median, mode and quantitative order (or interval) measurements. 
 * 
 * For example, If categories = {A, B, C}, then is has 
 * three categories with correspondence mapping as A --> 0, B --> 1, C --> 2.
 * The median is B. 
 */
public interface OrdinalDataStatistic extends NominalDataStatistic {
    /**
     * Values are Object because ordinal data need not be numeric. With A, B and C mapped to 0, 1
     * and 2, the median is B.
     */
    Object getMinVal();
    Object getMaxVal();
    Object getMedianVal();
}
