package plugin.dreducer.vecorder;

import com.solralia.core.UserToolkit;

import java.util.Arrays;

/**
 * Vector ordering routines
 * 
 */
class VecOrdering
{   
    /**
     * Roughly the double machine epsilon. It is both the floor for the search step and the
     * tolerance for the search bounds.
     */
    public final static double MIN_DELTA_VEC_ORD = 2.22E-16;
    
    /** 
     * Removes points using a vector ordering algorithm.  Preferred points
     * are those with more extreme values in the data set.  This method is 
     * intended to use when all elements in the data array are being used.
     * 
     * @param pts an array of numeric arrays containing the data points for
     * each variable.
     * @param maxNumPrefPts the maximum number of preferred points to return.
     * @return a sorted array of preference points.
     * @throws Exception if an error occurs.
     */
    public static int[] getPrefVecOrdPoints(double[][] pts, int maxNumPrefPts) throws Exception
    {
        return getPrefVecOrdPoints(pts, pts.length, maxNumPrefPts);
    }
    
    /** 
     * Removes points using a vector ordering algorithm.  This method is 
     * intended to use when only some elements in the data array are being 
     * used.
     * 
     * @param pts an array of numeric arrays containing the data points for
     * each variable.
     * @param numUsedPts the number of points in the data array to use.
     * @param maxNumPrefPts the maximum number of preferred points to return.
     * @return a sorted array of preference points.
     * @throws Exception if an error occurs.
     */
    public static int[] getPrefVecOrdPoints(double[][] pts, int numUsedPts, int maxNumPrefPts) 
        throws Exception
    {
        // By default every point at a variable's minimum or maximum is set aside before ordering.
        return getPrefVecOrdPoints(pts, numUsedPts, maxNumPrefPts, true);
    }
    
    /** 
     * Removes points using a vector ordering algorithm.  Preferred points
     * are those with more extreme values in the data set.  This method is 
     * intended to use when all elements in the data array are being used.  A
     * Boolean value indicates whether all points with the minimum or maximum
     * value of a variable should be included in the preferred points.
     * 
     * @param pts an array of numeric arrays containing the data points for
     * each variable.
     * @param maxNumPrefPts the maximum number of preferred points to return.
     * @param minMaxByValue if true then all points with the minimum or 
     * maximum value of a variable will be included in the preferred points.
     * @return a sorted array of preference points.
     * @throws Exception if an error occurs.
     */
    public static int[] getPrefVecOrdPoints(double[][] pts, int maxNumPrefPts, 
            boolean minMaxByValue) throws Exception
    {
        return getPrefVecOrdPoints(pts, pts.length, maxNumPrefPts, minMaxByValue);
    }

