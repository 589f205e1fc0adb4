/*
 * Accumulates running statistics over doubles fed one at a time through addVal. It keeps the
 * count, minimum, maximum, sum and sum of squares for the mean, variance and RMS. It also keeps
 * the largest falling and rising step between consecutive values. Optionally it keeps a sorted
 * list of values with their counts for the median, the mode and neighbour lookups. NaN inputs are
 * skipped. Getters guarded by the count return NaN until a value is added. The normalization
 * methods scale by the mean measured from the minimum.
 */
package com.solralia.core;

import java.util.ArrayList;
import java.util.Collections;

public class DataStatistic {

    private int numVals = 0;
    private double minVal;
    private double maxVal;
    private double sumVal;
    private double sumVal2;
    /**
     * Last value added, used for the step to the next value. NaN means there is no previous value,
     * so the next addVal records no step.
     */
    private transient double prevVal = Double.NaN;
    /**
     * The step extremes stay NaN until the first value and then start at 0. As a result
     * maxNegDelta never rises above 0 and maxPosDelta never falls below 0.
     */
    private double maxNegDelta = Double.NaN;
    private double maxPosDelta = Double.NaN;
    /**
     * Sorted by key in ascending order, with one entry per distinct value. Null when frequencies
     * are not tracked, which makes the median and mode NaN.
     */
    private ArrayList<DoubleKeyIntVal> valFreqs;
    
    public DataStatistic() {
        this(false);
    }
    
    /**
     * Passing true enables the frequency list. Each added value then costs a binary search and
     * possibly a list insert.
     */
    public DataStatistic(boolean freqComputed) {
        this.valFreqs = freqComputed ? new ArrayList<DoubleKeyIntVal>() : null;
    }
    
    public void setNumVals(int numValsIn) {
        this.numVals = numValsIn;
    }
    public int getNumVals() {
        return numVals;
    }
    
    public void setMinVal(double minValIn) {
        this.minVal = minValIn;
    }
    public double getMinVal() {
        // reset leaves min, max and the sums in place. The count guard keeps those stale values
        // from being read until addVal overwrites them.
        return (getNumVals() < 1) ? Double.NaN : minVal;
    }
    
    public void setMaxVal(double maxValIn) {
        this.maxVal = maxValIn;
    }
    public double getMaxVal() {
        return (getNumVals() < 1) ? Double.NaN : maxVal;
    }
    
    public void setSumVal(double sumValIn) {
        this.sumVal = sumValIn;
    }
    public double getSumVal() {
        return (getNumVals() < 1) ? Double.NaN : sumVal;
    }
    
    public void setSumVal2(double sumVal2In) {
        this.sumVal2 = sumVal2In;
    }
    public double getSumVal2() {
        return (getNumVals() < 1) ? Double.NaN : sumVal2;
    }
    
    public void setMaxNegDelta(double maxNegDeltaIn) {
        this.maxNegDelta = maxNegDeltaIn;
    }
    public double getMaxNegDelta() {
        return (getNumVals() < 1) ? Double.NaN : maxNegDelta;
    }
    
    public void setMaxPosDelta(double maxPosDeltaIn) {
        this.maxPosDelta = maxPosDeltaIn;
    }
    public double getMaxPosDelta() {
        return (getNumVals() < 1) ? Double.NaN : maxPosDelta;
    }
    
    public void setValFreqs(ArrayList<DoubleKeyIntVal> valFreqsIn) {
        this.valFreqs = valFreqsIn;
    }
    public ArrayList<DoubleKeyIntVal> getValFreqs() {
        return this.valFreqs;
    }
    
