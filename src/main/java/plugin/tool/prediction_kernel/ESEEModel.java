package plugin.tool.prediction_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataReducer;
import com.solralia.core.DataStatistic;
import com.solralia.core.FixableException;
import com.solralia.core.Namable;
import com.solralia.core.PHMException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.vecmath.GMatrix;
import javax.vecmath.GVector;

/**
 * <p>Title: ESEEModel</p>
 * <p>Description: Class that implements the ESEE predictive model</p>
 */

public final
class ESEEModel
{
    /** number of masked feedbacks */
    private static final int NUM_MASKED_FEEDBACKS = 2;

    /** minimum # of reference observations used for prediction */
    public static int MIN_SELECT_OBS = 2;

    /** maximum # of reference observations used for prediction */
    public static int MAX_SELECT_OBS = 10;

    /** flag indicating if this model is initialized */
    private boolean initialized = false;

    /** number of variables */
    private int numVars = 0;

    /** number of reference observations */
    private int numRefObs = 0;

    /** maximum # of reference observations used for prediction */
    private int maxSelObs = MAX_SELECT_OBS;

    /** scale array for similarity calculation */
    private double[] scaleArray = null;

    /** temporary data array */
    private double[] tmp1Array = null;

    /** temporary data array */
    private double[] tmp2Array = null;

    /** vector containing similarity values along with corresponding index
     * position in the observation vector */
    private ArrayList<IndexedValue> indexedSimValVec = null;

    /** reference observation matrix */
    private GMatrix refObsMatrix = null;

    /** selected reference observation matrix */
    private GMatrix selectRefMatrix = null;

    /** weight matrix */
    private GMatrix weightMatrix = null;

    /** vector used for similarity calculation */
    private GVector obsSimVec = null;

    /** coefficient vector */
    private GVector coefRefVec = null;

    /** vector for containing weight vector */
    private GVector weightVec = null;

    /** LU matrix */
    private GMatrix simLUMatrix = null;

    /** permutation vector */
    private GVector permVec = null;

    /**
     * Set this model to the specified initialization state
     * @param b Boolean <code>true</code> if the model is to be initialized
     */
    public
    void setInitialized(boolean b) {
        initialized = b;
    }

    /**
     * Return the initialization state of this model
     */
    public
    boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets the number of inputs
     * @param i int
     */
    public
    void setNumVars(int i) {
        numVars = i;
    }

    public
    int getNumVars() {
        return numVars;
    }

    /**
     * Sets the reference matrix size
     * @param i int
     */
    public
    void setNumRefObs(int i) {
        numRefObs = i;
    }

    public
    int getNumRefObs() {
        return numRefObs;
    }

    /**
     * Sets the maximum number of reference observations used for prediction
     * @param i int
     */
    public
    void setMaxSelObs(int i) {
        // Setters store values without the checks in initialize. maxSelObs must not exceed the
        // size of indexedSimValVec.
        maxSelObs = i;
    }

    public
    int getMaxSelObs() {
        return maxSelObs;
    }

    /**
     * Sets the scale array used for similarity calculation
     * @param dArr double[]
     */
    public
    void setScaleArray(double[] dArr) {
        scaleArray = dArr;
    }

    public
    double[] getScaleArray() {
        return scaleArray;
    }

    /**
     * Sets the temporary array used for data operation
     * @param dArr double[]
     */
    public
    void setTmp1Array(double[] dArr) {
        tmp1Array = dArr;
    }

    public
    double[] getTmp1Array() {
        return tmp1Array;
    }

    /**
     * Sets the temporary array used for data operation
     * @param dArr double[]
     */
    public
    void setTmp2Array(double[] dArr) {
        tmp2Array = dArr;
    }

    public
    double[] getTmp2Array() {
        return tmp2Array;
    }

    /**
     * Sets the similarity values with the associated index of the reference
     * matrix column corresponding to the value
     * @param dMat ArrayList
     */
    public
    void setIndexedSimValVec(ArrayList<IndexedValue> dMat) {
        indexedSimValVec = dMat;
    }

