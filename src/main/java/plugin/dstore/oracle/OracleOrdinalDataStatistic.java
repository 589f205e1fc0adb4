/*
 * Adds minimum, maximum and median slots to the nominal statistic. Each is an untyped Object that
 * starts as null and is returned exactly as last set, so a getter reports null for any value that
 * was never filled in.
 */
package plugin.dstore.oracle;

import com.solralia.core.daccess.OrdinalDataStatistic;

public class OracleOrdinalDataStatistic extends OracleNominalDataStatistic implements OrdinalDataStatistic {
     
    Object minValue = null;
    Object maxValue = null;
    Object medianValue = null;

    @Override
    public Object getMinVal() {
        return this.minValue;
    }

    @Override
    public Object getMaxVal() {
        return this.maxValue;
    }

    @Override
    public Object getMedianVal() {
        return this.medianValue;
    }

    public void setMinVal(Object minVal) {
        this.minValue = minVal;
    }

    public void setMaxVal(Object maxVal) {
        this.maxValue = maxVal;
    }

    public void setMedianVal(Object medianVal) {
        this.medianValue = medianVal;
    }
}
