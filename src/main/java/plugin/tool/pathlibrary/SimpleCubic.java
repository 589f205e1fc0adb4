package plugin.tool.pathlibrary;

import com.solralia.core.daccess.DataPoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.PathFitUtils;
import plugin.tool.pathfit.ProjectionResult;

/**
 * 
 * Fits usage, degradation data to the model : deg = a + b*t^3, where t is the
 * usage shifted by the first usage value and scaled by the usage range.
 * 
 * ProjectTo does the inverse, and has to have a closed form solution for the
 * model.
 * 
 */
public class SimpleCubic implements DegradationPath {

  private static final Logger log = Logger.getLogger(SimpleCubic.class.getName());

  static final String[] COEFF_NAMES = {"a", "b"};
  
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

  /**
   * Returns the fit result, or null if the fit fails.
   * 
   */
  public FitResult FitToDegradationData(DataPoint[] data) {

    // Offset is the first sample's usage, and scale is the last nonzero usage minus that offset,
    // so t runs 0..1 over the data. For usages 10, 20, 50 the offset is 10 and the scale is 40.
    // Both values are set before the fit call and kept for ProjectTo and ComputeDegradation, so
    // the fitted coefficients only hold with these values. Null or empty data leaves them
    // unchanged.
    try {
      if(data != null && data.length > 0) {
        usageOffset = ((Number)data[0].getVal(0)).doubleValue();
        for(int i = data.length - 1; i >=0; i--) {
          // Trailing samples whose usage is exactly zero are skipped when picking the scale.
          if(Math.abs(((Number)data[i].getVal(0)).doubleValue()) != 0) {
            scalingValue = ((Number)data[i].getVal(0)).doubleValue() - usageOffset;
            break;
          }
        }
      }
      return PathFitUtils.FitToDegradationData2(data, COEFF_NAMES.length, this);
    } catch (Exception ignore) {
      // Any exception, including a usage value that is not a Number, gives null.
      if (log.isLoggable(Level.FINE)) {
        log.fine("Unable to fit cubic to deg path");
      }

      return null;
    }
  }

  /**
   * Solve for usage, given a model fit of coefficients a/b
   * 
   * 
   * For model deg = a + b*ToPower3(t), result is cbrt((deg-a)/b), mapped back
   * through the usage scaling and offset
   */
  public ProjectionResult ProjectTo(double targetDegradation,
      double extrapolationStartUsage, double extrapolationDelta,
      PATH_DIRECTION thresholdDirection, double[] coeffs, double[] pctDevCoeffs) {
    // extrapolationDelta, thresholdDirection and pctDevCoeffs are only validated here; the closed
    // form solution does not use them.
    if (Double.isNaN(extrapolationStartUsage)
        || Double.isNaN(targetDegradation)
        || Double.isNaN(extrapolationDelta) || thresholdDirection == null
        || coeffs == null || coeffs.length != COEFF_NAMES.length) {
      return null;
    }

    ProjectionResult rslt = null;

    double tmp = targetDegradation - coeffs[0];

    // With b zero, degradation never changes with usage, so no target usage exists.
    if (coeffs[1] == 0) {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE, "Usage invariant fit; target deg : {0}, current usage : {1}",
            new Object[] { targetDegradation,
            extrapolationStartUsage });
      }

      return null;
    }

    tmp /= coeffs[1];

    // A negative ratio would put t below zero, before the first sample, so the start usage is
    // returned instead.
    if (tmp < 0) {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE,
            "Cube root evaluates to a negative value. Usage cannot be negative; target deg : {0}, current usage : {1}",
            new Object[] { targetDegradation, extrapolationStartUsage });
      }

      rslt = new ProjectionResult();
      rslt.setTargetUsage(extrapolationStartUsage);
      rslt.setTargetDegradation(targetDegradation);

      return rslt;
    }
    rslt = new ProjectionResult();

    // Example: a=2, b=2 and target 18 give tmp 8 and t 2; with scale 40 and offset 10 the usage is
    // 90.
    rslt.setTargetUsage(Math.cbrt(tmp)*scalingValue + usageOffset);
    rslt.setTargetDegradation(targetDegradation);

    return rslt;

  }

  public String GetDescription() {
    return ("a + bt^3");
  }

  public String[] GetCoeffNames() {
    return COEFF_NAMES;
  }

  public double ComputeDegradation(double[] usage, double[] coeffs) {
    double deg = Double.NaN;

    if (usage != null && usage.length == COEFF_NAMES.length - 1
        && coeffs != null && coeffs.length == COEFF_NAMES.length) {
      // usage must hold exactly one value; anything else gives NaN.
      deg = coeffs[0] + coeffs[1] * Math.pow(((usage[0] - usageOffset)/scalingValue), 3);
    }

    return deg;
  }

  public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix,
      int row) {
    // Only the designMatrix size is checked, so usage must have at least row+1 rows. Column 0 is
    // not written here.
    if (designMatrix != null && designMatrix.length > row) {
      designMatrix[row][1] = 1; // y - a, where y - deg, is the dependent
      // variable
      designMatrix[row][2] = Math.pow(((usage[row][0] - usageOffset)/scalingValue), 3); // x - b, where x must be : t^3
    }
  }
}
