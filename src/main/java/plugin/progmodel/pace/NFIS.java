package plugin.progmodel.pace;

import com.solralia.core.util;

/**
 * This class represents a zero-order Adaptive Neural Fuzzy Inference System.
 * The model generates predictions based on an exemplar input and output from
 * which it interpolates predictions for new inputs.  The model is trained by
 * simply specifying exemplars.
 *
 * Because this is a "fuzzy logic" model, a universe of discourse (a range of
 * inputs) is created for the the input variables in addition to the weights
 * for the data.  Model predictions reflect this fuzziness.
 */
public class NFIS extends NonparametricPredictor {

  /**
   * The default overlap..
   */
  public static final int DEFAULT_OVERLAP = 2;

  /**
   * number of parms per set of exemplars for a signal.
   */
  private static final int NUM_PARMS = 3;

  /**
   * This is the default number of overlaps between input bins used during
   * training.
   *
   * @see getOverlap
   * @see setOverlap
   */
  protected int overlap = DEFAULT_OVERLAP;

  /**
   * One universe of discourse per input signal.
   */
  protected UniverseOfDiscourse[] myInputUniverseOfDiscourse = null;

  /**
   * A matrix of membership functions--one for each observation and input
   * signal covered in the training set.
   */
  protected TriangularMembershipFunction[][] myInputMembershipFunction =
      null;

  public UniverseOfDiscourse[] getMyInputUniverseOfDiscourse() {
    return myInputUniverseOfDiscourse;
  }

  public void setMyInputUniverseOfDiscourse(UniverseOfDiscourse[] uods) {
    this.myInputUniverseOfDiscourse = uods;
  }

  public TriangularMembershipFunction[][] getMyInputMembershipFunction() {
    return myInputMembershipFunction;
  }

  public void setMyInputMembershipFunction(TriangularMembershipFunction[][]
                                           membershipFunctions) {
    this.myInputMembershipFunction = membershipFunctions;
  }

  /**
   * Getter for the input membership functions.
   *
   * @return the input membership functions
   */
  public TriangularMembershipFunction[][] getInputMembershipFunction() {
    return myInputMembershipFunction;
  }

  /**
   * @return the overlap
   */
  public int getOverlap() {
    return overlap;
  }

  /**
   * Getter for the universe of discourse.
   *
   * @return the universe of discourse for the model
   */
  public UniverseOfDiscourse[] getInputUniverseOfDiscourse() {
    return myInputUniverseOfDiscourse;
  }

  /**
   * Generates a prediction for a given input.  The prediction is calculated as
   * the weighted average of all observations for which output values have been
   * supplied.  The weight of a given observation is the average sum of
   * memberships of all of the inputs.
   *
   * @param input the new input to calculate predictions for
   * (must match the number of preestablished inputs)
   * @return the prediction
   * @throws Exception if the number of inputs is not correct
   */
  @Override
  public double[] predict(double[] input) throws Exception {
    // An untrained model reports 0 inputs, so it rejects any non-empty input.
    if (input.length != this.getNumberOfInputs()) {
      throw new Exception("plugin.progmodel.pace.NFIS: the number of " +
                          "supplied inputs does not match the number of " +
                          "inputs in the model");
    }

    double[] currentOutput = new double[this.getNumberOfOutputs()];
    // Each observation's weight is its summed membership over all inputs.
    double[] w = util.zeros(this.getNumberOfObservations());

    for (int i = 0; i < this.getNumberOfObservations(); i++) {
      for (int j = 0; j < this.getNumberOfInputs(); j++) {
        w[i] += myInputMembershipFunction[i][j].getMembership(input[j]);
      }
    }
    // This divides by the input count, giving each observation's average membership. The uniform
    // scale cancels in normalize and only changes where the total falls below its threshold.
    util.divide(w, this.getNumberOfInputs());

    // If the input lies outside every triangle, all weights are zero, and the prediction becomes
    // the plain mean of all stored outputs.
    w = normalize(w);
    for (int i = 0; i < this.getNumberOfObservations(); i++) {
      for (int j = 0; j < this.getNumberOfOutputs(); j++) {
        currentOutput[j] += w[i] * output[i][j];
      }
    }

    return currentOutput;
  }

  /**
   * Reset the model to include no observations and no parameters.
   */
  @Override
  public void reset() {
    // The overlap is kept, so it survives a reset, including any clamp applied by train.
    super.reset();

    this.myInputUniverseOfDiscourse = null;
    this.myInputMembershipFunction = null;
  }

