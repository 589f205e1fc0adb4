/*
 * Builds and applies X-bar and R control limits from fixed-size subgroups of values. Training
 * calls resetLimits, feeds values through updateLimit, then calls updateFinished to turn the
 * collected subgroup means and ranges into centre, upper and lower limits. Detection calls
 * detectMean or detectRange once per value and classifies each completed subgroup against those
 * limits. Training and detection share numPointsProcessed and tmpDStat, so reset should be called
 * between the phases; otherwise a partial training subgroup is merged into the first detection
 * subgroup.
 */
package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.DataStatistic;
import com.solralia.core.MState;
import com.solralia.core.Namable;

public class SPC {
    /**
     * Row i holds the factors for a subgroup size of i+2; column 0 is that size, and getA2, getD3
     * and getD4 read columns 1, 2 and 3.
     */
    private static final double [][] THREE_SIGMA_TABLE
            = new double [][] {  {2.0,   1.88,   0,       3.27},
                            {3.0,   1.02,   0,       2.57},
                            {4.0,   0.73,   0,       2.28},
                            {5.0,   0.58,   0,       2.11},
                            {6.0,   0.48,   0,       2.00},
                            {7.0,   0.42,   0.08,    1.92},
                            {8.0,   0.37,   0.14,    1.86},
                            {9.0,   0.34,   0.18,    1.82},
                            {10.0,  0.31,   0.22,    1.78},
                            {11.0,  0.29,   0.26,    1.74},
                            {12.0,  0.27,   0.28,    1.72},
                            {13.0,  0.25,   0.31,    1.69},
                            {14.0,  0.24,   0.33,    1.67},
                            {15.0,  0.22,   0.35,    1.65},
                            {16.0,  0.21,   0.36,    1.64},
                            {17.0,  0.20,   0.38,    1.62},
                            {18.0,  0.19,   0.39,    1.61},
                            {19.0,  0.19,   0.40,    1.60},
                            {20.0,  0.18,   0.41,    1.59},
                            {21.0,  0.17,   0.43,    1.58},
                            {22.0,  0.17,   0.43,    1.57},
                            {23.0,  0.16,   0.44,    1.56},
                            {24.0,  0.16,   0.45,    1.55},
                            {25.0,  0.15,   0.46,    1.54}
            };

    /**
     * Number of values per subgroup; limits only have table factors for sizes 2 to 25.
     */
    private int sampleSize = 10;
    /**
     * When true, the mean limits use the spread of every individual value instead of the A2
     * factor.
     */
    private boolean useNSigma = false;

    /**
     * Values in the current partial subgroup; it returns to 0 each time a subgroup completes.
     */
    private transient int numPointsProcessed = 0;
    /**
     * Collects every training value, including those of an unfinished last subgroup;
     * updateFinished uses it for the size check and the standard deviation.
     */
    private transient DataStatistic dStat = new DataStatistic(false);
    private transient DataStatistic tmpDStat = new DataStatistic(false);
    /**
     * rdStat collects one range per completed subgroup; mdStat collects one mean per completed
     * subgroup.
     */
    private transient DataStatistic rdStat = new DataStatistic(false);
    private transient DataStatistic mdStat = new DataStatistic(false);

    private double uclRange;
    private double lclRange;
    private double clRange;

    private double uclMean;
    private double lclMean;
    private double clMean;

