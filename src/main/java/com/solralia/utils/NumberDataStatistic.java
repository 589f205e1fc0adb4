package com.solralia.utils;

/**
   This class is used to track the statistics of numbers added to it.  The
   class assumes that the data read is in a Java wrapper class format.  This allows
   'null' objects and also allows overrides  (e.g. <K extends Object>).

   The class provides methods for returning statistics once data has been added to 
   it.  The statistics provided are counters, sums, means, variances, standard deviations,
   mins and maxs and RMS values.

   Support is also provided for normalizing and unnormalizing data.

   Use method 'addVal' to add a value and method 'reset' to re-start a summary.
**/
public class NumberDataStatistic<K extends Number & Comparable<K>>
        extends ObjectDataStatistic<K> {

    /**
     * sumVal and sumVal2 hold the running sum and sum of squares; variance, standard deviation and
     * RMS are all derived from them.
     */
    private double sumVal;
    private transient K prevVal;
    /**
     * NaN until the first value, then never above 0 (neg) or below 0 (pos), because both start at
     * 0.
     */
    private double maxNegDelta = Double.NaN;
    private double maxPosDelta = Double.NaN;

    private double sumVal2;

    public NumberDataStatistic() {
        this(false);
    }

    public NumberDataStatistic(boolean freqComputed) {
        super(freqComputed);
    }

    public void setSumVal(double sumValIn) {
        this.sumVal = sumValIn;
    }

    public double getSumVal() {
        // Like the other getters here, this returns NaN while no value has been counted.
        return getNumVals() < 1 ? Double.NaN : this.sumVal;
    }

    public void setSumVal2(double sumVal2In) {
        this.sumVal2 = sumVal2In;
    }

    public double getSumVal2() {
        return getNumVals() < 1 ? Double.NaN : this.sumVal2;
    }

    public void setMaxNegDelta(double maxNegDeltaIn) {
        this.maxNegDelta = maxNegDeltaIn;
    }

    public double getMaxNegDelta() {
        return getNumVals() < 1 ? Double.NaN : this.maxNegDelta;
    }

    public void setMaxPosDelta(double maxPosDeltaIn) {
        this.maxPosDelta = maxPosDeltaIn;
    }

    public double getMaxPosDelta() {
        return getNumVals() < 1 ? Double.NaN : this.maxPosDelta;
    }

    /**
       Use this method to add values to the object.  Note that if a null
       or non finite value is added, the object ignores them (i.e. they are not added but also not flagged as an error).
    **/
    public void addVal(K val) {

        // Nulls, NaN and infinities are skipped and not counted, so they never reach the sums or
        // the parent statistics.
        if ((val == null) || Double.isNaN(val.doubleValue()) ||
                    Double.isInfinite(val.doubleValue())) {
            // Nothing to be done with nulls or non finite values.
            return;
        }

        final int numVals = this.getNumVals();

        // The first counted value overwrites the sums instead of adding to them, so anything left
        // over from before the count was zero is dropped.
        if (numVals < 1) {
            this.sumVal = val.doubleValue();
            this.sumVal2 = val.doubleValue() * val.doubleValue();
        } else {
            this.sumVal += val.doubleValue();
            this.sumVal2 += val.doubleValue() * val.doubleValue();
        }

        // Without a previous value (first value or after a delta restart) no delta is computed.
        if ((numVals < 1) || (this.prevVal == null) || Double.isNaN(this.prevVal.doubleValue())) {
            this.maxNegDelta = Double.isNaN(this.maxNegDelta) ? 0 :
                               this.maxNegDelta;
            this.maxPosDelta = Double.isNaN(this.maxPosDelta) ? 0 :
                               this.maxPosDelta;
            this.prevVal = val;
        } else {
            final double deltaVal = val.doubleValue() - this.prevVal.doubleValue();
            this.maxNegDelta = Math.min(this.maxNegDelta, deltaVal);
            this.maxPosDelta = Math.max(this.maxPosDelta, deltaVal);
            this.prevVal = val;
        }

        // Parent update comes last, so getNumVals() above still gives the count before this value.
        super.addVal(val);
    }

    /**
     * Clears the count and frequencies with the delta tracking; the sums, min and max are
     * overwritten by the next value.
     */
    public void reset() {
        super.reset();
        this.prevVal = null;
        this.maxNegDelta = Double.NaN;
        this.maxPosDelta = Double.NaN;
    }

    /**
     * The next value is not differenced against the one before this call; the max deltas found so
     * far are kept.
     */
    public void restartDelta() {
        this.prevVal = null;
    }

    public double getRange() {
        // Range is max minus min as doubles; for 2, 4 and 6 it is 4.
        return ((Number)this.getMaxVal()).doubleValue() -
               ((Number)this.getMinVal()).doubleValue();
    }

    public double getMean() {
        return getNumVals() < 1 ? Double.NaN : this.sumVal / this.getNumVals();
    }

    public double getShiftedMean() {
        return this.getMean() - ((Number)this.getMinVal()).doubleValue();
    }

    public double getVar() {
        return computeVar(this.getNumVals(), this.sumVal, this.sumVal2);
    }


    public double getStdDev() {
        return computeStdDev(this.getNumVals(), this.sumVal, this.sumVal2);
    }

    /**
     * RMS is sqrt(sumVal2 / N); for 3 and 4, that is sqrt(25 / 2), about 3.54. A negative result
     * is only possible through setSumVal2 and gives NaN.
     */
    public double getRMSVal() {
        if(getNumVals() < 1) {
            return Double.NaN;
        }
        double val = this.sumVal2 / this.getNumVals();
        if(val < 0) {
            return Double.NaN;
        }
        else {
            return Math.sqrt(val);
        }
    }

    public K getMedian() {
        return super.getMedian();
    }

    /**
       The method checks whether a number lies within the given bounds, comparing them as double
       values.  If one of the supplied values is NaN, then 'false' is returned.

       @param lower The lower bound of the interval.
       @param upper The upper bound of the interval.  The bounds values are inclusive.
       @param val The value to be compared / bounded.
       @return 'true' if val between lower and upper inclusive, or 'false' otherwise.
    **/
    public boolean isBoundedByInclusive(K lower, K upper, K val) {
        // Any NaN makes both comparisons false, so the result is false. A null argument throws
        // NullPointerException.
        if(   (val.doubleValue() >= lower.doubleValue())
           && (val.doubleValue() <= upper.doubleValue())
        ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
       The method checks whether a number lies within the given bounds, comparing them as double
       values.  If one of the supplied values is NaN, then 'false' is returned.

       @param lower The lower bound of the interval.  The lower bound is inclusive.
       @param upper The upper bound of the interval.  The upper bound is exclusive.
       @param val The value to be compared / bounded.
       @return 'true' if val between lower inclusive and upper exclusive, or 'false' otherwise.
    **/
    public boolean isBoundedByExclusiveUpper(K lower, K upper, K val) {
        if(   (val.doubleValue() >= lower.doubleValue())
           && (val.doubleValue() < upper.doubleValue())
        ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Normalizes as (X - min) / (mean - min); for 2, 4 and 6, shifted mean is 2 and X = 6 gives 2.
     * If all values are equal, the shifted mean is 0 and X is returned unchanged.
     */
    public double getNormVal(double Xval) {
        double shiftedMean = this.getShiftedMean();
        if(Double.isNaN(shiftedMean)) {
            return Double.NaN;
        }
        else if(shiftedMean == 0) {
            return Xval;
        }
        else {
            return (Xval - ((Number)this.getMinVal()).doubleValue()) / shiftedMean;
        }
    }

    /**
     * Inverse of getNormVal: min + Xnorm * (mean - min), so 2 maps back to 2 + 2 * 2 = 6.
     */
    public double getUnnormVal(double Xnorm) {
        double shiftedMean = this.getShiftedMean();
        if(Double.isNaN(shiftedMean)) {
            return Double.NaN;
        }
        else if(shiftedMean == 0) {
            return Xnorm;
        }
        else {
            return ((Number)this.getMinVal()).doubleValue() + (Xnorm * shiftedMean);
        }
    }

    public double getNormMinVal() {
        return this.getNormVal( ((Number)this.getMinVal()).doubleValue());
    }

    public double getNormMaxVal() {
        return this.getNormVal( ((Number)this.getMaxVal()).doubleValue());
    }

    public double getNormRange() {
        return this.getNormMaxVal() - this.getNormMinVal();
    }

    /**
     * Sample variance (SS - S*S/N) / (N - 1); for 1, 2 and 3, S = 6 and SS = 14 give (14 - 12) / 2
     * = 1. Fewer than two values, or a negative result from rounding, gives NaN.
     */
    public static double computeVar(int N, double S, double SS) {
        if(N < 2) {
            return Double.NaN;
        }
        else {
            double val = (SS - (S * S)/N)/(N-1);
            if(val < 0) {
                return Double.NaN; 
            }
            else {
                return val;
            }
        }
    }

    public static double computeStdDev(int N, double S, double SS) {
        return Math.sqrt( computeVar(N, S, SS) );
    }

    /**
     * Spread about a given centre M: sqrt((SS - 2*S*M + N*M*M) / (N - 1)); for 1, 2 and 3 with M =
     * 2, this is sqrt((14 - 24 + 12) / 2) = 1. A NaN M is returned as is.
     */
    public static double computeMedianDev(int N, double S, double SS, double M) {
        if(N < 2) {
            return Double.NaN;
        }
        else if(Double.isNaN(M)) {
            return M;
        }
        else {
            double val = (SS - (2 * S * M) + (N * M * M))/(N -1.0);
            if(val < 0) {
                return Double.NaN; 
            }
            else {
                return Math.sqrt(val);
            }
        }
    }
}