    public void addVal(double val) {
        if (Double.isNaN(val))
            return;
        // The first value since construction or reset sets the accumulators instead of combining
        // with them, which discards any stale state.
        if (this.numVals < 1) {
            this.minVal = val;
            this.maxVal = val;
            this.sumVal = val;
            this.sumVal2 = val*val;
        } else {
            this.minVal = Math.min(val, this.minVal);
            this.maxVal = Math.max(val, this.maxVal);
            this.sumVal += val;
            this.sumVal2 += val*val;
        }
        // Example: adding 5, 3, 8 gives steps of -2 and +5, so maxNegDelta is -2 and maxPosDelta
        // is 5. After restartDelta, the next value takes the else branch, so no step is measured
        // across the break.
        if (this.numVals >= 1 && !Double.isNaN(this.prevVal)) {
            double deltaVal = val - this.prevVal;
            this.maxNegDelta = Math.min(this.maxNegDelta, deltaVal);
            this.maxPosDelta = Math.max(this.maxPosDelta, deltaVal);
            this.prevVal = val;
        } else {
            this.maxNegDelta = Double.isNaN(this.maxNegDelta) ? 0 : this.maxNegDelta;
            this.maxPosDelta = Double.isNaN(this.maxPosDelta) ? 0 : this.maxPosDelta;
            this.prevVal = val;
        }
        if (this.valFreqs != null) {
            DoubleKeyIntVal valFreq = new DoubleKeyIntVal(val, 1);
            // binarySearch depends on the list staying sorted by key. A hit replaces the entry
            // with a new one whose count is one higher.
            int indx = Collections.binarySearch(this.valFreqs,valFreq);
            if (indx >= 0) {
                valFreq = this.valFreqs.get(indx);
                valFreq = new DoubleKeyIntVal(valFreq.getKey(),valFreq.getVal()+1);
                this.valFreqs.set(indx, valFreq);
            }
            else {
                // A miss returns -(insertion point)-1, decoded here so the insert keeps the order.
                // For example, with keys [1,4], adding 3 gives -2, then index 1, and the list
                // becomes [1,3,4].
                indx = -(indx+1);
                this.valFreqs.ensureCapacity(indx+1);
                this.valFreqs.add(indx, valFreq);
            }
        }
        this.numVals++;
    }
    
    /**
     * The frequency list is replaced only when tracking was on, so the tracking mode survives a
     * reset.
     */
    public void reset() {
        this.numVals = 0;
        this.prevVal = Double.NaN;
        this.maxNegDelta = Double.NaN;
        this.maxPosDelta = Double.NaN;
        if (this.valFreqs != null)
            this.valFreqs = new ArrayList<DoubleKeyIntVal>();
    }
    
    /**
     * The step extremes found so far are kept. Only the link to the previous value is dropped.
     */
    public void restartDelta() {
        this.prevVal = Double.NaN;
    }
    
    public double getRange() {
        return getMaxVal()-getMinVal();
    }
    
    public double getMean() {
        return (getNumVals() < 1) ? Double.NaN : this.sumVal/this.numVals;
    }
    
    /**
     * Example: values 2, 4, 9 have mean 5 and minimum 2, giving a shifted mean of 3. This is the
     * scale the normalization methods divide by.
     */
    public double getShiftedMean() {
        return getMean()-getMinVal();
    }
    
    public double getVar() {
        return computeVar(this.numVals, this.sumVal, this.sumVal2);
    }
    
    public double getStdDev() {
        return computeStdDev(this.numVals, this.sumVal, this.sumVal2);
    }
    
    public double getMedianDev() {
        return getMedianDev(getMedian());
    }
    
    /**
     * m is usually the median. The result is the root of the squared deviation about m over N-1,
     * taken from the running sums.
     */
    public double getMedianDev(double m) {
        if (Double.isNaN(m))
            return Double.NaN;
        return computeMedianDev(this.numVals, this.sumVal, this.sumVal2, m);
    }
    
    public double getRMSVal() {
        if (getNumVals() < 1)
            return Double.NaN;
        double val = this.sumVal2/this.numVals;
        if (val < 0)
            return Double.NaN;
        return Math.sqrt(val);
    }
    