    /** 
     * Removes points using a vector ordering algorithm.  Preferred points
     * are those with more extreme values in the data set.
     * 
     * @param pts an array of numeric arrays containing the data points for
     * each variable.
     * @param numUsedPts the number of points in the data array to use.
     * @param maxNumPrefPts the maximum number of preferred points to return.
     * @param minMaxByValue if true then all points with the minimum or 
     * maximum value of a variable will be included in the preferred points.
     * @return a sorted array of preference points.
     * @throws Exception if an error occurs.
     */
    public static int[] getPrefVecOrdPoints(double[][] pts, int numUsedPts, 
            int maxNumPrefPts, boolean minMaxByValue) throws Exception
    {
        // Error check.
        if(numUsedPts < 1 || numUsedPts > pts.length)
            return null;
        
        int numSigs = 0;        // The number of signals being used.
        // numUsedPts >= 1 guarantees pts[0] exists. Its length sets the signal count for all rows.
        if((numSigs=pts[0].length) < 1)
            return null;
        
        if(maxNumPrefPts < 1)
            return null;
        
        // Return all used points if they do not exceed the maximum number
        // of preferred points.
        int[] prefIndices = null;
        // No thinning needed. The indices 0..numUsedPts-1 are returned in order.
        if(maxNumPrefPts >= numUsedPts)
        {
            prefIndices = new int[numUsedPts];
            for(int i=0; i<numUsedPts; i++)
                prefIndices[i] = i;
            return prefIndices;
        }
        
        // Find the minimum and maximum points for each variable.
        int[] prefMinMaxIndices = UserToolkit.getPrefMinMaxPoints(pts, numUsedPts);
        // A null from the toolkit counts as no min/max points.
        int numPrefMinMaxPts = (prefMinMaxIndices == null ? 0 : prefMinMaxIndices.length);
        
        // The min/max points alone fill the quota, so they are ranked by distance instead.
        if(maxNumPrefPts <= numPrefMinMaxPts)
        {
            // The number of selected min/max points of the variables is 
            // greater than or equal to the desired number of preferred 
            // points.  Thus return a subset of the selected minimum and
            // maximum values using a Euclidean vector ordering algorithm.
            double[][] prefMinMaxPts = new double[numPrefMinMaxPts][numSigs];
            for(int i=0; i<numPrefMinMaxPts; i++)
                System.arraycopy(pts[prefMinMaxIndices[i]], 0, prefMinMaxPts[i], 0, numSigs);
        
            // Perform a vector ordering on just the preferred points.
            int[] vecOrdIndices = VecOrdering.getEuclidVecOrdPoints(prefMinMaxPts, maxNumPrefPts);
            int numVecOrdPts = (vecOrdIndices == null ? 0 : vecOrdIndices.length);
            prefIndices = new int[numVecOrdPts];
            for(int i=0; i<numVecOrdPts; i++)
                prefIndices[i] = prefMinMaxIndices[vecOrdIndices[i]];
            Arrays.sort(prefIndices);
            return prefIndices;
        }
        else
        {
            // Extract the range of remaining data.
            int maxNumRemPrefPts = maxNumPrefPts - numPrefMinMaxPts;
            // With minMaxByValue, every point at an extreme value is left out of the remaining
            // set, yet the quota still counts only the preferred min/max points.
            int[] minMaxIndices = (minMaxByValue ? UserToolkit.getMinMaxPoints(pts, numUsedPts) : prefMinMaxIndices);
            int numMinMaxPts = (minMaxIndices == null ? 0 : minMaxIndices.length);
            // This relies on minMaxIndices holding distinct indices below numUsedPts, or remIdx
            // runs past remPts.
            int numRemPts = numUsedPts - numMinMaxPts;
            double[][] remPts = new double[numRemPts][numSigs];
            int[] remIndices = new int[numRemPts];
            int remIdx = 0;
            for(int i=0; i<numUsedPts; i++)
            {
                // A linear lookup per point costs numUsedPts times numMinMaxPts steps.
                if(UserToolkit.indexOf(minMaxIndices, i) == -1)
                {
                    System.arraycopy(pts[i], 0, remPts[remIdx], 0, numSigs);
                    remIndices[remIdx] = i;
                    remIdx++;
                }
            }
            
            // Perform a vector ordering on the remaining preferred points
            // if the number of remaining points is greater than the maximum
            // number of remaining desired points.
            int[] prefVecOrdIndices = null;
            int numPrefVecOrdPts = 0;
            if(maxNumRemPrefPts >= numRemPts)
            {
                prefVecOrdIndices = new int[numRemPts];
                System.arraycopy(remIndices, 0, prefVecOrdIndices, 0, numRemPts);
                numPrefVecOrdPts = numRemPts;
            }
            else
            {
                int[] vecOrdIndices = VecOrdering.getEuclidVecOrdPoints(remPts, maxNumRemPrefPts);
                int numVecOrdPts = (vecOrdIndices == null ? 0 : vecOrdIndices.length);
                prefVecOrdIndices = new int[numVecOrdPts];
                for(int i=0; i<numVecOrdPts; i++)
                    prefVecOrdIndices[i] = remIndices[vecOrdIndices[i]];
                numPrefVecOrdPts = numVecOrdPts;
            }
            
            // Copy both the preferred min/max points and vector ordering 
            // points into the array of preferred indices.
            prefIndices = new int[numPrefVecOrdPts + numPrefMinMaxPts];
            System.arraycopy(prefVecOrdIndices, 0, prefIndices, 0, numPrefVecOrdPts);
            for(int i=0, prefIdx=numPrefVecOrdPts; i<numPrefMinMaxPts; i++, prefIdx++)
                prefIndices[prefIdx] = prefMinMaxIndices[i];
        
            // Sort the preferred indices.
            Arrays.sort(prefIndices);
            return prefIndices;
        }
    }
    
    /** 
     * Removes points using a Euclidean vector ordering algorithm.  
     * Preferred points are spaced by their Euclidean distance from the
     * origin point.
     * 
     * @param data a three-dimensional array of byte arrays containing the 
     * data points for each variable.
     * @param maxNumPrefPts the maximum number of preferred points to return.
     * @return a sorted array of preference points.
     * @throws Exception if an error occurs.
     */
    public static int[] getPrefVecOrdPoints(byte[][][] data, int maxNumPrefPts) throws Exception
    {
        // All rows of data are used.
        return getPrefVecOrdPoints(data, data.length, maxNumPrefPts);
    }
    
