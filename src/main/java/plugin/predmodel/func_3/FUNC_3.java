/*
 * Implements the curve y = a + b·x^1.5 as a prediction relation with two coefficients. The
 * constructor adds inputs "x" and "y" and Double coefficients a and b to lists from the
 * superclass, both defaulting to 1.0. getConfigs and setConfigs use a three-element list
 * (calibration flag, a, b), checked by validateConfigs, which verify also calls. predict computes
 * y from the first value of an observation with no range guard.
 */
package plugin.predmodel.func_3;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_3 extends Relation{
    
    /**
     * y and x keep the last result and input of predict; each call overwrites them.
     */
    private double a, b, y, x;
    public FUNC_3(){
        
        super();
        setRelationType(3);
        setName("Func_3");
        setDesc("y = a + bx^1.5"); 
        setFilename("Func_3.c");
//        variable
        ArrayList<String> inputParamNames= super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.trimToSize();
        
        ArrayList<Signal> inputSignals = super.getInputSignals();
        // Reserves room for two signals, matching the two input names.
        inputSignals.ensureCapacity(inputParamNames.size());

//        parameter
        ArrayList<String> configNames=super.getConfigNames();
        configNames.add("a");
        configNames.add("b");
        configNames.trimToSize();
        
        ArrayList<Class<?>> configTypes=super.getConfigTypes();
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.trimToSize();
        
        // Default coefficients; with them, predict returns 1 + x^1.5.
        a=1.0;b=1.0;
    }
    /**
     * These setters accept any double without checks; verify is where non-finite values are
     * rejected.
     */
    public void setA(double aIn){a=aIn;}
    public double getA(){return a;}
    public void setB(double bIn){b=bIn;}
    public double getB(){return b;}

    
    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList<>();
        // Position 0 is the calibration flag, then a and b, the order that setConfigs and
        // validateConfigs index.
        configs.add((isDoCalibrate()));
        configs.add((a));
        configs.add((b));
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // Validation comes first, so nothing is assigned if the list is rejected.
        validateConfigs(configsIn);
        setDoCalibrate((Boolean)configsIn.get(0));
        a=(Double)configsIn.get(1);
        b=(Double)configsIn.get(2);
    }
    
    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // Any list that is null or not exactly three long is refused before elements are read.
        if(configs==null || configs.size()!=3) {
            throw new PluginConfigurationException(this,"Please provide value for all '3' parameters");
        }
        
        Boolean doTrain = (Boolean)configs.get(0);
        if(doTrain==null) {
            throw new PluginConfigurationException(this,"Please specify Train parameter");
        }
        
        Double pval = (Double)configs.get(1);
        // Null, NaN and infinite coefficients are rejected. A non-Double element fails the cast
        // with ClassCastException instead.
        if(pval==null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this,"Invalid parameter value for a");
        }

        pval = (Double)configs.get(2);
        if(pval==null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this,"Invalid parameter value for b");
        }
        
        
    }

    @Override
    public void verify() throws VerifyException {
        super.verify();
        try {
            ArrayList<Object> configs = getConfigs();
            // Runs the config rules on the live fields, reporting a failure as VerifyException.
            validateConfigs(configs);
        } catch(PluginConfigurationException fe) {throw new VerifyException(this,fe);}
    }
   
     @Override
    public boolean isCompatibleInputType(Class<?> type,String paramName) {
           
        // Accepts any Number subtype for every parameter name.
        return Number.class.isAssignableFrom(type);
    }
    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        x = ((Number) obs.getVal(0)).doubleValue();
        // There is no guard on x: a negative x makes Math.sqrt return NaN, so y is NaN, and x = 0
        // gives y = a. Example with the defaults and x = 4: 1 + 4·2 = 9.
        y=a+b*x*Math.sqrt(x);
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());
        dp.setVal(y,0);
        return dp;
        
    }
}
