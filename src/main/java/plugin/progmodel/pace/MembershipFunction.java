package plugin.progmodel.pace;

import com.solralia.core.util;

/**
 * This class represents a membership function.  Sub-classes with
 * parameterized types of membership functions should override this base class
 * and implement a function to create membership values from a supplied input
 * value.
 */
public class MembershipFunction {
  /**
   * Universe of discourse that defines the domain over which the membership
   * function is valid.
   */
  protected UniverseOfDiscourse myUod;
  /**
   * The parameters for the current model.  The set of parameters varies for
   * each type.
   * @see CustomMembershipFunction
   * @see TriangularMembershipFunction
   */
  protected double[] myParameters;

  /**
   * MembershipFunction constructor.
   * @param uod the universe of discourse for the membership function
   * @param parameters the membership function parameters
   * @throws Exception if the number and order of parameters invalid
   */
  public MembershipFunction(UniverseOfDiscourse uod, double[] parameters)
    throws Exception {
    // The UOD is assigned before setParameters so that an overriding setParameters can already see
    // it.
    this.myUod = uod;
    // Dispatches to the subclass override, so any parameter validation happens inside this
    // constructor.
    this.setParameters(parameters);
  }

  /**
   * Getter for the model universe of discourse.
   * @return the model's universe of discourse object
   * @see setUniverseOfDiscourse(UniverseOfDiscourse)
   */
  public UniverseOfDiscourse getMyUod() {
    return this.myUod;
  }

  /**
   * Setter for universe of discourse.
   * @param uod the universe of discourse for the model
   * @see getMyUod()
   * @see setUniverseOfDiscourse(UniverseOfDiscourse)
   */
  public void setMyUod(UniverseOfDiscourse uod) {
    this.myUod = uod;
  }

  /**
   * Getter for the model parameters.
   * @return the model parameters
   * @see setMyParameters(double[])
   */
  public double[] getMyParameters() {
    // Returns the stored array itself, unlike getParameters, so changes by the caller alter the
    // model.
    return this.myParameters;
  }

  /**
   * Setter for the model parameters.
   * @param parameters the model parameters
   * @see getMyParameters()
   */
  public void setMyParameters(double[] parameters) {
    // Stores the reference directly, so no subclass setParameters override and no length check
    // runs.
    this.myParameters = parameters;
  }

  /**
   * Generate a complete alphaCut as a CustomMembershipFunction.
   * @param alpha the alpha cut to generate
   * @return the alpha cut or null if there was an exception
   */
  public CustomMembershipFunction getAlphaCut(double alpha) {
    // Caps each sampled membership at alpha, e.g. 0.2, 0.9, 0.5 with alpha 0.6 gives 0.2, 0.6,
    // 0.5.
    double[] x = this.toArray();
    for (int i = 0; i < x.length; i++) {
      if (x[i] > alpha) {
        x[i] = alpha;
      }
    }

    // The constructor rejects a sample count that differs from the configured array length, and
    // that case returns null, so callers must check for it.
    try {
      return new CustomMembershipFunction(this.myUod, x);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Determine the centroid--the x-value corresponding to the center of mass
   * of the current membership function.
   * @return the middle x-value for the membership function
   */
  public double getCentroid() {
    double s = 0.0d;
    // x and m must line up index for index; both are sampled from the same UOD with the configured
    // length.
    double[] x = this.myUod.toArray(Options.getArrayLength());
    double[] m = this.toArray();

    for (int i = 0; i < x.length; i++) {
      s += x[i] * m[i];
    }
    double sum = util.sum(m);
    // A zero total membership returns 0.0 rather than dividing by zero, so 0.0 can also mean "no
    // mass". Example: x = 0, 1, 2 and m = 0, 1, 1 give 3 / 2 = 1.5.
    if (sum > 0) {
      return s / util.sum(m);
    } else {
      return 0.0d;
    }
  }

  /**
   * Generate memberships at each index for the base class.  This is a trivial
   * implementation in the base class--zero is returned.  The real
   * implementation is provided in sub-classes.
   * @param x the x key for the membership function--generally an index in the
   * universe of discourse
   * @return the membership in the membership function at the input value
   */
  public double getMembership(double x) {
    // Because of this, the base class yields an all-zero alpha cut and a centroid of 0.0.
    return 0.0d;
  }

  /**
   * Getter for model parameters.
   * @return a copy of the model parameters
   */
  public double[] getParameters() {
    return util.copy(this.myParameters);
  }

  /**
   * Getter for the universe of discourse.
   * @return the universe of discourse for the model
   * @see myUod
   * @see setUniverseOfDiscourse(UniverseOfDiscourse)
   */
  public UniverseOfDiscourse getUniverseOfDiscourse() {
    return this.myUod;
  }

  /**
   * Setter for the universe of discourse.
   * @param uod the universe of discourse for the model
   * @see myUod
   * @see getUniverseOfDiscourse()
   */
  public void setUniverseOfDiscourse(UniverseOfDiscourse uod) {
    this.myUod = uod;
  }

  /**
   * Setter for the model parameters.
   * @param parameters the parameters to copy into the model
   * @throws Exception
   */
  public void setParameters(double[] parameters) throws Exception {

    this.myParameters = util.copy(parameters);
  }

  /**
   * Sample the memberships over the universe of discourse using the
   * configured array length.
   */
  public double[] toArray() {
    // Divides by length - 1 so that both ends are sampled; e.g. [0, 10] with 1000 points gives a
    // step of 10/999. A length of 1 divides by zero and gives an infinite step.
    double s = (this.myUod.getMax() - this.myUod.getMin()) /
      (Options.getArrayLength() - 1);

    return toArray(s);
  }

  /**
   * Sample the memberships over the universe of discourse at n points.
   */
  public double[] toArray(int n) {
    // n must be at least 2 for the same reason.
    double s = (this.myUod.getMax() - this.myUod.getMin()) / (n - 1);
    return toArray(s);
  }

  /**
   * Sample the memberships over the universe of discourse with step size s.
   */
  public double[] toArray(double s) {
    // The sample count and positions are whatever the UOD produces for this step.
    double[] x = this.myUod.toArray(s);

    double[] y = new double[x.length];

    for (int i = 0; i < x.length; i++) {
      y[i] = getMembership(x[i]);
    }

    return y;
  }

  /**
   * Creates a generic string representation that just identifies the
   * universe of discourse.
   * @return a string representation
   */
  public String toString() {
    String output = "plugin.progmodel.pace.MembershipFunction: UOD = [" +
      this.myUod.getMin() + "," + this.myUod.getMax() + "]";
    return output;
  }

}
