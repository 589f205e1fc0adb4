/*
 * Holds the mode of a nominal signal as a plain field next to what OracleDataStatisticsBase
 * provides; getModeVal returns whatever setModeVal last stored, and null until then.
 */
package plugin.dstore.oracle;

import com.solralia.core.daccess.NominalDataStatistic;

public class OracleNominalDataStatistic extends OracleDataStatisticsBase implements NominalDataStatistic {

    Object modeValue = null;

    public OracleNominalDataStatistic() {
        this.modeValue = null;
    }

    @Override
    public int getNumCategories() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object getModeVal() {
        return this.modeValue;
    }

    public void setModeVal(Object modeVal) {
        this.modeValue = modeVal;
    }
}
