/*
 * Detects shifts in the mean of one numeric signal. Training runs two calibration passes over the
 * smoothed signal. After training, validation runs two sequential probability ratio tests on each
 * smoothed value, one for an upward shift of SDM and one for a downward shift. Pass 0 gathers the
 * count, mean, variance and range in dStat. Pass 1 builds a histogram of the same smoothed values
 * and sums their third to sixth central powers; finalizePDF then fits Gaussian-times-Edgeworth
 * models with 0 to 4 correction terms and keeps the term count with the smallest RMS error.
 * validatingStarted must run initValidationVars to cache the mean, SDM and log limits before
 * detect is used, and reset, run at each pass and mode change, clears the smoothing filter, both
 * BCP filters and the test state.
 */
package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataStatistic;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.PHMException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.ExpWeightedMovingAvg;
import plugin.tool.bcp.BCP;

/**
 * <p>Validation kernel that triggers a fault if a window of data points
 * disagree with the learned distribution of training data by a shift in the
 * mean beyond the specified value for the shift.  The decisions are made using
 * an SPRT with the Edgeworth expansion for the distribution of data points not
 * shifted by the SDM.</p>
 */
public  class ADAPTIVE_MEAN implements MultipassCalibration
{
    private static final String DESCRIPTION = "ADAPTIVE_MEAN validation kernel " +
                                              "triggers a fault if a window "+
                                              "of data points disagree with " +
                                              "the learned distribution of "+
                                              "training data by a shift in "+
                                              "the mean beyond the "+
                                              "specified value for the shift.";

    /**
     * Returned by getStateNames as this same list object rather than a copy, and shared by every
     * instance, so callers must treat it as read-only.
     */
    private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();
    /**
     * Filled once at class load with the three decided states detect can report, in LOW, NORMAL,
     * HIGH order.
     */
    static
    {
        // should match the strings for MState.State
        STATE_NAMES.add(MState.State.LOW.name());
        STATE_NAMES.add(MState.State.NORMAL.name());
        STATE_NAMES.add(MState.State.HIGH.name());
    }

    // epsilon used to determine if a tuning factor is 0.0 or not
    private static final double EPS = 1.0e-10;

    // highest allowable AUTO_ADAPT minimum number of data values
    public static final int MIN_NUM_ADAPT_PTS = 100000;

    // default minimum number of data values used for AUTO_ADAPT
    private static final int DEFAULT_MIN_NUM_ADAPT_PTS = 100000 / 10;

    // largest allowable distance magnitude factor; corresponds to dstat.sigma
    public static final double MAX_DIST_MAG_FACT = 1000.0;

    // default distance magnitude factor; corresponds to dstat.sigma
    private static final double DEFAULT_DIST_MAG_FACT = 10.0;

    // lower limit to be considered trained
    private static final double MIN_SIGMA_NOT_TRAINED = 0.0;

    // the minimum number of points needed to compute a
    // "running" average when filtering
    // minimum series length to average over
    public static final int MIN_SERIES_LEN = 1;

    // maximum series length to average over
    public static final int MAX_SERIES_LEN = 1000;

    // the minimum number of detector decisions used to estimate
    // the likelihood of different conditions
    public static final int MIN_WINDOW_SIZE = 1;

    // the maximum number of detector decisions used to estimate
    // the likelihood of different conditions
    public static final int MAX_WINDOW_SIZE = 1000;

    // constants used in computing Edgeworth expansion
    private static final double ONE_OVER_SQRT_TWO_PI =
        1.0/(Math.sqrt(Math.PI *2.0));

    /**
     * Mean, variance, then the third to sixth central moments, at indexes 0 to 5 of resMoments and
     * of the Moments arrays passed through the simplex.
     */
    public static final int NUM_MOMENTS = 6;
    /**
     * One slot per Edgeworth coefficient, filled by BSP_parameters; all of them stay 0 for a
     * forced Gaussian model, which makes every correction term vanish.
     */
    private static final int NUM_FACTORS = 11;
    /**
     * Candidate models with 0 to 4 correction terms; rmsErrors and funcCounts are indexed by the
     * term count, and the model with k terms is described by k + 2 moments.
     */
    private static final int NUM_PDFS = 5;;

    // values used by simplex algorithm to compute coefficients
    private static final double SIMPLEX_SCALE_FACTOR = 0.05;
    /**
     * ALPHA scales the reflection, GAMMA the expansion and BETA the contraction of the moment
     * simplex. SIMPLEX_SCALE_FACTOR (5%) sets the size of its starting simplex.
     */
    private static final double SIMPLEX_ALPHA = 1.0;
    private static final double SIMPLEX_GAMMA = 2.0;
    private static final double SIMPLEX_BETA = 0.5;
    /**
     * Convergence needs both the simplex diameter and the spread of errors at or below this value.
     * The evaluation cap is only checked once per iteration, so a run can end a few evaluations
     * past it.
     */
    private static final double SIMPLEX_TOLERANCE = 1.0e-4;
    private static final int SIMPLEX_MAX_COUNT = 5000;

    // set via the Tuning page
    private MultipassCalibration.CalibrationMethod preferredTrainingMethod = MultipassCalibration.CalibrationMethod.MULTIPASS;
    /**
     * Training value count below which auto adaptation falls back to a Gaussian model; pass 1 also
     * derives the histogram bin count from it.
     */
    private int minNumAdaptPts = DEFAULT_MIN_NUM_ADAPT_PTS; // set via Tuning page
    /**
     * SDM is this factor times the standard deviation of the smoothed training data, unless
     * sigmaSDM is larger.
     */
    private double distMagFact = DEFAULT_DIST_MAG_FACT;     // related to dstat.sigma, set via the Tuning page
    /**
     * Count, mean, variance, min and max of the smoothed values seen in pass 0; read again by
     * getSDM and initValidationVars when validation starts.
     */
    private DataStatistic dStat = new DataStatistic();
    /**
     * Smoothing applied to each value in both calibration passes and in detect; its state is
     * cleared by reset.
     */
    private ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();
    /**
     * Decision filters for the downward and upward tests. They supply the likelihood limits used
     * as SPRT bounds and turn raw per-point decisions into the filtered ones detect reads.
     */
    private BCP negTestBCP = new BCP();
    private BCP posTestBCP = new BCP();

    /**
     * With auto adaptation a Gaussian model is forced only when there is too little data; without
     * it, a numTerms of 0 forces one.
     */
    private boolean autoAdapt = true;
    /**
     * Read at the start of pass 1 to decide on a forced Gaussian model, then overwritten by
     * finalizePDF with the term count of the best-fitting model. Validation requires 0 to 4.
     */
    private int numTerms = 0;               // number of terms used to represent the PDF

    // set up configuration variables
    private boolean optimized = true;       // set via Tuning
    /**
     * Set only at the end of a successful pass 1 and cleared when training starts; isCalibrated
     * reports it.
     */
    private boolean aMeanTrained = false;   // has the kernel been trained? options should not be configurable after training

    // run time variables
    private transient boolean validating = false; // is the kernel in training or validating mode

    // these variables are used during training to update the result moments
    // (residual series) and then compute the PDF and the result factors
    private transient int numBins = 0;
    /**
     * Running sums of the third to sixth powers of (value - mean) over pass 1. They stay NaN
     * unless pass 1 sets them up for a fitted model, and finalizePDF divides them by the count.
     */
    private transient double sum3 = Double.NaN;
    private transient double sum4 = Double.NaN;
    private transient double sum5 = Double.NaN;
    private transient double sum6 = Double.NaN;
    /**
     * Histogram of the pass-1 values, holding counts at first and densities after finalizePDF. y
     * holds the bin centres, and workVec is scratch twice the bin count: standardized x in its
     * first half, a fitted density in its second.
     */
    private transient double[] pdf = null;
    private transient double[] y = null;
    private transient double[] workVec = null;

    // Used by the calibrate methods
    private transient boolean forceGaussian = false;
    /**
     * Smoothed values taken by detect since the last reset. forceGaussian above is set at the
     * start of pass 1 and consulted by calibrate and finalizePDF.
     */
    private transient long numEWMAPts = 0;

    /** training results; hard coded to match NUM_PDFS **/
    private double minRes;      // training result
    /**
     * Range of the smoothed pass-0 values, used as the histogram bounds in pass 1.
     */
    private double maxRes;      // training result
    /**
     * Mean, variance and central moments 3 to 6; after an optimized fit, the first numTerms + 2
     * entries come from the chosen simplex result.
     */
    private double[]    resMoments;    // training result
    private double[]    resFactors;    // training result
    /**
     * rmsErrors[k] is the RMS gap between the histogram density and the model with k terms; the
     * smallest one picks numTerms.
     */
    private double[]    rmsErrors;     // training result; random access
    /**
     * Optimized moments of the five models packed back to back, 2, 3, 4, 5 and 6 values long, at
     * offsets 0, 2, 5, 9 and 14, which is why 20 slots are allocated.
     */
    private double[]    pdfMoments;    // training result; random access
    /**
     * funcCounts[k] totals the error evaluations of both simplex runs for the model with k terms.
     */
    private int[]       funcCounts;    // training result