  /**
   * This is the primary way of customizing the model to an instance.  It
   * specifies how many neighbouring sorted observations each triangle's legs
   * span.  The membership functions are rebuilt if the model is trained.
   *
   * @param overlap The new overlap between segments.
   */
  public void setOverlap(int overlap) {
    this.overlap = overlap;

    // Rebuilding reads the stored input, so it is skipped until exemplars exist.
    if (this.isTrained()) {
      initMembershipFunctions();
    }
  }

  /**
   * This method generates a printable version of the NFIS model.
   *
   * @return String representation of the model, which lists the number of
   * observations, inputs and outputs and the overlap
   */
  @Override
  public String toString() {
    String s = "plugin.progmodel.pace.NFIS: ";
    if (!this.isTrained()) {
      s += "not trained";
    } else {
      s += this.getNumberOfObservations() + " exemplar observations of " +
          this.getNumberOfInputs() + " inputs and " +
          this.getNumberOfOutputs() + " outputs | " +
          "overlap = " + this.getOverlap();
    }

    return s;
  }

  /**
   * Train method for unsupervised learning algorithms.
   *
   * @param input the input to the model (the original supplied input will be
   * used as the output as well)
   */
  @Override
  public void train(double[][] input) {
    train(input, input);
  }

  @Override
  public void train(double[][] input, double[][] output) {
    // The base class appends to earlier exemplars, so the membership functions below are rebuilt
    // over all of the data.
    super.train(input, output);

    // the overlap cannot exceed the number of observations
    if (this.getNumberOfObservations() < this.getOverlap()) {
      // The clamp is permanent: e.g. one observation with overlap 2 leaves overlap at 1 even after
      // more data is added. setOverlap already rebuilds here, and the next line rebuilds again.
      setOverlap(this.getNumberOfObservations());
    }

    initMembershipFunctions();

  }

  /**
   * Sets up the parameters as triangular membership functions.
   *
   * @param parms the signal parameters
   */
  private void applyParms(double[][][] parms) {
    // Each signal's UOD spans the lowest left leg to the highest right leg, so every triangle lies
    // inside it.
    double[] minSignalParms = getMinSignalParms(parms);
    double[] maxSignalParms = getMaxSignalParms(parms);

    this.createUODs(minSignalParms, maxSignalParms);

    int numObs = parms.length;
    // Needs at least one observation.
    int numSignals = parms[0].length;

    this.myInputMembershipFunction = new TriangularMembershipFunction
        [numObs][numSignals];

    for (int obsIndex = 0; obsIndex < numObs; obsIndex++) {
      for (int signalIndex = 0; signalIndex < numSignals; signalIndex++) {
        UniverseOfDiscourse curUOD =
            this.myInputUniverseOfDiscourse[signalIndex];

        double[] curParms = parms[obsIndex][signalIndex];

        try {
          this.myInputMembershipFunction[obsIndex][signalIndex] =
              new TriangularMembershipFunction(curUOD, curParms);
        } catch (Exception e) {
          // invalid parameters leave this membership function unset
        }

      }
    }
  }

  /**
   * Calculate model parameters for a given signal.  The data is first sorted;
   * each triangle is centered on an observation and its legs reach the
   * observations that are overlap positions away in sorted order.  Where
   * there aren't enough points on one side, the leg is mirrored from the
   * other side, or collapses onto the center if neither side has enough.
   *
   * @param uniqueSignalObs the unique observations for the signal
   * @return the parameters for the given signal observations
   */
  private double[][] calcMFParms(double[] uniqueSignalObs) {
    int numUniqueObs = uniqueSignalObs.length;

    // sort a copy and store the indices
    double[] sortedSignalObs = util.copy(uniqueSignalObs);
    int[] sortedSignalIndices = new int[numUniqueObs];

    util.sort(sortedSignalObs, sortedSignalIndices);

    double[][] uniqueParms = new double[numUniqueObs][NUM_PARMS];

    for (int i = 0; i < numUniqueObs; i++) {
      double center = sortedSignalObs[i];
      double leftLeg;
      double rightLeg;

      // left bound
      if ( (i - this.overlap) >= 0) {
        leftLeg = sortedSignalObs[i - this.overlap];
      } else if ( (i + this.overlap) < numUniqueObs) {
        leftLeg = (2 * center) - sortedSignalObs[i + this.overlap];
      } else {
        // Reached only when overlap is at least the distance to both ends, which gives a
        // zero-width triangle.
        leftLeg = center;
      }

      // right bound
      if ( (i + this.overlap) < numUniqueObs) {
        rightLeg = sortedSignalObs[i + this.overlap];
      } else if ( (i - this.overlap) >= 0) {
        rightLeg = (2 * center) - sortedSignalObs[i - this.overlap];
      } else {
        rightLeg = center;
      }

      // Writes back in unsorted order, so row k belongs to uniqueSignalObs[k].
      int obsIndex = sortedSignalIndices[i];

      uniqueParms[obsIndex][0] = leftLeg;
      uniqueParms[obsIndex][1] = center;
      uniqueParms[obsIndex][2] = rightLeg;

    }

    return uniqueParms;
  }

