package plugin.dreducer.cluster;

import com.solralia.core.DReducerException;
import com.solralia.core.DataReducer;
import com.solralia.core.DataStatistic;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * Cluster sampling separates the input data vectors into clusters and then
 * samples vectors from the clusters using a spacing criteria.
 */
public class CLUSTER
      extends DataReducer {
  private static final String DESCRIPTION =
        "Cluster sampling separates the input data vectors into clusters and then samples vectors from the clusters using a spacing criteria.";

  /** The names of all of the configuration values needed by CLUSTER. NOTE: confidence is used to determine sampling like so: 1 - confidence */
  private static final ArrayList<String> CONFIG_NAMES = new ArrayList<>();
  /**
   * Parallel to CONFIG_NAMES: entry i of each describes one config value. setConfigs reads values
   * in this order.
   */
  private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<>();
  static {
    CONFIG_NAMES.add("Confidence");
    //Double precision (64bit) IEEE 754
    CONFIG_TYPES.add(Double.class);
  }

  /** Default confidence, in [0.0,1.0]. */
  private double DEFAULT_CONFIDENCE = 0.95;
  /**
   * This is passed to clustering as 1 - confidence, so 0.95 becomes 0.05. setConfigs keeps it
   * within [0, 1].
   */
  private double confidence = DEFAULT_CONFIDENCE;

  /**
   * One statistic per input signal, rebuilt at the start of pass 0.
   */
  private DataStatistic dStats[] = null;

  /**
   * Temporary data cache for current block being processed.
   * DD x DP
   */
  private transient double currBData[][] = null;
  private transient DataPoint[] currBPts = null;
  
  /**
   * Reduced points gathered from all blocks at the end of processing.
   */
  private transient DataPoint[] reducedPts;
  /**
   * Number of rows of currBData filled for the current block.
   */
  private transient int numCurrBPts;

  /**
   * Selected reduced points of each block.
   */
  private transient double[][][] workingBData;
  /**
   * One entry per block, indexed by blockIndx. An entry stays null if its block never filled.
   */
  private transient DataPoint[][] workingBPts;
  private transient int blockIndx;
  private transient int numBlocks;
  private transient int currBlockSize;


  /**
   * Sets the confidence parameter.
   * 
   * @param confidenceIn confidence
   */
  public void setConfidence( double confidenceIn ) {
    // Stores the value as given; the [0, 1] check exists only in setConfigs.
    confidence = confidenceIn;
  }

  public double getConfidence() {
    return confidence;
  }

  /**
   * Data statistics.
   * 
   * @param dStatsIn the data extents for all data points.
   */
  public void setDStats( DataStatistic dStatsIn[] ) {
    dStats = dStatsIn;
  }

  /**
   * Data statistics.
   * 
   * @return dStats
   */
  public DataStatistic[] getDStats() {
    return dStats;
  }

  /**
   * Returns a short description or summary of what a particular calculation
   * plugin does.
   * 
   * @return a short description for this plugin
   */
  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  /**
   * Returns the names of the configuration specified for this calculation
   * plugin.  All configuration are represented by a pair consisting of the
   * configuration name [String] and value type.
   * 
   * @return configuration names and their corresponding type
   */
  @Override
  public ArrayList<String> getConfigNames() {
    // Returns the shared static list, so a change by a caller affects every instance.
    return CONFIG_NAMES;
  }

  /**
   * Get the type of the configuration values.
   * 
   * @return configuration names and their corresponding type
   */
  @Override
  public ArrayList<Class<?>> getConfigTypes() {
    return CONFIG_TYPES;
  }

  /**
   * Configures the plugin.
   * 
   * @param configs index must be set to the value. Order and types provided by {@see getConfigNames() }
   * 
   * @throws PluginConfigurationException if the configuration specified is invalid
   */
  @Override
  public void setConfigs( ArrayList<Object> configs )
        throws PluginConfigurationException {

    if( configs == null || configs.size() != CONFIG_NAMES.size() ) {
      throw new PluginConfigurationException( this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters" );
    }

    // A non-Double entry fails this cast with ClassCastException, not
    // PluginConfigurationException.
    Double confidenceTmp = (Double)configs.get( 0 );
    if( confidenceTmp == null || Double.isNaN( confidenceTmp ) || Double.isInfinite( confidenceTmp ) ) {
      throw new PluginConfigurationException( this, "Invalid confidence\nPlease specify a numeric value for the confidence parameter" );
    }
    // Both bounds are inclusive: 0 and 1 are accepted.
    if( confidenceTmp < 0d ) {
      throw new PluginConfigurationException( this, "Confidence must be at least '0'" );
    }
    if( confidenceTmp > 1d ) {
      throw new PluginConfigurationException( this, "Confidence must be at most '1'" );
    }
    confidence = confidenceTmp;
  }
  
  /**
   * Gets the currently set configuration values.
   * 
   * @return set configurations.  Order matches {@see getConfigNames() }
   */
  @Override
  public ArrayList<Object> getConfigs() {
    ArrayList<Object> values = new ArrayList<>();
    values.add( getConfidence() );
    return values;
  }

  /**
   * Determines if the input type is supported.
   * 
   * @param type class type
   * 
   * @return true if supported, false otherwise
   */
  @Override
  public boolean isCompatibleInputType( Class<?> type ) {
    // Any Number subtype is accepted; reduce reads values through doubleValue.
    return Number.class.isAssignableFrom( type );
  }

  /**
   * Gets the number of reduction passes that will be necessary when performing the reduction operation.
   * 
   * @return number of passes
   */
  @Override
  public int getNumReductionPasses() {
    // Pass 0 gathers per-signal statistics. Pass 1 normalizes the points and clusters them block
    // by block.
    return 2;
  }

  /**
   * Called once prior to reducing data on each pass.
   * 
   * @param passIndex current reduction pass
   * 
   * @throws com.solralia.core.DReducerException called if pass cannot be successfully started
   */
  @Override
  public void startReduction( int passIndex )
        throws DReducerException {
    switch( passIndex ) {
      case 0: {
        // Resets the statistics and clears any earlier result before counting.
        int numSigs = getInputSignals().size();
        dStats = new DataStatistic[numSigs];
        for( int i = 0; i < numSigs; i++ ) {
          dStats[i] = new DataStatistic();
        }
        reducedPts = null;
        break;
      }
      case 1: {
        // Block size is clamped to [1, number of values] so the divisions below never divide by
        // zero.
        int blockSize = Math.max( 1, Math.min( getBlockSize(), dStats[0].getNumVals() ) );
        blockIndx = 0;
        // numBlocks is the ceiling of values / blockSize. For example, 2500 values with block size
        // 1000 give 3 blocks.
        if( dStats[0].getNumVals() <= blockSize ) {
          numBlocks = 1;
        }
        else if( dStats[0].getNumVals() % blockSize == 0 ) {
          numBlocks = (dStats[0].getNumVals() / blockSize);
        }
        else {
          numBlocks = (dStats[0].getNumVals() / blockSize) + 1;
        }

        // blockIndx is 0 here, so the first block spans all values only when there is one block.
        currBlockSize = (blockIndx == (numBlocks - 1)) ? dStats[0].getNumVals() - (blockSize * blockIndx) : blockSize;
        //check all sizes of blocks to be sure enough reduced points are generated.
        if( getTargetSize() < (2 * dStats.length * numBlocks) ) {
          throw new DReducerException( this, "Cannot reduce data to target size\n"
                + "Please increase the block size" + "in Model->Settings OR\n"
                + "Please increase the data reducer target size OR\n"
                + "Please decrease the amount of data to be reduced" );
        }

        // A single block-sized cache, reused for every block.
        currBData = new double[blockSize][dStats.length];
        currBPts = new DataPoint[blockSize];
        workingBData = new double[numBlocks][][];
        workingBPts = new DataPoint[numBlocks][];
        numCurrBPts = 0;
        break;
      }
    }
  }

  /**
   * Called once per each data point on each pass.
   * 
   * @param passIndex current reduction pass
   * @param obs the next data point to reduce
   * 
   * @throws com.solralia.core.DReducerException called if obs cannot be successfully added to the dataset.
   */
  @Override
  public void reduce( int passIndex, DataPoint obs )
        throws DReducerException {
    //Points with a missing or NaN value are skipped without throwing an exception
    for( Object val : obs.getVals() ) {
      // The same points are skipped in both passes. When both passes get the same data, pass 1
      // sees exactly dStats[0].getNumVals() points, which the block arithmetic relies on.
      if( val == null || Double.isNaN( ((Number)val).doubleValue() ) ) {
        return;
      }
    }

    switch( passIndex ) {
      case 0: {
        for( int i = 0; i < dStats.length; i++ ) {
          // Value i feeds dStats[i], so each point needs one value per input signal.
          dStats[i].addVal( ((Number)obs.getVal( i )).doubleValue() );
        }
        break;
      }
      case 1: {
        for( int i = 0; i < obs.getNumVals(); i++ ) {
          // Stores values normalized with the pass-0 statistics.
          currBData[numCurrBPts][i] = dStats[i].getNormVal( ((Number)obs.getVal( i )).doubleValue() );
          currBPts[numCurrBPts] = obs;
        }
        numCurrBPts++;
        // Waits until the block is full. The last block's smaller currBlockSize lets it complete
        // too.
        if( numCurrBPts < currBlockSize ) {
          return;
        }
        //Block is full; reduce data
        updateReducedBlock();
        //Re-initialize cache
        int blockSize = Math.max( 1, Math.min( getBlockSize(), dStats[0].getNumVals() ) );
        blockIndx++;
        // The last block takes the remainder: 2500 - 1000 * 2 = 500.
        currBlockSize = (blockIndx == (numBlocks - 1))
              ? dStats[0].getNumVals() - (blockSize * blockIndx)
              : blockSize;
        numCurrBPts = 0;
        break;
      }
    }
  }

  /**
   * Called once after reducing data on each pass.
   * 
   * @param passIndex current reduction pass
   * 
   * @throws com.solralia.core.DReducerException called if pass cannot be successfully stopped
   */
  @Override
  public void stopReduction( int passIndex )
        throws DReducerException {
    switch( passIndex ) {
      case 1: {
        // Flattens the per-block selections in block order, skipping null entries, then releases
        // the block arrays.
        if( workingBPts != null && workingBPts.length > 0 ) {
          int numPts = 0;
          for( DataPoint[] pts : workingBPts ) {
            numPts += (pts != null) ? pts.length : 0;
          }
          reducedPts = new DataPoint[numPts];
          numPts = 0;
          for( DataPoint[] pts : workingBPts ) {
            if( pts != null ) {
              System.arraycopy( pts, 0, reducedPts, numPts, pts.length );
              numPts += pts.length;
            }
          }
          workingBPts = null;
          workingBData = null;
        }
        break;
      }
    }
  }

  /**
   * Gets the reduced data points generated by this data reducer.
   * 
   * @return the reduced data points
   */
  @Override
  public DataPoint[] getReducedDataPoints() {
    // Null until pass 1 stops with at least one block; pass 0 resets it to null.
    return reducedPts;
  }

  /**
   * Called once prior to reduction.  Allows the reducer verify that any
   * specific input signals and data has been correctly configured.
   * 
   * @throws SignalBindingVerifyException if any input signals are not bound or invalid
   */
  @Override
  public void verify()
        throws VerifyException {
    // At least one input signal is required.
    if( getInputSignals().isEmpty() ) {
      throw new SignalBindingVerifyException( this, "No input signals specified" );
    }
  }

  private void updateReducedBlock()
        throws DReducerException {
    int i = 0;
    // Each block's share of the target is proportional to its size and truncated. For example,
    // target 300 and a block of 500 out of 2500 give 60.
    int redSize = (int)(getTargetSize() * ((double)currBlockSize / (double)dStats[0].getNumVals()));
    if( numCurrBPts > redSize ) {
      int[] selWorkingBIndices = null;
      try {
        // Only the first numCurrBPts rows are clustered, and only when the block holds more points
        // than its share.
        selWorkingBIndices = Clustering.getPrefClusterPoints( currBData, numCurrBPts, redSize, 1d - getConfidence(), false );
      }
      catch( Exception ex ) {
        throw new DReducerException( this, ex );
      }

      DataPoint[] redPoints = new DataPoint[selWorkingBIndices.length];
      double[][] redData = new double[selWorkingBIndices.length][];
      for( i = 0; i < selWorkingBIndices.length; i++ ) {
        redPoints[i] = currBPts[selWorkingBIndices[i]];
        redData[i] = currBData[selWorkingBIndices[i]];
      }
      workingBPts[blockIndx] = redPoints;
      workingBData[blockIndx] = redData;
    }
    else {
      //the block is already small enough; keep all of its points
      DataPoint[] selPointsTmp = new DataPoint[numCurrBPts];
      // Rows are copied because currBData is overwritten by the next block.
      double[][] selDataTmp = new double[numCurrBPts][dStats.length];
      for( i = 0; i < numCurrBPts; i++ ) {
        selPointsTmp[i] = currBPts[i];
        System.arraycopy( currBData[i], 0, selDataTmp[i], 0, dStats.length );
      }
      workingBPts[blockIndx] = selPointsTmp;
      workingBData[blockIndx] = selDataTmp;
    }
  } // updateReducedBlock
}
