package plugin.progmodel.pace;

import com.solralia.core.util;

/**
 * This is the base class for prediction methods based on non-parameter
 * techniques.
 */
public abstract class NonparametricPredictor {

  /**
   * The default state for displaying progress during algorithm steps.
   */
  public static final boolean DEFAULT_DISPLAY = true;

  /**
   * The observation supplied to the model during training (i.e., a set of
   * exemplars).
   */
  protected double[][] input = null;

  /**
   * The outputs supplied to the model during training for the corresponding
   * set of exemplars specified in input.
   */
  protected double[][] output = null;

  /**
   * Flag is set if the results of training/predicting should be displayed.
   */
  protected boolean display = DEFAULT_DISPLAY;

  /**
   * Getter for input
   *
   * @return the input value
   */
  public double[][] getInput() {
    return this.input;
  }

  /**
   * Calculate the number of inputs per observation
   *
   * @return the number of inputs per observation
   */
  public int getNumberOfInputs() {
    if (!this.isTrained()) {
      return 0;
    }

    // Row 0 sets the width, so a trained model needs at least one stored row.
    return this.input[0].length;
  }

  /**
   * Calculate the number of observations in the model.
   *
   * @return the number of observations in the model.
   */
  public int getNumberOfObservations() {
    if (!this.isTrained()) {
      return 0;
    }

    return this.input.length;
  }

  /**
   * Number of outputs mapped to the observations.
   *
   * @return the number of outputs mapped to the observations
   */
  public int getNumberOfOutputs() {
    if (!this.isTrained()) {
      return 0;
    }

    // Row 0 of the output sets the width, so output must hold at least one row as well.
    return this.output[0].length;
  }

  /**
   * Getter for output field.
   *
   * @return the output value
   */
  public double[][] getOutput() {
    return this.output;
  }

  /**
   * Getter for display field.  The display field governs whether results
   * should be displayed during model processing.
   * Display is true by default.
   *
   * @return state controlling if results should be displayed
   */
  public boolean isDisplay() {
    return this.display;
  }

  /**
   * Determine whether the data model is trained.  Data models in this package
   * are trained if they have been given a set of exemplars.
   *
   * @return state indicator for data model state
   */
  public boolean isTrained() {
    // Only input is checked; train always sets input and output together.
    if (this.input == null) {
      return false;
    }

    return true;
  }

  /**
   * Generates predictions for a list of input observations by calling
   * predict(double[]) on each of them.
   *
   * @param input the new inputs to calculate predictions for
   * @return the predictions
   * @throws Exception if the number or order of inputs is not correct
   */
  public double[][] predict(double[][] input) throws Exception {
    // The rows are replaced by predict's results, which are null for the base implementation.
    double[][] currentOutput = new double[input.length][this.
        getNumberOfOutputs()];
    for (int i = 0; i < input.length; i++) {
      currentOutput[i] = predict(input[i]);
    }

    return currentOutput;
  }

  /**
   * Supervised learning algorithms implement this method to generate
   * a prediction for a single input observation.  The base implementation
   * returns null.
   *
   * @param input the new input to calculate predictions for
   * @return the prediction
   * @throws Exception if the number of inputs is not correct
   */
  public double[] predict(double[] input) throws Exception {
    // Subclasses override this; the base version returns null.
    return null;
  }

  /**
   * Reset the model to include no observations and no parameters.
   */
  public void reset() {
    this.input = null;
    this.output = null;
  }

  /**
   * Set the display state for the model.
   *
   * @param display the new display state
   */
  public void setDisplay(boolean display) {
    this.display = display;
  }

  /**
   * This method generates a printable version of the model.
   *
   * @return String representation of the model, which lists the number of
   * observations, inputs and outputs
   */
  @Override
  public String toString() {
    String s = "plugin.progmodel.pace.NonparametricPredictor: ";
    if (!this.isTrained()) {
      s += "not trained";
    } else {
      s += this.getNumberOfObservations() + " exemplar observations of " +
          this.getNumberOfInputs() + " inputs and " +
          this.getNumberOfOutputs() + " outputs";
    }

    return s;
  }

  /**
   * The primary supervised learning method.  The supplied exemplars are
   * stored, appended to any exemplars the model already holds.
   *
   * @param input the m by n array of observations, where m is the number of
   * observations in the data and n is the number of inputs per observation.
   * @param output the m by q array of outputs.
   */
  public void train(double[][] input, double[][] output) {

    // Training accumulates exemplars; call reset first to replace them. Column counts must match
    // the stored data.
    if (this.input != null) {
      input = util.vstack(this.getInput(), input);
      output = util.vstack(this.getOutput(), output);
    }

    // On the first call the caller's arrays are stored as given, not copied.
    this.input = input;
    this.output = output;
  }

  /**
   * Train method for unsupervised learning algorithms.
   *
   * @param input the input to the model (the original supplied input will be
   * used as the output as well)
   */
  public void train(double[][] input) {
    // Input and output become the same array object.
    train(input, input);
  }

}
