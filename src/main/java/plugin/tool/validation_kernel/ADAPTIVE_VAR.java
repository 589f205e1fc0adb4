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
 * Two-pass calibration followed by sequential detection. Pass 0 feeds every non-NaN value through
 * the EWMA and accumulates the smoothed values in dStat. Pass 1 replays the values through the
 * reset EWMA to build a histogram and the third to sixth central moments. From these an Edgeworth
 * PDF model with 0 to 4 extra terms is chosen. During validation two log-likelihood ratio tests
 * compare the training variance v against a larger variance SDM = v * distMagFact (positive test)
 * and a smaller variance v * v / SDM (negative test). Their decisions are filtered by the two BCP
 * objects.
 */
public class ADAPTIVE_VAR implements MultipassCalibration {

   private static final String DESCRIPTION = "ADAPTIVE_VAR validation kernel triggers a fault if a window of data points disagree with the learned distribution of training data by a change in the variance beyond the specified value for the change.";
   /**
    * This order is the one reported by getStateNames.
    */
   private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();
   static {
      STATE_NAMES.add(MState.State.LOW.name());
      STATE_NAMES.add(MState.State.NORMAL.name());
      STATE_NAMES.add(MState.State.HIGH.name());
   }

   /*
    * Preferred calibration or training method - multipass iff
    * plug-in instance implements multi-pass calibration or training.
    */
   private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;

   /**
    * Tolerance for detecting underflow of the variance and of the Edgeworth
    * correction factors.
    */
   private static final double EPS = 1.0E-10;

   /**
    * Minimum number of exponentially weighted moving average points to use
    * auto-adaptive algorithm.
    */
   public static final int MIN_NUM_ADAPT_PTS = 100000;

   /**
    * Default minimum number of exponentially weighted moving average samples to
    * use auto-adaptive algorithm.
    */
   private static final int DEFAULT_MIN_NUM_ADAPT_PTS = 10000;

   /**
    * Maximum magnitude of the increase in std. dev. to detect by the
    * ADAPTIVE_VAR algorithm.
    */
   public static final double MAX_DIST_MAG_FACT = 1000.0;

   /**
    * Default value for the factor (multiplied by var. of the data) for the
    * increase in std. dev. to detect by the ADAPTIVE_VAR algorithm.
    */
   private static final double DEFAULT_DIST_MAG_FACT = 100.0;

   /**
    * The minimum length of a training sequence (in ticks) to train the plugin.
    */
   public static final int MIN_SERIES_LEN = 1;

   /**
    * The maximum length of a training sequence (in ticks) to train the plugin.
    */
   public static final int MAX_SERIES_LEN = 1000;

   /**
    * The minimum length of data window (in ticks) required for evaluating the
    * detect function for this data detector.
    */
   public static final int MIN_WINDOW_SIZE = 1;

   /**
    * The maximum length of data window (in ticks) required for evaluating the
    * detect function for this data detector.
    */
   public static final int MAX_WINDOW_SIZE = 1000;

   /**
    * One over sqrt(2*PI). Used for the Gaussian density in the PDF fits.
    */
   private static final double ONE_OVER_SQRT_TWO_PI = 3.98942280401432678E-001;

   /** Number of moments to use to fit the PDF with four terms or less. **/
   public static final int NUM_MOMENTS = 6;

   /**
    * Number of Edgeworth factors to use to fit the PDF with a maximum of four
    * terms.
    */
   private static final int NUM_FACTORS = 11;

   /** Number of PDF models (0 to 4 extra terms) fitted. **/
   private static final int NUM_PDFS = 5;

   /**
    * Relative size of the initial simplex around the reference vertex.
    */
   private static final double SIMPLEX_SCALE_FACTOR = 0.05;

   /**
    * Reflection coefficient of the simplex algorithm.
    */
   private static final double SIMPLEX_ALPHA = 1.0;

   /**
    * Expansion coefficient of the simplex algorithm.
    */
   private static final double SIMPLEX_GAMMA = 2.0;

   /**
    * Contraction coefficient of the simplex algorithm.
    */
   private static final double SIMPLEX_BETA = 0.5;

   /**
    * Tolerance for the simplex (or optimizing) algorithm.
    */
   private static final double SIMPLEX_TOLERANCE = 0.0001;

   /**
    * Maximum number of function evaluations the simplex (or optimizing)
    * algorithm can run for.
    */
   private static final int SIMPLEX_MAX_COUNT = 5000;

   /**
    * Minimum number of data points required to learn model.
    */
   private int minNumAdaptPts = DEFAULT_MIN_NUM_ADAPT_PTS;

   /**
    * Factor of the variance used for the lowest magnitude of the increase in
    * the std. dev. detected by this algorithm.
    */
   private double distMagFact = DEFAULT_DIST_MAG_FACT;

   // Data statistic object used to accumulate training data.
   private DataStatistic dStat = new DataStatistic();
   // Moving data statistic object used to accumulate training data,
   // as well as for validating.
   private ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();

   // BCP object for filtering both the negative and positive test
   // decisions.
   private BCP invTestBCP = new BCP();
   private BCP nomTestBCP = new BCP();

   /**
    * Whether or not adaptation is to be automatic. Else test configuration for
    * adaptation is to be supplied manually.
    */
   private boolean autoAdapt = true;

   /** Number of extra terms to use in the Edgeworth expansion. **/
   private int numTerms = 0;

   /** Whether the PDF model is to be optimized. **/
   private boolean optimized = true;

   // Whether or not ADAPTIVE_VAR is trained.
   private boolean aVarTrained = false;

   /** Minimal residual value. **/
   private double minRes;

   /** Maximal residual value. **/
   private double maxRes;

   /** Residual moments. **/
   private double[] resMoments;

   /**
    * Residual Edgeworth factors.
    */
   private double[] resFactors;

   /** RMS fit errors. **/
   private double[] rmsErrors;

   /** PDF moments (only used when optimized). **/
   private double[] pdfMoments;

   /** Function evaluation counts (only used when optimized). **/
   private int[] funcCounts;

   /**
    * Set by validatingStarted, cleared by trainingStarted, and consulted by restart.
    */
   private transient boolean validating = false;

   /** Number of bins to use in the probability distribution histogram. **/
   private transient int numBins = 0;

   /** Third central moment accumulator. **/
   private transient double sum3 = Double.NaN;

   /** Fourth central moment accumulator. **/
   private transient double sum4 = Double.NaN;

   /** Fifth central moment accumulator. **/
   private transient double sum5 = Double.NaN;

   /** Sixth central moment accumulator. **/
   private transient double sum6 = Double.NaN;

   /** Probability distribution function. **/
   private transient double[] pdf = null;

   /** PDF bin centers. **/
   private transient double[] y = null;

   /** Buffer to hold X and the fitted PDF values. **/
   private transient double[] workVec = null;

   /**
    * Whether to force the training data to Gaussian.
    */
   private transient boolean forceGaussian = false;

   /**
    * Number of EWMA points seen since the last reset.
    */
   private transient long numEWMAPts = 0L;

   // Validation buffers to save history of detection tests.
   private transient double invTestStat;
   /**
    * Running statistics and the last unfiltered decisions, cleared by reset.
    */
   private transient double nomTestStat;
   private transient MState.State invTestDec;
   private transient MState.State nomTestDec;

   private boolean posTestOnly = false;

   /**
    * Cached by initValidationVars. Changes to dStat, distMagFact or the BCP limits take effect
    * only at the next validatingStarted.
    */
   private transient double mean;
   private transient double SDM;
   private transient double nomLnA;
   private transient double nomLnB;
   private transient double invLnA;
   private transient double invLnB;

   // reference to plug-in's parent
   transient Namable identifiableParent;

   /**
    * Method defining whether the plug-in implements a multi-pass or single-pass
    * calibration method.
    */
   @Override
   public void setPreferredCalibrationMethod(
         CalibrationMethod tMethodIn) {
      this.preferredTrainingMethod = tMethodIn;
   }

   /**
    * Getter for preferred calibration method defining whether the plug-in
    * implements a multi-pass or single-pass calibration method.
    */
   @Override
   public CalibrationMethod getPreferredCalibrationMethod() {
      return this.preferredTrainingMethod;
   }

   /**
    * Setter for minNumAdaptPts.
    */
   public void setMinNumAdaptPts(int minNumAdaptPtsIn) {
      // Also sets the histogram bin count and, with autoAdapt, the threshold for a Gaussian model.
      this.minNumAdaptPts = minNumAdaptPtsIn;
   }

   /**
    * Getter for minNumAdaptPts.
    */
   public int getMinNumAdaptPts() {
      return minNumAdaptPts;
   }

   /**
    * Setter for distMagFact.
    */
   public void setDistMagFact(double distMagFactIn) {
      // Multiplies the variance. Values at or below zero make SDM NaN, which blocks training and
      // validation.
      this.distMagFact = distMagFactIn;
   }

   /**
    * Getter for distMagFact.
    */
   public double getDistMagFact() {
      return distMagFact;
   }

