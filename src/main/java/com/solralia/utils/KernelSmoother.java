package com.solralia.utils;

import com.solralia.core.GaussianKernel;
import com.solralia.core.util;

/**
 * Gaussian-kernel smoother over a sliding window of standardized data. The mean and std taken at
 * construction scale the input and unscale the output. The score is cached, and changing bandwidth
 * or window size resets it.
 */
public class KernelSmoother {

    /**
     * Sentinel for "not computed"; a real score of exactly -1 would be recomputed on every call.
     */
    protected static final double DEFAULT_SCORE = -1;

    public static final double DEFAULT_BANDWIDTH = 2;
    public static final int DEFAULT_WINDOWSIZE = 10;

    protected boolean display = true;
    protected double score = DEFAULT_SCORE;
    protected double bandwidth;
    protected double[] mean;
    protected double[] std;
    protected SlidingWindow window;
    protected int windowsize;

    public KernelSmoother() { }

    /**
     * A single series is treated as one variable.
     */
    public KernelSmoother(double[] x) {
            this(x, DEFAULT_BANDWIDTH, DEFAULT_WINDOWSIZE);
    }

    public KernelSmoother(double[][] x) {
            this(x, DEFAULT_BANDWIDTH, DEFAULT_WINDOWSIZE);
    }

    public KernelSmoother(double[] x, double bandwidth, int windowsize) {
            this.bandwidth = bandwidth;
            this.windowsize = windowsize;
            this.mean = new double[1];
            this.std = new double[1];
            this.mean[0] = util.mean(x);
            this.std[0] = util.std(x);
            // Data is standardized before windowing, so bandwidth is in standard-deviation units.
            this.window = new SlidingWindow(util.scale(x, mean[0], std[0]), windowsize);
    }

    public KernelSmoother(double[][] x, double bandwidth, int windowsize) {
            this.bandwidth = bandwidth;
            this.windowsize = windowsize;
            this.mean = util.mean(x);
            this.std = util.std(x);
            this.window = new SlidingWindow(util.scale(x, mean, std), windowsize);
    }

    public double[] getMean() {
            return this.mean;
    }

    public void setMean(double[] d) {
            this.mean = d;
    }

    public boolean isDisplay() {
            return display;
    }

    public double getScore() {
            return this.score;
    }

    public void setScore(double d) {
            this.score = d;
    }

    public double[] getStd() {
            return this.std;
    }

    public void setStd(double[] d) {
            this.std = d;
    }

    public SlidingWindow getWindow() {
            return this.window;
    }

    public void setWindow(SlidingWindow w) {
            this.window = w;
    }

    public double getBandwidth() {
            return this.bandwidth;
    }

    public double[][] getData() {
            return this.window.getData();
    }

    public int getNumberOfObservations() {
            return this.window.getNumberOfObservations();
    }

    public int getNumberOfVariables() {
            return this.window.getNumberOfVariables();
    }

    /**
     * Scores the smoothing process. 
     * A high score means a better smoothing, 1.0 being the highest possible score. 
     * It is calculated based on the variance of the smoothed data compared to the
     * variance of the original data (1/3 of the score), the correlation of the residuals 
     * (if there is more than one variable, else an other 1/3 is given to the score), 
     * and the autocorrelation of the residuals (1/3 of the score).
     * @return A score between 0 and 1.
     */
    public double getScore2() {
        // getScore returns the cache as is; this method fills it on demand.
        if (this.score == DEFAULT_SCORE) {
            double[][] x = getData();
            double[][] xs = getSmoothedData();
            this.score =  scoreSmoothing(x, util.scale(xs, this.mean, this.std));
        }
        return this.score;            
    }

    /**
     * For each observation, a weighted average of the nearby observations is made. The weights 
     * are determined by applying a Gaussian kernel, whose bandwidth is specified in the bandwidth
     * property. A high bandwidth will result in a higher weight given to 
     * observations from far away, thus generating a more uniform smoothing.
     * @return An array with the same length as the input that holds the smoothed data.
     */
    public double[][] getSmoothedData() {
        int nobs = getNumberOfObservations();
        int nvar = getNumberOfVariables();

        double[][] xs = new double[nobs][nvar];
        GaussianKernel kernel;
        double[] w;

        for (int i = 0; i < nobs; i++) {
                kernel = new GaussianKernel(this.window.getWindow(), this.bandwidth);
                w = kernel.getWeights(this.window.getData(i));
                xs[i] = weightedAverage(kernel.getData(), w);
        } 

        // Side effect: refreshes the cached score.
        this.score = scoreSmoothing(getData(), xs);
        // Unscaled so results come back in input units.
        xs = util.unscale(xs, this.mean, this.std);
        for (int i = 0; i < xs.length; i++) {
            for (int j = 0; j < xs[0].length; j++) {
                // Non-finite values fall back to their column mean.
                if (Double.isNaN(xs[i][j]) | Double.isInfinite(xs[i][j])) {
                        xs[i][j] = this.mean[j];
                }
            }
        }

        return xs;
    }