    /**
     * Precondition: the counts in valFreqs sum to numVals. setNumVals and setValFreqs can change
     * either side independently.
     */
    public double getMedian() {
        if (this.valFreqs == null)
            return Double.NaN;
        DoubleKeyIntVal prevValFreq = null;
        DoubleKeyIntVal currValFreq = null;
        if (this.numVals < 1)
            return Double.NaN;
        else if (this.numVals < 2) {
            currValFreq = this.valFreqs.get(0);
            return currValFreq.getKey();
        }
        else {
            // dMedianFreq is the 1-based median rank. Used as a 0-based position, medianFreq
            // points at the upper middle element for even N, and at the element just after the
            // median for odd N.
            double dMedianFreq = (this.numVals+1)/2.0;
            int medianFreq = (int)Math.floor(dMedianFreq);
            int indx = 0;
            int prevPos = -1, currPos = -1;
            // currPos is the 0-based position of the last element covered so far. The loop stops
            // at the first entry that reaches position medianFreq.
            while (currPos < medianFreq) {
                prevValFreq = currValFreq;
                currValFreq = this.valFreqs.get(indx);
                prevPos = currPos;
                currPos += currValFreq.getVal();
                indx++;
            }
            // If that entry starts exactly at medianFreq, the median element lies in the previous
            // entry: it is returned alone for odd N, or averaged with the current key for even N.
            // Example: values 1,2,3,4 end with prev=2 and cur=3, giving 2.5. Values 1,3,3 return 3
            // from the current entry.
            if (prevPos+1 == medianFreq && prevValFreq != null) {
                if (medianFreq == dMedianFreq)
                    return prevValFreq.getKey();
                else
                    return (currValFreq != null) ? (prevValFreq.getKey()+currValFreq.getKey())/2.0 : prevValFreq.getKey();
            }
            else
                return (currValFreq == null) ? Double.NaN : currValFreq.getKey();
        }
    }
    
    /**
     * Uses a strict > and walks keys in ascending order, so ties go to the smallest value. For
     * example, 1,1,3,3 gives 1.
     */
    public double getMode() {
        if (this.valFreqs == null)
            return Double.NaN;
        if (this.numVals < 1)
            return Double.NaN;
        DoubleKeyIntVal valFreq = null;
        DoubleKeyIntVal maxValFreq = null;
        for (int i=0; i<this.valFreqs.size(); i++) {
            valFreq = this.valFreqs.get(i);
            if (maxValFreq == null)
                maxValFreq = valFreq;
            else if (valFreq.getVal() > maxValFreq.getVal())
                maxValFreq = valFreq;
        }
        return (maxValFreq == null) ? Double.NaN : maxValFreq.getKey();
    }
    
    /**
     * Keys match exactly as doubles. Returns 0 when the value is absent or frequencies are not
     * tracked.
     */
    public int getValFreq(double val) {
        if (this.valFreqs != null) {
            DoubleKeyIntVal valFreq = new DoubleKeyIntVal(val, 1);
            int indx = Collections.binarySearch(this.valFreqs,valFreq);
            if (indx >= 0) {
                valFreq = this.valFreqs.get(indx);
                return valFreq.getVal();
            }
        }
        return 0;
    }
    
    public int getNumUniqueVals() {
        return (this.valFreqs != null) ? this.valFreqs.size() : 0;
    }
    
    /**
     * Get the value greater in the list of unique values after the input value.
     * @param val input value
     * @return next unique value following this value; returns Double.MAX_VALUE if
     * this value is the last value in the sorted list of unique values.
     */
    public double nextVal(double val) {
        // With keys [1,3,7], nextVal(3) and nextVal(4) both return 7, while nextVal(7) returns
        // Double.MAX_VALUE. A value that is not stored uses the insertion point.
        if (this.valFreqs != null) {
            DoubleKeyIntVal valFreq = new DoubleKeyIntVal(val, 1);
            int indx = Collections.binarySearch(this.valFreqs,valFreq);
            if (indx >= 0 && indx < this.valFreqs.size()-1) {
                valFreq = this.valFreqs.get(indx+1);
                return valFreq.getKey();
            } else if (indx < 0 && -(indx+1) < this.valFreqs.size()) {
                valFreq = this.valFreqs.get(-(indx+1));
                return valFreq.getKey();
            }
        }
        return Double.MAX_VALUE;
    }	// nextVal method
    
    /**
     * Get the value less in the list of unique values before the input value.
     * @param val input value
     * @return previous unique value preceding this value; returns -Double.MAX_VALUE if
     * this value is the first value in the sorted list of unique values.
     */
    public double prevVal(double val) {
        // For a value not in the list, this returns the nearest smaller stored key. It returns
        // -Double.MAX_VALUE when frequencies are not tracked.
        if (this.valFreqs != null) {
            DoubleKeyIntVal valFreq = new DoubleKeyIntVal(val, 1);
            int indx = Collections.binarySearch(this.valFreqs,valFreq);
            // With keys [1,3,7], prevVal(3) returns 1 and prevVal(4) returns 3. Both prevVal(1)
            // and prevVal(0) fall through to -Double.MAX_VALUE.
            if (indx > 0) {
                valFreq = this.valFreqs.get(indx-1);
                return valFreq.getKey();
            } else if (indx < 0 && -(indx+1) > 0) {
                valFreq = this.valFreqs.get(-(indx+1)-1);
                return valFreq.getKey();
            }
        }
        return -Double.MAX_VALUE;
    }	// prevVal method
    