   /**
    * Setter for dStat.
    */
   public void setDStat(DataStatistic dStatIn) {
      this.dStat = dStatIn;
   }

   /**
    * Getter for dStat.
    */
   public DataStatistic getDStat() {
      return dStat;
   }

   /**
    * Setter for ewma.
    */
   public void setEWMA(ExpWeightedMovingAvg ewmaIn) {
      this.ewma = ewmaIn;
   }

   /**
    * Getter for ewma.
    */
   public ExpWeightedMovingAvg getEWMA() {
      return ewma;
   }

   /**
    * Setter for invTestBCP.
    */
   public void setInvTestBCP(BCP invTestBCPIn) {
      this.invTestBCP = invTestBCPIn;
   }

   /**
    * Getter for invTestBCP.
    */
   public BCP getInvTestBCP() {
      return invTestBCP;
   }

   /**
    * Setter for nomTestBCP.
    */
   public void setNomTestBCP(BCP nomTestBCPIn) {
      this.nomTestBCP = nomTestBCPIn;
   }

   /**
    * Getter for nomTestBCP.
    */
   public BCP getNomTestBCP() {
      return nomTestBCP;
   }

   /**
    * Sets flag for auto-configuring algorithm.
    *
    * @param adapt if true, auto configure algorithm.
    */
   public void setAutoAdapt(boolean adapt) {
      this.autoAdapt = adapt;
   }

   /**
    * Whether or not to auto-configure algorithm.
    *
    * @return algorithm is auto-configured, else not.
    */
   public boolean isAutoAdapt() {
      return autoAdapt;
   }

   /**
    * Set the number of extra terms used in the Edgeworth expansion.
    */
   public void setNumTerms(int numTermsIn) {
      // Overwritten by finalizePDF with the best-fitting model. Before that it only matters for
      // forceGaussian when autoAdapt is false.
      this.numTerms = numTermsIn;
   }

   /**
    * Get the number of extra terms used in the Edgeworth expansion.
    *
    * @return numTerms number of Edgeworth expansion terms.
    */
   public int getNumTerms() {
      return numTerms;
   }

   /**
    * Set the minimum residual value used to compute the PDF.
    */
   public void setMinRes(double minResIn) {
      this.minRes = minResIn;
   }

   /**
    * Get the minimum residual value used to compute the PDF.
    *
    * @return minRes.
    */
   public double getMinRes() {
      return minRes;
   }

   /**
    * Set the maximum residual value used to compute the PDF.
    */
   public void setMaxRes(double maxResIn) {
      this.maxRes = maxResIn;
   }

   /**
    * Get the maximum residual value used to compute the PDF.
    *
    * @return maxRes.
    */
   public double getMaxRes() {
      return maxRes;
   }

   /**
    * Set the residual moments.
    */
   public void setResMoments(double[] resMomentsIn) {
      this.resMoments = resMomentsIn;
   }

   /**
    * Get the residual moments.
    *
    * @return resMoment double[NUM_MOMENTS] containing the residual moments.
    */
   public double[] getResMoments() {
      return resMoments;
   }

   /**
    * Set the residual Edgeworth factors.
    */
   public void setResFactors(double[] resFactorsIn) {
      this.resFactors = resFactorsIn;
   }

   /**
    * Residual Edgeworth factors.
    *
    * @return resFactors = double[:] containing Edgeworth factors.
    */
   public double[] getResFactors() {
      return resFactors;
   }

   /**
    * Set the RMS fit errors.
    */
   public void setRMSErrors(double[] rmsErrorsIn) {
      this.rmsErrors = rmsErrorsIn;
   }

   /**
    * Get the root mean-square errors between the histogram and each fitted
    * PDF model.
    *
    * @return rmsErrors the RMS fit errors.
    */
   public double[] getRMSErrors() {
      return rmsErrors;
   }

   /**
    * Set the PDF moments.
    */
   public void setPDFMoments(double[] pdfMomentsIn) {
      this.pdfMoments = pdfMomentsIn;
   }

   /**
    * Get the moments of the PDF. This structure is only valid if calibration
    * was done with optimized = true. The moments of each PDF model (2 to 6
    * moments for 0 to 4 extra terms) are stored one after the other.
    *
    * @return pdfMoments containing the PDF moments.
    */
   public double[] getPDFMoments() {
      return pdfMoments;
   }

   /**
    * Set the function call counts.
    */
   public void setFuncCounts(int[] funcCountsIn) {
      this.funcCounts = funcCountsIn;
   }

   /**
    * Get the function calls counts used to evaluate the PDF fit parameters,
    * one per PDF model.
    *
    * @return funcCounts = int[:] containing function call count.
    */
   public int[] getFuncCounts() {
      return funcCounts;
   }

   /**
    * Set whether PDF model is to be optimized.
    *
    * @param optimizedIn - boolean flag.
    */
   public void setOptimized(boolean optimizedIn) {
      // When true, the simplex results overwrite the leading residual moments after training.
      this.optimized = optimizedIn;
   }

   /**
    * Get whether or not the PDF model is optimized with the simplex
    * algorithm.
    *
    * @return optimized = whether to optimize PDF moments or not.
    */
   public boolean isOptimized() {
      return optimized;
   }

   /**
    * Setter for ADAPTIVE_VAR trained flag.
    */
   public void setAVarTrained(boolean aVarTrainedIn) {
      this.aVarTrained = aVarTrainedIn;
   }

   /**
    * Is ADAPTIVE_VAR trained?
    *
    * @return trained.
    */
   public boolean isAVarTrained() {
      return aVarTrained;
   }

   /**
    * Whether to use only a positive test for fault detection.
    *
    * @param setPosIn if true use a positive test only.
    */
   public void setPosTest(boolean setPosIn) {
      // With posTestOnly, a variance decrease is reported as NORMAL rather than LOW.
      this.posTestOnly = setPosIn;
   }

   /**
    * Is there only a positive test for fault detection?
    *
    * @return true if there is only a positive test for fault detection
    *         otherwise, false means there is also a negative test.
    */
   public boolean getPosTest() {
      return posTestOnly;
   }

   public String getShortName() {
      return "AVSP";
   }

   /**
    * Provide a short description of what the data detector's {@link #detect}
    * function tests.
    *
    * @return the description.
    */
   public String getDescription() {
      return ADAPTIVE_VAR.DESCRIPTION;
   }

   /**
    * Provide the possible states that can be returned by the {@link #detect}
    * function.
    *
    * @return states possible states that can be returned by the {@link #detect}
    *         function.
    */
   public ArrayList<String> getStateNames() {
      // Returns the shared static list itself.
      return STATE_NAMES;
   }

   /**
    * Report the number of inputs for which the {@link #detect} function tests.
    *
    * @return the number of decision slots of the negative test filter, or -1
    *         if there is no such filter.
    */
   public int getWindowSize() {
      if (invTestBCP != null) {
         // The window size is the number of decision slots in the negative test filter.
         return invTestBCP.getDecSeries().getNumSlots();
      } else {
         return -1;
      }
   }

   /**
    * Report the type of valid inputs to the processor.
    *
    * @param type Class of an input value.
    * @return true iff the input is of a <code>Number</code> type.
    */
   public boolean isCompatibleInputType(Class<?> type) {
      return Number.class.isAssignableFrom(type);
   }

   /**
    * Reset the detector. Clears the moving average, the test statistics,
    * the test decisions and the decision filters.
    */
   private void reset() {
      // Clears only detection state. dStat, the histogram and the moments are untouched.
      ewma.reset();

      invTestStat = 0.0;
      nomTestStat = 0.0;
      invTestDec = MState.State.UNDECIDED;
      nomTestDec = MState.State.UNDECIDED;
      invTestBCP.reset();
      nomTestBCP.reset();

      // Restarting the count makes detect wait for the EWMA to fill again.
      numEWMAPts = 0;
   }

   /**
    * Notifies the plugin that a training session is starting. Resets the
    * detector state and invalidates the current calibration.
    */
   public void trainingStarted() {
      // Calibration is invalidated, so isCalibrated stays false until pass 1 completes.
      reset();
      validating = false;
      invalidateCalibration();
   }

   public void validatingStarted() throws PHMException {

      // validate the parameters that the validation code needs
      initValidationVars();

      // initValidationVars runs first; if it throws, nothing is reset and validating is unchanged.
      reset();
      validating = true;
   }

   public void restart() {
      // only reset while validating
      if (validating) {
         reset();
      }
   }

   @Override
   public boolean isCalibrated() {
      return aVarTrained;
   }

   @Override
   public void invalidateCalibration() {
      aVarTrained = false;
   }

   // Runs all calibration passes over the given values.
   @Override
   public void calibrate(DataPoint[] values) throws CalibrationException {
      // Passes must run in order, because startCalibration(1) reads the statistics completed by
      // pass 0.
      for (int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
         startCalibration(pIndx);
         for (DataPoint value : values) {
            calibrate(pIndx, value);
         }
         stopCalibration(pIndx);
      }
   }

