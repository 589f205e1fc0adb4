/*
 * Evaluates the quadratic relation y = a + b·x² for one numeric input, as a Relation plugin with
 * two coefficients. The constructor registers the parameter names and the config names and types,
 * and defaults both coefficients to 1.0. Configuration travels as a three-element list: the
 * calibration flag first, then a and b. getConfigs builds that list, setConfigs and verify check
 * it through validateConfigs, and predict reads a and b for each observation.
 */
package plugin.predmodel.func_4;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_4 extends Relation {
    private double a;
    private double b;
    /**
     * Hold the last input and result of predict; each call overwrites them.
     */
    private double x;
    private double y;
    public FUNC_4() {
        super.setRelationType(4);
        super.setName("Func_4");
        super.setDesc("y = a + bx^2");
        super.setFilename("Func_4.c");
        ArrayList<String> inputParamNames = super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.trimToSize();

        ArrayList<Signal> inputSignals = super.getInputSignals();
        // Reserves room in the signal list for one entry per parameter name, here two.
        inputSignals.ensureCapacity(inputParamNames.size());
        
        ArrayList<String> configNames = super.getConfigNames();
        configNames.add("a");
        configNames.add("b");
        configNames.trimToSize();
        
        ArrayList<Class<?>> configTypes = super.getConfigTypes();
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.trimToSize();
        
        // Until setConfigs or the setters replace these, predictions follow y = 1 + x².
        a = 1.0;
        b = 1.0;
    }
    
    public void setA(double aIn) {
        a = aIn;
    }
    
    public double getA() {
        return a;
    }

    public void setB(double bIn) {
        b = bIn;
    }
    
    public double getB() {
        return b;
    }

    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList();
        configs.add(isDoCalibrate());
        configs.add(a);
        configs.add(b);
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // Validation runs before any assignment, so a rejected list leaves the flag and both
        // coefficients unchanged.
        validateConfigs(configsIn);
        
        setDoCalibrate((Boolean)configsIn.get(0));
        a = (Double)configsIn.get(1);
        b = (Double)configsIn.get(2);
    }

    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        Double pval = null;
        Boolean doTrain = null;
        // The size check keeps the indexed gets below in range; an element of the wrong type makes
        // the casts throw ClassCastException instead.
        if (configs == null || configs.size() != 3) {
            throw new PluginConfigurationException(this, "Please provide value for all '3' parameters");
        }
        doTrain = (Boolean)configs.get(0);
        
        if (doTrain == null) {
            throw new PluginConfigurationException(this, "Please specify Train parameter");
        }

        pval = (Double)configs.get(1);
        if (pval == null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for a");
        }
        
        pval = (Double)configs.get(2);
        if (pval == null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for b");
        }
    }

    @Override
    public void verify() throws VerifyException {
        super.verify();
        try {
            // The setters store NaN or infinity unchecked, so verify rebuilds the list from the
            // current fields to apply the same rules.
            validateConfigs(getConfigs());
        } catch(PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        // Any Number subtype is accepted for every parameter name, matching the Number cast in
        // predict.
        return Number.class.isAssignableFrom(type);
    }

    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        // Only the first value of the observation is read; with a = 1, b = 2 and x = 3 the result
        // is 1 + 2·9 = 19.
        x = ((Number) obs.getVal(0)).doubleValue();
        y = a + (b*x*x);
        
        // The output holds one value and carries the observation's timestamp.
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());
        dp.setVal(y, 0);
        return dp;
    }
    
}