    /**
     * Get normalized value for an input value
     * @param Xval input value
     * @return normalized value of Xval; i.e. the returned value normalized to the 
     * mean of this data range
     */
    public double getNormVal(double Xval) {
        // Maps the minimum to 0 and the mean to 1. For values 2, 4, 9, the value 9 becomes
        // (9-2)/3, about 2.33. A shifted mean of 0, as when all values are equal, passes values
        // through unchanged. getUnnormVal mirrors this so the two stay inverse.
        double shiftedMean = getShiftedMean();
        if (Double.isNaN(shiftedMean))
            return Double.NaN;
        return shiftedMean == 0 ? Xval : (Xval-getMinVal())/shiftedMean;
    }
    
    /**
     * Get the un-normalized value for a normalized value; this is the "inverse" of getNormVal.
     * @param Xnorm an input normalized value
     * @return the value for which getNormVal returns Xnorm.
     */
    public double getUnnormVal(double Xnorm) {
        double shiftedMean = getShiftedMean();
        if (Double.isNaN(shiftedMean))
            return Double.NaN;
        return shiftedMean == 0 ? Xnorm : getMinVal()+Xnorm*shiftedMean;
    }
    
    /**
     * Get the normalized minimum value; equivalent to getNormVal(getMinVal())
     * @return normalized minimum value
     */
    public double getNormMinVal() {
        return getNormVal(getMinVal());
    }
    
    /**
     * Get the normalized maximum value; equivalent to getNormVal(getMaxVal())
     * @return normalized maximum value
     */
    public double getNormMaxVal() {
        return getNormVal(getMaxVal());
    }
    
    /**
     * The normalize range; equivalent to getNormMaxVal()-getNormMinVal()
     * @return normalize range value
     */
    public double getNormRange() {
        // This equals (max-min)/shiftedMean, for example 7/3 for values 2, 4, 9.
        return getNormMaxVal()-getNormMinVal();
    }
    
    /**
     * Sample variance with an N-1 denominator. For 2, 4, 9: S=15 and SS=101, so (101-75)/2 = 13. A
     * negative result can only come from floating-point error and is reported as NaN.
     */
    public static double computeVar(int N, double S, double SS) {
        if (N < 2)
            return Double.NaN;
        double val = (SS - S*S/N)/(N-1);
        if (val < 0)
            return Double.NaN;
        return val;
    }
    
    public static double computeStdDev(int N, double S, double SS) {
        return Math.sqrt(computeVar(N, S, SS));
    }
    
    public static double computeMedianDev(int N, double S, double SS, double M) {
        if (N < 2)
            return Double.NaN;
        if (Double.isNaN(M))
            return M;
        // Expands sum((x-M)^2) as SS - 2*S*M + N*M^2. For 2, 4, 9 with M=4: (101-120+48)/2 = 14.5,
        // whose root is about 3.81.
        double val = (SS - 2*S*M + N*M*M)/(N-1.0);
        if (val < 0)
            return Double.NaN;
        return Math.sqrt(val);
    }
    
    /**
     * A distinct value paired with its count. Ordering compares only the key, so a probe with
     * count 1 finds an entry by its value.
     */
    public static class DoubleKeyIntVal implements Comparable<DoubleKeyIntVal> {
		double key;
		int val;
		
		public DoubleKeyIntVal() {
		}
		public DoubleKeyIntVal(double keyIn, int valIn) {
			this.key = keyIn;
			this.val = valIn;
		}
		public void setKey(double keyIn) {
			this.key = keyIn;
		}
		public double getKey() {
			return this.key;
		}
		public void setVal(int valIn) {
			this.val = valIn;
		}
		public int getVal() {
			return this.val;
		}
		public int compareTo(DoubleKeyIntVal keyVal) {
			double key1 = getKey();
			double key2 = keyVal.getKey();
			// Uses < and >, so -0.0 and 0.0 compare equal and share one frequency entry.
			return (key1 < key2) ? -1 : (key1 > key2) ? 1 : 0;
		}
	}	// DoubleKeyIntVal Class
    
}