   /**
    * Multipass plugins must override this method to indicate to the trainer how
    * many calls to
    * {@link com.solralia.core.MultipassCalibration#calibrate(int, DataPoint)} are
    * necessary to calibrate the plugin with a single time series.
    *
    * @return the number of passes through the data
    */
   @Override
   public int getNumCalibrationPasses() {
      return 2;
   }

   /**
    * Perform actions required prior to start of a calibration pass. Should
    * reset accrued statistics to start a new training sequence. Internal tool
    * objects must be allocated and reset or flushed before use.
    *
    * @throws com.solralia.core.CalibrationException
    */
   @Override
   public void startCalibration(int pass) throws CalibrationException {
      switch (pass) {
         case 0:
            // "re-set" member variables for training
            dStat.reset();
            // Arrays are reallocated at the start of every training session; earlier arrays
            // returned by the getters are no longer updated.
            resMoments = new double[NUM_MOMENTS];
            resFactors = new double[NUM_FACTORS];
            rmsErrors = new double[NUM_PDFS];
            // room for 2 + 3 + 4 + 5 + 6 moments of the five PDF models
            pdfMoments = new double[20];
            funcCounts = new int[NUM_PDFS];
            reset();
            break;
         case 1:
            minRes = dStat.getMinVal();
            maxRes = dStat.getMaxVal();
            resMoments[0] = dStat.getMean();
            resMoments[1] = dStat.getVar();

            // Counts only the non-NaN values of pass 0. With autoAdapt and the default
            // minNumAdaptPts of 10000, 5000 values force a Gaussian model and 20000 values get a
            // fitted one.
            boolean notEnoughData = dStat.getNumVals() < minNumAdaptPts;

            // The user did not want an adaptive algo, yet gave a non-zero
            // numTerms without enough training data.
            if ((!autoAdapt && notEnoughData && numTerms > 0)) {
               // Warning.
            }

            // set forceGaussian iff
            // algo is autoAdapt and there isn't enough training data
            // OR algo is !autoAdapt and the num terms user specified = 0
            forceGaussian = (autoAdapt && notEnoughData)
                  || (!autoAdapt && numTerms == 0);

            if (forceGaussian) {
               // Odd moments of a Gaussian are zero; 3 and 15 are its fourth and sixth
               // standardized moments.
               resMoments[2] = 0.0;
               resMoments[3] = 3.0;
               // we have the variance, so no need to re-calculate it.
               // Its value is already set in resMoments[1].

               resMoments[4] = 0.0;
               resMoments[5] = 15.0;
               // Zero out resFactors to indicate that no PDF fitting
               // was done.
               for (int j = 0; j < NUM_FACTORS; j++) {
                  resFactors[j] = 0.0;
               }
               // do the same for rmsErrors as for resFactors
               for (int j = 0; j < NUM_PDFS; j++) {
                  rmsErrors[j] = 0.0;
               }

               // Slots 0 and 1 hold the mean and variance of model 0, matching the offset
               // finalizePDF reads back for numTerms 0.
               if (optimized) {
                  // set first two moments of the pdf
                  pdfMoments[0] = resMoments[0];
                  pdfMoments[1] = resMoments[1];
                  for (int j = 2; j < 20; j++) {
                     pdfMoments[j] = 0.0;
                  }

                  // do the same for funcCounts as for resFactors
                  for (int j = 0; j < NUM_PDFS; j++) {
                     funcCounts[j] = 0;
                  }
               }
            } else {

               // Number of bins from the training length, capped by
               // the minimum number of adaptation points.
               if (dStat.getNumVals() < (minNumAdaptPts * 10)) {
                  // One bin per 100 training values, capped at minNumAdaptPts / 100 once the count
                  // reaches ten times minNumAdaptPts. With minNumAdaptPts 10000, 50000 values give
                  // 500 bins and 200000 values give 100 bins. Fewer than 100 values give one
                  // bin.
                  numBins = Math.max(1, dStat.getNumVals() / 100);
               } else {
                  numBins = minNumAdaptPts / 100;
               }

               // Allocate memory for PDF.
               pdf = new double[numBins];
               y = new double[numBins]; // contains bin centers
               // The first half holds standardized bin centers and the second half the fitted PDF
               // values.
               workVec = new double[2 * numBins];

               // Zero out all other arrays which accumulate over scans.
               for (int k = 0; k < numBins; k++) {
                  pdf[k] = 0.0;
               }
               sum3 = 0.0;
               sum4 = 0.0;
               sum5 = 0.0;
               sum6 = 0.0;
            }
            // Resetting here makes pass 1 start the EWMA from the same cleared state as pass 0.
            reset();
            break;
      }
   }

   /**
    * Perform actions required by a calibration pass with a single input value.
    *
    * @param pass the pass number (0: first, 1: second, etc.)
    * @param value the next input value
    * @throws com.solralia.core.CalibrationException
    */
   @Override
   public void calibrate(int pass, DataPoint value)
         throws CalibrationException {

      // NaN values are skipped in both passes without touching the EWMA, so both passes see the
      // same sequence of non-NaN values.
      if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
         return; // nothing to train with.
      }

