package plugin.tool.validation_kernel;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Namable;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * Compares the step between the two latest values with maxDelta: above +maxDelta is HIGH, below
 * -maxDelta is LOW, otherwise NORMAL. maxDelta is either configured or, when trainingMaxDeltaUsed,
 * learned as the largest step seen in training.
 */
public class
DELTA
implements MultipassCalibration
{
  // CONSTANTS
  // DESCRIPTION
  //  this tool compares the change between consecutive input points
  //  against the maximum allowed delta
  //
  private static final String DESCRIPTION =
    "DELTA validation kernel triggers a fault if the delta between consequitive data points goes out of the "
    + "specified delta range.";


  //
  // Constants - The possible states that can be returned by detect()
  //
  private static final ArrayList<String> STATE_NAMES = new ArrayList<>();
  static
  {
    STATE_NAMES.add(MState.State.LOW.name());
    STATE_NAMES.add(MState.State.NORMAL.name());
    STATE_NAMES.add(MState.State.HIGH.name());
  }


  //
  // Constants - The absolute value bounds on the numeric parameters in this class
  //
  public static final double MIN_DELTA = 0;
  public static final double MAX_DELTA = 1e10;

  /**
   * Two points are enough to form one delta. detect reads exactly elements 0 and 1.
   */
  public static final int WINDOW_SIZE = 2;


  //
  // Fields - Configurable
  //
  private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;

  private double maxDelta = MAX_DELTA;
  private CircularArray inWindow = new CircularArray(WINDOW_SIZE);
  private boolean trainingMaxDeltaUsed = false;


  //
  // Fields - Calibrated by tool (ie, begins uncalibrated)
  //
  private boolean deltaTrained = false;


  //
  // State fields
  //
  private transient boolean validating = false;

  //
  // flag to only allow positive testing
  private boolean posTestOnly = false;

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
  setMaxDelta
  (
    double maxDeltaIn
  )
  {
    maxDelta = maxDeltaIn;
  }
  public double
  getMaxDelta()
  {
    return maxDelta;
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
  setTrainingMaxDeltaUsed
  (
    boolean trainingMaxDeltaUsedIn
  )
  {
    trainingMaxDeltaUsed = trainingMaxDeltaUsedIn;
  }
  public boolean
  isTrainingMaxDeltaUsed()
  {
    return trainingMaxDeltaUsed;
  }
  public void
  setDeltaTrained
  (
    boolean deltaTrainedIn
  )
  {
    deltaTrained = deltaTrainedIn;
  }
  public boolean
  isDeltaTrained()
  {
    return deltaTrained;
  }
  public void
  setPosTest
  (
    boolean setPosIn
  )
  {
    posTestOnly = setPosIn;
  }
  public boolean
  getPosTest()
  {
    return posTestOnly;
  }


  //
  // Getters
  //
  public String
  getShortName()
  {
    return "DELTA";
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
    inWindow.removeAllElements();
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
    if (validating)
      reset();
  }


  //
  // Functions required by the MultipassCalibration interface
  //
  public boolean
  isCalibrated()
  {
    if (!trainingMaxDeltaUsed)
        return true;

    // With training off, the configured maxDelta always counts as calibrated. With training on, a
    // pass must have completed and produced a number.
    return deltaTrained && !Double.isNaN(maxDelta);
  }

  public void
  invalidateCalibration()
  {
    // Only the flag is cleared; the previous maxDelta value stays in place.
    deltaTrained = false;
  }

  public void
  calibrate
  (
    DataPoint[] values
  )
    throws CalibrationException
  {
    // Drives the start, calibrate and stop steps in order for each pass. With training off there
    // are zero passes and nothing changes.
    for (int pIndx = 0; pIndx < getNumCalibrationPasses(); ++pIndx)
    {
      startCalibration(pIndx);
      for (DataPoint value: values)
        calibrate(pIndx, value);
      stopCalibration(pIndx);
    }
  }

  public int
  getNumCalibrationPasses()
  {
    return trainingMaxDeltaUsed ? 1 : 0;
  }

  public void
  startCalibration
  (
    int pass
  )
    throws CalibrationException
  {
    if (!trainingMaxDeltaUsed)
      return;

    switch(pass)
    {
    case 0:
      // NaN marks "no delta seen yet". The window is not cleared here, so points already in it
      // still pair with the first training point.
      maxDelta = Double.NaN;
      deltaTrained = false;
      break;
    }
  }

  public void
  calibrate
  (
    int pass,
    DataPoint value
  )
    throws CalibrationException
  {
    // If we are missing any of the needed inputs, ignore this point
    if (Double.isNaN(((Number)value.getVal(0)).doubleValue()))
      return;

    // The NaN check above runs first, and a skipped point leaves the window unchanged, so the next
    // delta spans the gap.
    if (!trainingMaxDeltaUsed)
      return;

    switch(pass)
    {
    case 0:
      // Push the new point in the input queue
      inWindow.addElement((Number)value.getVal(0));

      // We have less than the window size number of history, so ignore
      if (inWindow.getNumElements() < WINDOW_SIZE)
        return;

      //
      // Find the max delta
      //
      double currDelta;
      // Tracks the largest absolute step over the training data. Values 1, 4, 2 give steps 3 and
      // -2, so maxDelta becomes 3.
      currDelta = ((Number)inWindow.getElement(inWindow.getNumElements() - 1)).doubleValue() -
                  ((Number)inWindow.getElement(inWindow.getNumElements() - 2)).doubleValue();
      if (Double.isNaN(maxDelta))
        maxDelta = Math.abs(currDelta);
      else if (Math.abs(currDelta) > maxDelta)
        maxDelta = Math.abs(currDelta);

      break;
    }
  }

  public void
  stopCalibration
  (
    int pass
  )
    throws CalibrationException
  {
    if (!trainingMaxDeltaUsed)
      return;

    switch(pass)
    {
    case 0:
      // maxDelta still NaN means fewer than two valid points arrived, and deltaTrained stays
      // false.
      if (Double.isNaN(maxDelta))
        throw new CalibrationDataException(
              identifiableParent,
              "Training requires at least " + inWindow.getNumSlots()
                                            + " points");
      deltaTrained = true;

      // Clears the training history so detection starts with an empty window.
      reset();
      break;
    }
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
    // The first valid point after a reset returns UNDECIDED, since no delta exists yet.
    String stateName = MState.State.UNDECIDED.name();

    // If we are missing any of the needed inputs, return UNDECIDED for all new points
    if (Double.isNaN(((Number)value.getVal(0)).doubleValue()))
      return new MState(stateName);

    // Push the new point in the input queue
    inWindow.addElement((Number)value.getVal(0));

    // We have less than the window size number of history, so ignore
    if (inWindow.getNumElements() < WINDOW_SIZE)
      return new MState(stateName);

    // Find the 1st derivative
    double currDelta = ((Number)inWindow.getElement(1)).doubleValue() -
                       ((Number)inWindow.getElement(0)).doubleValue();

    // Both limits are exclusive. With maxDelta 5, a step of 6 is HIGH and a step of -5 is NORMAL.
    // While maxDelta is NaN every comparison is false and the result is NORMAL.
    if (currDelta < (-maxDelta))
    {
        // a large negative delta is reported as NORMAL when only positive testing is set
        if (posTestOnly)
      stateName = MState.State.NORMAL.name();
        else
      stateName = MState.State.LOW.name();
    }
    else if (currDelta > maxDelta)
      stateName = MState.State.HIGH.name();
    else
      stateName = MState.State.NORMAL.name();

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
