package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataStatistic;
import com.solralia.core.MState;
import com.solralia.core.MState.State;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.PHMException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.ExpWeightedMovingAvg;
import plugin.tool.bcp.BCP;

public class THRESHOLD implements MultipassCalibration
{
    private static final String DESCRIPTION = "This validation kernel computes deviation from of the data value from the mean. \n" +
            "A fault occurs if the absolute value of the deviation exceeds the specified threshold.";
    
    /**
     * Order is LOW, NORMAL, HIGH. getStateNames hands out this shared static list itself.
     */
    private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();
    static {
        STATE_NAMES.add(MState.State.LOW.name()); // LOW
        STATE_NAMES.add(MState.State.NORMAL.name()); // NORMAL
        STATE_NAMES.add(MState.State.HIGH.name()); // HIGH
    }

    /**
     * Training variance at or below this is treated as zero, which makes the std-dev based SDM
     * NaN.
     */
    public static final double EPS = 1.0E-20;
    public static final double MAX_THRESHOLD = 1e10;
    public static final double DEFAULT_THRESHOLD = 10.0;
    public static final double MAX_DIST_MAG_FACT = 1000.0;
    public static final double DEFAULT_DIST_MAG_FACT = 5.0;
    public static final double MIN_SIGMA_NOT_TRAINED = 0.0;
    public static final int MIN_SERIES_LEN = 1;
    public static final int MAX_SERIES_LEN = 1000;
    public static final int MIN_WINDOW_SIZE = 1;
    /**
     * Maximum value for window size.
     */
    public static final int MAX_WINDOW_SIZE = 1000;
    private MultipassCalibration.CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;
    private double threshold = DEFAULT_THRESHOLD;
    private double distMagFact = DEFAULT_DIST_MAG_FACT;

    private double minSigma = MIN_SIGMA_NOT_TRAINED;
    private boolean stdDevsUsed = true;

    private DataStatistic dStat = new DataStatistic();
    private ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();
    
    private BCP negTestBCP = new BCP();
    private BCP posTestBCP = new BCP();
    private boolean thresholdTrained = false;

    // valdating vars start here
    private transient boolean validating = false;
    /**
     * Counts smoothed values since the last reset. detect classifies nothing until it reaches the
     * EWMA's point count.
     */
    private transient long numEWMAPts = 0;
    private transient MState.State negTestDec;
    private transient MState.State posTestDec;
    /**
     * Training mean and SDM, captured once at validation start. Later setter calls take effect
     * only at the next validatingStarted.
     */
    private transient double mean;
    private transient double SDM;
    // valdating vars end here
    
    private boolean posTestOnly = false;
    