    /** 
     * Removes points using a Euclidean vector ordering algorithm.  
     * Preferred points are spaced by their Euclidean distance from the
     * origin point.
     * 
     * @param data a three-dimensional array of byte arrays containing the 
     * data points for each variable.
     * @param numUsedPts the number of points in the data array to use.
     * @param maxNumPrefPts the maximum number of preferred points to return.
     * @return a sorted array of preference points.
     * @throws Exception if an error occurs.
     */
    public static int[] getPrefVecOrdPoints(byte[][][] data, int numUsedPts, int maxNumPrefPts) 
        throws Exception
    {
        // Convert the input byte array into the normalized double array.
        double[][] pts = VecOrdering.getNormPoints(data, numUsedPts);
        
        // Get the preferred indices of the normalized double array.
        return getPrefVecOrdPoints(pts, numUsedPts, maxNumPrefPts);
    }    
    
    /** 
     * Removes points using a Euclidean vector ordering algorithm.  
     * Preferred points are spaced by their Euclidean distance from the
     * origin point.
     * 
     * @param points an array of numeric arrays containing the data points for
     * each variable.
     * @param maxNumPrefPts the maximum number of preferred points to return.
     * @return an array of preference point indices.
     * @throws Exception if an error occurs.
     */
    public static int[] getEuclidVecOrdPoints(double[][] points, int maxNumPrefPts) throws Exception
    {
        return getEuclidVecOrdPoints(points, points.length, maxNumPrefPts); 
    }
    
    /** 
     * Removes points using a Euclidean vector ordering algorithm.  
     * Preferred points are spaced by their Euclidean distance from the
     * origin point.
     * 
     * @param pts an array of numeric arrays containing the data points for
     * each variable.
     * @param numUsedPts the number of points in the data array to use.
     * @param maxNumPrefPts the maximum number of preferred points to return.
     * @return an array of preference point indices.
     * @throws Exception if an error occurs.
     */
    public static int[] getEuclidVecOrdPoints(double[][] pts, int numUsedPts, int maxNumPrefPts) 
        throws Exception
    {
        // Error check.
        if(numUsedPts < 1 || numUsedPts > pts.length)
            return null;
        
        int numSigs = 0;        // The number of signals being used.
        if((numSigs=pts[0].length) < 1)
            return null;
        
        if(maxNumPrefPts < 1)
            return null;
        
        // Initialize the origin.
        double[] origin = new double[numSigs];
        for(int i=0; i<numSigs; i++)
            origin[i] = 0.0;        // The lower end of the variable range.
        
        // Compute the Euclidean distances from the origin.
        DoubleKeyIntVal[] dists = new DoubleKeyIntVal[numUsedPts];
        for(int i=0; i<numUsedPts; i++)
            dists[i] = new DoubleKeyIntVal(UserToolkit.dist(pts[i], origin), i);
            
        // Perform a vector ordering using the computed distances,
        return VecOrdering.getVecOrdPoints(dists, maxNumPrefPts);
    }   
    
    /**
     * Return a double array of normalized points from a byte array.
     * 
     * @param byteArray the byte array to be converted.
     * @param numUsedPts the number of points used in the byte array.
     * @return a double array of the normalized points from a byte array.
     * @throws Exception if an error occurs.
     */
    public static double[][] getNormPoints(byte[][][] byteArray, int numUsedPts) throws Exception
    {
        // Points are read from the start of byteArray.
        return getNormPoints(byteArray, 0, numUsedPts);
    }
    
    /**
     * Return a double array of normalized points from a byte array.
     * 
     * @param byteArray the byte array to be converted.
     * @param start the first point used in the byte array.
     * @param numUsedPts the number of points used in the byte array.
     * @return a double array of the normalized points from a byte array.
     * @throws Exception if an error occurs.
     */
    public static double[][] getNormPoints(byte[][][] byteArray, int start, int numUsedPts) throws Exception
    {
        // Error check.
        if(numUsedPts < 1 || numUsedPts > byteArray.length)
            return null;
        
        int numSigs = 0;        // The number of signals being used.
        // The signal count comes from byteArray[0] whatever start is. start + numUsedPts must not
        // exceed byteArray.length.
        if((numSigs=byteArray[0].length) < 1)
            return null;
        
        // Get the maximum number of variables in each element of the byte array.
        int[] numVars = new int[numSigs];
        // numVars[j] is the longest payload of signal j over the used points. Shorter payloads
        // then map to smaller norms.
        for(int i=start; i<start + numUsedPts; i++)
        {
            for(int j=0; j<numSigs; j++)
                numVars[j] = (numVars[j] > byteArray[i][j].length ? numVars[j] : byteArray[i][j].length);
        }
        
        // Compute the magnitude of the vector defined in the byte array.
        double[][] normVals = new double[numUsedPts][numSigs];
        for(int i=start; i<start + numUsedPts; i++)
        {
            for(int j=0; j<numSigs; j++)
                normVals[i-start][j] = VecOrdering.getByteArrayNorm(byteArray[i][j], numVars[j]);
        }
        return normVals;
    }
    