      switch (pass) {
         case 0:
            double val = ((Number) value.getVal(0)).doubleValue();
            // The EWMA output is accumulated, not the raw value; detect tests smoothed values the
            // same way.
            dStat.addVal(ewma.addData(val));
            break;
         case 1:
            val = ((Number) value.getVal(0)).doubleValue();

            if (forceGaussian == false) {
               // Under forceGaussian no histogram is allocated, so pass 1 does nothing.
               updateBin(ewma.addData(val));
            }
            break;
      }
   }

   /**
    * Perform actions required following completion of a calibration pass.
    * After the second pass the PDF model is finalized and the plugin is marked
    * as trained.
    *
    * @throws com.solralia.core.CalibrationException
    */
   @Override
   public void stopCalibration(int pass) throws CalibrationException {
      switch (pass) {
         case 1:
            // At least two smoothed values are required; this is checked before the variance-based
            // SDM.
            if (dStat.getNumVals() < 2) {
               throw new CalibrationDataException(identifiableParent,
                     "Training requires at least 2 points");
            }

            // getSDM returns NaN when the training variance is at most EPS (1e-10) or distMagFact
            // is not positive.
            if (Double.isNaN(getSDM())) {
               throw new CalibrationDataException(identifiableParent,
                     "The system disturbance magnitude is undefined, because the training values are too small\nTry using RANGE kernel");
            }

            // Finalize the new PDF calculation if not doing
            // default Gaussian.
            finalizePDF();

            // training completed successfully.
            aVarTrained = true;

            // Reached only if finalizePDF did not throw, so a failed fit leaves aVarTrained false.
            // The reset clears the EWMA before validation.
            reset();
            break;
         default:
            break;
      }
   }

   /**
    * Looks for a significant change in the variance of the data relative to
    * the training data. Returns
    * {@link com.solralia.core.MState.State#UNDECIDED} until enough points have
    * been seen.
    *
    * @param value value to be tested.
    * @return the detection state.
    */
   public MState detect(DataPoint value) {
      String stateName = MState.State.UNDECIDED.name();

      if (Double.isNaN(((Number) value.getVal(0)).doubleValue())) {
         return new MState(stateName);
      }

      // NaN inputs returned above before touching the EWMA, so they neither feed it nor count
      // toward numEWMAPts.
      double val = ((Number) value.getVal(0)).doubleValue();
      val = ewma.addData(val);

      // do we have enough points to detect faults?
      if (++numEWMAPts < ewma.getNumPts()) {
         // no, can't detect faults on partial data yet.
         return new MState(stateName);
      }

      // Reached only once numEWMAPts has reached ewma.getNumPts(). For getNumPts() = 10, the first
      // nine non-NaN values return UNDECIDED.
      calcTests(val);
      MState.State fInvTestDec = getFilteredInvTestDec();
      MState.State fNomTestDec = getFilteredNomTestDec();

      // The negative test takes precedence. A filtered ABNORMAL negative decision means a variance
      // decrease and reports LOW, or NORMAL when only the positive test is wanted. A variance
      // increase reports HIGH. NORMAL needs both filtered decisions to be decided; otherwise the
      // result stays UNDECIDED.
      if (fInvTestDec == MState.State.ABNORMAL) {
         if (posTestOnly) {
            stateName = MState.State.NORMAL.name();
         } else {
            stateName = MState.State.LOW.name();
         }
      } else if (fNomTestDec == MState.State.ABNORMAL) {
         stateName = MState.State.HIGH.name();
      } else if (fInvTestDec != MState.State.UNDECIDED
            && fNomTestDec != MState.State.UNDECIDED) {
         stateName = MState.State.NORMAL.name();
      }

      return new MState(stateName);

   }

   /**
    * Training step of the second pass. Adds the residual value to the
    * histogram and to the higher central moment accumulators.
    */
   private void updateBin(double resVal) { // Bin Residual Value
      // Find the Bin number.
      int Bin = (int) (numBins * (resVal - minRes) / (maxRes - minRes));

      // Exception for maxRes residual.
      if (Bin == numBins) {
         // A residual equal to maxRes maps to index numBins and is folded into the last bin.
         // Example: with minRes 0, maxRes 10 and numBins 100, a value of 10 gives 100 and becomes
         // 99, while 9.99 gives 99 directly.
         Bin--;
      }

      // Update PDF for this Bin.
      pdf[Bin]++;

      // Update higher order moments.
      double Cent_Diff = resVal - resMoments[0];
      // Powers of the deviation from the pass-0 mean accumulate the third to sixth central
      // moments, which is why the mean must come from a completed first pass. finalizePDF divides
      // the sums by the count.
      double Prod = Cent_Diff * Cent_Diff;
      Prod *= Cent_Diff;
      sum3 += Prod; // For 3rd moment.
      Prod *= Cent_Diff;
      sum4 += Prod; // For 4th moment.
      Prod *= Cent_Diff;
      sum5 += Prod; // For 5th moment.
      Prod *= Cent_Diff;
      sum6 += Prod; // For 6th moment.
   }

   /**
    * Normalize PDF (histogram) and central moments after the complete training
    * data set has been accumulated, and select the PDF model.
    *
    * @throws CalibrationDataException
    */
   private void finalizePDF() throws CalibrationDataException {

      // only do fitting if not Gaussian
      if (!forceGaussian) {
         // Dividing the counts by N times the bin width turns the histogram into a density with
         // unit area. Example: 10000 values over a range of 5 with 100 bins give Area 500, so a
         // bin with 200 counts becomes 0.4.
         double Area = (dStat.getNumVals() * (maxRes - minRes) / numBins); // Normalize histogram.
         for (int k = 0; k < numBins; k++) {
            pdf[k] /= Area;
         }

         // Normalize the higher moments.
         sum3 = sum3 / dStat.getNumVals(); // 3rd central moment.
         sum4 = sum4 / dStat.getNumVals(); // 4th central moment.
         sum5 = sum5 / dStat.getNumVals(); // 5th central moment.
         sum6 = sum6 / dStat.getNumVals(); // 6th central moment.
         resMoments[2] = sum3;
         resMoments[3] = sum4;
         resMoments[4] = sum5;
         resMoments[5] = sum6;

         // Generate Y vector of bin centers.
         double Step_Size = (maxRes - minRes) / numBins;
         for (int j = 0; j < numBins; j++) {
            y[j] = minRes + Step_Size * (j + 0.5);
         }

         // Without optimization the sample moments give fixed Edgeworth factors, and each model's
         // error is measured directly.
         if (!optimized) {
            BSP_parameters(); // Calculate residual parameters for Edgeworth series.
            for (int k = 0; k < NUM_PDFS; k++) {
               rmsErrors[k] = BSP_fit_PDF(y, k, workVec, pdf);
            }
         } else { // Optimize the moments of each PDF model.

            // Use the residual moments as initial guess.
            double[] Moments = new double[NUM_MOMENTS];
            Moments[0] = resMoments[0];
            Moments[1] = resMoments[1];
            Moments[2] = resMoments[2];
            Moments[3] = resMoments[3];
            Moments[4] = resMoments[4];
            Moments[5] = resMoments[5];
            int Row = 0; // Starting row for next Num_Terms.
            int Count = 0;
            int[] countArray = new int[1];
            double[] rmsErrorArray = new double[1];
            // Moments is shared across models: the moments optimized for one model seed the search
            // for the next, larger one. Each model's first Num_Terms + 2 moments are packed into
            // pdfMoments at offsets 0, 2, 5, 9 and 14.
            for (int Num_Terms = 0; Num_Terms < NUM_PDFS; Num_Terms++) {

               // Two calls to simplex for each set of moments.
               rmsErrorArray[0] = rmsErrors[Num_Terms];
               countArray[0] = Count;
               BSP_opt_simplex(y, pdf, workVec, numBins,
                     Num_Terms, Step_Size, Moments, rmsErrorArray, countArray);
               rmsErrors[Num_Terms] = rmsErrorArray[0];
               Count = countArray[0];

               funcCounts[Num_Terms] = Count;

               // do second call to simplex to tune moments again
               rmsErrorArray[0] = rmsErrors[Num_Terms];
               countArray[0] = Count;
               BSP_opt_simplex(y, pdf, workVec, numBins,
                     Num_Terms, Step_Size, Moments, rmsErrorArray, countArray);
               rmsErrors[Num_Terms] = rmsErrorArray[0];
               Count = countArray[0];

               funcCounts[Num_Terms] += Count;

               // Row must stay in step with the start_row offsets used below to read back the
               // selected model.
               System.arraycopy(Moments, 0, pdfMoments, Row, Num_Terms + 2);
               Row += Num_Terms + 2;
            }
         }
      }

      // Now select the number of terms with lowest RMS error which is the
      // rms of the difference between the PDF fit and actual data.
      double minErr = Double.MAX_VALUE;
      // Select the PDF model 0 <= Num_Terms <= 4 with the smallest fit
      // error. This overrides the user setting for numTerms.
      for (int i = 0; i < NUM_PDFS; i++) {
         // Strict less-than keeps the lowest index on ties. Under forceGaussian every error is
         // zero, so model 0 (pure Gaussian) is chosen. In every case the user's numTerms is
         // replaced by the best fit.
         if (rmsErrors[i] < minErr) {
            minErr = rmsErrors[i];
            numTerms = i; // Save the optimal value of Num_Terms.
         }
      }

      // If moment optimization is used, then change the residual moments to
      // the optimized moments of the selected PDF.
      if (optimized) {
         int start_row = -1;
         // These offsets are the running totals of the 2, 3, 4 and 5 moments written by the
         // packing loop above, so both must change together.
         switch (numTerms) {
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
                     "No PDF model for numTerms= " + numTerms + "\n"
                           + "Data not suitable for fault detection using "
                           + "ADAPTIVE_MEAN method. \n "
                           + "Try using alternative fault detectors.");

         }
         if (start_row != -1) {
            for (int k = 0; k < numTerms + 2; k++) {
               // Only the first numTerms + 2 entries are replaced; the higher entries keep the
               // sample moments. Slot 1 receives a variance, because the simplex converts the std.
               // dev. back.
               resMoments[k] = pdfMoments[start_row + k];
            }
            if (!forceGaussian) {
               BSP_parameters(); // Edgeworth factors from the optimized moments.
            }
         }
      }
   }

   /**
    * Initialize several variables used in the {@code detect} function.
    * This function should be called once before start of validation.
    *
    * @throws VerifyException
    */
   private void initValidationVars() throws VerifyException {

      // This mean is subtracted from every residual in calcTests.
      mean = dStat.getMean(); // Use training statistic moving avg.
      SDM = getSDM();
      if (Double.isNaN(SDM)) {
         throw new VerifyException(identifiableParent,
               "System disturbance magnitude is NaN");
      }
      if (SDM <= 0.0) {
         throw new VerifyException(identifiableParent,
               "System disturbance magnitude <= 0");
      }

      // Each sequential test needs lnA < 0 < lnB so that the restart value zero lies inside its
      // dead band. This requires the BCP lower limit to be below 1 and the upper limit above 1.
      invLnA = getInvLnA();
      if (Double.isNaN(invLnA)) {
         throw new VerifyException(identifiableParent,
               "Neg test limit lnA is NaN");
      }
      if (invLnA >= 0.0) {
         throw new VerifyException(identifiableParent,
               "Neg test limit lnA >= 0");
      }

      invLnB = getInvLnB();
      if (Double.isNaN(invLnB)) {
         throw new VerifyException(identifiableParent,
               "Neg test limit lnB is NaN");
      }
      if (invLnB <= 0.0) {
         throw new VerifyException(identifiableParent,
               "Neg test limit lnB <= 0");
      }

      nomLnA = getNomLnA();
      if (Double.isNaN(nomLnA)) {
         throw new VerifyException(identifiableParent,
               "Pos test limit lnA is NaN");
      }
      if (nomLnA >= 0.0) {
         throw new VerifyException(identifiableParent,
               "Pos test limit lnA >= 0");
      }

      nomLnB = getNomLnB();
      if (Double.isNaN(nomLnB)) {
         throw new VerifyException(identifiableParent,
               "Pos test limit lnB is NaN");
      }
      if (nomLnB <= 0.0) {
         throw new VerifyException(identifiableParent,
               "Pos test limit lnB <= 0");
      }

      // numTerms must be in 0..4, the range BSP_Edgeworth accepts. It is set by finalizePDF or by
      // setNumTerms.
      if (numTerms < 0 || numTerms > NUM_PDFS - 1) {
         throw new VerifyException(identifiableParent,
               "Invalid number of terms " + numTerms);
      }
   }

   /**
    * Calculate the test statistics.
    * <p>
    * Num_Terms { 0, 1, 2, 3 or 4} is the number of additional terms in an
    * Edgeworth expansion of the PDF. If Num_Terms = 0 then the training data
    * is assumed Gaussian.
    * <p>
    * The test statistics are set to zero if they have reached their
    * respective limits.
    *
    * @param residualIn a double value to be tested.
    */
   private void calcTests(double residualIn) {
      // The training mean is removed only when training saw at least one value. mean is cached by
      // initValidationVars.
      double residual = (dStat.getNumVals() > 0) ? residualIn - mean : residualIn;

      double[] X_null = new double[1];
      double[] R_X_null = new double[1];
      double[] X_alt3 = new double[1];
      double[] R_X_alt3 = new double[1];
      double[] X_alt4 = new double[1];
      double[] R_X_alt4 = new double[1];

      // Each increment below is the Gaussian log-likelihood ratio of one residual r. For
      // alternative variance a and null variance v it is 0.5 * ln(v / a) + 0.5 * r * r * (1 / v -
      // 1 / a). The positive test uses a = SDM, the negative test a = v * v / SDM. Example: v = 2
      // and distMagFact = 100 give SDM = 200, so the positive test looks for variance 200 and the
      // negative test for variance 0.02. A statistic clamped to a limit on the previous call
      // restarts from zero here, so every decision starts a new sequential test.
      if (invTestStat <= invLnA || invTestStat >= invLnB) {
         invTestStat = 0.0;
      }
      if (nomTestStat <= nomLnA || nomTestStat >= nomLnB) {
         nomTestStat = 0.0;
      }

      // Gaussian log-likelihood ratio of the negative test.
      invTestStat += (0.5 * (1 - SDM / resMoments[1]) / resMoments[1] * residual
            * residual) + (0.5 * Math.log(SDM / resMoments[1]));

      // Gaussian log-likelihood ratio of the positive test.
      nomTestStat += (0.5 * (1 / resMoments[1] - 1 / SDM) * residual * residual)
            - (0.5 * Math.log(SDM / resMoments[1]));

      // Add log(R_X_alt3/R_X_null) or log(R_X_alt4/R_X_null).
      if (numTerms > 0) {
         // Reached only for numTerms > 0. With numTerms = 0 the model is pure Gaussian and only
         // the Gaussian ratios above apply.
         X_null[0] = residual / Math.sqrt(resMoments[1]);
         BSP_Edgeworth(X_null, numTerms, R_X_null);
         // Standardizes by the positive test's alternative standard deviation sqrt(SDM). Null and
         // alternative use the same Edgeworth factors.
         X_alt3[0] = residual / Math.sqrt(SDM);
         BSP_Edgeworth(X_alt3, numTerms, R_X_alt3);

         // If a correction factor is close to zero its log is undefined,
         // so the decision is forced to one of the limits instead.
         if (R_X_null[0] < EPS) {
            // A near-zero correction factor leaves the log ratio undefined, so the positive test
            // is forced to a limit. A residual within two null standard deviations (X squared
            // below 4) counts as normal; any larger one counts as abnormal.
            if (X_null[0] * X_null[0] < 4.0) {
               nomTestStat = nomLnA;
            } else {
               nomTestStat = nomLnB;
            }

         } else if (R_X_alt3[0] < EPS) {
            if (X_null[0] * X_null[0] < 4.0) {
               nomTestStat = nomLnA;
            } else {
               nomTestStat = nomLnB;
            }
         } else {
            nomTestStat += Math.log(R_X_alt3[0] / R_X_null[0]);
         }

         // Standardizes the residual by the negative test's alternative standard deviation, sqrt(v
         // * v / SDM) = v / sqrt(SDM).
         X_alt4[0] = residual * Math.sqrt(SDM) / resMoments[1];
         BSP_Edgeworth(X_alt4, numTerms, R_X_alt4);

         if (R_X_null[0] < EPS) {
            // The negative test gets the same forcing, but it looks for a smaller variance. A
            // residual within half a null standard deviation (X squared below 0.25) counts as
            // abnormal; a larger one counts as normal.
            if (X_null[0] * X_null[0] < 0.25) {
               invTestStat = invLnB;
            } else {
               invTestStat = invLnA;
            }

         } else if (R_X_alt4[0] < EPS) {
            if (X_null[0] * X_null[0] < 0.25) {
               invTestStat = invLnB;
            } else {
               invTestStat = invLnA;
            }

         } else {
            invTestStat += Math.log(R_X_alt4[0] / R_X_null[0]);
         }
      }

      // Determine whether invTestStat has left the dead band or not.
      if (invTestStat >= invLnB) {
         // The statistic is clamped to the limit it crossed, so the next call finds it at the
         // limit and restarts it from zero. Values strictly between lnA and lnB leave the decision
         // UNDECIDED.
         invTestStat = invLnB;
         invTestDec = MState.State.ABNORMAL;
      } else if (invTestStat <= invLnA) {
         invTestStat = invLnA;
         invTestDec = MState.State.NORMAL;
      } else {
         invTestDec = MState.State.UNDECIDED;
      }
      // Determine whether nomTestStat has left the dead band or not.
      if (nomTestStat >= nomLnB) {
         nomTestStat = nomLnB;
         nomTestDec = MState.State.ABNORMAL;
      } else if (nomTestStat <= nomLnA) {
         nomTestStat = nomLnA;
         nomTestDec = MState.State.NORMAL;
      } else {
         nomTestDec = MState.State.UNDECIDED;
      }

      // Update the decision input to each of the two BCP objects
      invTestBCP.filter(invTestDec);
      nomTestBCP.filter(nomTestDec);
   }

   /**
    * Get the system disturbance magnitude (mean square value of the change to
    * detect). Implements double function:
    *
    * <pre>
    * return var*factor
    * </pre>
    *
    * @return SDM - System disturbance magnitude (mean square value of the
    *         change to detect). Set to {@code Double.NaN} if the training
    *         variance is too small or the factor is not positive.
    */
   private double getSDM() {
      double var = dStat.getVar();
      if (var <= EPS) {
         return Double.NaN;
      }
      if (distMagFact <= 0.0) {
         return Double.NaN;
      }
      // Example: var 0.5 with the default factor 100 gives 50. The factor scales the variance, so
      // 100 means ten times the std. dev.
      return var * distMagFact;
   }

   /**
    * Get the log of the lower bound of the negative test. Implements double
    * function: return log(invTestBCP.getL_normal())
    *
    * @return the log of the lower bound, or NaN if it is undefined.
    */
   private double getInvLnA() {
      double L_normal = invTestBCP.getL_normal();
      if (Double.isNaN(L_normal)) {
         return Double.NaN;
      }
      // Zero or negative limits have no log. NaN is returned and later rejected by
      // initValidationVars.
      if (L_normal <= 0.0) {
         // log undefined
         return Double.NaN;
      }
      return Math.log(L_normal);
   }

   /**
    * Get the log of the upper bound of the negative test. Implements double
    * function: return log(invTestBCP.getL_abnormal());
    *
    * @return the log of the upper bound, or NaN if it is undefined.
    */
   private double getInvLnB() {
      double L_abnormal = invTestBCP.getL_abnormal();
      if (Double.isNaN(L_abnormal)) {
         return Double.NaN;
      }
      if (L_abnormal <= 0.0) {
         // log undefined
         return Double.NaN;
      }
      return Math.log(L_abnormal);
   }

   /**
    * Get the log of the lower bound of the positive test. Implements double
    * function: return log(nomTestBCP.getL_normal());
    *
    * @return the log of the lower bound, or NaN if it is undefined.
    */
   private double getNomLnA() {
      double L_normal = nomTestBCP.getL_normal();
      if (Double.isNaN(L_normal)) {
         return Double.NaN;
      }
      if (L_normal <= 0.0) {
         // log undefined
         return Double.NaN;
      }
      return Math.log(L_normal);
   }

   /**
    * Get the log of the upper bound of the positive test. Implements double
    * function:
    *
    * <pre>
    * return log(nomTestBCP.getL_abnormal());
    * </pre>
    *
    * @return the log of the upper bound, or NaN if it is undefined.
    */
   private double getNomLnB() {
      double L_abnormal = nomTestBCP.getL_abnormal();
      if (Double.isNaN(L_abnormal)) {
         return Double.NaN;
      }
      if (L_abnormal <= 0.0) {
         // log undefined
         return Double.NaN;
      }
      return Math.log(L_abnormal);
   }

   /**
    * Filtered negative change point test decision.
    *
    * <pre>
    * return invTestBCP.getLastDec();
    * </pre>
    *
    * @return invTestBCP decision.
    */
   private MState.State getFilteredInvTestDec() {
      return invTestBCP.getLastDec();
   }

   /**
    * Filtered positive change point test decision.
    *
    * <pre>
    * return nomTestBCP.getLastDec();
    * </pre>
    *
    * @return nomTestBCP decision.
    */
   private MState.State getFilteredNomTestDec() {
      return nomTestBCP.getLastDec();
   }

   /**
    * Compute the residual parameters c(1) - c(11) used to approximate residual
    * PDF given that residual mean and variance are known.
    *
    * @throws CalibrationDataException
    */
   private void BSP_parameters() throws CalibrationDataException {

      if (resMoments[1] <= EPS) {
          throw new CalibrationDataException(identifiableParent,
               "Variance must be greater than " + EPS);
      }
      // Standardized moments are m3 / s^3, m4 / s^4, m5 / s^5 and m6 / s^6, with Prod raised one
      // power of s at a time.
      double Res_Std = Math.sqrt(resMoments[1]);
      double Prod = resMoments[1];

      // Third moment of random residuals.
      Prod = Prod * Res_Std;
      double Res_Skew = resMoments[2] / Prod;

      // Fourth moment of random residuals.
      Prod *= Res_Std;
      double Res_Kurt = resMoments[3] / Prod;

      // Fifth moment of random residuals.
      Prod *= Res_Std;
      double Res_Moment5 = resMoments[4] / Prod;

      // Sixth moment of random residuals.
      Prod *= Res_Std;
      double Res_Moment6 = resMoments[5] / Prod;

      // Edgeworth expansion factors.
      resFactors[0] = Res_Skew / 6;
      resFactors[1] = (Res_Kurt - 3) / 24;
      resFactors[2] = Res_Skew * Res_Skew / 72;
      resFactors[3] = (Res_Moment5 - 10 * Res_Skew) / 120;
      resFactors[4] = Res_Skew * (Res_Kurt - 3) / 144;
      resFactors[5] = Res_Skew * Res_Skew * Res_Skew / 1296;
      resFactors[6] = (Res_Moment6 - 15 * Res_Kurt - 10 * Res_Skew * Res_Skew + 30)
            / 720;
      resFactors[7] = (Res_Kurt - 3) * (Res_Kurt - 3) * (Res_Kurt - 3) / 1152;
      resFactors[8] = Res_Skew * (Res_Moment5 - 10 * Res_Skew) / 720;
      resFactors[9] = Res_Skew * Res_Skew * (Res_Kurt - 3) / 1728;
      resFactors[10] = Res_Skew * Res_Skew * Res_Skew * Res_Skew / 31104;
   }

   /**
    * Fit Probability Density Function (PDF) with Edgeworth expansion terms of
    * different orders.
    *
    * @param Y double-Array containing PDF bin centers.
    * @param Num_Terms number of terms (0 to 4) to include in the Edgeworth
    *        expansion.
    * @param Work_Vec work buffer of length 2 * number of bins.
    * @param PDF probability density function.
    * @return RMS error between actual PDF and the fitted PDF.
    * @throws CalibrationDataException
    */
   private double BSP_fit_PDF(double[] Y, int Num_Terms, double[] Work_Vec,
         double[] PDF) throws CalibrationDataException {

      double Sum;
      double RMS_Error = 0.0;
      int Num_Bins = Y.length;
      double[] Temp_Vec = new double[Num_Bins]; // For BSP_Edgeworth.

      if (Num_Bins <= 0) {
         throw new CalibrationDataException(identifiableParent,
               "Invalid number of bins " + Num_Bins);
      }

      if (Num_Terms < 0 || Num_Terms > 4) {
         throw new CalibrationDataException(identifiableParent,
               "Invalid number of terms " + Num_Terms);
      }

      double Step_Size = (maxRes - minRes) / Num_Bins;
      double Res_Std = Math.sqrt(resMoments[1]);
      // Put X[:] in work_vec[0:Num_Bins-1]
      for (int i = 0; i < Num_Bins; i++) {
         // Work_Vec layout: the first Num_Bins entries are standardized bin centers, the next
         // Num_Bins the fitted density.
         Work_Vec[i] = (Y[i] - resMoments[0]) / Res_Std;
      }

      // Put R(X[:]) in work_vec(Num_Bins:2*Num_Bins-1)
      BSP_Edgeworth(Work_Vec, Num_Terms, Temp_Vec);
      System.arraycopy(Temp_Vec, 0, Work_Vec, Num_Bins, Num_Bins);

      // Multiply R(X[:]) by Z(X[:]) to get unnormalized PDF.
      Sum = 0.0;
      for (int i = 0; i < Num_Bins; i++) {
         double Z_X = (ONE_OVER_SQRT_TWO_PI * Math.exp(-0.5 * Work_Vec[i]
                 * Work_Vec[i]));
         Work_Vec[Num_Bins + i] *= Z_X;
         Sum += Work_Vec[Num_Bins + i];
      }

      // Normalize result so that it has unit area
      double Area = Sum * Step_Size;
      // Sum times Step_Size approximates the fitted curve's integral over the histogram range.
      // After this division both curves have unit area there and can be compared bin by bin.
      for (int i = 0; i < Num_Bins; i++) {
         Work_Vec[Num_Bins + i] /= Area;
      }

      // Compute RMS error between actual PDF and the Edgeworth approximation.
      Sum = 0.0;
      for (int i = 0; i < Num_Bins; i++) {
         Sum += (PDF[i] - Work_Vec[Num_Bins + i])
               * (PDF[i] - Work_Vec[Num_Bins + i]);
      }

      // The error is a root mean square over bins, in density units.
      RMS_Error = Math.sqrt(Sum / Num_Bins);

      return RMS_Error;
   }

   /**
    * Perform the Edgeworth expansion.
    * <p>
    * PDF of X = Z(X) * (1+(C(1)*He[sub]3[:]*X) +
    *                     (C(2)*He[sub]4[:]*X) + (C(3)*He[sub]6[:]*X)) etc);
    * <p>
    * where Z(X) = (1/sqrt(2*PI))*exp(-X**2/2);  // Gaussian distribution.
    * <p>
    * Only the correction factor R(X) is computed here, using Num_Terms terms.
    *
    * @param X input values.
    * @param Num_Terms number of terms (0 to 4) to include in the PDF.
    * @param R_X correction factor values.
    */
   private void BSP_Edgeworth(double[] X, int Num_Terms, double[] R_X) {

      double C1 = 0.0;
      double C2 = 0.0;
      double C3 = 0.0;
      double C4 = 0.0;
      double C5 = 0.0;
      double C6 = 0.0;
      double C7 = 0.0;
      double C8 = 0.0;
      double C9 = 0.0;
      double C10 = 0.0;
      double C11 = 0.0;
      double X2 = 0.0;
      double X3 = 0.0;
      double X4 = 0.0;
      double X5 = 0.0;
      double X6 = 0.0;
      double X7 = 0.0;
      double X8 = 0.0;
      double X9 = 0.0;
      double X10 = 0.0;
      double X12 = 0.0;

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

      if (Num_Pts <= 0) {
         throw new IllegalArgumentException("Invalid number of points "
               + Num_Pts);
      }

      if (Num_Terms < 0 || Num_Terms > 4) {
         throw new IllegalArgumentException("Invalid number of terms "
               + Num_Terms);
      }

      // Reads resFactors, which are allocated in pass 0 and stay zero unless BSP_parameters or
      // setResFactors filled them.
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

      for (int i = 0; i < Num_Pts; i++) {

         // Powers of X needed by the selected number of terms.
         if (Num_Terms > 0) {
            // Powers are computed only as deep as Num_Terms needs; X12 is X10 times X squared.
            X2 = X[i] * X[i];
            X3 = X2 * X[i];
            if (Num_Terms > 1) {
               X4 = X3 * X[i];
               X5 = X4 * X[i];
               X6 = X5 * X[i];
               if (Num_Terms > 2) {
                  X7 = X6 * X[i];
                  X8 = X7 * X[i];
                  X9 = X8 * X[i];
                  if (Num_Terms > 3) {
                     X10 = X9 * X[i];
                     X12 = X10 * X[i] * X[i];
                  }
               }
            }
         }

         // Hermite polynomials and expansion terms.
         if (Num_Terms > 0) {
            // He_n are the probabilists' Hermite polynomials, e.g. He3 = x^3 - 3x and He4 = x^4 -
            // 6x^2 + 3.
            He3 = X3 - 3 * X[i];
            term1 = C1 * He3;
            if (Num_Terms > 1) {
               He4 = X4 - 6 * X2 + 3;
               He6 = X6 - 15 * X4 + 45 * X2 - 15;
               term2 = C2 * He4 + C3 * He6;
               if (Num_Terms > 2) {
                  He5 = X5 - 10 * X3 + 15 * X[i];
                  He7 = X7 - 21 * X5 + 105 * X3 - 105 * X[i];
                  He9 = X9 - 36 * X7 + 378 * X5 - 1260 * X3 + 945 * X[i];
                  term3 = C4 * He5 + C5 * He7 + C6 * He9;
                  if (Num_Terms > 3) {
                     He8 = X8 - 28 * X6 + 210 * X4 - 420 * X2 + 105;
                     He10 = X10 - 45 * X8 + 630 * X6 - 3150 * X4 + 4725 * X2
                           - 945;
                     He12 = X12 - 66 * X10 + 1485 * X8 - 13860 * X6 + 51975
                           * X4 - 62370 * X2 + 10395;

                     // C8 and C9 both weight He8, so their sum is used.
                     term4 = C7 * He6 + (C8 + C9) * He8 + C10 * He10 + C11
                           * He12;
                  }
               }
            }
         }

         // Num_Terms 0 leaves R = 1, which is the plain Gaussian density.
         R_X[i] = 1;
         if (Num_Terms > 0) {
            R_X[i] += (term1);
            if (Num_Terms > 1) {
               R_X[i] += (term2);
               if (Num_Terms > 2) {
                  R_X[i] += (term3);
                  if (Num_Terms > 3) {
                     R_X[i] += (term4);
                  }
               }
            }
         }
      }
   }

   /**
    * Use a Simplex (minimum seeking) algorithm to optimize the moments of the
    * assumed PDF (Probability Density Function) so that minimum root-mean-
    * square error results.
    *
    * @param Y bin centers.
    * @param PDF probability density function.
    * @param Work_Vec work buffer.
    * @param Num_Bins a number of bins.
    * @param Num_Terms a number of terms.
    * @param Bin_Size a bin size value.
    * @param Moments in - initial guess, out- moments selected by this call.
    * @param rmsErrorArray out- RMS error of the selected moments.
    * @param countArray out- function call count of this call.
    * @throws CalibrationDataException
    */
   private void BSP_opt_simplex(double[] Y, double[] PDF, double[] Work_Vec,
         int Num_Bins, int Num_Terms, double Bin_Size, double[] Moments,
         double[] rmsErrorArray, int[] countArray)
         throws CalibrationDataException {

      // Nelder-Mead simplex with Num_Moms + 1 vertices. The mean and the
      // std. dev. (columns 0 and 1) are kept at their initial values; only
      // the higher moments are optimized. The algorithm terminates when both
      // the simplex diameter and the spread of function values are small
      // enough or the number of function calls exceeds a threshold.

      final int MAX_BINS = 100;
      // Arrays are sized for the largest model; only Num_Moms columns and Num_Moms + 1 rows are
      // used.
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

      // Effective dimensionality of the function to optimize.
      int Num_Moms = 2 + Num_Terms;

      // Make the first vector in the matrix the initial guess
      // (with the std. dev. instead of the variance).
      for (int i = 0; i < Num_Moms; i++) {
         if (i == 1) {
            if (Moments[i] <= EPS) {
               throw new CalibrationDataException(identifiableParent,
                     "Moment<= EPS");
            }
            // Column 1 holds the std. dev., not the variance. BSP_opt_func divides by it, and it
            // is squared back on return.
            X[0][i] = Math.sqrt(Moments[i]);
         } else {
            X[0][i] = Moments[i];
         }
      }

      // Each other vertex is the reference vertex with one higher moment
      // scaled by (1 + SIMPLEX_SCALE_FACTOR), or set to a small value if
      // that moment is zero.
      for (int i = 1; i < Num_Moms + 1; i++) {
         // Because columns 0 and 1 are copied, vertices 1 and 2 equal vertex 0. Each vertex i >= 3
         // differs only in moment i - 1; for example, X[0][2] = 0.8 gives X[3][2] = 0.84.
         for (int j = 0; j < Num_Moms; j++) {
            if (j == 0 || j == 1) {
               X[i][j] = X[0][j];
            } else if (i - 1 == j) {
               if (X[0][j] != 0) {
                  X[i][j] = (1.0 + SIMPLEX_SCALE_FACTOR) * X[0][j];
               } else {
                  // Used when a moment is zero so the vertex still differs from the reference: 100
                  // / 400000 = 0.00025.
                  X[i][j] = MAX_BINS / 400000.0;
               }
            } else {
               X[i][j] = X[0][j];
            }
         }
      }

      // With only mean and std. dev. there is nothing to optimize; just
      // evaluate the function at the vertices.
      if (Num_Moms == 2) {
         // For Num_Terms 0 all three vertices equal vertex 0, so the result is F_X[0]. Moments and
         // countArray are left unchanged.
         for (int i = 0; i < Num_Moms + 1; i++) {
            fArray[0] = F_X[i];
            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, X[i],
                  fArray);
            F_X[i] = fArray[0];
         }
         rmsErrorArray[0] = F_X[0];
         return;
      }

      int Count = 0; // function call count

      // function values at the initial vertices
      for (int i = 0; i < Num_Moms + 1; i++) {
         fArray[0] = F_X[i];
         BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, X[i],
               fArray);
         F_X[i] = fArray[0];
         // Count includes the Num_Moms + 1 initial evaluations.
         Count++;
      }

      while (true) {
         // Find the lowest, highest and second highest function values.
         double F_Xl = Double.MAX_VALUE;
         double F_Xh = Double.MIN_VALUE;
         double F_Xs = Double.MIN_VALUE;
         int Index_l = 0;
         int Index_h = 0;

         for (int i = 0; i < Num_Moms + 1; i++) {
            if (F_X[i] > F_Xh) {
               F_Xs = F_Xh;
               F_Xh = F_X[i];
               Index_h = i;
            } else {
               if (F_X[i] > F_Xs) {
                  F_Xs = F_X[i];
               }
            }
            if (F_X[i] < F_Xl) {
               F_Xl = F_X[i];
               Index_l = i;
            }
         }

         // Centroid of all vertices except the highest one.
         for (int j = 0; j < Num_Moms; j++) {
            double Sum = 0;
            for (int i = 0; i < Num_Moms + 1; i++) {
               if (i != Index_h) {
                  Sum += X[i][j];
               }
            }
            // The Num_Moms + 1 vertices minus the highest leave Num_Moms in the sum.
            X0[j] = Sum / Num_Moms;
         }

         // Simplex diameter: largest distance (max norm) from the lowest
         // vertex to any other vertex.
         double Simplex_Diam = 0;
         for (int i = 0; i < Num_Moms + 1; i++) {
            if (i != Index_l) {
               double Diff = 0;
               for (int j = 0; j < Num_Moms; j++) {
                  if (Math.abs(X[i][j] - X[Index_l][j]) > Diff) {
                     Diff = Math.abs(X[i][j] - X[Index_l][j]);
                  }
               }
               if (Diff > Simplex_Diam) {
                  Simplex_Diam = Diff;
               }
            }
         }

         double Max_Func_Err = 0.0;
         for (int i = 0; i < Num_Moms + 1; i++) {
            if (Math.abs(F_Xl - F_X[i]) > Max_Func_Err) {
               Max_Func_Err = Math.abs(F_Xl - F_X[i]);
            }
         }

         // Handle case of convergence or call limit exceeded.
         if ((Simplex_Diam <= SIMPLEX_TOLERANCE && Max_Func_Err <= SIMPLEX_TOLERANCE)
               || Count > SIMPLEX_MAX_COUNT) {

            // Return the lowest vertex, converting the std. dev. back to
            // the variance.
            rmsErrorArray[0] = F_X[Index_l];
            for (int j = 0; j < Num_Moms; j++) {
               if (j == 1) {
                  Moments[j] = X[Index_l][j] * X[Index_l][j];
               } else {
                  Moments[j] = X[Index_l][j];
               }
            }

            // return the function count.
            countArray[0] = Count;

            return;
         }

         // Reflect the highest vertex through the centroid.
         for (int j = 0; j < Num_Moms; j++) {
            if (j == 0 || j == 1) {
               // Columns 0 and 1 always come from row 0, so mean and std. dev. never move.
               Xr[j] = X[0][j]; // mean and std. dev. from row 0
            } else {
               // With alpha 1 this is Xr = 2 * X0 - Xh.
               Xr[j] = (1 + SIMPLEX_ALPHA) * X0[j] - (SIMPLEX_ALPHA * X[Index_h][j]);
            }
         }
         fArray[0] = F_Xr;
         BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, Xr,
               fArray);
         F_Xr = fArray[0];
         Count++;

         if (F_Xr < F_Xl) { // expansion.

            // Expand further along the reflection direction.
            for (int j = 0; j < Num_Moms; j++) {
               if (j == 0 || j == 1) {
                  Xe[j] = X[0][j];
               } else {
                  // With gamma 2, Xe = 2 * Xr - X0, twice as far from the centroid as Xr.
                  Xe[j] = SIMPLEX_GAMMA * Xr[j] + (1 - SIMPLEX_GAMMA) * X0[j];
               }
            }

            // Get function value at expanded vertex Xe.
            fArray[0] = F_Xe;
            BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size, Xe,
                  fArray);
            F_Xe = fArray[0];
            Count++;

            // Replace the highest vertex by the better of Xe and Xr.
            if (F_Xe < F_Xr) {
               System.arraycopy(Xe, 0, X[Index_h], 0, Num_Moms);
               F_X[Index_h] = F_Xe;
            } else {
               System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
               F_X[Index_h] = F_Xr;
            }
            continue;
         } else {
            if (F_Xr <= F_Xs) {
               // Keep the reflected vertex.
               System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
               F_X[Index_h] = F_Xr;
               continue;
            } else {
               // Replace the highest vertex if the reflection improved it,
               // then contract.
               if (F_Xr < F_Xh) {
                  // Updating F_Xh makes the contraction test below compare against the improved
                  // value.
                  System.arraycopy(Xr, 0, X[Index_h], 0, Num_Moms);
                  F_X[Index_h] = F_Xr;
                  F_Xh = F_Xr;
               }
               for (int j = 0; j < Num_Moms; j++) {
                  if (j == 0 || j == 1) {
                     Xc[j] = X[0][j];
                  } else {
                     // With beta 0.5 the contracted point lies halfway between the centroid and
                     // the highest vertex.
                     Xc[j] = (1 - SIMPLEX_BETA) * X0[j] + (SIMPLEX_BETA
                           * X[Index_h][j]);
                  }
               }

               // Get function value at contracted vertex Xc.
               fArray[0] = F_Xc;
               BSP_opt_func(Y, PDF, Work_Vec, Num_Bins, Num_Terms, Bin_Size,
                     Xc, fArray);
               F_Xc = fArray[0];
               Count++;

               if (F_Xc < F_Xh) {
                  // Retain contraction vertex.
                  System.arraycopy(Xc, 0, X[Index_h], 0, Num_Moms);
                  F_X[Index_h] = F_Xc;
                  continue;
               } else {
                  // Shrink simplex by bringing all the vertices halfway
                  // closer to the lowest vertex.
                  for (int i = 0; i < Num_Moms + 1; i++) {
                     if (i != Index_l) {
                        for (int j = 0; j < Num_Moms; j++) {
                           // Mean and std. dev. are identical on all vertices, so the halving
                           // leaves them unchanged.
                           X[i][j] = 0.5 * (X[i][j] + X[Index_l][j]);
                        }
                        // recompute the function for the moved vertex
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
   }

   /**
    * Compute the RMS error between the histogram and the Edgeworth PDF
    * defined by the given moments.
    *
    * @param Y bin centers.
    * @param PDF probability density function.
    * @param Work_Vec work buffer.
    * @param Num_Bins a number of bins.
    * @param Num_Terms a number of terms.
    * @param Bin_Size a bin size value.
    * @param Moments moments (mean, std. dev., higher central moments).
    * @param rmsErrorArray rms error.
    */
   private void BSP_opt_func(double[] Y, double[] PDF, double[] Work_Vec,
         int Num_Bins, int Num_Terms, double Bin_Size, double[] Moments,
         double[] rmsErrorArray) {

      double C1 = 0.0;
      double C2 = 0.0;
      double C3 = 0.0;
      double C4 = 0.0;
      double C5 = 0.0;
      double C6 = 0.0;
      double C7 = 0.0;
      double C8 = 0.0;
      double C9 = 0.0;
      double C10 = 0.0;
      double C11 = 0.0;
      double X2 = 0.0;
      double X3 = 0.0;
      double X4 = 0.0;
      double X5 = 0.0;
      double X6 = 0.0;
      double X7 = 0.0;
      double X8 = 0.0;
      double X9 = 0.0;
      double X10 = 0.0;
      double X12 = 0.0;

      double term1 = 0.0;
      double term2 = 0.0;
      double term3 = 0.0;
      double term4 = 0.0;

      // Standardize the bin centers; Moments[1] holds the std. dev.
      for (int i = 0; i < Num_Bins; i++) {
         // Moments[1] is the std. dev. here, as supplied by BSP_opt_simplex.
         Work_Vec[i] = (Y[i] - Moments[0]) / Moments[1];
      }

      if (Num_Terms > 0) {
         // normalized third moment (skew)
         double Prod = Moments[1] * Moments[1] * Moments[1];
         double Norm_Mom3 = Moments[2] / Prod;

         C1 = Norm_Mom3 / 6;

         if (Num_Terms > 1) {
            Prod *= Moments[1];
            double Norm_Mom4 = Moments[3] / Prod;
            C2 = (Norm_Mom4 - 3) / 24;
            C3 = (Norm_Mom3 * Norm_Mom3) / 72;

            if (Num_Terms > 2) {
               Prod *= Moments[1];
               double Norm_Mom5 = Moments[4] / Prod;
               C4 = (Norm_Mom5 - 10 * Norm_Mom3) / 120;
               C5 = (Norm_Mom3 * (Norm_Mom4 - 3)) / 144;
               C6 = (Norm_Mom3 * Norm_Mom3 * Norm_Mom3) / 1296;

               if (Num_Terms > 3) {
                  Prod *= Moments[1];
                  double Norm_Mom6 = Moments[5] / Prod;
                  C7 = (Norm_Mom6 - 15 * Norm_Mom4 - 10 * Norm_Mom3 * Norm_Mom3
                        + 30) / 720;
                  C8 = (Norm_Mom4 - 3) * (Norm_Mom4 - 3) * (Norm_Mom4 - 3) / 1152;
                  C9 = Norm_Mom3 * (Norm_Mom5 - 10 * Norm_Mom3) / 720;
                  C10 = (Norm_Mom3 * Norm_Mom3 * (Norm_Mom4 - 3)) / 1728;
                  C11 = (Norm_Mom3 * Norm_Mom3 * Norm_Mom3 * Norm_Mom3) / 31104;
               }
            }
         }
      }

      double Sum = 0.0;

      for (int i = 0; i < Num_Bins; i++) {
         if (Num_Terms > 0) { // powers of X
            X2 = Work_Vec[i] * Work_Vec[i];
            X3 = X2 * Work_Vec[i];

            if (Num_Terms > 1) {
               X4 = X3 * Work_Vec[i];
               X5 = X4 * Work_Vec[i];
               X6 = X5 * Work_Vec[i];

               if (Num_Terms > 2) {
                  X7 = X6 * Work_Vec[i];
                  X8 = X7 * Work_Vec[i];
                  X9 = X8 * Work_Vec[i];

                  if (Num_Terms > 3) {
                     X10 = X9 * Work_Vec[i];
                     X12 = X10 * Work_Vec[i] * Work_Vec[i];
                  }
               }
            }
         }

         if (Num_Terms > 0) {
            double He3 = X3 - 3 * Work_Vec[i];
            term1 = C1 * He3;

            if (Num_Terms > 1) {
               double He4 = X4 - 6 * X2 + 3;
               double He6 = X6 - 15 * X4 + 45 * X2 - 15;
               term2 = C2 * He4 + C3 * He6;

               if (Num_Terms > 2) {
                  double He5 = X5 - 10 * X3 + 15 * Work_Vec[i];
                  double He7 = X7 - 21 * X5 + 105 * X3 - 105 * Work_Vec[i];
                  double He9 = X9 - 36 * X7 + 378 * X5 - 1260 * X3 + 945
                        * Work_Vec[i];
                  term3 = C4 * He5 + C5 * He7 + C6 * He9;

                  if (Num_Terms > 3) {
                     double He8 = X8 - 28 * X6 + 210 * X4 - 420 * X2 + 105;
                     double He10 = X10 - 45 * X8 + 630 * X6 - 3150 * X4 + 4725
                           * X2 - 945;
                     double He12 = X12 - 66 * X10 + 1485 * X8 - 13860 * X6
                           + 51975 * X4 - 62370 * X2 + 10395;
                     term4 = C7 * He6 + (C8 + C9) * He8 + C10 * He10 + C11
                           * He12;
                  }
               }
            }
         }

         Work_Vec[i + Num_Bins] = 1;
         if (Num_Terms > 0) {
            Work_Vec[i + Num_Bins] += (term1);
            if (Num_Terms > 1) {
               Work_Vec[i + Num_Bins] += (term2);
               if (Num_Terms > 2) {
                  Work_Vec[i + Num_Bins] += (term3);
                  if (Num_Terms > 3) {
                     Work_Vec[i + Num_Bins] += (term4);
                  }
               }
            }
         }

         // multiply by the Gaussian density Z_X to give the unnormalized
         // pdf in work_vec, and accumulate the area.
         double Z_X = (ONE_OVER_SQRT_TWO_PI * Math.exp(-0.5 * Work_Vec[i]
                 * Work_Vec[i]));
         Work_Vec[Num_Bins + i] *= Z_X;

         Sum += Work_Vec[Num_Bins + i];

      }
      // Normalizes to unit area over the histogram range as in BSP_fit_PDF, so the RMS error
      // compares like with like.
      double Area = Sum * Bin_Size;

      for (int i = 0; i < Num_Bins; i++) { // normalize the result
         Work_Vec[Num_Bins + i] /= Area;
      }

      Sum = 0.0;

      for (int i = 0; i < Num_Bins; i++) {
         Sum += (PDF[i] - Work_Vec[Num_Bins + i])
               * (PDF[i] - Work_Vec[Num_Bins + i]);
      }

      rmsErrorArray[0] = Math.sqrt(Sum / Num_Bins);
   }

   /**
    * Set the Identifiable parent of this plug-in.
    *
    * @param p
    */
   public void setIdentifiableParent(Namable p) {
      identifiableParent = p;
   }
}