    // validation variables used to calculate a decision
    private transient double negTestStat;
    /**
     * Log likelihood ratio sums of the downward and upward tests. Each is clamped to its limits
     * and restarted from 0 on the call after it reaches one.
     */
    private transient double posTestStat;
    /**
     * Raw per-point decisions passed to the BCP filters: ABNORMAL at the upper limit, NORMAL at
     * the lower, UNDECIDED between them.
     */
    private transient MState.State negTestDec;
    private transient MState.State posTestDec;

    /** variables not part of the kernel's configuration **/
    private boolean posTestOnly = false;

    // implements the sigmaSDM tuning factor
    private double sigmaSDM = 0.0;

    // validation variables used to calculate a decision
    private transient double mean;
    /**
     * Shift size tested by both SPRTs, in units of the smoothed data; cached by
     * initValidationVars.
     */
    private transient double SDM;
    /**
     * Natural logs of the BCP likelihood limits. initValidationVars requires each lnA below 0 and
     * each lnB above 0, so the restart value 0 lies strictly between them.
     */
    private transient double negLnA;
    private transient double negLnB;
    private transient double posLnA;
    private transient double posLnB;

    /** for easy access to the identifiable's full name */
    transient Namable identifiableParent;

    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn)
    {
        preferredTrainingMethod = tMethodIn;
    }

    public CalibrationMethod getPreferredCalibrationMethod()
    {
        return preferredTrainingMethod;
    }

    public void setMinNumAdaptPts(int minNumAdaptPtsIn)
    {
        minNumAdaptPts = minNumAdaptPtsIn;
    }
    public int getMinNumAdaptPts()
    {
        return minNumAdaptPts;
    }

    /**
     * SDM is cached when validation starts, so a new factor reaches detection only through the
     * next training end or validation start.
     */
    public void setDistMagFact(double distMagFactIn)
    {
        distMagFact = distMagFactIn;
    }
    public double getDistMagFact()
    {
        return distMagFact;
    }

    /**
     * getSDM and initValidationVars read the statistic, so a replacement changes the learned mean
     * and SDM on the next validation start.
     */
    public void setDStat(DataStatistic dStatIn)
    {
        dStat = dStatIn;
    }
    public DataStatistic getDStat()
    {
        return dStat;
    }

    public void setEWMA(ExpWeightedMovingAvg ewmaIn)
    {
        ewma = ewmaIn;
    }
    public ExpWeightedMovingAvg getEWMA()
    {
        return ewma;
    }

    /**
     * initValidationVars caches this filter's limits, so a replacement affects the bounds only
     * after validation is restarted.
     */
    public void setNegTestBCP(BCP negTestBCPIn)
    {
        negTestBCP = negTestBCPIn;
    }
    public BCP getNegTestBCP()
    {
        return negTestBCP;
    }

    public void setPosTestBCP(BCP posTestBCPIn)
    {
        posTestBCP = posTestBCPIn;
    }
    public BCP getPosTestBCP()
    {
        return posTestBCP;
    }

    public void setAutoAdapt(boolean adapt)
    {
        autoAdapt = adapt;
    }
    public boolean isAutoAdapt()
    {
        return autoAdapt;
    }

    public void setNumTerms(int numTermsIn)
    {
        numTerms = numTermsIn;
    }
    public int getNumTerms()
    {
        return numTerms;
    }

    public void setMinRes(double minResIn)
    {
        minRes = minResIn;
    }
    public double getMinRes()
    {
        return minRes;
    }

    public void setMaxRes(double maxResIn)
    {
        maxRes = maxResIn;
    }
    public double getMaxRes()
    {
        return maxRes;
    }

    /**
     * Stores the caller's array itself, so later changes by the caller show through; pass 0 of
     * training replaces it with a new array.
     */
    public void setResMoments( double[] resMomentsIn )
    { 
        resMoments = resMomentsIn;
    }

    public double[] getResMoments()
    {
        return resMoments;
    }

    public void setResFactors( double[] resFactorsIn )
    { 
        resFactors = resFactorsIn;
    }

    public double[] getResFactors()
    {
        return resFactors;
    }

    public void setRMSErrors( double[] rmsErrorsIn )
    {
        rmsErrors = rmsErrorsIn;
    }

    public double[] getRMSErrors()
    {
        return rmsErrors;
    }

    public void setPDFMoments( double[] pdfMomentsIn )
    {
        pdfMoments = pdfMomentsIn;
    }

    public double[] getPDFMoments()
    {
        return pdfMoments;
    }

    public void setFuncCounts( int[] funcCountsIn )
    {
        funcCounts = funcCountsIn;
    }

    public int[] getFuncCounts()
    {
        return funcCounts;
    }

    public void setOptimized(boolean optimizedIn)
    {
        optimized = optimizedIn;
    }
    public boolean isOptimized()
    {
        return optimized;
    }

    public void setAMeanTrained(boolean aMeanTrainedIn)
    {
        aMeanTrained = aMeanTrainedIn;
    }
    public boolean isAMeanTrained()
    {
        return aMeanTrained;
    }

    public void setPosTest(boolean setPosIn)
    {
        posTestOnly = setPosIn;
    }
    public boolean getPosTest()
    {
        return posTestOnly;
    }

    /**
     * Like distMagFact, this takes effect through getSDM, which is read when training ends and
     * when validation starts.
     */
    public void setSigmaSDM(double sigmaSDMIn)
    {
        sigmaSDM = sigmaSDMIn;
    }
    public double getSigmaSDM()
    {
        return sigmaSDM;
    }

    /**
     * Scales the SDM cached by initValidationVars by the training standard deviation. A new
     * instance keeps SDM at 0 until validation has started, so the result is 0 then as well as
     * when untrained.
     */
    public double getMinSigmaSDM()
    {
        if (!isCalibrated())
        {
            return 0.0;
        }
        double var = dStat.getVar();
        return (SDM * Math.sqrt(var));
    }

    public String getShortName()
    {
        return "AMSP" ;
    }
    public String getDescription()
    {
        return DESCRIPTION;
    }

    public ArrayList<String> getStateNames()
    {
        return STATE_NAMES;
    }

    /**
     * Reports the slot count of the downward test's decision series; the upward filter is not
     * consulted.
     */
    public int getWindowSize()
    {
        // If negTestBCP is null we return -1 to indicate it has not been set yet.
        if( negTestBCP != null )
        {
            return  negTestBCP.getDecSeries().getNumSlots();
        }
        else
        {
            return -1;
        }
    }


    /**
     * Accepts any Number subtype, matching the cast to Number that calibrate and detect apply to
     * the first value of each data point.
     */
    public boolean isCompatibleInputType(Class<?> type)
    {
        return Number.class.isAssignableFrom(type);
    }

    /**
     * Clears the run-time state shared by training and validation: smoothing filter, both
     * statistics and raw decisions, both BCP filters and the warm-up count. Trained results and
     * cached limits are left as they are.
     */
    private void reset()
    {
        ewma.reset();
        negTestStat = 0.0;
        posTestStat = 0.0;
        negTestDec = MState.State.UNDECIDED;
        posTestDec = MState.State.UNDECIDED;
        negTestBCP.reset();
        posTestBCP.reset();
        numEWMAPts = 0;
    }

    /**
     * Calibration is invalidated first, so the kernel does not report as calibrated until pass 1
     * of the new training finishes.
     */
    public void trainingStarted()
    {
        reset();
        validating = false;
        invalidateCalibration();
    }
    /**
     * Limits are checked before anything changes, so a VerifyException leaves the mode and
     * run-time state as they were.
     */
    public void validatingStarted()
        throws PHMException
    {
        // Prep the decide stuff before validation
        initValidationVars();
        reset();
        validating = true;  
    }
    /**
     * Only a validating kernel restarts here; during training the run-time state belongs to the
     * current pass and startCalibration resets it.
     */
    public void restart()
    {
        if (validating)
        {
            reset();
        }
    }

    public boolean isCalibrated()
    {
        return aMeanTrained;
    }
    public void invalidateCalibration()
    {
        aMeanTrained = false;
    }
    /**
     * Runs the whole training over one array. Every pass sees every point in order, framed by
     * start and stop, so pass 1 can rely on the statistics pass 0 gathered. aMeanTrained is set
     * only if the final stopCalibration succeeds.
     */
    public void calibrate(DataPoint[] values)
        throws CalibrationException
    {
        // Loop through the number of calibration passes
        for ( int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++ )
        {
            // Start the pass
            startCalibration( pIndx );

            // Loop through the data points.
            for ( DataPoint value: values)
            {
                // Send the data point.
                calibrate( pIndx, value );
            }

            // Stop the pass
            stopCalibration( pIndx );
        }
    }

    /**
     * Pass 0 gathers statistics; pass 1 builds the histogram and moments and fits the model.
     */
    public int getNumCalibrationPasses()
    {
        return 2;
    }

    /**
     * Pass 0 allocates fresh result arrays, so an earlier training is replaced rather than mixed
     * in. Pass 1 copies the pass-0 statistics into the results and decides whether a Gaussian
     * model is forced.
     */
    public void startCalibration(int pass)
        throws CalibrationException
    {
        // set up the knobs
        switch (pass)
        {
            case 0:
            {
                // initialize the data statistics
                // and all of the result moments (factors)
                dStat.reset();
                resMoments = new double[NUM_MOMENTS];
                resFactors = new double[NUM_FACTORS];
                rmsErrors = new double[NUM_PDFS];
                // one row per PDF model, holding Num_Terms + 2 moments each
                pdfMoments = new double[20];
                funcCounts = new int[NUM_PDFS];
                reset();
                break;
            }
            case 1:
            {
                // These must be set before pass 1 sends data: updateBin bins against minRes and
                // maxRes and centres the moment sums on resMoments[0].
                minRes = dStat.getMinVal();
                maxRes = dStat.getMaxVal();
                resMoments[0] = dStat.getMean();
                resMoments[1] = dStat.getVar();

                // With the default of 10000, for example, 9999 smoothed values are not enough and
                // 10000 are.
                boolean notEnoughData = dStat.getNumVals() < minNumAdaptPts;
                if (! autoAdapt && notEnoughData && numTerms > 0)
                {
                }

                // We force the PDF to be Guassian if auto adapt and not enough data
                // or manual adapt and numTerms == 0 (User wants Gaussian PDF)
                forceGaussian = (autoAdapt && notEnoughData) ||
                                (! autoAdapt && numTerms == 0);

                if (forceGaussian)
                {
                    // We aren't doing enough calculations to force a Gaussian PDF,
                    // set up the data structs so they will be ignored
                    resMoments[2] = 0.0; // skew
                    resMoments[3] = 3.0; // kurtosis
                    resMoments[4] = 0.0;
                    resMoments[5] = 15.0;

                    // Zero factors and zero errors make finalizePDF pick numTerms 0, the first
                    // index with the smallest error, so detection uses only the Gaussian
                    // increment.
                    for (int j = 0; j < NUM_FACTORS; j++)
                    {
                        resFactors[j] = 0;
                    }

                    for (int j = 0; j < NUM_PDFS; j++)
                    {
                        rmsErrors[j] = 0;
                    }

                    // The zero-term row at offset 0 receives the sample mean and variance, which
                    // finalizePDF copies back into resMoments.
                    if (optimized)
                    {
                        pdfMoments[0] = resMoments[0];
                        pdfMoments[1] = resMoments[1];
                        for (int j = 2; j < 20; j++)
                        {
                            pdfMoments[j] = 0;
                        }

                        for (int j = 0; j < NUM_PDFS; j++)
                        {
                            funcCounts[j] = 0;
                        }
                    }
                }
                else
                {
                    if (dStat.getNumVals() < 10*minNumAdaptPts)
                    {
                        // This aims at about 100 values per bin. With minNumAdaptPts 10000, 50000
                        // values give 500 bins, while 100000 or more give 100 bins. Fewer than 100
                        // values give 1 bin.
                        numBins = Math.max(1, (dStat.getNumVals())/(100));
                    }
                    else
                    {
                        numBins = minNumAdaptPts/(100);
                    }
                     
                    // Fresh arrays each training. workVec is twice the bin count because the fit
                    // routines keep standardized x in its first half and the fitted density in its
                    // second.
                    pdf = new double[numBins];
                    y = new double[numBins];
                    workVec = new double[2*numBins];

                    for (int k = 0; k < numBins; k++)
                    {
                        pdf[k] = 0;
                    }
                    // The sums start at 0 here so updateBin can accumulate; for a forced Gaussian
                    // model they are never binned.
                    sum3 = 0.0;
                    sum4 = 0.0;
                    sum5 = 0.0;
                    sum6 = 0.0;
                }
                // The smoothing filter restarts, so pass 1 filters the data from the same starting
                // state as pass 0 and the range found then bounds the values binned now.
                reset();
                break;
            }
        }
    }

    /**
     * NaN values are skipped in both passes, so the count dStat holds matches the number of values
     * pass 1 bins, which finalizePDF divides by.
     */
    public void calibrate(int pass, DataPoint value)
        throws CalibrationException
    {
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue()))
        {
            return;
        }
        // do the stuff
        switch (pass)
        {
            case 0:
            {
                // calculate data mean & sd
                double val = ((Number) value.getVal(0)).doubleValue();
                // dStat sees the smoothed value, so the learned mean, variance and range describe
                // the filtered series that detect also tests.
                val = ewma.addData(val);
                // update data statistics
                dStat.addVal(val);
                break;
            }
            case 1:
            {
                double val = ((Number) value.getVal(0)).doubleValue();
                // calculate residual PDF
                if (!forceGaussian)
                {
                    // The filter is advanced only when binning, since nothing else in pass 1 uses
                    // the smoothed value.
                    updateBin(ewma.addData(val));
                }
                break;
            }
        }
    }

    /**
     * Pass 0 needs no finishing. Pass 1 checks the data, fits the model and only then marks the
     * kernel trained, so any exception leaves aMeanTrained as it was.
     */
    public void stopCalibration(int pass)
        throws CalibrationException
    {
        switch (pass)
        {
            case 0:
                break; // do nothing
            case 1:
            {   
                // Two values are the fewest that give a variance.
                if (dStat.getNumVals() < 2)
                {
                    throw new com.solralia.core.CalibrationDataException (identifiableParent,"Training requires at least 2 points");
                }

                // getSDM is NaN when the variance is at most 1e-10 or distMagFact is not positive,
                // so data that barely varies is rejected here.
                if (Double.isNaN(getSDM()))
                {
                    throw new com.solralia.core.CalibrationDataException (identifiableParent,"The system disturbance magnitude is undefined because the training values are too small\nTry using RANGE kernel");
                }

                finalizePDF();
                aMeanTrained = true;

                // Clears the filter state built up in training, so validation does not inherit it.
                reset();
                break;
            }
        }
    }


    /**
     * Returns UNDECIDED for a NaN value, which leaves the filter untouched. It also returns
     * UNDECIDED until the filter has taken as many points as ewma.getNumPts() reports since the
     * last reset. After that, each smoothed value updates both SPRTs and the filtered decisions
     * are combined.
     */
    public MState detect(DataPoint value)
    {
        // No decision
        String stateName = MState.State.UNDECIDED.name();

        // Throw it away if it is a NaN.
        if ( Double.isNaN(((Number) value.getVal(0)).doubleValue() ))
        {
             return new MState( stateName );
        }

        double val = ((Number) value.getVal(0)).doubleValue();
        val = ewma.addData( val );
        numEWMAPts += 1;
        // Make sure we have a full ewma series before we start validating.
        if ( numEWMAPts < ewma.getNumPts() )
        {
            return new MState( stateName );
        }

        // Only values past the warm-up reach the tests, so the BCP filters never see the unsettled
        // start of the smoothed series.
        calcTests(val);

        MState.State fNegTestDec = getFilteredNegTestDec();
        MState.State fPosTestDec = getFilteredPosTestDec();

        // A low shift outranks a high one. With posTestOnly a low shift is reported as NORMAL
        // instead of LOW, or HIGH when the positive decision is also ABNORMAL.
        if (fNegTestDec == MState.State.ABNORMAL)
        {
            // If the user wants positive test only, put up a valid state instead
            if ( posTestOnly)
            {
                stateName = fPosTestDec == MState.State.ABNORMAL ? MState.State.HIGH.name()
                        : MState.State.NORMAL.name();
            }
            else
            {
                stateName = MState.State.LOW.name();
            }
        }
        else if (fPosTestDec == MState.State.ABNORMAL)
        {
            stateName = MState.State.HIGH.name();
        }
        else if ((fNegTestDec != MState.State.UNDECIDED) && (fPosTestDec != MState.State.UNDECIDED))
        {
                // Reached only when neither filtered decision is ABNORMAL and neither is
                // UNDECIDED, so both tests have accepted no shift.
                stateName = MState.State.NORMAL.name();
        }
        return new MState( stateName );
    }


    /**
     * Maps a smoothed pass-1 value to a histogram bin and adds its third to sixth central powers
     * to the sums. Example with 100 bins over 0 to 10: 2.55 goes to bin 25, while the maximum 10.0
     * computes bin 100 and the clamp moves it to 99. The value must lie within [minRes, maxRes].
     */
    private void updateBin( double resVal )
    {
        int Bin = (int)(numBins*(resVal - minRes)/(maxRes - minRes));
        if (Bin == numBins)
        {
            Bin -= 1;
        }
        pdf[Bin] += 1;
        // Update the moments
        double Cent_Diff = resVal - resMoments[0];
        double Prod = (Cent_Diff*Cent_Diff);
        Prod *= Cent_Diff;
        sum3 += (Prod);
        Prod *= Cent_Diff;
        sum4 += (Prod);
        Prod *= Cent_Diff;
        sum5 += (Prod);
        Prod *= Cent_Diff;
        sum6 += (Prod);
    }

    /**
     * Turns the histogram into a density, finishes the moments, fits the 0 to 4 term models and
     * keeps the one with the smallest RMS error in numTerms. For a forced Gaussian model only the
     * selection and, when optimized, the copy of the zero-term row run.
     */
    private void finalizePDF()
         throws CalibrationDataException
    {
        if (!forceGaussian)
        {
            // Dividing counts by count times bin width makes the histogram integrate to 1.
            // Example: 10000 values over 0 to 10 in 100 bins give width 0.1, and a bin holding 300
            // values gets density 300 / (10000 x 0.1) = 0.3.
            double Area = dStat.getNumVals()*(maxRes - minRes)/numBins;
            for (int k = 0; k < numBins; k++)
            {
                pdf[k] = pdf[k] / Area;
            }
            // The sums become averages over the same count dStat used, giving population central
            // moments.
            sum3 = sum3 / dStat.getNumVals();
            sum4 = sum4 / dStat.getNumVals();
            sum5 = sum5 / dStat.getNumVals();
            sum6 = sum6 / dStat.getNumVals();
            resMoments[2] = sum3;
            resMoments[3] = sum4;
            resMoments[4] = sum5;
            resMoments[5] = sum6;
            // Initialize the y vector
            double Step_Size = (maxRes - minRes)/(numBins);
            // Each y is a bin centre: with minRes 0 and width 0.1, bin 0 sits at 0.05 and bin 99
            // at 9.95.
            for (int j = 0; j < numBins; j++)
            {
                y[j] = minRes + Step_Size*(j + 0.5);
            }
            // Compute the edgeworth param's
            if (!optimized)
            {
                // Call the unoptimized versions
                BSP_parameters();
                // Without optimization the sample moments fix one set of coefficients, and the
                // five models differ only in how many terms of it they use.
                for (int k = 0; k < NUM_PDFS; k++)
                {
                    rmsErrors[k] = BSP_fit_PDF(y, k, workVec, pdf);
                }
            }
            else
            {
                // Call the optimized versions
                double[] Moments = new double[NUM_MOMENTS];

                Moments[0] = resMoments[0];
                Moments[1] = resMoments[1];
                Moments[2] = resMoments[2];
                Moments[3] = resMoments[3];
                Moments[4] = resMoments[4];
                Moments[5] = resMoments[5];
                // Moments is shared across the whole loop. The second run for a term count
                // restarts from the first run's result, and each larger model starts from the
                // smaller model's optimum plus the sample value of its new moment.
                int Row = 0;
                int Count = 0;
                int[] countArray = new int[1];
                double[] rmsErrorArray = new double[1];
                for (int Num_Terms = 0; Num_Terms < NUM_PDFS; Num_Terms++)
                {   
                    // The one-slot arrays carry values in and out of BSP_opt_simplex. For zero
                    // terms it leaves the count as passed in, so funcCounts[0] stays 0.
                    rmsErrorArray[0] = rmsErrors[Num_Terms];
                    countArray[0] = Count;

                    BSP_opt_simplex(y, pdf, workVec, numBins,
                          Num_Terms, Step_Size,
                          Moments, rmsErrorArray, countArray);

                    rmsErrors[Num_Terms] = rmsErrorArray[0];
                    Count = countArray[0];
                    funcCounts[Num_Terms] = Count;

                    rmsErrorArray[0] = rmsErrors[Num_Terms];
                    countArray[0] = Count;
                    BSP_opt_simplex(y, pdf, workVec, numBins,
                                    Num_Terms, Step_Size,
                                    Moments, rmsErrorArray, countArray);
                    rmsErrors[Num_Terms] = rmsErrorArray[0];
                    Count = countArray[0];
                    funcCounts[Num_Terms] += Count;
                    System.arraycopy(Moments, 0, pdfMoments,
                                     Row, Num_Terms + 2);
                    // Row advances by the length just copied, giving the offsets 0, 2, 5, 9 and 14
                    // that the selection switch below relies on.
                    Row = Row + Num_Terms + 2;
                }
            }
        }
        // Strict less-than keeps the first minimum, so ties favour fewer terms; with every error
        // 0, as for a forced Gaussian model, numTerms becomes 0.
        double minErr = Double.MAX_VALUE;
        for (int i = 0; i < NUM_PDFS; i ++)
        {
            if (rmsErrors[i] < minErr)
            {
                minErr = rmsErrors[i];
                numTerms = i;
            }
        }

        if (optimized)
        {
            int start_row = -1;
            // Each case value is the start of that model's row in pdfMoments.
            switch(numTerms)
            {
                case 0:
                    start_row = 0;
                    break;
                case 1:
                    start_row = 2;
                    break;
                case 2:
                    start_row = 5;
                    break;
                case 3:
                    start_row = 9;
                    break;
                case 4:
                    start_row = 14;
                    break;
                default:
                    throw new CalibrationDataException(identifiableParent, 
                                    "No PDF model for numTerms= " + numTerms +
                                    "\nData not suitable for fault detection using" +
                                    " ADAPTIVE_MEAN method.");
            }
            if (start_row != -1)
            {
                // Only the first numTerms + 2 moments are replaced by optimized values; higher
                // entries keep their earlier values, and BSP_parameters then recomputes all eleven
                // factors from this mix.
                for (int k = 0; k < numTerms + 2; k++)
                {
                    resMoments[k] = pdfMoments[start_row + k];
                }
                // A forced Gaussian model keeps every factor at 0.
                if (!forceGaussian)
                {
                    BSP_parameters(); // Edgeworth factors from the optimized moments.
                }
            }
        }
    }

    /**
     * Caches the mean, SDM and four log limits, checking each so the SPRTs get a positive shift,
     * lower bounds below 0 and upper bounds above 0. Any failure throws before validation begins,
     * and numTerms must select one of the five models.
     */
    public void initValidationVars()
        throws VerifyException
    {
        mean = dStat.getMean();
        SDM = getSDM();

        if (Double.isNaN(SDM))
        {
            throw new VerifyException(identifiableParent, "System disturbance magnitude is NaN");
        }

        if (SDM <= 0.0)
        {
            throw new VerifyException(identifiableParent, "System disturbance magnitude <= 0");
        }
        // Example: a BCP normal limit of 0.1 gives lnA of about -2.30, and an abnormal limit of 10
        // gives lnB of about 2.30.
        negLnA = getNegLnA();


        if (Double.isNaN(negLnA))
        {
            throw new VerifyException(identifiableParent, "Neg test limit lnA is NaN");
        }

        if (negLnA >= 0.0)
        {
            throw new VerifyException(identifiableParent, "Neg test limit lnA >= 0");
        }

        negLnB = getNegLnB();

        if (Double.isNaN(negLnB))
        {
            throw new VerifyException(identifiableParent, "Neg test limit lnB is NaN");
        }

        if (negLnB <= 0.0)
        {
            throw new VerifyException(identifiableParent, "Neg test limit lnB <= 0");
        }
        posLnA = getPosLnA();

        if (Double.isNaN(posLnA))
        {
            throw new VerifyException(identifiableParent, "Pos test limit lnA is NaN");
        }

        if (posLnA >= 0.0)
        {
            throw new VerifyException(identifiableParent, "Pos test limit lnA >= 0");
        }

        posLnB = getPosLnB();

        if (Double.isNaN(posLnB))
        {
            throw new VerifyException(identifiableParent, "Pos test limit lnB is NaN");
        }

        if (posLnB <= 0.0)
        {
            throw new VerifyException(identifiableParent, "Pos test limit lnB <= 0");
        }
        if ((numTerms < 0) || (numTerms > 4))
        {
            throw new VerifyException(identifiableParent, "Invalid number of terms " + numTerms);
        }
    }

    /**
     * Advances both SPRTs by one smoothed value, sets the raw decisions and feeds them to the BCP
     * filters. The Gaussian log likelihood ratio for a shift of SDM is added first. With Edgeworth
     * terms, the log ratio of the correction factors is added on top, since each density is the
     * normal density times its correction.
     */
    private void calcTests( double residualIn )
    {
        // Residual from the training mean; with no training values the raw value is used.
        double residual = (dStat.getNumVals() > 0?(residualIn - mean):(residualIn));
        // Calculate the 'ratio' using gaussian approx of the PDF
        double[] X_null = new double[1];
        double[] R_X_null = new double[1];
        double[] X_alt1 = new double[1];
        double[] R_X_alt1 = new double[1];
        double[] X_alt2 = new double[1];
        double[] R_X_alt2 = new double[1];

        /*  Reset the statistic once it has reached a decision limit
         */
        if (negTestStat <= negLnA || negTestStat >= negLnB)
        {
            negTestStat = 0.0;
        }

        if (posTestStat <= posLnA || posTestStat >= posLnB)
        {
            posTestStat = 0.0;
        }
 
        // Gaussian increment for shift d = SDM and variance v: (d/v)(x - d/2) upward and (d/v)(-x
        // - d/2) downward. Example: v 1, d 2 and residual 3 give +4 upward and -8 downward.
        negTestStat = negTestStat + (SDM/resMoments[1])*(-residual - 0.5*SDM);
        posTestStat = posTestStat + (SDM/resMoments[1])*(residual - 0.5*SDM);
        // Edgeworth correction of the Gaussian approximation
        if (numTerms > 0)
        {
            /*  Convert the data to standard normal deviates
             *  Compute the PDF(data)
             */
            X_null[0] = residual/Math.sqrt(resMoments[1]);
            BSP_Edgeworth(X_null, numTerms, R_X_null);
            /*  Convert the data to standard normal deviates + fault signature
             *  Compute the PDF(data + fault signature)
             */
            X_alt1[0] = (residual - SDM)/Math.sqrt(resMoments[1]);
            BSP_Edgeworth(X_alt1, numTerms, R_X_alt1);

            /*  Update the positive test statistic
             */
            if (R_X_null[0] < 1e-10)
            {
                // A correction below 1e-10 would make the log ratio unbounded, so the statistic
                // jumps straight to a limit. It goes to the no-shift limit when the standardized
                // residual is below 2 SDM / sigma, and to the shift limit otherwise. Example:
                // sigma 1, SDM 2, residual 3 is below 4 and lands on posLnA.
                if (X_null[0] < 2.0*SDM/Math.sqrt(resMoments[1]))
                {
                    posTestStat = posLnA;
                }
                else
                {
                    posTestStat = posLnB;
                }
            }
            else if (R_X_alt1[0] < 1e-10)
            {
                // The same jump applies when the shifted density's correction is below 1e-10.
                if (X_null[0] < 2.0*SDM/Math.sqrt(resMoments[1]))
                {
                    posTestStat = posLnA;
                }
                else
                {
                    posTestStat = posLnB;
                }
            }
            else
            {
                // Both corrections are usable, so their log ratio refines the Gaussian increment
                // already added.
                posTestStat = posTestStat + Math.log(R_X_alt1[0]/R_X_null[0]);
            }

            /*  Convert the data to standard normal deviates - fault signature
             *  Compute the PDF(data - fault signature)
             */
            X_alt2[0] = (residual + SDM)/Math.sqrt(resMoments[1]);
            BSP_Edgeworth(X_alt2, numTerms, R_X_alt2);
           

            /*  Update the negative test statistic
             */
            if (R_X_null[0] < 1.0e-10)
            {
                // Mirror of the upward case: a standardized residual below -2 SDM / sigma lands on
                // the shift limit negLnB, anything else on negLnA.
                if (X_null[0] < -2.0*SDM/Math.sqrt(resMoments[1]))
                {
                    negTestStat = negLnB;
                }
                else
                {
                    negTestStat = negLnA;
                }
            }
            else if (R_X_alt2[0] < 1.0e-10)
            {
                if (X_null[0] < -2.0*SDM/Math.sqrt(resMoments[1]))
                {
                    negTestStat = negLnB;
                }
                else
                {
                    negTestStat = negLnA;
                }
            }
            else
            {
                negTestStat = negTestStat + Math.log(R_X_alt2[0]/R_X_null[0]);
            }
        }
        // Clamping the statistic to the limit it crossed marks it for the restart at the top of
        // the next call.
        if (negTestStat >= negLnB)
        {
            negTestStat = negLnB;
            negTestDec = MState.State.ABNORMAL;
        }
        else if (negTestStat <= negLnA)
        {
            negTestStat = negLnA;
            negTestDec = MState.State.NORMAL;
        }
        else
        {
            negTestDec = MState.State.UNDECIDED;
        }

        if (posTestStat >= posLnB)
        {
            posTestStat = posLnB;
            posTestDec = MState.State.ABNORMAL;
        }
        else if (posTestStat <= posLnA)
        {
            posTestStat = posLnA;
            posTestDec = MState.State.NORMAL;
        }
        else
        {
             posTestDec = MState.State.UNDECIDED;
        }
        // The filters receive every raw decision, UNDECIDED included; detect reads their filtered
        // output.
        negTestBCP.filter(negTestDec);
        posTestBCP.filter(posTestDec);
    }

    /**
     * Example: variance 4 and distMagFact 10 give 20; a sigmaSDM of 25 replaces that, while 15
     * does not. A variance at or below EPS, or a distMagFact of 0 or less, gives NaN, which the
     * callers reject.
     */
    private double getSDM()
    {
        double var = dStat.getVar();
        // variance cannot be less than 0.0
        // distMagFact cannot be less than 0.0
        double sdm = (distMagFact * Math.sqrt(var));

        if ((var <= EPS) || (distMagFact <= 0.0))
        {
            return Double.NaN;
        }

        // sigmaSDM takes over when it is larger
        if (sigmaSDM > sdm)
        {
            return sigmaSDM;
        }
        return sdm;
    }

    /**
     * Lower bound of the downward test, from the filter's normal-likelihood limit. A NaN or
     * non-positive limit has no logarithm and yields NaN, which initValidationVars rejects.
     */
    private double getNegLnA()
    {
        /*  Set A to be the "no - type II error" ratio from the BCP
         *  Compute the natural log of A and save in negLnA
         */
        double L_normal = negTestBCP.getL_normal();
        if ( Double.isNaN(L_normal) || (L_normal <= 0.0))
        {
            return Double.NaN;
        }
        return Math.log(L_normal);
    }

    /**
     * Upper bound of the downward test, from the abnormal-likelihood limit, with the same NaN
     * rule.
     */
    private double getNegLnB()
    {
        /*  Set B to be the "yes - type I error" ratio from the BCP
         *  Compute the natural log of B and save in negLnB
         */
        double L_abnormal = negTestBCP.getL_abnormal();
        if (Double.isNaN(L_abnormal) || (L_abnormal <= 0.0))
        {
            return Double.NaN;
        }
        return Math.log(L_abnormal);
    }

    /**
     * Same as getNegLnA but for the upward test's filter.
     */
    private double getPosLnA()
    {
        /*  Set A to be the "no - type II error" ratio from the BCP
         *  Compute the natural log of A and save in posLnA
         */
        double L_normal = posTestBCP.getL_normal();
        if (Double.isNaN(L_normal) || (L_normal <= 0.0))
        {
            return Double.NaN;
        }
        return Math.log(L_normal);
    }

    /**
     * Same as getNegLnB but for the upward test's filter.
     */
    private double getPosLnB()
    {
        /*  Set B to be the "yes - type I error" ratio from the BCP
         *  Compute the natural log of B and save in posLnB
         */
        double L_abnormal = posTestBCP.getL_abnormal();
        if (Double.isNaN(L_abnormal) || (L_abnormal <= 0.0))
        {
            return Double.NaN;
        }
        return Math.log(L_abnormal);
    }

    /**
     * Filtered decision that detect uses, as opposed to the raw negTestDec.
     */
    private MState.State getFilteredNegTestDec()
    {
        return negTestBCP.getLastDec();
    }

    private MState.State getFilteredPosTestDec()
    {
        return posTestBCP.getLastDec();
    }

    /**
     * Computes the Edgeworth coefficients from the standardized moments in resMoments, sample or
     * optimized. resFactors[k] is used as C(k+1) in BSP_Edgeworth. Requires a variance above EPS.
     */
    private void BSP_parameters()
        throws CalibrationDataException
    {
        if (resMoments[1] <= EPS)
        {
            throw new CalibrationDataException(identifiableParent, "Variance of the data must be greater than 1.0E-10\n" +
                "Data not suitable for fault detection using " +
                "ADAPTIVE_MEAN");
        }

        double Res_Std = Math.sqrt(resMoments[1]);
        double Res_Skew = 0.0;
        double Res_Kurt = 0.0;
        double Res_Moment5 = 0.0;
        double Res_Moment6 = 0.0;
        //Convert to normalized moments for easier computation
        double Prod = resMoments[1];
        // Prod climbs from sigma^3 to sigma^6, turning the third to sixth central moments into
        // standardized skewness, kurtosis and the fifth and sixth standardized moments.
        Prod *= Res_Std;
        Res_Skew = resMoments[2]/Prod;
        Prod *= Res_Std;
        Res_Kurt = resMoments[3]/Prod;
        Prod *= Res_Std;
        Res_Moment5 = resMoments[4]/Prod;
        Prod *= Res_Std;
        Res_Moment6 = resMoments[5]/Prod;
        // For normal data (skew 0, kurtosis 3, fifth 0, sixth 15) every factor is 0; for example,
        // resFactors[6] = (15 - 45 - 0 + 30) / 720 = 0, so the correction is exactly 1.
        resFactors[0] = Res_Skew/6;
        resFactors[1] = (Res_Kurt - 3.0)/24.0;
        resFactors[2] = Res_Skew*Res_Skew/72.0;
        resFactors[3] = (Res_Moment5 - 10.0*Res_Skew)/120.0;
        resFactors[4] = Res_Skew*(Res_Kurt - 3.0)/144.0;
        resFactors[5] = Res_Skew*Res_Skew*Res_Skew/1296.0;
        resFactors[6] = (Res_Moment6 - 15.0*Res_Kurt -
                        10.0*Res_Skew*Res_Skew + 30.0)/720.0;
        resFactors[7] = (Res_Kurt - 3.0)*(Res_Kurt - 3.0)*
                        (Res_Kurt - 3.0)/1152.0;
        resFactors[8] = Res_Skew*(Res_Moment5 - 10.0*Res_Skew)/720.0;
        resFactors[9] = Res_Skew*Res_Skew*(Res_Kurt - 3.0)/1728.0;
        resFactors[10] = Res_Skew*Res_Skew*Res_Skew*Res_Skew/31104.0;
    }

    /**
     * Scores one model on the current resFactors. It evaluates the normal density times the
     * Edgeworth correction at each bin centre, rescales the result to integrate to 1 over the
     * bins, and returns the RMS difference from the histogram density. Work_Vec must hold twice
     * Y.length values.
     */
    private double BSP_fit_PDF(double[] Y,
                          int Num_Terms,
                          double[] Work_Vec,
                          double[] PDF)
    {
        double RMS_Error = 0.0;
        int Num_Bins = Y.length;
        double[] Temp_Vec = new double[Num_Bins];

        if (Num_Bins <= 0)
        {
            throw new IllegalArgumentException("Invalid number of bins " + Num_Bins);
        }

        if ((Num_Terms < 0) || (Num_Terms > 4))
        {
            throw new IllegalArgumentException("Invalid number of terms " + Num_Terms);
        }

        double Step_Size = (maxRes - minRes)/Num_Bins;
        double Res_Std = Math.sqrt(resMoments[1]);
        //Calculate the value of x for each y(i)
        for (int i = 0; i < Num_Bins; i++)
        {
            Work_Vec[i] = (Y[i] - resMoments[0])/Res_Std;
        }
        //Compute the Edgeworth expansion for PDF
        BSP_Edgeworth(Work_Vec, Num_Terms, Temp_Vec);
        // The correction factors are written to a separate array first and then copied into the
        // second half of Work_Vec.
        System.arraycopy(Temp_Vec, 0, Work_Vec, Num_Bins, Num_Bins);
        //Compute the PDF(Y)
        double Sum = 0.0;
        double Z_X;
        for (int i = 0; i < Num_Bins; i++)
        {
            Z_X = ONE_OVER_SQRT_TWO_PI*
                  Math.exp((-0.5)*Work_Vec[i]*Work_Vec[i]);
            Work_Vec[Num_Bins + i] *= Z_X; // PDF(Y) now correct
            Sum += Work_Vec[Num_Bins + i]; // Sum(PDF(bins))
        }
        //Normalize the PDF(Y)
        double Area = Sum*Step_Size;
        for (int i = 0; i < Num_Bins; i++)
        {
            Work_Vec[Num_Bins + i] /= Area;
        }
        //Compute the error between pdf(i) and pdf_fit(i)
        Sum = 0.0;
        for (int i = 0; i < Num_Bins; i++)
        {
            Sum += (PDF[i] - Work_Vec[Num_Bins +i])*
            (PDF[i] - Work_Vec[Num_Bins + i]);
        }
        RMS_Error = Math.sqrt(Sum/Num_Bins);
        return RMS_Error;
    }


    /**
     * Writes the correction factor 1 + term1 + ... for each standardized x, using Num_Terms terms,
     * the factors in resFactors and the probabilists' Hermite polynomials He3 to He12; Num_Terms 0
     * gives 1 everywhere. It processes R_X.length points, so X must be at least that long.
     * Example: one term with skew 0.6 gives C1 0.1, and at x = 1 He3 is -2, so the factor is 0.8.
     */
    private void  BSP_Edgeworth(double[] X,
                                    int Num_Terms,
                                    double[] R_X)
    {
        double C11 = 0.0;
        double C10 = 0.0;
        double C9 = 0.0;
        double C8 = 0.0;
        double C7 = 0.0;
        double C6 = 0.0;
        double C5 = 0.0;
        double C4 = 0.0;
        double C3 = 0.0;
        double C2 = 0.0;
        double C1 = 0.0;

        double X12 = 0.0;
        double X10 = 0.0;
        double X9 = 0.0;
        double X8 = 0.0;
        double X7 = 0.0;
        double X6 = 0.0;
        double X5 = 0.0;
        double X4 = 0.0;
        double X3 = 0.0;
        double X2 = 0.0;

        double He12 = 0.0;
        double He10 = 0.0;
        double He9 = 0.0;
        double He8 = 0.0;
        double He7 = 0.0;
        double He6 = 0.0;
        double He5 = 0.0;
        double He4 = 0.0;
        double He3 = 0.0;

        double term4 = 0.0;
        double term3 = 0.0;
        double term2 = 0.0;
        double term1 = 0.0;

        int Num_Pts = R_X.length;

        if (Num_Pts <= 0)
        {
            throw new IllegalArgumentException("Invalid number of points " + Num_Pts);
        }

        if ((Num_Terms < 0) || (Num_Terms > 4))
        {
            throw new IllegalArgumentException("Invalid number of terms " + Num_Terms);
        }

        C1 = resFactors[0];
        C2 = resFactors[1];
        C3 = resFactors[2];
        C4 = resFactors[3];
        C5 = resFactors[4];
        C6 = resFactors[5];
        C7 = resFactors[6];
        C8 = resFactors[7];
        C9 = resFactors[8];
        C10 = resFactors[9];
        C11 = resFactors[10];

        for (int i = 0; i < Num_Pts; i++)
        {
            // Only the powers the chosen term count needs are computed; the higher ones are not
            // read.
            if (Num_Terms > 0)
            {
                X2 = X[i]*X[i];
                X3 = X2*X[i];
                if (Num_Terms > 1)
                {
                    X4 = X3*X[i];
                    X5 = X4*X[i];
                    X6 = X5*X[i];
                    if (Num_Terms > 2)
                    {
                        X7 = X6*X[i];
                        X8 = X7*X[i];
                        X9 = X8*X[i];
                        if (Num_Terms > 3)
                        {
                            X10 = X9*X[i];
                            X12 = X10*X[i]*X[i];
                        }
                    }
                }
            }
            if (Num_Terms > 0)
            {
                He3 = X3 - 3.0*X[i];
                term1 = C1*He3;
                if (Num_Terms > 1)
                {
                    He4 = X4 - 6.0*X2 + 3.0;
                    He6 = X6 - 15.0*X4 + 45.0*X2 - 15.0;
                    term2 = C2*He4 + C3*He6;
                    if (Num_Terms > 2)
                    {
                        He5 = X5 - 10.0*X3 + 15.0*X[i];
                        He7 = X7 - 21.0*X5 + 105.0*X3 - 105.0*X[i];
                        He9 = X9 - 36.0*X7 + 378.0*X5 - 1260.0*X3 +
                              945.0*X[i];
                        term3 = C4*He5 + C5*He7 + C6*He9;
                        if (Num_Terms > 3)
                        {
                            He8 = X8 - 28.0*X6 + 210.0*X4 - 420.0*X2 +
                                  105.0;
                            He10 = X10 - 45.0*X8 + 630.0*X6 - 3150.0*X4 +
                                   4725.0*X2 - 945.0;
                            He12 = X12 - 66.0*X10 + 1485.0*X8 - 13860.0*X6 +
                                   51975.0*X4 - 62370.0*X2 + 10395.0;
                            // C8 and C9 both multiply He8, so their sum is applied once.
                            term4 = C7*He6 + (C8 + C9)*He8 + C10*He10 +
                                    C11*He12;
                        }
                    }
                }
            }
            R_X[i] = 1.0;
            if (Num_Terms > 0)
            {
                R_X[i] = R_X[i] + term1;
                if (Num_Terms > 1)
                {
                    R_X[i] = R_X[i] + term2;
                    if (Num_Terms > 2)
                    {
                        R_X[i] = R_X[i] + term3;
                        if (Num_Terms > 3)
                        {
                            R_X[i] = R_X[i] + term4;
                        }
                    }
                }
            }
        }
    }

    /**
     * Minimizes the RMS fit error from BSP_opt_func with a simplex of Num_Terms + 3 vertices. It
     * holds the mean and standard deviation fixed and moves only the higher moments. On return
     * Moments holds the best vertex with the variance restored, rmsErrorArray its error and
     * countArray the evaluation count. Throws if the variance is at most EPS.
     */
    private void BSP_opt_simplex(double[] Y,
                                 double[] PDF,
                                 double[] Work_Vec,
                                 int Num_Bins,
                                 int Num_Terms,
                                 double Bin_Size,
                                 double[] Moments,
                                 double[] rmsErrorArray,
                                 int[] countArray)
        throws com.solralia.core.CalibrationDataException
    {
        // Initialize everything
        double[][] X = new double[NUM_MOMENTS + 1][NUM_MOMENTS];
        double[] F_X = new double[NUM_MOMENTS + 1];
        double[] X0 = new double[NUM_MOMENTS];
        double[] Xr = new double[NUM_MOMENTS];
        double[] Xe = new double[NUM_MOMENTS];
        double[] Xc = new double[NUM_MOMENTS];
        double F_Xr = 0.0;
        double F_Xe = 0.0;
        double F_Xc = 0.0;
        double[] fArray = new double[1];

        int Num_Moms = Num_Terms + 2;

        for (int i = 0; i < Num_Moms; i++)
        {
            if (i == 1)
            {
                // Variance threshold

                if (Moments[i] <= EPS)
                {
                    throw new com.solralia.core.CalibrationDataException(identifiableParent, "Moment<= EPS");
                }
                // the simplex works on the standard deviation
                X[0][i] = Math.sqrt(Moments[i]);
            }
            else
            {
                X[0][i] = Moments[i];
            }
        }

        // Vertex i differs from vertex 0 only in coordinate i - 1, scaled up by 5% or set to
        // 0.00025 when that coordinate is 0, and only for coordinates from 2 on. Vertices 1 and 2
        // would touch the fixed mean and standard deviation, so they start equal to vertex 0.
        for (int i = 1; i < (Num_Moms + 1); i++)
        {
            for (int j = 0; j < Num_Moms; j++)
            {
                if (j == 0 || j ==1)
                {
                    X[i][j] = X[0][j];
                }
                else
                {
                    if ((i - 1) == j)
                    {
                        if (X[0][j] != 0.0)
                        {
                            X[i][j] = (1.0 + SIMPLEX_SCALE_FACTOR)*X[0][j];
                        }
                        else
                        {
                            X[i][j] = 0.00025;
                        }
                    }
                    else
                    {
                        X[i][j] = X[0][j];
                    }
                }
            }
        }

        // Test for numTerms == 0
        // Skips the simplex algorithm and just compute rmsError with
        // mean & var of the data
        if (Num_Moms == 2)
        {
            for (int i = 0; i < (Num_Moms + 1); i++)
            {
                fArray[0] = F_X[i];
                BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms,
                             Bin_Size, X[i], fArray);
                F_X[i] = fArray[0];
            }

            // For zero terms nothing moves: the error of vertex 0 is returned, and Moments and
            // countArray are left unchanged.
            rmsErrorArray[0] = F_X[0];
            return;
        }

        int Count = 0;

        // Calculate F_X(i)
        for (int i = 0; i < (Num_Moms + 1); i++)
        {
            fArray[0] = F_X[i];
            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms,
                         Bin_Size, X[i], fArray);
            F_X[i] = fArray[0];
            Count += 1;
        }
        // This is the main loop for the simplex algorithm
        // when it finds a minimum, it returns the result
        // to the calling method - imbedded returns
        while(true)
        {
            double F_Xl = Double.MAX_VALUE;
            double F_Xh = Double.MIN_VALUE;
            double F_Xs = Double.MIN_VALUE;
            int Index_l = 0;
            int Index_h = 0;


            // Index largest(Index_h) and smallest(Index_l) X[i] &
            // find second largest(F_Xs) & smallest(F_Xl)
            for (int i = 0; i < (Num_Moms + 1); i++)
            {
                if (F_X[i] > F_Xh)
                {
                    F_Xs = F_Xh;
                    F_Xh = F_X[i];
                    Index_h = i;
                }
                else if (F_X[i] > F_Xs)
                {
                    F_Xs = F_X[i];
                }
                if (F_X[i] < F_Xl)
                {
                    F_Xl = F_X[i];
                    Index_l = i;
                }
            }
            // Compute X0 ~ Centroid of all the SIMPLEX_EX(i)s
            // except for the SIMPLEX_EX(Index_h)
            for (int j = 0; j < Num_Moms; j++)
            {
                double Sum = 0.0;
                for (int i = 0; i < (Num_Moms + 1); i++)
                {
                    if (i != Index_h)
                    {
                        Sum += X[i][j];
                    }
                }
                // Dividing by Num_Moms averages the Num_Moms vertices left after dropping the
                // worst.
                X0[j] = Sum/((double)Num_Moms);
            }
            // Test for convergence
            // Find max diff btw x(i) - x(index_l)
            double Simplex_Diam = 0.0;
            for (int i = 0; i < (Num_Moms + 1); i++)
            {
                if (i != Index_l)
                {
                    double Diff = 0.0;
                    for (int j = 0; j < Num_Moms; j++)
                    {   
                        if (Math.abs(X[i][j] - X[Index_l][j]) > Diff)
                        {
                            Diff = Math.abs(X[i][j] - X[Index_l][j]);
                        }
                    }
                    if (Diff > Simplex_Diam)
                    {
                        Simplex_Diam = Diff;
                    }
                }
            }
            // Test for convergence
            // Find max diff btw F_X(i) - F_Xl
            double Max_Func_Err = 0.0;
            for (int i = 0; i < (Num_Moms + 1); i++)
            {
                if (Math.abs(F_Xl - F_X[i]) > Max_Func_Err)
                {
                    Max_Func_Err = Math.abs(F_Xl - F_X[i]);
                }
            }
            
            if (((Simplex_Diam <= SIMPLEX_TOLERANCE) &&
                (Max_Func_Err <= SIMPLEX_TOLERANCE)) ||
                (Count > SIMPLEX_MAX_COUNT))
            {
                // The best vertex is reported whether the run converged or hit the evaluation cap.
                rmsErrorArray[0] = F_X[Index_l];
                for (int j = 0; j < Num_Moms; j++)
                {   
                    // the simplex holds the standard deviation,
                    // square it to get the variance back
                    if (j == 1)
                    {
                        Moments[j] = X[Index_l][j]*X[Index_l][j];
                    }
                    else
                    {
                        Moments[j] = X[Index_l][j];
                    }
                }
                countArray[0] = Count;
                return;
            }
            // Not converged
            // Reflect the max point about the centroid
            // And evaluate f(xr)
            for (int j = 0; j < Num_Moms; j++)
            {   // keep the mean and standard deviation fixed
                if (j==0 ||j==1)
                {
                    Xr[j] = X[0][j];
                }
                else
                {
                    // With ALPHA 1 the reflection is 2 x centroid - worst; for example, centroid
                    // 0.2 and worst 0.3 give 0.1.
                    Xr[j] = (1.0 + SIMPLEX_ALPHA)*X0[j] -
                            SIMPLEX_ALPHA*X[Index_h][j];
                }

            }
            fArray[0] = F_Xr;
            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms,
                         Bin_Size, Xr, fArray);
            F_Xr = fArray[0];
            Count += 1;
            if (F_Xr < F_Xl)
            {
                // REturn value less than the minimum
                // Expansion indicated
                // Xe = SIMPLEX_EX(r)
                // Evaluate f[Xe]
                for (int j = 0; j < Num_Moms; j++)
                {   // keep the mean and standard deviation fixed
                    if (j == 0 || j ==1)
                    {
                        Xe[j] = X[0][j];
                    }
                    else
                    {
                        // With GAMMA 2 the expansion is 2 x reflection - centroid; continuing the
                        // example, 2 x 0.1 - 0.2 = 0.0.
                        Xe[j] = SIMPLEX_GAMMA*Xr[j] +
                                (1.0 - SIMPLEX_GAMMA)*X0[j];
                    }
                }
                fArray[0] = F_Xe;
                BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms,
                             Bin_Size, Xe, fArray);
                F_Xe = fArray[0];
                Count += 1;
                // The better of the expansion and the reflection replaces the worst vertex.
                if (F_Xe < F_Xr)
                {
                    System.arraycopy(Xe, 0, X[Index_h], 0, Num_Moms);
                    F_X[Index_h] = F_Xe;
                }
                else
                {
                    System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
                    F_X[Index_h] = F_Xr;
                }
            }
            else if (F_Xr <= F_Xs)
            {   
                // Return value lies btw min and max
                System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
                F_X[Index_h] = F_Xr;
            }
            else
            {
                // Check to see if the reflected value has improved
                // 2nd largest point rule
                if (F_Xr < F_Xh)
                {   //inside contraction 
                    //-- replace the max point and
                    // Quad approx 's first point
                    System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
                    F_X[Index_h] = F_Xr;
                    F_Xh = F_Xr;
                }
                // replace largest point with a point
                // on the other side of the center
                for (int j = 0; j < Num_Moms; j++)
                {   // keep the mean and standard deviation fixed
                    if (j == 0 || j == 1)
                    {
                        Xc[j] = X[0][j];
                    }
                    else
                    {   
                        // With BETA 0.5 the contraction point lies halfway between the worst
                        // vertex, possibly just replaced, and the centroid; for example, 0.3 and
                        // 0.2 give 0.25.
                        Xc[j] = SIMPLEX_BETA*X[Index_h][j] +
                                (1.0 - SIMPLEX_BETA)*X0[j];
                    }
                }
                fArray[0] = F_Xc;
                BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms,
                             Bin_Size, Xc, fArray);
                F_Xc = fArray[0];
                Count += 1;
                if (F_Xc < F_Xh)
                {   
                    // If the contraction point is better
                    //  than the largest point
                    // replace the largest point with the contraction point
                    System.arraycopy(Xc, 0, X[Index_h], 0, Num_Moms);
                    F_X[Index_h] = F_Xc;
                }
                else
                {//Contract the entire simplex
                    // Shrinks every vertex halfway toward the best one and re-evaluates it; the
                    // mean and standard-deviation coordinates, equal on all vertices, are
                    // unchanged by this averaging.
                    for (int i = 0; i < (Num_Moms + 1); i++)
                    {
                        if (i != Index_l)
                        {
                            for (int j = 0; j < Num_Moms; j++)
                            {
                                X[i][j] = 0.5*(X[i][j] + X[Index_l][j]);
                            }
                            fArray[0] = F_X[i];
                            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms,
                                         Bin_Size, X[i], fArray);
                            F_X[i] = fArray[0];
                            Count += 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Error function for the simplex. It builds the Edgeworth coefficients straight from a
     * candidate moment vector whose second entry is a standard deviation, then scores the fitted
     * density against the histogram as BSP_fit_PDF does. Only the coefficients the term count
     * needs are computed, the rest stay 0, and the error goes into rmsErrorArray[0].
     */
    private void BSP_opt_func( double[] Y,
                                  double[] PDF,
                                  double[] Work_Vec,
                                  int Num_Bins,
                                  int Num_Terms,
                                  double Bin_Size,
                                  double[] Moments,
                                  double[] rmsErrorArray)
    {
        double C11 = 0.0;
        double C10 = 0.0;
        double C9 = 0.0;
        double C8 = 0.0;
        double C7 = 0.0;
        double C6 = 0.0;
        double C5 = 0.0;
        double C4 = 0.0;
        double C3 = 0.0;
        double C2 = 0.0;
        double C1 = 0.0;

        double X12 = 0.0;
        double X10 = 0.0;
        double X9 = 0.0;
        double X8 = 0.0;
        double X7 = 0.0;
        double X6 = 0.0;
        double X5 = 0.0;
        double X4 = 0.0;
        double X3 = 0.0;
        double X2 = 0.0;

        double term4 = 0.0;
        double term3 = 0.0;
        double term2 = 0.0;
        double term1 = 0.0;

        for (int i = 0; i < Num_Bins; i++)
        {   // normalize
            // Moments[1] is already a standard deviation here, so no square root is taken.
            Work_Vec[i] = (Y[i] - Moments[0])/Moments[1];
        }
        if (Num_Terms > 0)
        {
            double Norm_Mom3 = 0.0;
            // Prod climbs from sigma^3 toward sigma^6 only as far as the term count needs.
            double Prod = Moments[1]*Moments[1]*Moments[1];
            Norm_Mom3 = Moments[2]/(Prod);
            C1 = Norm_Mom3/6.0;
            if (Num_Terms > 1)
            {
                double Norm_Mom4 = 0.0;
                Prod *= Moments[1];
                Norm_Mom4 = Moments[3]/(Prod);
                C2 = (Norm_Mom4 - 3.0)/24.0;
                C3 = Norm_Mom3*Norm_Mom3/72.0;
                if (Num_Terms > 2)
                {
                    double Norm_Mom5 = 0.0;
                    Prod *= Moments[1];
                    Norm_Mom5 = Moments[4]/(Prod);
                    C4 = (Norm_Mom5 - 10.0*Norm_Mom3)/120.0;
                    C5 = Norm_Mom3*(Norm_Mom4 - 3.0)/144.0;
                    C6 = Norm_Mom3*Norm_Mom3*Norm_Mom3/1296.0;
                    if (Num_Terms > 3)
                    {
                        double Norm_Mom6 = 0.0;
                        Prod *= Moments[1];
                        Norm_Mom6 = Moments[5]/(Prod);
                        C7 = (Norm_Mom6 - 15.0*Norm_Mom4 -
                            10.0*Norm_Mom3*Norm_Mom3 + 30.0)/720.0;
                        C8 = (Norm_Mom4 - 3.0)*(Norm_Mom4 - 3.0)*
                            (Norm_Mom4 - 3.0)/1152.0;
                        C9 = Norm_Mom3*(Norm_Mom5 - 10.0*Norm_Mom3)/720.0;
                        C10 = Norm_Mom3*Norm_Mom3*(Norm_Mom4 - 3.0)/1728.0;
                        C11 = Norm_Mom3*Norm_Mom3*Norm_Mom3*Norm_Mom3/31104.0;
                    }
                }
            }
        }
        double Sum = 0.0;
        double Z_X = 0.0;
        for (int i = 0; i < Num_Bins; i++)
        {
            if (Num_Terms > 0)
            {
                X2 = Work_Vec[i]*Work_Vec[i];
                X3 = X2*Work_Vec[i];
                if (Num_Terms > 1)
                {
                    X4 = X3*Work_Vec[i];
                    X5 = X4*Work_Vec[i];
                    X6 = X5*Work_Vec[i];
                    if (Num_Terms > 2)
                    {
                        X7 = X6*Work_Vec[i];
                        X8 = X7*Work_Vec[i];
                        X9 = X8*Work_Vec[i];
                        if (Num_Terms > 3)
                        {
                            X10 = X9*Work_Vec[i];
                            X12 = X10*Work_Vec[i]*Work_Vec[i];
                        }
                    }
                }
            }
            if (Num_Terms > 0)
            {   
                // Compute the Hermite polynomials
                double He3 = X3 - 3.0*Work_Vec[i];
                term1 = C1*He3;
                if (Num_Terms > 1)
                {
                    double He4 = X4 - 6.0*X2 + 3.0;
                    double He6 = X6 - 15.0*X4 + 45.0*X2 - 15.0;
                    term2 = C2*He4 + C3*He6;
                    if (Num_Terms > 2)
                    {
                        double He5 = X5 - 10.0*X3 + 15.0*Work_Vec[i];
                        double He7 = X7 - 21.0*X5 + 105.0*X3 - 105.0*Work_Vec[i];
                        double He9 = X9 - 36.0*X7 + 378.0*X5 - 1260.0*X3 +
                              945.0*Work_Vec[i];
                        term3 = C4*He5 + C5*He7 + C6*He9;
                        if (Num_Terms > 3)
                        {
                            double He8 = X8 - 28.0*X6 + 210.0*X4 - 420.0*X2 +
                                  105.0;
                            double He10 = X10 - 45.0*X8 + 630.0*X6 - 3150.0*X4 +
                                   4725.0*X2 - 945.0;
                            double He12 = X12 - 66.0*X10 + 1485.0*X8 -
                                   13860.0*X6  + 51975.0*X4 - 62370.0*X2 +
                                   10395.0;
                            term4 = C7*He6 + (C8 + C9)*He8 + C10*He10 +
                                    C11*He12;
                        }
                    }
                }
            }
            // The second half of Work_Vec first holds the correction factor and is then multiplied
            // by the normal density.
            Work_Vec[i + Num_Bins] = 1.0;
            if (Num_Terms > 0)
            {
                Work_Vec[i + Num_Bins] = Work_Vec[i + Num_Bins] + term1;
                if (Num_Terms > 1)
                {
                    Work_Vec[i + Num_Bins] = Work_Vec[i + Num_Bins] + term2;
                    if (Num_Terms > 2)
                    {
                        Work_Vec[i + Num_Bins] = Work_Vec[i + Num_Bins] + term3;
                        if (Num_Terms > 3)
                        {
                            Work_Vec[i + Num_Bins] = Work_Vec[i + Num_Bins] +
                                                     term4;
                        }
                    }
                }
            }
            //Compute the PDF(Y)
            Z_X = ONE_OVER_SQRT_TWO_PI*
                  Math.exp((-0.5)*Work_Vec[i]*Work_Vec[i]);
            Work_Vec[Num_Bins + i] *= Z_X; // PDF(Y) now correct
            Sum += Work_Vec[Num_Bins + i];     // Sum(PDF(bins))
        }
        //Normalize the PDF(Y)
        double Area = Sum*Bin_Size;

        // Normalized so the fit integrates to 1 over the bins, matching the histogram density.
        for (int i = 0; i < Num_Bins; i++)
        {
            Work_Vec[Num_Bins + i] /= Area;
        }
        //Compute the error between pdf(i) and pdf_fit(i)
        Sum = 0.0;
        for (int i = 0; i < Num_Bins; i++)
        {
            Sum += (PDF[i] - Work_Vec[Num_Bins +i])*
            (PDF[i] - Work_Vec[Num_Bins + i]);
        }
        rmsErrorArray[0] = Math.sqrt(Sum/Num_Bins);
    }


    /**
     * Sets the identifiable parent. This is usefull for error messages.
     *
     * @param parent Namable
     */
    public void setIdentifiableParent(Namable parent)
    {
        // Used as the context for the exceptions this kernel throws.
        identifiableParent = parent;
    }


}