    /** 
     * The method that actually performs a vector ordering on a set of 
     * DoubleKeyIntVal objects given a desired number of points.
     *
     * @param distsIn input array of distances.
     * @param maxNumPrefPts maximum number of preferred points to locate.
     * @return the indices of valid data points in the input array.  This list is not sorted.
     */
    private static int[] getVecOrdPoints(DoubleKeyIntVal[] distsIn, int maxNumPrefPts)
    {
        // Sort the received data.
        DoubleKeyIntVal[] dists = distsIn.clone();
        // Sorting a clone leaves the caller's array untouched. Arrays.sort on objects is stable,
        // so equal distances keep index order.
        Arrays.sort(dists);
        
        // Begin the search for unique preferred points.
        int[] vecOrdIndices;
        // A single point is the one closest to the origin.
        if (maxNumPrefPts == 1)
        {
            vecOrdIndices = new int[1];
            vecOrdIndices[0] = dists[0].getVal();
        }
        else if(maxNumPrefPts < dists.length)
        {   
            // Sized for the worst case, where one pass selects every point.
            vecOrdIndices = new int[dists.length];
            
            // Initialize the binary search starting points.
            double delta_low = 1.0;
            double delta_high = 0.0;
            // delta is a fraction of the distance range. It starts at an even spacing,
            // 1/maxNumPrefPts. delta_low tracks a step that gave too few points and delta_high one
            // that gave too many.
            double delta = 1.0 / maxNumPrefPts;
            
            // Start a binary search algorithm to find the delta for the desired
            // number of preferred points.
            int numVecOrdPts;
            // If all distances are equal, rng is 0 and every point passes the test. The search
            // then shrinks delta below the floor, and thinning cuts the count.
            double rng = (dists[dists.length-1].getKey() - dists[0].getKey());
            do 
            {   
                vecOrdIndices[0] = dists[0].getVal();
                numVecOrdPts = 1;
                double lastDist = dists[0].getKey();
                
                // Look for unique points.
                for (int i = 1; i < dists.length; i++)
                {
                    // Greedy from the closest point: a point is taken only if it lies at least
                    // delta*rng beyond the last one taken.
                    if ((dists[i].getKey() - lastDist) >= (delta * rng))
                    {
                        vecOrdIndices[numVecOrdPts] = dists[i].getVal();
                        numVecOrdPts++;
                        lastDist = dists[i].getKey();
                    }
                }
                
                // Check the number of unique points found.
                if (numVecOrdPts < maxNumPrefPts)
                    delta_low = delta;
                else if (numVecOrdPts > maxNumPrefPts)
                    delta_high = delta;
                
                // Bisect between the step giving too few points and the step giving too many.
                delta = 0.5 * (delta_low + delta_high);
                // The step has reached the floor, so the count will not drop further. An excess is
                // thinned below.
                if (delta < MIN_DELTA_VEC_ORD)
                    break;
                
                // The bounds have met without an exact count. Too few falls back to delta_high,
                // the last step known to give too many (0.0 if none), so the next pass ends in
                // thinning to the quota.
                if(Math.abs(delta_low - delta_high) < MIN_DELTA_VEC_ORD)
                {
                    if(numVecOrdPts > maxNumPrefPts)
                        break;
                    else if(numVecOrdPts < maxNumPrefPts)
                        delta = delta_high;
                }
            } while (numVecOrdPts > maxNumPrefPts || numVecOrdPts < maxNumPrefPts);
            
            // Thin out the selected points if more than the desired number
            // were found.
            if (numVecOrdPts > maxNumPrefPts)
            {
                // Keep every nth element.
                int ndata = 0;      // Number of values that have been kept.
                // Takes evenly spaced picks from the selection. Example: 7 found with quota 3
                // gives fact 2.333 and keeps selection positions 0, 2 and 4.
                double fact = (double)numVecOrdPts/(double)maxNumPrefPts;
                double sumFact = 0.0;
                int[] tmpVecOrdIndices = new int[maxNumPrefPts];
                for (int i = 0; i < maxNumPrefPts; i++)
                {
                    // Skip an index that was already examined.
                    int dataIndx = (int)Math.floor(sumFact);
                    if (dataIndx >= ndata)
                    {
                        tmpVecOrdIndices[i] = vecOrdIndices[dataIndx];
                        ndata++;
                    }
                    sumFact += fact;
                }
                
                // Trim the result to the number of kept points.
                if (ndata == maxNumPrefPts)
                {
                    vecOrdIndices = tmpVecOrdIndices;
                    return vecOrdIndices;
                }
                else
                {
                    vecOrdIndices = new int[ndata];
                    System.arraycopy(tmpVecOrdIndices, 0, vecOrdIndices, 0, ndata);
                    return vecOrdIndices;
                }
            }
            else
            {
                // No more than the desired number of unique points were found
                // so just use them all.  The number of points can be any size
                // now, so allocate an array with the exact size.
                int[] tmpVecOrdIndices = new int[numVecOrdPts];
                System.arraycopy(vecOrdIndices, 0, tmpVecOrdIndices, 0, numVecOrdPts);
                vecOrdIndices = tmpVecOrdIndices;
                return vecOrdIndices;
            }
        }
        else
        {
            // The number of input points does not exceed the desired
            // number of preferred points.
            vecOrdIndices = new int[dists.length];
            for(int i=0; i<dists.length; i++)
                vecOrdIndices[i] = dists[i].getVal();        
        }
        return vecOrdIndices;
    }
   
