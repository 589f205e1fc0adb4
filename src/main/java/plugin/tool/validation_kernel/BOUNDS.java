package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * Reports ABNORMAL only after a whole window of values lies strictly inside (lowerBound,
 * upperBound), and NORMAL only after a whole window lies outside. Mixed windows keep the previous
 * state.
 */
public class
BOUNDS
implements MultipassCalibration
{
  // CONSTANTS
  // DESCRIPTION
  //  this tool allows the user to input upper and lower bounds.
  //  if the input is within these bounds, then the input data
  //  is highly abnormal
  //
  private static final String DESCRIPTION =
    "BOUNDS validation kernel triggers a fault if the input data value is "
    + "between the specified boundary values.";


  //
  // Constants - The possible states that can be returned by detect()
  //
  private static final ArrayList<String> STATE_NAMES = new ArrayList<>();
  static
  {
    STATE_NAMES.add(MState.State.NORMAL.name());
    STATE_NAMES.add(MState.State.ABNORMAL.name());
  }


  //
  // Constants - The absolute value bounds on the numeric parameters in this class
  //
  public static final double LOWER_BOUND_LIMIT = -1e10;
  public static final double UPPER_BOUND_LIMIT = 1e10;

  public static final int MIN_WINDOW_SIZE = 1;
  public static final int MAX_WINDOW_SIZE = 1000;
  public static final int DEFAULT_WINDOW_SIZE = 1;


  //
  // Fields - Configurable
  //
  private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;

  private double lowerBound = LOWER_BOUND_LIMIT;
  /**
   * By default the abnormal interval is (-1e10, -1e10 + 1), so almost no realistic input falls
   * inside it.
   */
  private double upperBound = LOWER_BOUND_LIMIT + 1;

  private CircularArray inWindow = new CircularArray(DEFAULT_WINDOW_SIZE);
  private boolean trainingBoundsUsed = false;
  private boolean boundsTrained = true;


  //
  // State fields
  //
  private transient boolean validating = false;
  private transient int currNumExceedances = 0;
  private transient int currNumNonExceedances = 0;
  private transient String currStateName = "" + MState.State.UNDECIDED;


  //
  // Fields - Interface with execution framework
  //
  transient Namable identifiableParent;


  //
  // Setters and getters - Configurable
  //
  @Override
  public void
  setPreferredCalibrationMethod
  (
    CalibrationMethod tMethodIn
  )
  {
    preferredTrainingMethod = tMethodIn;
  }
  @Override
  public CalibrationMethod
  getPreferredCalibrationMethod()
  {
    return preferredTrainingMethod;
  }

  public void
  setLowerBound
  (
    double lowerBoundIn
  )
  {
    lowerBound = lowerBoundIn;
  }
  public double
  getLowerBound()
  {
    return lowerBound;
  }
  public void
  setUpperBound
  (
    double upperBoundIn
  )
  {
    upperBound = upperBoundIn;
  }
  public double
  getUpperBound()
  {
    return upperBound;
  }

  public void
  setInWindow
  (
    CircularArray inWindowIn
  )
  {
    inWindow = inWindowIn;
  }
  public CircularArray
  getInWindow()
  {
    return inWindow;
  }
  public void
  setTrainingBoundsUsed
  (
    boolean trainingBoundsUsedIn
  )
  {
    trainingBoundsUsed = trainingBoundsUsedIn;
  }
  public boolean
  isTrainingBoundsUsed()
  {
    return trainingBoundsUsed;
  }
  public void
  setBoundsTrained
  (
    boolean boundsTrainedIn
  )
  {
    boundsTrained = boundsTrainedIn;
  }
  public boolean
  isBoundsTrained()
  {
    return boundsTrained;
  }


  //
  // Getters
  //
  public String
  getShortName()
  {
    return "BOUNDS";
  }

  public String
  getDescription()
  {
    return DESCRIPTION;
  }

  public ArrayList<String>
  getStateNames()
  {
    return STATE_NAMES;
  }

  public int
  getWindowSize()
  {
    if (inWindow != null)
      return inWindow.getNumSlots();

    // -1 signals that no window is set.
    return -1;
  }


  //
  // Compatibility methods
  //
  public boolean
  isCompatibleInputType
  (
    Class<?> type
  )
  {
    return Number.class.isAssignableFrom(type);
  }


  //
  // Helper functions
  //
  private void
  reset()
  {
    // The held state also returns to UNDECIDED, so decisions start over after a reset.
    inWindow.removeAllElements();
    currStateName = "" + MState.State.UNDECIDED;
    currNumExceedances = 0;
    currNumNonExceedances = 0;
  }


  //
  // Kernel functions
  //
  public void
  trainingStarted()
  {
    reset();
    validating = false;
    invalidateCalibration();
  }

  public void
  validatingStarted()
  {
    reset();
    validating = true;
  }

  public void
  restart()
  {
    // Outside validation, restart keeps the window and counts.
    if (validating)
      reset();
  }


  //
  // Functions required by the MultipassCalibration interface
  //
  public void
  invalidateCalibration()
  {
    // Do nothing since we have no calibration data
  }

  public boolean
  isCalibrated()
  {
    // No calibration data is kept and zero passes are requested, so the calibrate and pass methods
    // never change anything.
    return true;
  }

  public void
  calibrate
  (
    DataPoint[] values
  )
    throws CalibrationException
  {
    // Nothing to do
  }

  public int
  getNumCalibrationPasses()
  {
    return 0;
  }

  public void
  startCalibration
  (
    int pass
  )
    throws CalibrationException
  {
    // Nothing to do
  }

  public void
  calibrate
  (
    int pass,
    DataPoint value
  )
    throws CalibrationException
  {
    // Nothing to do
  }

  public void
  stopCalibration
  (
    int pass
  )
    throws CalibrationException
  {
    // Nothing to do
  }


  //
  // Detection
  //
  public MState
  detect
  (
    DataPoint value
  )
  {
    // Until the window first fills, every point returns UNDECIDED.
    String stateName = MState.State.UNDECIDED.name();

    // If we are missing any of the needed inputs, return UNDECIDED for all new points
    if (Double.isNaN(((Number)value.getVal(0)).doubleValue()) )
      return new MState(stateName);

    // If window is full then remove one element
    if (inWindow.getNumElements() == inWindow.getNumSlots())
    {
      // Element 0 is treated as the value displaced by the upcoming add, so its tally is taken
      // back first. This keeps currNumExceedances plus currNumNonExceedances equal to the element
      // count, and must stay before addElement.
      double val = ((Number)inWindow.getElement(0)).doubleValue();

      // Bounds are exclusive: a value equal to either bound counts as a non-exceedance.
      if (val > lowerBound && val < upperBound)
        currNumExceedances -= 1;
      else
        currNumNonExceedances -= 1;
    }

    // Put the new point in the window
    inWindow.addElement((Number)value.getVal(0));
    double val = ((Number)inWindow.getElement(inWindow.getNumElements() - 1)).doubleValue();
    if (val > lowerBound && val < upperBound)
      currNumExceedances +=1;
    else
      currNumNonExceedances +=1;

    // If window is full then see if we have a decision
    if (inWindow.getNumElements() == inWindow.getNumSlots())
    {
      // All slots must agree to change the state. With 3 slots, three consecutive in-bound values
      // are needed for ABNORMAL and three out-of-bound values for NORMAL. Otherwise the prior
      // currStateName is repeated.
      if (currNumExceedances >= inWindow.getNumSlots())
        currStateName = MState.State.ABNORMAL.name();
      else if (currNumNonExceedances >= inWindow.getNumSlots())
        currStateName = MState.State.NORMAL.name();

      // Record the state for this window
      stateName = currStateName;
    }

    return new MState(stateName);
  }


  public void
  setIdentifiableParent
  (
    Namable parent
  )
  {
    identifiableParent = parent;
  }
}
