/*
 * Implements the curve y = a + b·x + c·x^1.5 + d/x² as a prediction relation with four
 * coefficients. The constructor adds inputs "x" and "y" and four Double coefficients to lists from
 * the superclass, with every coefficient defaulting to 1.0. predict turns the first value of an
 * observation into a one-value DataPoint stamped with the observation's time, or NaN when x is not
 * positive. The five-element config list (calibration flag, a, b, c, d) moves through getConfigs
 * and setConfigs, and validateConfigs guards both setConfigs and verify.
 */
package plugin.predmodel.func_2186;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_2186 extends Relation{
    
    /**
     * x and y are scratch fields that each predict call overwrites; a to d are the coefficients.
     */
    private double a, b, c, d, x, y;
      
    
    public FUNC_2186(){
        super();
        setRelationType(2186);
        setName("Func_2186");
        setDesc("y = a + bx +cx^1.5 + d/x^2");
        setFilename("Func_2186.c");
        

//        variable
        ArrayList<String> inputParamNames= super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.trimToSize();
        
        ArrayList<Signal> inputSignals = super.getInputSignals();
        // Makes room for two signals, one per input name, without adding any.
        inputSignals.ensureCapacity(inputParamNames.size());

//        parameter
        ArrayList<String> configNames=super.getConfigNames();
        // Coefficient names in the same order as indices 1 to 4 of the config list.
        configNames.add("a");
        configNames.add("b");
        configNames.add("c");
        configNames.add("d");
        configNames.trimToSize();
        
        ArrayList<Class<?>> configTypes=super.getConfigTypes();
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.trimToSize();
        
        a=1.0;b=1.0;c=1.0;d=1.0;
    }
    
    /**
     * No checks are made here; a NaN or infinite coefficient set this way is first caught by
     * verify.
     */
    public void setA(double aIn){a=aIn;}
    public double getA(){return a;}
    public void setB(double bIn){b=bIn;}
    public double getB(){return b;}
    public void setC(double cIn){c=cIn;}
    public double getC(){return c;}
    public void setD(double dIn){d=dIn;}
    public double getD(){return d;}
    
            
    
    /**
     * This method makes predictions
     * DataPoint obs: Input value
     * return DataPoint: predicted value
     */
    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
            
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());
        // Reads value 0 as a Number and widens it to double.
        x = ((Number) obs.getVal(0)).doubleValue();

        // Requiring x > 0 avoids both the division by x² at zero and the NaN from the square root
        // of a negative x.
        if (x>0) {
        // x·√x gives x^1.5. Example with the default 1.0 coefficients and x = 4: 1 + 4 + 8 + 1/16
        // = 13.0625.
        y = a + b*x + c*x*Math.sqrt(x) + d/(x*x);
        dp.setVal(y,0);
        
        } else {
          // Non-positive inputs yield NaN rather than an exception, so the caller still receives a
          // DataPoint with the input's time.
          dp.setVal(Double.NaN, 0);
            }
        
        return dp;
    }

    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList<>();
        
        // The layout is the calibration flag first, then a, b, c, d; setConfigs and
        // validateConfigs read the same positions.
        configs.add((isDoCalibrate()));
        configs.add((a));
        configs.add((b));
        configs.add((c));
        configs.add((d));
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // The whole list is checked before the flag or any coefficient changes, so a failure
        // leaves the previous state intact.
        validateConfigs(configsIn);
        
        setDoCalibrate((Boolean)configsIn.get(0));
        a=(Double)configsIn.get(1);
        b=(Double)configsIn.get(2);
        c=(Double)configsIn.get(3);
        d=(Double)configsIn.get(4);
    }
    
    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // Exactly five entries are required; null or any other length is rejected at once.
        if(configs==null || configs.size()!=5) {
            throw new PluginConfigurationException(this,"Please provide value for all '5' parameters");
        }
        
        Boolean doTrain = (Boolean)configs.get(0);
        if(doTrain==null) {
            throw new PluginConfigurationException(this,"Please specify Train parameter");
        }
        
        Double pval = (Double)configs.get(1);
        // Each coefficient must be non-null and finite. A non-Double element fails the cast
        // instead, with ClassCastException.
        if(pval==null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this,"Invalid parameter value for a");
        }

        pval = (Double)configs.get(2);
        if(pval==null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this,"Invalid parameter value for b");
        }

        pval = (Double)configs.get(3);
        if(pval==null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this,"Invalid parameter value for c");
        }

        pval = (Double)configs.get(4);
        if(pval==null || pval.isNaN() || pval.isInfinite()) {
            throw new PluginConfigurationException(this,"Invalid parameter value for d");
        }
        
        
    }

    @Override
    public void verify() throws VerifyException {
        super.verify();
        try {
            ArrayList<Object> configs = getConfigs();
            // Checks the current field values through the same rules as setConfigs, turning a
            // configuration failure into VerifyException.
            validateConfigs(configs);
        } catch(PluginConfigurationException fe) {throw new VerifyException(this,fe);}
    }
   
    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        
        // Any Number subtype is accepted for every input name, consistent with the Number cast in
        // predict.
        return Number.class.isAssignableFrom(type);
    }
}