    /**
     * Convert a byte array payload to a normalized numerical vector magnitude.
     * Note that the payload must be converted to a normalized value using the 
     * number of variables in the payload and not the number of bytes in the
     * payload. 
     * 
     * @param b payload byte array.
     * @param numVar the number of variables in the data vector.
     * @return a normalized numerical vector magnitude.
     */
    private static double getByteArrayNorm(byte[] b, int numVar)
    {
        // Each byte is scaled by 128, the magnitude of Byte.MIN_VALUE, so each term lies in [0,
        // 1]. Example: {64, -128} with numVar 2 gives sqrt(0.25 + 1) / 2 = 0.559. If every payload
        // of a signal is empty, numVar is 0 and the result is 0/0, which is NaN.
        double simVal = 0.0;   // Return value
        int comLen;        // Length of comparision
        
        // Find the length of the comparison.
        comLen = (b.length > numVar ? numVar : b.length);
        
        // Sum the squared normalized values of the byte array.
        for (int i = 0; i < comLen; i++)
            simVal += Math.pow(Math.abs((double)b[i])/Math.abs((double)Byte.MIN_VALUE), 2.0);

        // Take the square root of the sum to from the Euclidean norm
        simVal = Math.pow(simVal, 0.5);
        
        // Normalize the value using the number of elements in the input data.
        simVal /= (double)numVar;
        return simVal;
    }
    
    /**
     * Data structure to hold a double key along with an integer 
     * value. This data structure is used by the vector ordering
     * algorithm. 
     * 
     */
    private static class DoubleKeyIntVal implements Comparable<DoubleKeyIntVal> 
    {
        /** 
         * The value the supplementary value represents.. 
         */ 
        double key;
        
        /** 
         * Supplementary information for the key value. 
         */ 
        int val;
        
        /** 
         * Create an empty DoubleKeyIntVal object.
         */
        public DoubleKeyIntVal() 
        {
            // Intentionally blank
        }

        /**
         * Create a DoubleKeyIntVal object.
         * @param keyIn key to initialize the object with.
         * @param valIn value to initialize the object with.
         */
        public DoubleKeyIntVal(double keyIn, int valIn) 
        {
            key = keyIn;
            val = valIn;
        }

        /**
         * Set key for this object.
         * @param keyIn key to set this object's key to.
         */
        public void setKey(double keyIn) 
        {
            key = keyIn;
        }

        /**
         * Retrieve the key of this object.
         * @return this object's key.
         */
        public double getKey() 
        {
            return key;
        }

        /**
         * Set value for this object.
         * @param valIn value to initialize the object with.
         */
        public void setVal(int valIn) 
        {
            val = valIn;
        }

        /**
         * Retrieve the value of this object.
         * @return this objects value
         */
        public int getVal() 
        {
            return val;
        }

        /**
         * This method compare this object to another.
         * @param obj the object to compare against.
         * @return -1, 0, 1 for a < b, a == b, or a > b   
         */
        public int compareTo(DoubleKeyIntVal obj) 
        {
            double key1 = getKey();
            double key2 = obj.getKey();
            // Orders by key only. A NaN key compares equal to any other key.
            return (key1 < key2 ? -1 : (key1 > key2 ? 1 : 0));
        }
    }
}