  /**
   * This converts a set of parameters that represent the unique observations
   * to parameters that are ordered like the observations themselves.
   *
   * @param uniqueParms the parameters based on a unique set of observations
   * @param signalObs the actual set of observations
   * @return the parameters for each observation (which may have repeated
   * values)
   */
  private double[][] convertUniqueParmsToParms(double[][] uniqueParms,
                                               double[] signalObs) {
    // Column 1 holds the centers, which are exactly the unique values.
    double[] uniqueSignalObs = util.getcol(uniqueParms, 1);

    // find the look-up indices to convert from uniqueParms to parms
    int numUniqueObs = uniqueSignalObs.length;
    int numObs = signalObs.length;
    int[] indexOfObs = new int[numObs];

    for (int i = 0; i < numObs; i++) {
      for (int j = 0; j < numUniqueObs; j++) {
        // Exact equality is enough because the unique values were taken from this same array with
        // the same comparison.
        if (signalObs[i] == uniqueSignalObs[j]) {
          indexOfObs[i] = j;
          break;
        }
      }
    }

    // now use the indices to replicate repeated parameters
    double[][] parms = new double[numObs][NUM_PARMS];
    for (int i = 0; i < numObs; i++) {
      // Repeated observations share one parameter row by reference, not a copy.
      parms[i] = uniqueParms[indexOfObs[i]];
    }
    return parms;
  }

  /**
   * Define the universe of discourse as spanning the range of values for a
   * given signal.
   *
   * @param minSignalParms the minimum parameters for the signals
   * @param maxSignalParms the maximum parameters for the signals
   */
  private void createUODs(double[] minSignalParms, double[] maxSignalParms) {
    int numSignals = minSignalParms.length;
    myInputUniverseOfDiscourse = new UniverseOfDiscourse[numSignals];

    for (int i = 0; i < numSignals; i++) {
      myInputUniverseOfDiscourse[i] = new
          UniverseOfDiscourse(minSignalParms[i], maxSignalParms[i]);
    }

  }

  /**
   * Flip the parameters to be in the format [obsIndex][signalIndex][parmIndex]
   * from [signalIndex][obsIndex][parmIndex].
   *
   * @param rawParms the raw parameters
   * @return the formatted parameters
   */
  private double[][][] formatParms(double[][][] rawParms) {

    // Needs at least one signal; every signal has the same number of observations.
    int numObs = rawParms[0].length;
    int numSignals = rawParms.length;

    double[][][] parms = new double[numObs][numSignals][NUM_PARMS];

    for (int indexOfObs = 0; indexOfObs < numObs; indexOfObs++) {
      for (int indexOfSignal = 0; indexOfSignal < numSignals;
    		 indexOfSignal++) {
        parms[indexOfObs][indexOfSignal] =
            rawParms[indexOfSignal][indexOfObs];
      }
    }

    return parms;
  }

  /**
   * This is the maximum extent of a signal.  This is calculated by examining the
   * maximum right leg of the triangles for each observation.  The maximum is
   * along the row is then obtained.
   *
   * @param parms the parameters for the signals
   * @return the maximum extent of a signal
   */
  private double[] getMaxSignalParms(double[][][] parms) {
    int numObs = parms.length;
    int numSignals = parms[0].length;

    double[][] rightLegs = new double[numObs][numSignals];

    int indexOfRightLeg = 2;
    // first find the right leg for each observation
    for (int i = 0; i < numObs; i++) {
      for (int j = 0; j < numSignals; j++) {
        rightLegs[i][j] = parms[i][j][indexOfRightLeg];
      }
    }

    // The result is indexed by signal, as createUODs reads its length as the signal count.
    return util.max(rightLegs);
  }