    public
    ArrayList<IndexedValue> getIndexedSimValVec() {
        return indexedSimValVec;
    }

    /**
     * Sets the reference matrix
     * @param dMat GMatrix
     */
    public
    void setRefObsMatrix(GMatrix dMat) {
        refObsMatrix = dMat;
    }

    public
    GMatrix getRefObsMatrix() {
        return refObsMatrix;
    }

    /**
     * Sets the selected reference matrix
     * @param dMat GMatrix
     */
    public
    void setSelectRefMatrix(GMatrix dMat) {
        selectRefMatrix = dMat;
    }

    public
    GMatrix getSelectRefMatrix() {
        return selectRefMatrix;
    }

    /**
     * Sets the weight matrix
     * @param dMat GMatrix
     */
    public
    void setWeightMatrix(GMatrix dMat) {
        weightMatrix = dMat;
    }

    public
    GMatrix getWeightMatrix() {
        return weightMatrix;
    }

    /**
     * Sets the observation similarity vector
     * @param dVec GVector
     */
    public
    void setObsSimVec(GVector dVec) {
        obsSimVec = dVec;
    }

    public
    GVector getObsSimVec() {
        return obsSimVec;
    }

    /**
     * Sets the coefficient vector
     * @param dVec GVector
     */
    public
    void setCoefRefVec(GVector dVec) {
        coefRefVec = dVec;
    }

    public
    GVector getCoefRefVec() {
        return coefRefVec;
    }

    /**
     * Sets the weight vector
     * @param dVec GVector
     */
    public
    void setWeightVec(GVector dVec) {
        weightVec = dVec;
    }

    public
    GVector getWeightVec() {
        return weightVec;
    }

    /**
     * Sets the similarity LU matrix
     * @param dMat GMatrix
     */
    public
    void setSimLUMatrix(GMatrix dMat) {
        simLUMatrix = dMat;
    }

    public
    GMatrix getSimLUMatrix() {
        return simLUMatrix;
    }

    /**
     * Sets the permutation vector for LU matrix
     * @param dVec GVector
     */
    public
    void setPermVec(GVector dVec) {
        permVec = dVec;
    }

    public
    GVector getPermVec() {
        return permVec;
    }

    /**
     * Constructor
     */
    public
    ESEEModel() {}

    /**
     * Initialize function
     * @param numVarsIn number of variables
     * @param numRefObsIn reference observation matrix size
     * @param refObsLibraryIn the reference observation matrix
     * @param scaleArrayIn the array used for similarity calculation
     */
    public
    void initialize(int numVarsIn, int numRefObsIn, double[] refObsLibraryIn, double[] scaleArrayIn)
            throws PredModelException
    {
        // Cleared first so that any failed check below leaves the model uninitialized.
        initialized = false;

        if (numVarsIn <= 0)
        {
            clean();
            throw new IllegalArgumentException("Number of inputs must be greater than 0");
        }

        numVars = numVarsIn;

        // At least MIN_SELECT_OBS + 1 reference observations are required, which is 3 with the
        // default.
        if (numRefObsIn <= MIN_SELECT_OBS)
        {
            clean();
            throw new PredModelException(identifiableParent,
                    "Reference matrix size must be >= " + (MIN_SELECT_OBS + 1) + "\n");
        }

        numRefObs = numRefObsIn;
        maxSelObs = MAX_SELECT_OBS;

        // maxSelObs stays below numRefObs: 5 observations give 4, while 20 give the default 10.
        if (numRefObs <= MAX_SELECT_OBS)
            maxSelObs = numRefObs - 1;

        if (scaleArrayIn.length != numVars)
        {
            clean();
            throw new PredModelException(identifiableParent,
                    "Invalid scale array\nPlease try retraining ESEE");
        }

        scaleArray = new double[numVars];
        tmp1Array = new double[numVars];
        tmp2Array = new double[numVars];

        for (int i = 0; i < numVars; i++)
        {
            if (scaleArrayIn[i] <= 0)
            {
                clean();
                ArrayList<String> fixes = new ArrayList<>();
                fixes.add("Please try retraining the predictive model");
                fixes.trimToSize();
                throw new PredModelException(identifiableParent,
                        "Invalid scale array value\nPlease try retraining ESEE");
            }

            scaleArray[i] = scaleArrayIn[i];
        }

        // GMatrix fills row by row, so refObsLibraryIn holds numRefObs values for the first
        // variable, then for the next, and so on. Each column is one reference observation.
        refObsMatrix = new GMatrix(numVars, numRefObs, refObsLibraryIn);
        // The placeholder entries are allocated once here and reused by every getEstimate call.
        indexedSimValVec = new ArrayList<>(maxSelObs);

        for (int i = 0; i < maxSelObs; i++)
            indexedSimValVec.add(new IndexedValue(-1, -1));

        initialized = true;
    }

