/*
 * Builds and applies a consensus predictor over a set of signals. addStatVals and addErrorVals
 * gather per-signal statistics and worst deviations from the cross-signal mean, finalizeErrsAndWts
 * turns those errors into weights, and predict uses errors, weights and the same statistics to
 * estimate every value of an observation.
 */
package plugin.tool.prediction_kernel;

import com.solralia.core.DataStatistic;
import com.solralia.core.Namable;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

public final class
PSAModel
{
  //
  // Fields
  //
  transient Namable identifiableParent;


  //
  // Functions
  //
  // precondition: sigVals and dStats are the same size
  public static void
  addStatVals
  (
    Number[] sigVals,
    DataStatistic[] dStats
  )
  {
    for (int i = 0; i < dStats.length; i++)
      dStats[i].addVal(sigVals[i].doubleValue());

    return;
  }


  // precondition: all arrays are the same size and dStats are configured
  public static void
  addErrorVals
  (
    Number[] sigVals,
    double[] errors,
    DataStatistic[] dStats
  )
  {
    double[] xPred = new double[errors.length];
    for (int i = 0; i < errors.length; i++)
      xPred[i] = 0.0;
    double[] xObs = new double[errors.length];

    // Every xPred slot receives the same sum of normalized observations, so after averaging each
    // holds the common mean (normalized 0.2 and 0.6 give 0.4), mapped back to that signal's scale.
    for (int i = 0; i < errors.length; i++)
    {
      xObs[i] = sigVals[i].doubleValue();
      for (int j = 0; j < errors.length; j++)
      {
        xPred[j] += dStats[i].getNormVal(xObs[i]);
      }
    }

    for (int i = 0; i < errors.length; i++)
    {
      xPred[i] /= (double)errors.length;
      xPred[i] = dStats[i].getUnnormVal(xPred[i]);
    }

    for (int i = 0; i < errors.length; i++)
    {
      for (int j = 0; j < errors.length; j++)
      {
        // errors keeps its incoming values and only grows, so repeated calls over training points
        // leave the largest deviation seen.
        errors[i] = Math.max(errors[i], Math.abs(xObs[i] - xPred[j]));
      }
    }

    return;
  }


  public static double[]
  finalizeErrsAndWts
  (
    double[] errors,
    double ALLOWED_ERR
  )
  {
    // NaN marks that no element has been read yet; an empty array leaves it NaN and returns an
    // empty weight array.
    double maxErr = Double.NaN;
    for (int i = 0; i < errors.length; i++)
    {
      if (Double.isNaN(maxErr))
        maxErr = errors[i];
      else
      {
        if (maxErr < errors[i])
          maxErr = errors[i];
      }
    }

    double[] weights = new double[errors.length];
    for (int i = 0; i < weights.length; i++)
    {
      // Smaller errors give larger weights, never below 1: maxErr 4 and error 2 give 4; error 0
      // with ALLOWED_ERR 1 gives (5/1)^2 = 25.
      if (errors[i] != 0.0)
        weights[i] = Math.max(1.0, Math.pow(maxErr/errors[i], 2.0));
      else
        weights[i] =
          Math.max(
            1.0,
            Math.pow((maxErr + ALLOWED_ERR)/ALLOWED_ERR, 2.0)
          );
    }

    return weights;
  }


  // precondition: obs and inSigs specify the same signals in the same order.
  //  obs must have a time stamp set
  //  dStats is configured
  public static DataPoint
  predict
  (
    DataPoint obs,
    double[] weights,
    double[] errors,
    DataStatistic[] dStats,
    ArrayList<Signal> inSigs
  )
  {
    double[] xObs = new double[weights.length];
    for (int i = 0; i < weights.length; i++)
    {
      if (obs.getVal(i) == null)
        xObs[i] = Double.NaN;
      else
        xObs[i] = ((Number)obs.getVal(i)).doubleValue();
    }

    int[] CNums = new int[weights.length];
    for (int i = 0; i < weights.length; i++)
    {
      CNums[i] = 0;
    }

    double[] numerSums = new double[weights.length];
    double[] denomSums = new double[weights.length];
    for (int i = 0; i < weights.length; i++)
    {
      numerSums[i] = 0.0;
      denomSums[i] = 0.0;
    }

    for (int i = 0; i < weights.length; i++)
    {
      for (int j = i + 1; j < weights.length; j++)
      {
        // Two signals agree when their values differ by at most the sum of their errors; a NaN
        // value fails every comparison, so missing signals are never counted.
        if (Math.abs(xObs[i] - xObs[j]) <= errors[i] + errors[j])
        {
          CNums[i]++;
          CNums[j]++;
        }
      }

      // CNums[i] is final here because earlier indices already counted their pairs with i, so each
      // present signal adds its normalized value weighted by weight times agreement count.
      for (int j = 0; j < weights.length; j++)
      {
        if (!Double.isNaN(xObs[i]))
        {
          numerSums[j] += weights[i]*CNums[i]*dStats[i].getNormVal(xObs[i]);
          denomSums[j] += weights[i]*CNums[i];
        }
      }
    }

    DataPoint pred = new DataPoint(weights.length);
    pred.setTime(obs.getTime());
    for (int i = 0; i < weights.length; i++)
    {
      // A zero denominator means no present signal agreed with another, so the observed value
      // passes through cast to the signal's data type.
      if (denomSums[i] == 0.0)
        pred.setVal(
          UserToolkit.cast((Number)obs.getVal(i), inSigs.get(i).getTag().getDataType()),
          i
        );
      else
      {
        pred.setVal(
          UserToolkit.cast(
            new Double(dStats[i].getUnnormVal(numerSums[i]/denomSums[i])),
            inSigs.get(i).getTag().getDataType()
          ),
          i
        );
      }
    }

    return pred;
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
