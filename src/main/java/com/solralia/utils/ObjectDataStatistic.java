package com.solralia.utils;

import com.solralia.core.UserToolkit;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class maintains statistics about set of objects.  It allows
 * for finding size,  min, max as well as the distribution of items overall.
 * Such information may be useful to help decide the nature of the
 * data we're working with, like the number of unique values and the
 * range of data values.
 */
public class ObjectDataStatistic<K extends Comparable<K>> {
	
	private K minVal;
	private K maxVal;
	
	// Get the frequencies for each unique value. These are sorted already 
	private ArrayList<KeyIntVal<K>> valFreqs; 
	private int numVals = 0; // ["size"] number of values collected
	
	/**
	 * Construct an ObjectDataStatistic without frequency tracking.
	 * If frequencies are not computed, there will be no statistical frequencies
	 * tracked at this level, but the containing object can get the 
	 * simple statistics about the data
	 */
	public ObjectDataStatistic(){
		this(false);
	}
	public ObjectDataStatistic(boolean freqComputed){
		valFreqs = freqComputed ? new ArrayList<KeyIntVal<K>>() : null;
	}
	public void setNumVals(int numValsIn) {
		numVals = numValsIn;
	}
	public int getNumVals() {
		return numVals;
	}
	
	

	public void setMinVal(K minValIn) {
		this.minVal = minValIn;
	}
	public K getMinVal() {

		return getNumVals() < 1 ? null : minVal;
	}
	
	
	public void setMaxVal(K maxValIn) {
		this.maxVal = maxValIn;
	}
	public K getMaxVal() {
		return getNumVals() < 1 ? null : maxVal;
	}
	
	
	public void setValFreqs(ArrayList<KeyIntVal<K>> valFreqsIn) {
		valFreqs = valFreqsIn;
	}
	public ArrayList<KeyIntVal<K>> getValFreqs() {
		return valFreqs;
	}
	
	
	
	
	/**
	 * Adds a value, updating the range endpoints and, if tracked, the frequencies.
	 * Null values are ignored.
	 * @param val
	 */
	public void addVal(K val){
		
		if(val == null)
			return;
		
		// keep track of the range endpoints, each time we add an object
		if(numVals < 1){
			minVal = val;
			maxVal = val;
		} else {
			minVal = (val.compareTo(minVal) < 0 ) ? val : minVal;
			maxVal = (val.compareTo(maxVal) > 0 ) ? val : maxVal;
		}
		
		if(valFreqs != null){
			
			KeyIntVal<K> valFreq = new KeyIntVal<K>(val,1);
			
			int indx = Collections.binarySearch(valFreqs, valFreq);
			
			if(indx >= 0){
				
				// Increment the frequency of this object by 1
				valFreq = valFreqs.get(indx);
				valFreq = new KeyIntVal<K>(valFreq.getKey(), valFreq.getVal()+1);

				// need to set it back, otherwise it'll disappear
				valFreqs.set(indx, valFreq);
				
			} else {
				//add new item
				indx = -(indx + 1);
				valFreqs.ensureCapacity(indx+1);
				valFreqs.add(indx, valFreq);
			}
		}
		
		numVals++;
	}
	
	
	public void reset(){
		numVals = 0;
		if(valFreqs != null){
			valFreqs = new ArrayList<KeyIntVal<K>>();
		}
	}
	
	/**
	 * The range of data for the unique elements
	 * @return the range for numeric values, otherwise NaN
	 */
	public double getRange(){
		
		if(UserToolkit.isNumber(getMaxVal())){
			return UserToolkit.getNumber(getMaxVal()) - UserToolkit.getNumber(getMinVal());
		}
		return Double.NaN;
	}
	

	
	public K getMedian(){

		if(valFreqs == null)
			return null;
		
		K prev = null;
		KeyIntVal<K> prevValFreq = null;
		KeyIntVal<K> currValFreq = null;
		
		if(numVals < 1) {
			return null;
		} else if(numVals < 2){

			currValFreq = valFreqs.get(0);
			return currValFreq.getKey();
			
		} else {
			
			// This is the sample location that we expect the median to be in
			double dMedianFreq = (numVals+1) / 2. ;
			int medianFreq = (int)Math.floor(dMedianFreq);
			
			int indx = 0;
			int prevPos = -1;
			int currPos = -1;
			while(currPos < medianFreq){
				prevValFreq = currValFreq;
				currValFreq = valFreqs.get(indx++);
				prevPos = currPos;
				currPos += currValFreq.getVal();
			}
				

			if(prevPos+1 == medianFreq && prevValFreq != null)
			{
				if(medianFreq == dMedianFreq)
					return prevValFreq.getKey();
				
				prev = prevValFreq.getKey();
				return prev;
			} 
			
			//return the curr val
			if(currValFreq != null){				
				return currValFreq.getKey();
			}
			
			return null;

		}
	}
	
	public K getMode(){
		
		if(valFreqs == null)
			return null;
		
		if(numVals < 1){
			return null;
		} else {

			KeyIntVal<K> maxValFreq = null;
			for(KeyIntVal<K> valFreq : valFreqs){
				if(maxValFreq == null)
					maxValFreq = valFreq;
				else {
					if(valFreq.getVal() > maxValFreq.getVal())
						maxValFreq = valFreq;
				}
				
			}
			return maxValFreq == null ? null : maxValFreq.getKey();
		}
	}
	
	public int getNumUniqueVals(){
		return valFreqs != null ? valFreqs.size() : 0;
	}
	