    /**
     * Method to reset all instance variables for this object
     */
    private
    void clean()
    {
        initialized = false;
        refObsMatrix = null;
        scaleArray = null;
        tmp1Array = null;
        tmp2Array = null;
        indexedSimValVec = null;
        obsSimVec = null;
        refObsMatrix = null;
        coefRefVec = null;
        permVec = null;
        weightVec = null;
        selectRefMatrix = null;
        weightMatrix = null;
        simLUMatrix = null;
    }

    /**
     * Returns the similarity between 2 variables
     * @param vec1 the variable 1 values
     * @param vec2 the variable 2 values
     * @param scaleArray the range array
     * @return the similarity value
     */
    private
    double getSimilarity(double[] vec1, double[] vec2, double[] scaleArray)
    {
        double val = 0;
        int num = vec1.length;

        if ((num <= 0) || (num != vec2.length) || (num != scaleArray.length))
            throw new IllegalArgumentException("Unable to compute similarity. Invalid array size");

        for (int i = 0; i < num; i++)
        {
            // Each variable adds 1 - |a - b| / (scale * PI), floored at 0, so two values a whole
            // extended range apart add nothing. Every scale value must be nonzero.
            double area = Math.abs((vec1[i]/scaleArray[i]) - (vec2[i]/scaleArray[i]));

            if (area >= Math.PI)
                val += 0;
            else
                val += (1 - (area/Math.PI));
        }

        double squareSum1 = 0;
        double squareSum2 = 0;
        double squareSum12 = 0;

        for (int i = 0; i < num; i++)
        {
            squareSum1 += (vec1[i] * vec1[i]);
            squareSum2 += (vec2[i] * vec2[i]);
            squareSum12 += (vec1[i] - vec2[i]) * (vec1[i] - vec2[i]);
        }

        if ((squareSum1 == 0) && (squareSum2 == 0))
        {
            val += 1.0;
        }
        else
        {
            // This whole-vector term lies in 0..1 because |a - b| never exceeds |a| + |b|. Two
            // all-zero vectors count as identical, which avoids 0/0.
            val += (1 - (Math.sqrt(squareSum12)/(Math.sqrt(squareSum1) + Math.sqrt(squareSum2))));
        }

        // Averaging the num per-variable terms with the one vector term keeps the result in 0..1.
        // Example: scale {1, 1}, vec1 {0, 0.5}, vec2 {0, 1.5} give terms 1 and 1 - 1/PI ≈ 0.682, a
        // vector term of 1 - 1/(0.5 + 1.5) = 0.5, and a result of 2.182 / 3 ≈ 0.727.
        val/=(num + 1);

        return val;
    }

