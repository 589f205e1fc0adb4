package plugin.progmodel.pace;

/**
 * This class controls static options for the plugin.progmodel.pace package.
 */
public class Options {

  /**
   * This is the default length for storing double array representations of
   * membership functions.
   */
  public static final int DEFAULT_ARRAYLENGTH = 1000;

  /**
   * This is the array length value for when membership functions are turned
   * into double array representations.
   */
  protected static int arrayLength = DEFAULT_ARRAYLENGTH;

  /**
   * Getter for arrayLength.
   *
   * @return the arrayLength value
   */
  public static int getArrayLength() {
    // This is a static value shared by every membership function in the package.
    return Options.arrayLength;
  }

  /**
   * Setter for arrayLength.
   *
   * @param length the new arrayLength value
   */
  public static void setArrayLength(int length) {
    // Changing this after custom memberships are built breaks their index pairing with the UOD.
    // Values below 2 break sampling.
    Options.arrayLength = length;
  }

}