	/**
	 * @param val
	 * @return the frequency of the value, or 0 if it isn't tracked
	 */
	public int getValFreq(K val){
		
		KeyIntVal<K> valFreq;

		if(valFreqs != null){
			valFreq = new KeyIntVal<K>(val,1);
			int indx = Collections.binarySearch(valFreqs, valFreq);
			if(indx >= 0){
				valFreq = valFreqs.get(indx);		
				
				return valFreq.getVal();
			}
		}
		return 0;
			
	}
	
	/**
	 * The next object value after the current value 
	 * @param val
	 * @return Next value, or MaxVal if there aren't anymore
	 */
	public K nextVal(K val){
		KeyIntVal<K> valFreq;

		if(valFreqs != null){
			valFreq = new KeyIntVal<K>(val,1);
			int indx = Collections.binarySearch(valFreqs, valFreq);
			if(indx >= 0 && indx < valFreqs.size() - 1){
				// Item was found, get the following one
				valFreq = valFreqs.get(indx + 1);
				return valFreq.getKey();
			} else if( indx < 0 && -(indx + 1) < valFreqs.size()){
				// The item wasn't found, get the next value, which is already correct spanning indices
				valFreq = valFreqs.get(-(indx + 1));
				return valFreq.getKey();
			}
		}
		return maxVal;
	}
	
	/**
	 * The previous object value before the current value 
	 * @param val
	 * @return Prev value, or MinVal if there aren't anymore
	 */
	public K prevVal(K val){
		KeyIntVal<K> valFreq;
		
		if(valFreqs != null){
			valFreq = new KeyIntVal<K>(val,1);
			int indx = Collections.binarySearch(valFreqs, valFreq);
			if(indx > 0){
				// Item was found, get the prior one
				valFreq = valFreqs.get(indx - 1);		
				
				return valFreq.getKey();
			} else if( indx < 0 && -(indx + 1) > 0){
				// The item wasn't found, get the value before the insertion point
				valFreq = valFreqs.get(-(indx + 1) - 1);	
				
				return valFreq.getKey();
			}
		}
		return minVal;
	}
	
	
    /* To place a value at &dollar;insertion point, use -(&dollar;insertion point + 1)*/
	/**
	 * The count of the unique values inclusive
	 * 
	 * For timestamps (lower, upper):
	 * 1. If both values are to the right of the maxValue, in this case, EITHER rightmost value is fine
	 * 2. If both values are to the left of the minValue, in this case, EITHER on the leftmost value is ok
	 * 3. We can take the insertPt for either or both so that when we add +/- 1
	 * 4. For negatives, we take the leftmost value, so that we can get the desired +1 at the end
	 */
	public int getNumUniqueValsInclusive(K lower, K upper){
		
		if(lower.compareTo(upper) > 0)
			return 0;
		if(valFreqs == null)
			return 0;
		
		K val  = getValFreq(lower) != 0 ? lower : nextVal(lower);
		K val2 = getValFreq(upper) != 0 ? upper : prevVal(upper);
		
		//check the endpoints
		if(maxVal.compareTo(lower) == 0)
			return 1;
		else if(maxVal.compareTo(lower) < 0)
			return 0;
		else if(upper.compareTo(minVal) == 0)
			return 1;
		else if(upper.compareTo(minVal) < 0)
			return 0;
		
		KeyIntVal<K> valFreqLower = new KeyIntVal<K>(val, 1);
		int indx1 = Collections.binarySearch(valFreqs, valFreqLower);
		
		KeyIntVal<K> valFreqUpper = new KeyIntVal<K>(val2, 1);
		int indx2 = Collections.binarySearch(valFreqs, valFreqUpper);
		
		// Way less than
		if(indx2 < indx1){
			//No tracked value lies between the bounds.
			return 0;
		} else
			//Positive result, or they are both equal
			return indx2 - indx1 +1;		

	}
	
	
	/**
	 * Check whether the item is bounded by the equivalences, and exists in the model
	 * @param lower
	 * @param upper
	 * @param val
	 * @return
	 */
	public boolean isBoundedByInclusive(K lower, K upper, K val){

		if(UserToolkit.isNumber(val))
			return 	UserToolkit.getNumber(val) >= UserToolkit.getNumber(lower) && 
					UserToolkit.getNumber(val) <= UserToolkit.getNumber(upper);
		else if(val.compareTo(lower) >= 0 && val.compareTo(upper) <= 0 && getValFreq(val) != 0)
			return true;
		
		return false;
	}
	

	/**
	 * Check whether the item is bounded by the equivalences, and exists in the model
	 * @param lower
	 * @param upper
	 * @param val
	 * @return
	 */
	public boolean isBoundedByExclusiveUpper(K lower, K upper, K val){
		
		if(UserToolkit.isNumber(val)){
			return 	UserToolkit.getNumber(val) >= UserToolkit.getNumber(lower) && 
					UserToolkit.getNumber(val) <  UserToolkit.getNumber(upper);

		} else if(val.compareTo(lower) >= 0 && val.compareTo(upper) < 0 && getValFreq(val) != 0)
			return true;
		
		return false;
	}
	

	
	public static class KeyIntVal<T extends Comparable<T>> implements Comparable<KeyIntVal<T>> {
		private T key;
		private int val;
		
		public KeyIntVal(){
			
		}
		public KeyIntVal(T keyIn, int valIn){
			this.key = keyIn;
			this.val = valIn;
		}
		
		
		public T getKey() {
			return key;
		}

		public void setKey(T k) {
			key = k;
		}

		public int getVal() {
			return val;
		}

		public void setVal(int v) {
			val = v;
		}


		@Override
		public int compareTo(KeyIntVal<T> keyVal) {
			T key1 = this.getKey();
			return key1.compareTo(keyVal.getKey());			
		}
		
	}
	

}