    /**
     * Method to get the ESEE similarity parameters for each feature for a given data set
     * @param dataArrayIn double[] data array
     * @param rangeExtension the range extension value
     * @param numSigs int number of signals
     * @param numObsPts int number of observations
     * @param scaleArray double[] array containing similarity params
     */
    public
    void getSimilarityParams(double[] dataArrayIn, double rangeExtension, int numSigs, int numObsPts, double[] scaleArray)
            throws Exception
    {
        if (numSigs <= 0)
        {
            throw new FixableException("ESEEModel: Unable to compute similarity. Number of variables must be greater than 0", this);
        }

        if (numObsPts <= 0)
        {
            throw new FixableException("ESEEModel: Unable to compute similarity. Number of observations must be greater than 0", this);
        }

        if (rangeExtension < 0)
        {
            throw new FixableException("ESEEModel: Range extension must be greater than or equal to 0", this);
        }

        double[] tmpArray;

        try
        {
            tmpArray = new double[numObsPts];
        }

        catch (Throwable err)
        {
            ArrayList<String> fixes = new ArrayList<>();
            fixes.add("Try restarting the application.");
            fixes.trimToSize();
            throw new FixableException(
                    "ESEEModel: Memory allocation error", this, fixes);
        }

        for (int j = 0; j < numSigs; j++)
        {
            for (int i = 0; i < numObsPts; i++)
                tmpArray[i] = dataArrayIn[(i * numSigs) + j];

            try
            {
                Arrays.sort(tmpArray, 0, numObsPts);
            }

            catch (Exception e1)
            {
                tmpArray = null;
                throw new FixableException(
                        "ESEEModel: Unable to compute similarity. Array sorting exception",
                        e1, this, null);
            }

            double range = tmpArray[numObsPts - 1] - tmpArray[0];
            double dmin = tmpArray[0] - (rangeExtension * range);
            double dmax = tmpArray[numObsPts - 1] + (rangeExtension * range);

            // A constant signal has zero range whatever the extension, and a zero scale would
            // divide by zero in getSimilarity.
            if (dmax <= dmin)
            {
                ArrayList<String> fixes = new ArrayList<>();
                fixes.add("Please remove the signal # '" + (j + 1) + "' from the predictive model inputs");
                fixes.add("OR Use a different training data set in " +
                        "which the signal is not constant");
                fixes.trimToSize();
                throw new FixableException(
                        "ESEEModel: Invalid signal domain range (max <= min)", this, fixes);
            }

            // Dividing by PI makes the extended range map to PI in getSimilarity. Example: min 0,
            // max 10 and extension 0.1 give dmin -1, dmax 11 and a scale of 12/PI ≈ 3.82.
            scaleArray[j] = (dmax - dmin) / Math.PI;
        }

        tmpArray = null;
    }