  /**
   * This is the minimum extent of a signal.  This is calculated by examining
   * the minimum left leg of the triangles for each observation.  The minimum
   * is then obtained along the row.
   *
   * @param parms the parameters for the signals
   * @return the minimum value for each signal
   */
  private double[] getMinSignalParms(double[][][] parms) {
    int numObs = parms.length;
    int numSignals = parms[0].length;

    double[][] leftLegs = new double[numObs][numSignals];

    int indexOfLeftLeg = 0;
    // first find the left leg for each observation
    for (int i = 0; i < numObs; i++) {
      for (int j = 0; j < numSignals; j++) {
        leftLegs[i][j] = parms[i][j][indexOfLeftLeg];
      }
    }

    return util.min(leftLegs);
  }

  /**
   * This is the workhorse for generating model parameters.  This method
   * applies the following operators:
   * <BR>1). unique the signal observations
   * <BR>2). calculate model parameters for the unique values
   * <BR>3). convert parameters for unique signal observations to parameters
   * for repeated signal observations.
   *
   * @param signalObs The signal observations
   * @return the parameters
   */
  private double[][] getSignalParms(double[] signalObs) {
    // Duplicates are removed first so that the overlap counts distinct values. With 1, 1, 3 and
    // overlap 1, the triangles are (-1, 1, 3) and (1, 3, 5) instead of one leg collapsing onto the
    // other 1.
    double[] uniqueSignalObs = unique(signalObs);

    // calculate MF parms for unique signal obs
    double[][] uniqueParms = calcMFParms(uniqueSignalObs);

    // flip returned parms back to correspond to repeated values in
    // signalObs array
    double[][] parms = convertUniqueParmsToParms(uniqueParms, signalObs);

    return parms;
  }

  /**
   * This is the primary call for generating a NFIS from a set of training
   * exemplars.
   */
  private void initMembershipFunctions() {
    // Uses the full stored input, including exemplars appended by earlier training.
    int numObs = this.input.length;
    int numSignals = this.input[0].length;

    double[][][] rawParms = new double[numSignals][numObs][NUM_PARMS];

    for (int signalNum = 0; signalNum < numSignals; signalNum++) {
      double[] signalObs = util.getcol(this.input, signalNum);

      rawParms[signalNum] = getSignalParms(signalObs);
    }

    // reformat raw parms
    double[][][] parms = formatParms(rawParms);

    applyParms(parms);
  }

  /**
   * Normalize a set of model weights by the sum of the weights.  A uniform
   * distribution of memberships is produced if weights are all zero.
   *
   * @param w the model weights
   * @return normalized weights
   */
  private double[] normalize(double[] w) {
    // The small threshold rather than zero also treats near-zero totals as uncovered. Example:
    // [0.2, 0.6] becomes [0.25, 0.75], and four zeros become 0.25 each.
    double s = util.sum(w);
    if (s > 0.00001d) {
      return util.divide(w, s);
    } else {
      return util.divide(util.ones(w.length), w.length);
    }
  }

  /**
   * Get unique values from an input array.  The output array is resized each
   * time a new unique value is found.
   *
   * @param signalObs the set of values to be uniqued
   * @return the set of unique values in the order supplied
   */
  private double[] unique(double[] signalObs) {
    // An empty array throws ArrayIndexOutOfBoundsException on the next line.
    double[] uniqueSignalObs = new double[1];

    uniqueSignalObs[0] = signalObs[0];

    for (int i = 1; i < signalObs.length; i++) {
      boolean isUnique = true;

      for (int j = 0; j < uniqueSignalObs.length; j++) {
        if (signalObs[i] == uniqueSignalObs[j]) {
          isUnique = false;
          break;
        }
      }

      // Values keep their first-seen order, and the array grows by one for each new value.
      if (isUnique) { // resize uniqueSignalObs
        int numUnique = uniqueSignalObs.length + 1;
        double[] updatedUniqueSignalObs = new double[numUnique];
        System.arraycopy(uniqueSignalObs, 0, updatedUniqueSignalObs, 0, numUnique - 1);
        updatedUniqueSignalObs[numUnique - 1] = signalObs[i];
        uniqueSignalObs = updatedUniqueSignalObs;
      }
    }

    return uniqueSignalObs;
  }
}
