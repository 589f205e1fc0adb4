/*
 * Fits degradation to deg = a + b*t^2, where t = (usage - usageOffset) / scalingValue, and inverts
 * that curve to find the usage at which a target degradation is reached. FitToDegradationData
 * first sets the offset and scale from the data, then passes this object to
 * PathFitUtils.FitToDegradationData2. ComputeDegradation, UpdateDesignMatrixRow and ProjectTo all
 * read the same two fields, so coefficients are only meaningful with the offset and scale in place
 * when they were fitted. Those values come from running the fit or from the setters.
 */
package plugin.tool.pathlibrary;

import com.solralia.core.daccess.DataPoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.PathFitUtils;
import plugin.tool.pathfit.ProjectionResult;

public class SimpleQuadratic implements DegradationPath {

  private static final Logger log = Logger.getLogger(SimpleQuadratic.class
      .getName());

  static final String[] COEFF_NAMES = { "a", "b" };

  private double scalingValue = 1;
  private double usageOffset = 0.0;

  public double getScalingValue() {
    return scalingValue;
  }

  public void setScalingValue(double scalingValue) {
    this.scalingValue = scalingValue;
  }

  public double getUsageOffset() {
    return usageOffset;
  }

  public void setUsageOffset(double usageOffset) {
    this.usageOffset = usageOffset;
  }

  @Override
  public FitResult FitToDegradationData(DataPoint[] data) {
    try {
      // The offset is the first point's usage, and the scale is the last non-zero usage minus that
      // offset. For example, usages 10, 20 and 50 give an offset of 10 and a scale of 40, so usage
      // 30 maps to t = 0.5. If every usage is zero, the scale keeps its previous value.
      if (data != null && data.length > 0) {
        usageOffset = ((Number) data[0].getVal(0)).doubleValue();
        for (int i = data.length - 1; i >= 0; i--) {
          if (Math.abs(((Number) data[i].getVal(0)).doubleValue()) != 0) {
            scalingValue = ((Number) data[i].getVal(0)).doubleValue()
                - usageOffset;
            break;
          }
        }
      }
      return PathFitUtils.FitToDegradationData2(data, COEFF_NAMES.length,
          this);
    } catch (Exception ignore) {
      if (log.isLoggable(Level.FINE)) {
        log.fine("Unable to fit quad to deg path");
      }

      // Any exception from the casts or the fitter yields null rather than propagating.
      return null;
    }
  }

  @Override
  public ProjectionResult ProjectTo(double targetDegradation,
      double extrapolationStartUsage, double extrapolationDelta,
      PATH_DIRECTION thresholdDirection, double[] coeffs, double[] pctDevCoeffs) {
    if (Double.isNaN(extrapolationStartUsage)
        || Double.isNaN(targetDegradation)
        || Double.isNaN(extrapolationDelta) || thresholdDirection == null
        || coeffs == null || coeffs.length != COEFF_NAMES.length) {
      return null;
    }

    ProjectionResult rslt = null;

    double tmp = targetDegradation - coeffs[0];

    // A zero b means degradation never changes with usage, so there is no usage to solve for.
    if (coeffs[1] == 0) {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE,
            "Usage invariant fit; target deg : {0}, current usage : {1}",
            new Object[] { targetDegradation, extrapolationStartUsage });
      }

      return null;
    }

    tmp /= coeffs[1];

    // A negative (target - a)/b has no real square root. The result then reports the start usage,
    // meaning the target is treated as reached now.
    if (tmp < 0) {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE,
            "Cannot compute square root of negative number; target deg : {0}, current usage : {1}",
            new Object[] { targetDegradation, extrapolationStartUsage });
      }

      rslt = new ProjectionResult();
      rslt.setTargetUsage(extrapolationStartUsage);
      rslt.setTargetDegradation(targetDegradation);

      return rslt;
    }

    rslt = new ProjectionResult();

    // Only the non-negative root is taken and mapped back to raw usage. For example, with a=1,
    // b=4, offset 10 and scale 40, a target of 5 gives tmp=1, root 1, and usage 1*40+10=50.
    rslt.setTargetUsage(Math.sqrt(tmp)*scalingValue + usageOffset);
    rslt.setTargetDegradation(targetDegradation);

    return rslt;
  }

  @Override
  public String GetDescription() {
    return "a + bt^2";
  }

  @Override
  public String[] GetCoeffNames() {
    return COEFF_NAMES;
  }

  @Override
  public double ComputeDegradation(double[] usage, double[] coeffs) {
    double deg = Double.NaN;

    if (usage != null && usage.length == COEFF_NAMES.length - 1 && coeffs != null
        && coeffs.length == COEFF_NAMES.length) {
      deg = coeffs[0] + coeffs[1] * Math.pow(((usage[0] - usageOffset)/scalingValue), 2);
    }

    return deg;
  }

  @Override
  public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix,
      int row) {
    if (designMatrix != null && designMatrix.length > row) {
      designMatrix[row][1] = 1; // y - a, where y - deg, is the dependent
      // variable
      designMatrix[row][2] = Math.pow(((usage[row][0] - usageOffset)/scalingValue), 2); // x - b, where x must
      // be : t^2, t is
      // usage
    }
  }

}
