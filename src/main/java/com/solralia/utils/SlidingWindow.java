package com.solralia.utils;

import com.solralia.core.util;

/**
 * Implements basic sliding window sequential filter to sequence of points or
 * sequence of samples from multivariate data.
 *
 */
public class SlidingWindow {
    public final static int DEFAULT_WINDOWSIZE = 5;
    /**
     * Rows are observations and columns are variables.
     */
    protected double[][] data;
       protected int center = 0;
       protected int windowsize;

    public SlidingWindow(double[] x) {
        this(x, DEFAULT_WINDOWSIZE);
    }
    public SlidingWindow(double[][] x) {
        this(x, DEFAULT_WINDOWSIZE);
    }

    /**
     *
     * @param x 1D series of points
     * @param windowsize
     */
    public SlidingWindow(double[] x, int windowsize) {
        // Each point becomes a one-column row, so n points give an n×1 matrix.
        double[][] y = new double[x.length][1];
        for (int i=0; i<x.length; i++) {
            y[i][0] = x[i];
        }
        data = y;
        this.windowsize = windowsize;
    }

    /**
     *
     * @param x sample data matrix
     * @param windowsize
     */
    public SlidingWindow(double[][] x, int windowsize) {
        // The array is kept by reference, so the caller's later changes show through.
        data = x;
        this.windowsize = windowsize;
    }

    public double[][] getData() {
        return util.copy(data);
    }

    public int getCenter() {
        return center;
    }

    public double[] getData(int i) {
        return util.getrow(data, i);
    }

    /**
     * maintains a clean window by moving center 1 row/point
     * @return
     */
   public double[][] getExclusiveWindow() {
       // The center is not bounded. Past the last row, every index clamps to the edge.
       double[][] x = getExclusiveWindow(center);
       center++;
       return x;
   }

    public double[][] getExclusiveWindow(int centerIndex) {
        // Integer division runs before rounding. Window size 5 gives offset 2, and size 4 also
        // gives 2.
        int offset = Math.round(windowsize / 2);

        int mini = centerIndex - offset;
        int maxi = centerIndex + offset;
        int[] rowi = util.range(mini, maxi);
        for (int i=0; i<rowi.length; i++) {
            // Only the first occurrence of the center index is removed.
            if (rowi[i] == centerIndex) {
                rowi = util.del(rowi, i);
                break;
            }

        }
        for (int i=0; i<rowi.length; i++) {
            // Clamps to the nearest edge row. When the center itself is that edge row, it uses the
            // row next to it instead, so the center is never included.
            if ( rowi[i] < 0 & centerIndex != 0 )
                 rowi[i] = 0;
            else if ( rowi[i] < 0)
                 rowi[i] = 1;
            else if ( rowi[i] > data.length-1 & centerIndex != data.length - 1)
                rowi[i] = data.length - 1;
            else if ( rowi[i] > data.length-1)
                rowi[i] = data.length - 2;
        }
        // Clamping can map several indices onto the same row.
        rowi = util.delrep(rowi);
        return util.getrow(data, rowi);
    }

    public int getNumberOfObservations() {
        return data.length;
    }

    public int getNumberOfVariables() {
        // Requires at least one row.
        return data[0].length;
    }

    public int getWindowSize() {
        return windowsize;
    }

    /**
     * maintains a clean window by moving center 1 row/point
     * @return
     */

    public double[][] getWindow() {
        double[][] x = getWindow(center);
        center++;
        return x;
    }

    public double[][] getWindow(int centerIndex) {
        // same number of rows on each side of the center; out-of-range rows are clamped to the edges
        int offset = Math.round((windowsize-1) / 2);

        int mini = centerIndex - offset;
        int maxi = centerIndex + offset;
        int[] rowi = util.range(mini, maxi);

        for (int i=0; i<rowi.length; i++) {
            if ( rowi[i] < 0)
                rowi[i] = 0;
            else if ( rowi[i] > data.length-1)
                rowi[i] = data.length - 1;
        }
        return util.getrow(data, rowi);
    }

    /**
     * Resets center of window to starting value of 0
     */
    public void reset() {
         center = 0;
    }

    public void setCenter(int newcenter) {
        center = newcenter;
    }

    public void setWindowSize(int windowsize) {
        this.windowsize = windowsize;
        // Changing the size restarts the traversal from row 0.
        reset();
    }

    @Override
    public String toString() {
        return "com.solralia.utils.SlidingWindow: " + data.length + " obs | " + data[0].length + " vars | window size = " + windowsize;
    }
}
