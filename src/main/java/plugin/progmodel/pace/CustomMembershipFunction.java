package plugin.progmodel.pace;

import com.solralia.core.util;

/**
 * Defines a custom membership function for fuzzy logic functions.  A
 * membership function just lists the membership function values at each index
 * in the universe of discourse.
 */
public class CustomMembershipFunction extends MembershipFunction {
  /**
   * Constructor.
   * @param uod the universe of discourse (UOD)
   * @param memberships The list of memberships (one membership for each index
   * in the UOD)
   * @throws Exception if the number of memberships does not match the
   * configured array length
   */
  public CustomMembershipFunction(UniverseOfDiscourse uod, double[] memberships)
    throws Exception {
    // The base constructor calls setParameters, which dispatches to the override below, so the
    // length check already runs during construction.
    super(uod, memberships);
  }

  /**
   * The membership for a given x is linearly interpolated from the membership
   * array over the sampled uod.
   * @param x the input to find the membership for
   * @return the membership at x, as interpolated over the universe of
   * discourse
   */
  @Override
  public double getMembership(double x) {
    // Pairs the UOD sampled at the current configured length with the stored memberships index for
    // index, so the array length must not change after the parameters are set.
    return util.lininterp(myUod.toArray(Options.getArrayLength()), myParameters, x);
  }

  /**
   * Getter for the model parameters.
   * @return the model parameters (i.e., a copy of the array of memberships)
   */
  @Override
  public double[] getParameters() {
    // Delegates only to document the override, so the result is still a copy and not the stored
    // array.
    return super.getParameters();
  }

  /**
   * Setter for the model parameters.
   * @param parameters the array of membership values
   * @throws Exception if the parameter array is the wrong length (it should be
   * the configured array length)
   */
  @Override
  public void setParameters(double[] parameters) throws Exception {
    // Checked against the global option at call time, not against any length stored with this
    // object.
    if (parameters.length != Options.getArrayLength()) {
      throw new Exception("plugin.progmodel.pace.CustomMembershipFunction: " +
                          Options.getArrayLength() +
                          " parameters (memberships) are required");
    }
    super.setParameters(parameters);
  }

  /**
   * Creates a string representation.  The string representation just
   * identifies the UOD and the number of parameters (i.e., the size of the
   * membership array).
   * @return a string representation
   */
  @Override
  public String toString() {
    // Reports the current configured length, which can differ from the stored array's length if
    // the option changed later.
    String output = "plugin.progmodel.pace.CustomMembershipFunction: UOD = [" +
      myUod.getMin() + "," + myUod.getMax() + "] | " +
      Options.getArrayLength() + " custom memberships";
    return output;
  }

}