    public int getWindowSize() {
            return window.getWindowSize();
    }

    /**
     * To determine which combination of parameters (bandwidth and windowsize) will yield 
     * the best smoothing score, this method will try all possible combinations,
     * and keep which combination yields the highest score.
     * @param bandwidths Specifies the bandwidth of the kernel
     * @param windowsizes Specifies how many observations to use when predicting an observation
     */
    public void optimize(double[] bandwidths, int[] windowsizes) {
            boolean wasDisplay = this.display;
            // display is switched off for the search and restored at the end.
            this.display = false;

            // par is indexed as row 0 for bandwidths and row 1 for window sizes, with one column
            // per combination.
            double[][] par = util.comb(bandwidths, util.int2double(windowsizes));
            double bestbandwidth = this.bandwidth;
            double bestwindowsize = this.windowsize;

            // The current settings are the starting best, so they stay unless a candidate scores
            // strictly higher; on a tie the earlier combination wins.
            double bestscore = getScore2();
            double testscore = 0;

            for (int i=0; i<par[0].length; i++) {
                    setBandwidth(par[0][i]);
                    setWindowSize((int)par[1][i]);
                    testscore = getScore2();
                    if (testscore > bestscore) {
                            bestbandwidth = par[0][i];
                            bestwindowsize = par[1][i];
                            bestscore = testscore;
                    }
            }

            setBandwidth(bestbandwidth);
            setWindowSize((int)bestwindowsize);
            // Caches the winning score without recomputing it.
            this.score = bestscore;
            this.display = wasDisplay;
    }

    /**
     * Try in a iterative way each of the proposed bandwidth and keep the bandwidth,
     * that yield the highest smoothing score.
     * @param bandwidths
     */
    public void optimizeBandwidth(double[] bandwidths) {
            int[] windowsizes = new int[1];
            windowsizes[0] = this.windowsize;
            optimize(bandwidths, windowsizes);
    }

    /**
     * Try in a iterative way each of the proposed windowsize and keep the windowsize,
     * that yield the highest smoothing score.
     * @param windowsizes
     */
    public void optimizeWindowSize(int[] windowsizes) {
            double[] bandwidths = new double[1];
            bandwidths[0] = this.bandwidth;
            optimize(bandwidths, windowsizes);
    }

    /**
     * Changes the bandwith, the width of the kernel function.
     * @param bandwidth
     */
    public void setBandwidth(double bandwidth) {		
            this.score = DEFAULT_SCORE;
            this.bandwidth = bandwidth;
    }

    public void setDisplay(boolean v) {
            this.display = v;
    }

    /**
     * Changes the windowsize, i.e., how many observations to use for each prediction
     * @param windowsize
     */
    public void setWindowSize(int windowsize) {		
            // The window is resized too, not just the stored size.
            this.score = DEFAULT_SCORE;
            this.window.setWindowSize(windowsize);
            this.windowsize = windowsize;
    }

    @Override
    public String toString() {
         return "com.solralia.utils.KernelSmoother: " +
                         getNumberOfObservations() + " obs | " +
                         getNumberOfVariables() + " vars | " +
                         "bandwidth = " + getBandwidth() + " | " +
                         "window size = " + getWindowSize();
    }

    /**
     * The score is the mean of three parts, each at most 1: one minus the mean variance ratio of
     * smoothed to raw data, the residual correlation part and the residual autocorrelation part.
     */
    private double scoreSmoothing(double[][] x, double[][] xs) {
            double s = 0;
            int nv = x[0].length;

            // Variance ratio
            double[] v = util.var(x);
            double[] vs = util.var(xs);
            s = 1 - util.mean(util.divide(vs, v));

            // Correlation of the residuals
            double[][] r = util.subtract(x, xs);
            if (nv > 1) {
                    double[][] c = util.corrcoef(r);
                    int n = util.ctabv(c, 0.3);
                    // (n - nv)/(nv*nv - nv) is the share of off-diagonal entries over 0.3, taking
                    // n to include the nv diagonal ones. With nv = 3 and n = 5 this gives 1 - 2/6
                    // ≈ 0.667.
                    s += 1 - (((double)(n-nv))/((double)(nv*nv-nv)));
            } else {
                    // With one variable there is no cross-correlation, so this part scores the
                    // full 1.
                    s += 1;
            }

            // Autocorrelation of the residuals
            s += 1 - util.mean(util.max(util.autocorr(r)));

            // For parts 0.4, 1 and 0.7 the score is 2.1/3 = 0.7.
            return s/3;		 
    }

    /**
     * Weights are not normalized here; the result is an average only if w sums to 1, and w needs
     * at least x.length entries.
     */
    private double[] weightedAverage(double[][] x, double[] w) {
            double[] a = util.zeros(x[0].length);
            for (int i = 0; i < x.length; i++) {
                    for (int j = 0; j < x[0].length; j++) {
                            a[j] += x[i][j] * w[i];
                    }
            }
            return a;
    }
}