   /**
    * Computes the estimate for the given observation
    * @param obsArray double[] normalized observation
    * @param simCutOff double similarity cut off
    * @param selObsFlag boolean[] flags set for the selected reference observations
    * @param simVals double[] similarity of each reference observation
    * @param estArray double[] receives the estimate
    */
   public
   void getEstimate(double[] obsArray, double simCutOff, boolean[] selObsFlag, double[] simVals, double[] estArray)
           throws PredModelException
   {
       IndexedValue indxVal = null;

       // selObsFlag and simVals must hold at least numRefObs entries, and obsArray and estArray at
       // least numVars.
       if (!initialized || (refObsMatrix == null))
       {
           throw new PredModelException(identifiableParent,
                   "Not initialized. Cannot get estimate.\nPlease retrain the predictive model");
       }

       int numIndxObs = 0;

       // Get near-neighbor observation set
       for (int i = 0; i < numRefObs; i++)
       {
           selObsFlag[i] = false;
           refObsMatrix.getColumn(i, tmp1Array);
           simVals[i] = getSimilarity(tmp1Array, obsArray, scaleArray);

           if (numIndxObs < maxSelObs)
           {
               indxVal = indexedSimValVec.get(numIndxObs);
               indxVal.setIndex(i);
               indxVal.setValue(simVals[i]);
               numIndxObs++;
           }
           else
           {
               // Once all slots are full, sorting descending puts the weakest kept neighbour last.
               // A new observation replaces it only if strictly more similar, so ties keep the
               // earlier index. The list is not re-sorted after the last replacement, hence the
               // sort after the loop.
               Collections.sort(indexedSimValVec);
               Collections.reverse(indexedSimValVec);
               indxVal = indexedSimValVec.get(maxSelObs - 1);

               if (simVals[i] > indxVal.getValue())
               {
                   indxVal.setIndex(i);
                   indxVal.setValue(simVals[i]);
               }
           }
       }

       // Only reached when numRefObs is below maxSelObs, which initialize never produces but the
       // setters can. Leftover slots from an earlier call are reset to placeholders.
       if (numIndxObs < maxSelObs)
       {
           for (int i = numIndxObs; i < maxSelObs; i++)
           {
               indxVal = indexedSimValVec.get(i);
               indxVal.setIndex(-1);
               indxVal.setValue(-1);
           }
       }

       // Placeholders hold -1, below any similarity (0..1), so descending order puts real
       // neighbours first.
       Collections.sort(indexedSimValVec);
       Collections.reverse(indexedSimValVec);

       int numSelObs = 0;

       for (int i = 0; i < maxSelObs; i++)
       {
           indxVal = indexedSimValVec.get(i);
           int indx = indxVal.getIndex();

           // The MIN_SELECT_OBS most similar neighbours are kept whatever the cut-off; any further
           // one needs a similarity strictly above simCutOff. Rejected slots become placeholders.
           if ((indx >= 0) && ((numSelObs < MIN_SELECT_OBS) ||
                   (indxVal.getValue() > simCutOff)))
           {
               selObsFlag[indx] = true;
               numSelObs++;
           }
           else
           {
               indxVal.setIndex(-1);
               indxVal.setValue(-1);
           }
       }

       if (numSelObs < MIN_SELECT_OBS)
       {
           throw new PredModelException(this,
                   "Error selecting calibration matrix (numSelObs= " + numSelObs + ")" +
                   "\n" +
                   "Try decreasing the similarity cut off.");
       }

       // Re-sorting moves the placeholders made by rejection behind the selected entries, so the
       // first numSelObs slots are exactly the ones copied below.
       Collections.sort(indexedSimValVec);
       Collections.reverse(indexedSimValVec);
       obsSimVec = new GVector(numSelObs);
       coefRefVec = new GVector(numSelObs);
       permVec = new GVector(numSelObs);
       weightVec = new GVector(numSelObs);
       selectRefMatrix = new GMatrix(numVars, numSelObs);
       weightMatrix = new GMatrix(numSelObs, numSelObs);
       simLUMatrix = new GMatrix(numSelObs, numSelObs);

       for (int i = 0; i < numSelObs; i++)
       {
           indxVal = indexedSimValVec.get(i);
           int indx = indxVal.getIndex();

           if (indx < 0)
           {
               throw new PredModelException(this,
                       "Index error in selecting calibration matrix\nTry retraining the predictive model.");
           }

           refObsMatrix.getColumn(indx, tmp1Array);
           selectRefMatrix.setColumn(i, tmp1Array);
           obsSimVec.setElement(i, indxVal.getValue());
       }

       double val;

       // These are the pairwise similarities of the selected neighbours. getSimilarity is
       // symmetric and gives 1 for identical vectors, so this matrix is symmetric with a diagonal
       // of 1.
       for (int i = 0; i < numSelObs; i++)
       {
           for (int j = 0; j < numSelObs; j++)
           {
               selectRefMatrix.getColumn(i, tmp1Array);
               selectRefMatrix.getColumn(j, tmp2Array);
               val = getSimilarity(tmp1Array, tmp2Array, scaleArray);
               weightMatrix.setElement(i, j, val);
           }
       }

       // The LU factors go to simLUMatrix, so weightMatrix can be overwritten below.
       weightMatrix.LUD(simLUMatrix, permVec);

       // Back-solving against each unit vector yields the inverse of the similarity matrix one
       // column at a time. It is stored as rows, which gives the same matrix because it is
       // symmetric.
       for (int i = 0; i < numSelObs; i++)
       {
           for (int j = 0; j < numSelObs; j++)
           {
               if (i == j)
                   coefRefVec.setElement(j, 1.0);
               else
                   coefRefVec.setElement(j, 0.0);
           }

           weightVec.LUDBackSolve(simLUMatrix, coefRefVec, permVec);
           weightMatrix.setRow(i, weightVec);
       }

       val = 0;
       double sum = 0;

       // Each raw weight is the matching row of the inverse dotted with the observation's
       // similarities. Dividing by their sum below makes the weights add up to 1.
       for (int i = 0; i < numSelObs; i++)
       {
           weightMatrix.getRow(i, weightVec);
           val = obsSimVec.dot(weightVec);
           coefRefVec.setElement(i, val);
           sum += val;
       }

       for (int i = 0; i < numSelObs; i++)
       {
           val = coefRefVec.getElement(i);
           coefRefVec.setElement(i, val/sum);
       }

       for (int i = 0; i < numVars; i++)
       {
           double priorVal = 0;

           estArray[i] = 0;

           for (int j = 0; j < numSelObs; j++)
           {
               // obsSimVec is reused here as a row buffer, so this must stay after the weight
               // loop, when its similarities are no longer needed. Each estimate is the weighted
               // sum of that variable across the selected neighbours.
               selectRefMatrix.getRow(i, obsSimVec);
               priorVal = coefRefVec.dot(obsSimVec);
               estArray[i] = priorVal;
           }
       }

       // Per-call scratch objects are dropped after each estimate; they are sized by numSelObs,
       // which can change from call to call.
       obsSimVec = null;
       coefRefVec = null;
       permVec = null;
       weightVec = null;
       selectRefMatrix = null;
       weightMatrix = null;
       simLUMatrix = null;
   }