    /**
     * Passed as the source of the exception updateFinished throws.
     */
    transient Namable identifiableParent;

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sz) {
        this.sampleSize = sz;
    }

    public boolean isUseNSigma() {
        return useNSigma;
    }

    public void setUseNSigma(boolean b) {
        this.useNSigma = b;
    }

    public double getClRange() {
        return clRange;
    }

    public void setClRange(double d) {
        this.clRange = d;
    }

    public double getUclRange() {
        return uclRange;
    }

    public void setUclRange(double d) {
        this.uclRange = d;
    }

    public double getLclRange() {
        return lclRange;
    }

    public void setLclRange(double d) {
        this.lclRange = d;
    }

    public double getClMean() {
        return clMean;
    }

    public void setClMean(double d) {
        this.clMean = d;
    }

    public double getUclMean() {
        return uclMean;
    }

    public void setUclMean(double d) {
        this.uclMean = d;
    }

    public double getLclMean() {
        return lclMean;
    }

    public void setLclMean(double d) {
        this.lclMean = d;
    }

    /**
     * Sizes outside 2..25 give NaN, which makes every derived limit NaN; a NaN limit fails every
     * comparison in detectMean and detectRange, so it never yields LOW or HIGH.
     */
    public double getA2(int sampleSize) {
        if (sampleSize < 2 | sampleSize > 25) {
            return Double.NaN;
        }

        return THREE_SIGMA_TABLE[sampleSize-2][1];
    }

    public double getD3(int sampleSize) {
        if (sampleSize < 2 | sampleSize > 25) {
            return Double.NaN;
        }

        return THREE_SIGMA_TABLE[sampleSize-2][2];
    }

    public double getD4(int sampleSize) {
        if (sampleSize < 2 | sampleSize > 25) {
            return Double.NaN;
        }

        return THREE_SIGMA_TABLE[sampleSize-2][3];
    }

    /**
     * Clears limits and training accumulators but leaves the partial subgroup in tmpDStat
     * untouched.
     */
    public void resetLimits() {
        uclRange = 0;
        lclRange = 0;
        clRange  = 0;

        uclMean = 0;
        lclMean = 0;
        clMean  = 0;

        rdStat.reset();
        mdStat.reset();
        dStat.reset();
    }

    /**
     * Discards the partial subgroup so the next value starts a new one.
     */
    public void reset() {
        numPointsProcessed = 0;
        tmpDStat.reset();
    }

    public void updateLimit(double val) {
        tmpDStat.addVal(val);
        dStat.addVal(val);

        numPointsProcessed++;

        // Only a completed subgroup adds to rdStat and mdStat, so with size 5, twelve values
        // contribute two subgroups and two leftover points.
        if (numPointsProcessed == sampleSize) {
            rdStat.addVal(tmpDStat.getRange());
            mdStat.addVal(tmpDStat.getMean());
            reset();
        }
    }

    /**
     * Throws when fewer values than one subgroup were collected; otherwise limits come from the
     * mean of the subgroup ranges and the mean of the subgroup means.
     */
    public void updateFinished() throws CalibrationDataException {
        if (dStat.getNumVals() < sampleSize) {
            throw new CalibrationDataException(identifiableParent,
                    "Need atleast " + sampleSize + " data points for computing control limits");
        }

        clRange = rdStat.getMean();
        // Size 5 with mean range 2.0 gives uclRange 2.0 × 2.11 = 4.22 and lclRange 0; with mean 10
        // the A2 branch gives mean limits 10 ± 0.58 × 2.0, i.e. 8.84 to 11.16.
        uclRange = clRange * getD4(sampleSize);
        lclRange = clRange * getD3(sampleSize);

        clMean = mdStat.getMean();
        if (useNSigma == false) {
            uclMean = clMean + getA2(sampleSize)*clRange;
            lclMean = clMean - getA2(sampleSize)*clRange;
        } else {
            // Three standard deviations of all training values, not of subgroup means.
            uclMean = clMean + 3*dStat.getStdDev();
            lclMean = clMean - 3*dStat.getStdDev();
        }
    }

    /**
     * Returns UNDECIDED until sampleSize values have arrived, then judges that subgroup's mean.
     */
    public MState.State detectMean(double val) {
        numPointsProcessed++;
        tmpDStat.addVal(val);

        if (numPointsProcessed == sampleSize) {
            double m = tmpDStat.getMean();
            reset();

            // A mean exactly on a limit counts as NORMAL.
            if (m < lclMean) {
                return MState.State.LOW;
            } else if (m > uclMean) {
                return MState.State.HIGH;
            } else {
                return MState.State.NORMAL;
            }
        } else {
            return MState.State.UNDECIDED;
        }
    }

    /**
     * Same subgrouping as detectMean but judges max minus min of the subgroup against the range
     * limits.
     */
    public MState.State detectRange(double val) {
        numPointsProcessed++;
        tmpDStat.addVal(val);

        if (numPointsProcessed == sampleSize) {
            double r = tmpDStat.getRange();
            reset();

            if (r < lclRange) {
                return MState.State.LOW;
            } else if (r > uclRange) {
                return MState.State.HIGH;
            } else {
                return MState.State.NORMAL;
            }
        } else {
            return MState.State.UNDECIDED;
        }
    }

    public void setIdentifiableParent(Namable p) {
        this.identifiableParent = p;
    }
}
