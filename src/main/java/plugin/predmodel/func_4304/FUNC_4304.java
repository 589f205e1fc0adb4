/*
 * Evaluates y = a + b·x + c·x^1.5 + d/√x + e·ln(x)/x for one numeric input, as a Relation plugin
 * with five coefficients. The constructor registers two parameter names and five Double config
 * entries, and defaults every coefficient to 1.0. Configuration moves as a six-element list: the
 * calibration flag first, then a to e. getConfigs builds that list, and validateConfigs checks it
 * both in setConfigs and in verify. predict reads the coefficients and returns NaN where the
 * formula is undefined.
 */
package plugin.predmodel.func_4304;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_4304 extends Relation {
    private double a;
    private double b;
    private double c;
    private double d;
    private double e;
    private double x;
    /**
     * Last input and result of predict, overwritten on each call.
     */
    private double y;
    public FUNC_4304() {
        super.setRelationType(4304);
        super.setName("Func_4304");
        super.setDesc("y = a + bx +c * x^1.5 + d/x^0.5 + e * ln(x)/x");
        super.setFilename("Func_4304.c");
        ArrayList<String> inputParamNames = super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.trimToSize();

        ArrayList<Signal> inputSignals = super.getInputSignals();
        inputSignals.ensureCapacity(inputParamNames.size());
        
        ArrayList<String> configNames = super.getConfigNames();
        configNames.add("a");
        configNames.add("b");
        configNames.add("c");
        configNames.add("d");
        configNames.add("e");
        configNames.trimToSize();
        
        ArrayList<Class<?>> configTypes = super.getConfigTypes();
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.trimToSize();
        
        // With these defaults and x = 1 the prediction is 1 + 1 + 1 + 1 + 0 = 4, since ln(1) = 0.
        a = 1.0;
        b = 1.0;
        c = 1.0;
        d = 1.0;
        e = 1.0;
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

    public void setC(double cIn) {
        c = cIn;
    }
    
    public double getC() {
        return c;
    }

    public void setD(double dIn) {
        d = dIn;
    }
    
    public double getD() {
        return d;
    }

    public void setE(double eIn) {
        e = eIn;
    }
    
    public double getE() {
        return e;
    }

    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        //y = a + b*x +c * x^1.5 + d/x^0.5 + e * ln(x)/x
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());
        x = ((Number) obs.getVal(0)).doubleValue();
        // Only strictly positive x is evaluated. At x = 0 the d/√x term divides by zero and ln(0)
        // is negative infinity. For negative x both Math.sqrt and Math.log return NaN.
        if (x > 0) {
        	// y = a + bx +cx* sqrt(x) + d/sqrt(x) + eln(x)/x
        	y = a + b*x + c*x*Math.sqrt(x) + d/Math.sqrt(x)+ e*Math.log(x)/x ;
            
            dp.setVal(y, 0);        	
        }
        else {
        	// Non-positive input gives a NaN value under the observation's timestamp, not an
        	// exception.
        	dp.setVal(Double.NaN, 0);
        }
        return dp;
    }
    

    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList();
        configs.add(isDoCalibrate());
        configs.add(a);
        configs.add(b);
        configs.add(c);
        configs.add(d);
        configs.add(e);
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // Every element is checked before any field changes, so a failing list leaves the previous
        // configuration whole.
        validateConfigs(configsIn);
        
        setDoCalibrate((Boolean)configsIn.get(0));
        a = (Double)configsIn.get(1);
        b = (Double)configsIn.get(2);
        c = (Double)configsIn.get(3);
        d = (Double)configsIn.get(4);
        e = (Double)configsIn.get(5);
    }

    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        Double pval = null;
        Boolean doTrain = null;
        
        // The size check keeps the indexed gets below in range. Index 0 must be a non-null Boolean
        // and indices 1 to 5 finite Doubles; any other element type makes the casts throw
        // ClassCastException.
        if (configs == null || configs.size() != 6) {
            throw new PluginConfigurationException(this, "Please provide value for all '" + 6 + "' parameters");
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

        pval = (Double)configs.get(3);
        if (pval == null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for c");
        }

        pval = (Double)configs.get(4);
        if (pval == null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for d");
        }

        pval = (Double)configs.get(5);
        if (pval == null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for e");
        }
    }

    @Override
    public void verify() throws VerifyException {
        super.verify();
        try {
            // The setters store values unchecked, so verify re-runs the same rules on the list
            // built from the current fields and wraps any failure in VerifyException.
            validateConfigs(getConfigs());
        } catch(PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        // Accepts every Number subtype regardless of parameter name, matching the Number cast in
        // predict.
        return Number.class.isAssignableFrom(type);
    }
    
}