    /**
     *
     * @param obs DataPoint
     * @param dStats DataStatistic[]
     * @param clusterParam double
     * @param selObsFlagArray boolean[]
     * @param simValsArray double[]
     * @param inSigs ArrayList
     * @return DataPoint
     */
    public
    DataPoint predict(DataPoint obs, DataStatistic[] dStats, double clusterParam, boolean[] selObsFlagArray, double[] simValsArray, ArrayList<Signal> inSigs)
            throws PredModelException
    {
        // dStats, the observation values and inSigs are indexed together, so their lengths must
        // match each other and numVars from initialize.
        double[] XobsTmp = new double[dStats.length];
        double[] XpredTmp = new double[dStats.length];
        //Nothing to predict if all values of the observation are missing
        boolean predictable = false;

        // An observation whose values are all null yields null.
        for (Object val : obs.getVals())
        {
            if (val != null)
                predictable = true;
        }

        if (!predictable)
        {
            return null;
        }

        boolean[] masked = new boolean[dStats.length];

        // A missing input takes the training mean, and an out-of-range one is clamped to the
        // training min or max. All of these are marked as masked.
        for (int i = 0; i < dStats.length; i++)
        {
            double Xval = (obs.getVal(i) != null) ? ((Number) obs.getVal(i)).doubleValue() : Double.NaN;

            masked[i] = false;

            if (Double.isNaN(Xval))
            {
                Xval = dStats[i].getMean();
                masked[i] = true;
            }

            else if (Xval < dStats[i].getMinVal())
            {
                Xval = dStats[i].getMinVal();
                masked[i] = true;
            }

            else if (Xval > dStats[i].getMaxVal())
            {
                Xval = dStats[i].getMaxVal();
                masked[i] = true;
            }

            XobsTmp[i] = dStats[i].getNormVal(Xval);
        }

        getEstimate(XobsTmp, clusterParam, selObsFlagArray, simValsArray, XpredTmp);

        // Masked inputs are replaced by the model's own estimate and the observation is
        // re-estimated, at most NUM_MASKED_FEEDBACKS more times. The loop stops once no masked
        // value changes, so getEstimate runs at most 3 times.
        for (int i = 0; i < NUM_MASKED_FEEDBACKS; i++)
        {
            boolean maskable = false;

            for (int j = 0; j < dStats.length; j++)
            {
                if (masked[j] && (XobsTmp[j] != XpredTmp[j]))
                {
                    XobsTmp[j] = XpredTmp[j];
                    maskable = true;
                }
            }

            if (!maskable)
                break;

            getEstimate(XobsTmp, clusterParam, selObsFlagArray, simValsArray, XpredTmp);
        }

        DataPoint pred = new DataPoint(dStats.length);
        pred.setTime(obs.getTime());

        // Estimates are turned back into signal units and cast to each signal's data type.
        for (int i = 0; i < dStats.length; i++)
            pred.setVal(UserToolkit.cast(
                    new Double(dStats[i].getUnnormVal(XpredTmp[i])), inSigs.get(i).getTag().getDataType()), i);

        return pred;
    }

