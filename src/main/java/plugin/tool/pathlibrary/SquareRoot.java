/*
 * Fits degradation to deg = a + b*t + c*t^2 + d*t^3 + e*sqrt(t) on raw usage, with no offset or
 * scaling. Fitting is delegated to PathFitUtils with five coefficients and returns null on any
 * exception. Because this curve has no closed-form inverse, ProjectTo walks it numerically. It
 * calls ComputeDegradation at each step, starting from extrapolationStartUsage and moving by
 * extrapolationDelta, until the target is passed, the curve stops moving in the threshold
 * direction, or the value becomes NaN.
 */
package plugin.tool.pathlibrary;

import com.solralia.core.daccess.DataPoint;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.PathFitUtils;
import plugin.tool.pathfit.ProjectionResult;

public class SquareRoot implements DegradationPath {
  static final String[] COEFF_NAMES = {"a", "b", "c", "d", "e"};

  @Override
  public FitResult FitToDegradationData(DataPoint[] data) {
    try {
      return PathFitUtils.FitToDegradationData2(data, COEFF_NAMES.length, this);
    } catch (Exception ignore) {
      return null;
    }
  }

  @Override
  public ProjectionResult ProjectTo(double targetDegradation,
      double extrapolationStartUsage, double extrapolationDelta,
      PATH_DIRECTION thresholdDirection, double[] coeffs, double[] pctDevCoeffs) {
    // These preconditions are checked only when assertions are enabled; otherwise bad input
    // reaches the loop.
    assert(!Double.isNaN(extrapolationStartUsage)
        && !Double.isNaN(targetDegradation)
        && !Double.isNaN(extrapolationDelta) && thresholdDirection != null
        && coeffs != null && coeffs.length == COEFF_NAMES.length
        && pctDevCoeffs != null && pctDevCoeffs.length == COEFF_NAMES.length);

    double currDeg = 0.0;
    double prevDeg = Double.NaN;
    double[] usage = new double[1];
    boolean terminateExtrapolationLoop = false;

    usage[0] = extrapolationStartUsage;
    double prevUsage = extrapolationStartUsage;

    ProjectionResult rslt = null;

    do {
      currDeg = ComputeDegradation(usage, coeffs);

      // NaN (for example, sqrt of a negative usage) ends the walk at the last usage evaluated
      // before it.
      if (Double.isNaN(currDeg)) {
        rslt = new ProjectionResult();
        rslt.setTargetDegradation(targetDegradation);
        rslt.setTargetUsage(prevUsage);
        terminateExtrapolationLoop = true;
      } else {
        switch (thresholdDirection) {
        case INCREASING:
          // The reported usage is the last step before the crossing. For example, with b=1, other
          // coefficients 0, start 0, delta 1 and target 2.5, the values are 0, 1, 2, 3; at usage 3
          // the value exceeds 2.5, so the result is 2. If the target is already exceeded at the
          // start, the start usage is returned.
          if (currDeg > targetDegradation
              || (!Double.isNaN(prevDeg) && currDeg <= prevDeg)) {
            rslt = new ProjectionResult();
            rslt.setTargetDegradation(targetDegradation);

            // A step that fails to rise means the curve turned over or went flat before reaching
            // the target, so the target is reported as never reached. A zero delta also ends here
            // on the second step.
            if (!Double.isNaN(prevDeg) && currDeg <= prevDeg) {
              rslt.setTargetUsage(Double.POSITIVE_INFINITY);
            } else {
              rslt.setTargetUsage(prevUsage);
            }

            terminateExtrapolationLoop = true;
          }

          break;

        case DECREASING:
          // This mirrors the INCREASING case with the comparisons reversed, for degradation that
          // falls toward its threshold.
          if (currDeg < targetDegradation
              || (!Double.isNaN(prevDeg) && currDeg >= prevDeg)) {
            rslt = new ProjectionResult();
            rslt.setTargetDegradation(targetDegradation);

            if (!Double.isNaN(prevDeg) && currDeg >= prevDeg) {
              rslt.setTargetUsage(Double.POSITIVE_INFINITY);
            } else {
              rslt.setTargetUsage(prevUsage);
            }

            terminateExtrapolationLoop = true;
          }

          break;
        default:
          break;
        }
      }

      // The previous usage and value are kept so the next step can detect a crossing or a
      // reversal.
      prevUsage = usage[0];
      prevDeg = currDeg;
      usage[0] += extrapolationDelta;
    } while (!terminateExtrapolationLoop);

    return rslt;
  }

  @Override
  public String GetDescription() {
    return "a + bt +ct2 + dt3 +et0.5";
  }

  @Override
  public String[] GetCoeffNames() {
    return COEFF_NAMES;
  }

  @Override
  public double ComputeDegradation(double[] usage, double[] coeffs) {
    double deg = Double.NaN;

    if (usage != null && usage.length == 1
        && coeffs != null && coeffs.length == COEFF_NAMES.length) {
      deg = coeffs[0] + coeffs[1] * usage[0] + coeffs[2] * Math.pow(usage[0], 2)
          + coeffs[3] * Math.pow(usage[0], 3) + coeffs[4] * Math.sqrt(usage[0]);
    }

    return deg;
  }

  @Override
  public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix,
      int row) {
    // Columns 1 to 5 follow the coefficient order a to e, matching the terms in
    // ComputeDegradation.
    if (designMatrix != null && designMatrix.length > row) {
      designMatrix[row][1] = 1; // y - a, where y - deg, is the dependent
                                // variable
      designMatrix[row][2] = usage[row][0]; // x - b, where x must be : t
      designMatrix[row][3] = Math.pow(usage[row][0], 2); // x - c, where x must
                                                         // be : t^2, t is
                                                         // usage
      designMatrix[row][4] = Math.pow(usage[row][0], 3); // x - d, where x must
      // be : t^3, t is
      // usage
      designMatrix[row][5] = Math.sqrt(usage[row][0]); // x - e, where x must be
      // : t^0.5, t is usage
    }
  }

}