    transient Namable identifiableParent;
    
    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
        preferredTrainingMethod = tMethodIn;
    }

    public CalibrationMethod getPreferredCalibrationMethod() {
        return preferredTrainingMethod;
    }

    /**
     * Save the threshold, the minimum absolute difference between a value and
     * the data mean that is considered an anomaly, rather than a deviation
     * within expected range.
     * @param thresholdIn the threshold
     */
    public void setThreshold(double thresholdIn) {
        threshold = thresholdIn;
    }
    /**
     * Return the threshold, the minimum absolute difference between a value and
     * the data mean that is considered an anomaly, rather than a deviation
     * within expected range.
     * @return the threshold
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Save the distMagFact, the number of standard deviations from the mean 
     * considered an anomaly.
     * @param distMagFactIn the number of standard deviations 
     */
    public void setDistMagFact(double distMagFactIn) {
        distMagFact = distMagFactIn;
    }
    /**
     * Return the distMagFact, the number of standard deviations from the mean 
     * considered an anomaly.
     * @return the number of standard deviations 
     */
    public double getDistMagFact() {
        return distMagFact;
    }

    /**
     * Set the minSigma, the minimum system disturbance magnitude.
     * The system disturbance magnitude is the upper and lower fault limits
     * @param minSigmaIn the minSigma
     */
    public void setMinSigma(double minSigmaIn) {
        minSigma = minSigmaIn;
    }
    /**
     * Return the minSigma, the minimum system disturbance 
     * magnitude.  The system disturbance magnitude is the upper and lower fault
     * limits.
     * @return the minSigma
     */
    public double getMinSigma() {
        return minSigma;
    }

    /**
     * Set the stdDevsUsed, a flag indicating if the number of standard 
     * deviations or a threshold is used for determining the control limits (the
     * system disturbance magnitudes).
     * @param stdDevsUsedIn the stdDevsUsed
     */
    public void setStdDevsUsed(boolean stdDevsUsedIn) {
        stdDevsUsed = stdDevsUsedIn;
    }

    /**
     * Return the stdDevsUsed, a flag indicating if the number of standard 
     * deviations or a threshold is used for determining the control limits (the
     * system disturbance magnitudes).
     * @return the stdDevsUsed
     */
    public boolean isStdDevsUsed() {
        return stdDevsUsed;
    }

    /**
     * Set the dStat, the DataStatistic object storing training statistics.
     * @param dStatIn dStat
     */
    public void setDStat(DataStatistic dStatIn) {
        dStat = dStatIn;
    }

    /**
     * Return the dStat, the DataStatistic object storing statistics.
     * @return dStat
     */
    public DataStatistic getDStat() {
        return dStat;
    }

    public void setEWMA(ExpWeightedMovingAvg ewmaIn) {
        ewma = ewmaIn;
    }

    public ExpWeightedMovingAvg getEWMA() {
        return ewma;
    }

    public void setNegTestBCP(BCP negTestBCPIn) {
        negTestBCP = negTestBCPIn;
    }

    public BCP getNegTestBCP() {
        return negTestBCP;
    }

    public void setPosTestBCP(BCP posTestBCPIn) {
        posTestBCP = posTestBCPIn;
    }

    public BCP getPosTestBCP() {
        return posTestBCP;
    }

    /**
     * Set the thresholdTrained flag, indicating if the threshold has been 
     * trained.
     * @param thresholdTrainedIn the thresholdTrained flag
     */
    public void setThresholdTrained(boolean thresholdTrainedIn) {
        thresholdTrained = thresholdTrainedIn;
    }

    /**
     * Return true if the threshold is trained, otherwise return false.
     * @return threshold is trained
     */
    public boolean isThresholdTrained() {
        return thresholdTrained;
    }
    /**
     * Set positive test only
     * @param setPosIn true if only positive tests are done
     */
    public void setPosTest(boolean setPosIn) {
        posTestOnly=setPosIn;
    }
    /**
     * Return the state of positive test flag
     * @return true if only positive test are done
     */
    public boolean getPosTest() {
        return posTestOnly;
    }
    
    public String getShortName() {
        return "THRESHOLD";
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public ArrayList<String> getStateNames() {
        return STATE_NAMES;
    }

    /**
     * Slot count of the negative-test filter's decision series, or -1 without that filter.
     */
    public int getWindowSize() {
        return negTestBCP != null ? negTestBCP.getDecSeries().getNumSlots() : -1;
    }

    public boolean isCompatibleInputType(Class<?> type) {
        return Number.class.isAssignableFrom(type);
    }

    /**
     * Clears smoothing and filter state only. Training statistics and the trained flag are kept.
     */
    private void reset() {
        ewma.reset();

        negTestDec = State.UNDECIDED;      // set decision to UNDECIDED
        posTestDec = State.UNDECIDED;    
        
        negTestBCP.reset();       // reset BCP
        posTestBCP.reset();
        numEWMAPts = 0;
    }

    public void trainingStarted() {
        reset();
        validating = false;
        invalidateCalibration();
    }

    /**
     * initValidationVars runs first, so a NaN or non-positive SDM throws before any state changes.
     */
    public void validatingStarted() throws PHMException {
        initValidationVars();
        reset();
        validating = true;
    }

    /**
     * Outside validation the EWMA keeps its state.
     */
    public void restart() {
        if (validating) {
            reset();
        }
    }

    /**
     * In fixed-threshold mode no training is required.
     */
    public boolean isCalibrated() {
        if (!stdDevsUsed) {
            return true;
        }
        return thresholdTrained && !Double.isNaN(threshold);
    }

    public void invalidateCalibration() {
        thresholdTrained = false;
    }

    public void calibrate(DataPoint[] values) throws CalibrationException {
        for (int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
            startCalibration(pIndx);
            for (DataPoint value : values) {
                calibrate(pIndx, value);
            }
            stopCalibration(pIndx);
        }
    }

    /**
     * Zero passes in fixed-threshold mode, so calibrate(DataPoint[]) does nothing there.
     */
    public int getNumCalibrationPasses() {
        return stdDevsUsed? 1 : 0;
    }

    public void startCalibration(int pass) throws CalibrationException {
        switch (pass) {
            case 0:
                dStat.reset();
                reset();
                thresholdTrained = false;
                break;
        }
    }

    public void calibrate(int pass, DataPoint value) throws CalibrationException {
        // NaN values are skipped without advancing the EWMA. The value must be a Number, as
        // isCompatibleInputType requires.
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
            return;
        }
        double val;
        switch (pass) {
            case 0:
                val = ((Number) value.getVal(0)).doubleValue();
                // Training statistics describe the EWMA-smoothed series, the same series detect
                // compares against them.
                dStat.addVal(ewma.addData(val));
                break;
        }
    }

    public void stopCalibration(int pass) throws CalibrationException {
        if (!stdDevsUsed) {
            return;
        }
        switch (pass) {
            case 0:
                // Variance needs at least two values.
                if (dStat.getNumVals() < 2) {
                    throw new CalibrationDataException(identifiableParent,
                            "Training requires at least 2 points");
                } else if (Double.isNaN(getSDM())) {
                    throw new CalibrationDataException(identifiableParent,
                            "The system disturbance magnitude is undefined because the training values are too small\n"
                            + "Try using RANGE kernel");
                }
                thresholdTrained = true;
                // Validation then starts from a fresh EWMA rather than the tail of the training
                // data.
                reset();
                break;
        }
    }

    public MState detect(DataPoint value) {
        String stateName = State.UNDECIDED.name();

        // If data value NaN, return MState -- a state with the undecided
        // value with no data point or top value.
        if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
            return new MState(stateName);
        }
        double val = ((Number) value.getVal(0)).doubleValue();
        val = ewma.addData(val);
        numEWMAPts++;

        // The filters are not fed while the EWMA warms up.
        if (numEWMAPts < ewma.getNumPts()) {
            return new MState(stateName);
        }

        calcTests(val);
        State fNegTestDec = getFilteredNegTestDec();
        State fPosTestDec = getFilteredPosTestDec();
        // The negative test is checked first. With posTestOnly an ABNORMAL negative decision
        // reports NORMAL unless the positive decision is also ABNORMAL, which reports HIGH.
        if (fNegTestDec == State.ABNORMAL) {
            if (posTestOnly) {
                stateName = fPosTestDec == State.ABNORMAL ? State.HIGH.name() : State.NORMAL.name();
            } else{
                stateName = State.LOW.name(); 
            }     
        } else if (fPosTestDec == State.ABNORMAL) {
            stateName = State.HIGH.name();
        } else if (fNegTestDec == State.UNDECIDED 
                || fPosTestDec == State.UNDECIDED) {
            stateName = State.UNDECIDED.name();
        } else {
            stateName = State.NORMAL.name();
        }
        return new MState(stateName);
    }

    private void initValidationVars() throws VerifyException {
        mean = dStat.getMean();

        SDM = getSDM();

        if (Double.isNaN(SDM)) {
            throw new VerifyException(identifiableParent, "System disturbance magnitude is NaN");
        } else if (SDM <= 0) {
            throw new VerifyException(identifiableParent, "System disturbance magnitude <= 0");
        }
    }

    private void calcTests(double valIn) {
        // mean correction
        double val;
        // Without training values the deviation is measured from zero.
        if (dStat.getNumVals() > 0) {
            val = valIn - mean;
        } else {
            val = valIn;
        }

        // All bounds equal SDM. A deviation of exactly SDM or more is ABNORMAL, and anything
        // smaller is NORMAL. Example: mean 10, SDM 2, smoothed value 7.5 gives negTestStat 2.5,
        // which is ABNORMAL, and posTestStat 0, which is NORMAL.
        double negA = SDM;
        double negB = SDM;
        double posA = SDM;
        double posB = SDM;

        // At most one of the two statistics is non-zero for a value.
        double negTestStat = val < 0 ? Math.abs(val) : 0;
        double posTestStat = val > 0 ? val : 0;

        if (negTestStat >= negB) {
            negTestDec = State.ABNORMAL;
        } else if (negTestStat <= negA) {
            negTestDec = State.NORMAL;
        } else {
            negTestDec = State.UNDECIDED;
        }

        if (posTestStat >= posB) {
            posTestDec = State.ABNORMAL;
        } else if (posTestStat <= posA) {
            posTestDec = State.NORMAL;
        } else {
            posTestDec = State.UNDECIDED;
        }
        // detect reports the filters' last decisions, not these raw ones.
        negTestBCP.filter(negTestDec);
        posTestBCP.filter(posTestDec);
    }

    public double getUsedThreshold() {
        return getSDM();
    }

    /**
     * In fixed-threshold mode this is threshold divided by the training standard deviation.
     * Example: threshold 6 and variance 4 give 3. It is NaN without usable variance or with a
     * non-positive threshold.
     */
    public double getUsedDistMagFact() {
        if (stdDevsUsed) {
            return distMagFact;
        } else if ((dStat == null) || (dStat.getVar() <= EPS)
                || (getUsedThreshold() <= 0)) {
            return Double.NaN;
        } else {
            return getUsedThreshold() / Math.sqrt(dStat.getVar());
        }
    }

    /**
     * Same as the std-dev SDM but without the minSigma floor and without the NaN guards.
     */
    public double getMinSigmaSDM() {
        if (!stdDevsUsed) {
            return threshold;
        } else {
            return getUsedDistMagFact() * Math.sqrt(dStat.getVar());
        }
    }
    /**
     * Fixed-threshold mode ignores dStat and minSigma. Std-dev mode yields NaN when distMagFact <=
     * 0 or variance <= EPS, and the floor is not applied in that case.
     */
    private double getSDM() {
        if (!stdDevsUsed) {
            return threshold;
        } else if ((getUsedDistMagFact() <= 0) || (dStat == null)
                || (dStat.getVar() <= EPS)) {
            return Double.NaN;
        } else {
            double sdm = getUsedDistMagFact() * Math.sqrt(dStat.getVar());
            // Example: distMagFact 5 and variance 0.04 give 5 * 0.2 = 1.0, raised to minSigma when
            // minSigma is 1.5.
            if (sdm < minSigma) {
                return minSigma;
            }
            return sdm;
        }
    }

    private State getFilteredNegTestDec() {
        return negTestBCP.getLastDec();
    }

    private State getFilteredPosTestDec() {
        return posTestBCP.getLastDec();
    }

    public void setIdentifiableParent(Namable p) {
        this.identifiableParent = p;
    }
}