    /**
     * This class is for pairing each similarity value in the similarity vector
     * with its array index
     */
    public final
    class IndexedValue implements Comparable<IndexedValue>
    {
        /** index value */
        private int index;

        /** value */
        private double value;

        /**
         * Constructor
         */
        public
        IndexedValue(int indexIn, double valueIn)
        {
            index = indexIn;
            value = valueIn;
        }

        public
        int getIndex()
        {
            return index;
        }

        /**
         * Get the stored value
         * @return double
         */
        public
        double getValue()
        {
            return value;
        }

        /**
         * Set the index
         * @param val int
         */
        public
        void setIndex(int val)
        {
            index = val;
        }

        /**
         * Set the value
         * @param val double
         */
        public
        void setValue(double val)
        {
            value = val;
        }

        /**
         * Compares by stored value
         * @param val IndexedValue
         * @return int
         */
        @Override
        public
        int compareTo(IndexedValue val)
        {
            // Orders ascending by value, so callers reverse after sorting to get the most similar
            // first.
            if (this.getValue() > val.getValue())
                return 1;
            else
            if (this.getValue() < val.getValue())
                return -1;
            else
                    return 0;
        }
    }

    /**
     * Method to train the ESEE model
     * @param callingObject the calling object
     * @param dataPoints DataPoint[] array of data points
     * @param reducerType String data reducer type
     * @param targetSize int target size
     * @param inSigs ArrayList list of input signals
     * @return Object[] array containing training information
     */
    public static
    Object[] train(Object callingObject, DataPoint[] dataPoints, String reducerType, int targetSize,
            ArrayList<Signal> inSigs)
            throws CalibrationException
    {
        DataPoint[] selPoints2 = null;
        DataReducer dataReducer = null;
        int numSigs = inSigs.size();
        DataStatistic[] dStats = new DataStatistic[numSigs];

        for (int i = 0; i < numSigs; i++)
            dStats[i] = new DataStatistic();

        // Null and NaN values are left out of the statistics.
        for (DataPoint obs : dataPoints)
        {
            for (int i = 0; i < numSigs; i++)
            {
                if ((obs.getVal(i) != null) && (!Double.isNaN(((Number) obs.getVal(i)).doubleValue())))
                    dStats[i].addVal(((Number) obs.getVal(i)).doubleValue());
            }
        }

        for (int i = 0; i < numSigs; i++)
        {
            DataStatistic ds = dStats[i];

            // Constant signals are rejected because normalization and similarity scaling need a
            // nonzero range.
            if (Math.abs(ds.getMaxVal() - ds.getMinVal()) == 0)
            {
                throw new CalibrationDataException(callingObject,
                        inSigs.get(i).getName() + " is constant valued\n" +
                        "Please remove the signal from the predictive model inputs\n" +
                        "OR Use a different training data set in which the signal is not constant",
                        null, Arrays.asList(new String[]{inSigs.get(i).getName()}));
            }
        }

        try
        {
            dataReducer = DataReducer.newInstance(reducerType);
        }

        catch (Exception e)
        {
            throw new CalibrationException(callingObject,
                    "Unable to find training data reducer " + reducerType + "\n" +
                    "Please select a different training data reducer in " +
                    "the ESEE configuration", e);
        }

        try
        {
            dataReducer.setBlockSize(dataPoints.length);
            dataReducer.setTargetSize(targetSize);
            dataReducer.setInputSignals(inSigs);
            int numPasses = dataReducer.getNumReductionPasses();
            DataPoint dpt = null;
            double normVal = Double.NaN;

            // Every pass sees a fresh copy of every point, and null values stay null.
            for (int p = 0; p < numPasses; p++)
            {
                dataReducer.startReduction(p);

                for (DataPoint pt : dataPoints)
                {
                    dpt = new DataPoint(numSigs);
                    dpt.setTime(pt.getTime());

                    for (int i = 0; i < numSigs; i++)
                    {
                        if (pt.getVal(i) != null)
                            normVal = ((Number) pt.getVal(i)).doubleValue();

                        dpt.setVal(pt.getVal(i) == null ? null : Double.valueOf(normVal), i);
                    }

                    dataReducer.reduce(p, dpt);
                }

                dataReducer.stopReduction(p);
            }
        }
        catch (PHMException re)
        {
            throw new CalibrationException(callingObject,
                    "Unable to create reference matrix", re);
        }

        selPoints2 = dataReducer.getReducedDataPoints();

        int[] selIndices = null;

        try
        {
            // Duplicate reduced points are dropped by index before the size check.
            selIndices = UserToolkit.getUniquePoints(selPoints2, selPoints2.length);
        }

        catch (Exception ex)
        {
            throw new CalibrationException(callingObject,
                    "Unable to create reference matrix", ex);
        }

        DataPoint[] selPointsTmp = new DataPoint[selIndices.length];

        for (int i = 0; i < selIndices.length; i++)
            selPointsTmp[i] = selPoints2[selIndices[i]];

        // Example: 3 signals need at least 6 unique points.
        int minNumReqPts = 2 * dStats.length;

        if (selPointsTmp.length < minNumReqPts)
        {
            throw new CalibrationDataException(callingObject,
                    "Training requires at least " + minNumReqPts + " points\n" +
                    "Please try using a different training data set");
        }

        int numCurrBPts = 0;

        for (DataPoint obs : selPointsTmp)
        {
            for (int i = 0; i < numSigs; i++)
            {
                if ((obs.getVal(i) != null) && (Double.isNaN(((Number) obs.getVal(i)).doubleValue())))
                {
                }
            }

            numCurrBPts++;
        }

        // There is one row per point and one column per signal, normalized with the training
        // statistics. Null or NaN values are left at 0.0.
        double[][] selPts = new double[numCurrBPts][dStats.length];
        numCurrBPts = 0;

        for (DataPoint obs : selPointsTmp)
        {
            for (int i = 0; i < numSigs; i++)
            {
                if ((obs.getVal(i) != null) && (!Double.isNaN(((Number) obs.getVal(i)).doubleValue())))
                    selPts[numCurrBPts][i] = dStats[i].getNormVal(((Number) obs.getVal(i)).doubleValue());
            }

            numCurrBPts++;
        }

        // Element 0 is the DataStatistic array and element 1 the normalized points.
        return new Object[]{dStats, selPts};
    }

    /** object which owns this model */
    transient Namable identifiableParent;

    /**
     * Set identification wrapper
     * @param namable Namable identification wrapper
     */
    public
    void setIdentifiableParent(Namable namable)
    {
        identifiableParent = namable;
    }

}
