package plugin.dstore.oracle;

import com.solralia.core.daccess.DataStatisticBase;

/**
 * OracleDataStatisticsBase is an implementation for the SDK interface
 * DataStatisticBase. It is used by Oracle data store implementations.
 * 
 * @see DataStatisticBase
 */
public class OracleDataStatisticsBase implements DataStatisticBase {

    /**
     * This count starts at zero, and setNumVals never sets a negative value.
     */
    int numValues;

    public OracleDataStatisticsBase() {
        numValues = 0;
    }

    /** Set the number of values stored in the database for the specified tag. */
    public void setNumVals(int numVals) {
        // Zero is accepted, so a tag with no stored values can be recorded.
        if (numVals < 0) {
            throw new IllegalArgumentException("Num values cannot be less than zero");
        }
        numValues = numVals;
    }

    /** Returns the number of values stored in the database for this tag. */
    public int getNumVals() {
        return numValues;
    }

}
