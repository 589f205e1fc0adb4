/*
 * Implements the curve y = a + b·x + c·√x + d/√x as a prediction relation with four coefficients.
 * The constructor registers two input names ("x", "y") and four Double coefficient names and types
 * on lists obtained from the superclass, and defaults every coefficient to 1.0. predict reads the
 * first value of an observation and returns a one-value DataPoint with the same time. getConfigs
 * and setConfigs exchange a five-element list: the calibration flag, then a, b, c, d.
 * validateConfigs checks that list, and verify runs the same check on the current state.
 */
package plugin.predmodel.func_2148;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_2148 extends Relation{
    
    /**
     * x and y hold the last input and result of predict and are overwritten on each call; a to d
     * are the coefficients.
     */
    private double a, b, c, d, x, y;
      
    
    public FUNC_2148(){
        super();
        setRelationType(2148);
        setName("Func_2148");
        setDesc("y = a + bx +cx^0.5 + d/x^0.5");
        setFilename("Func_2148.c");
        

//        variable
        ArrayList<String> inputParamNames= super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.trimToSize();
        
        ArrayList<Signal> inputSignals = super.getInputSignals();
        // Reserves one signal slot per input name (two here); nothing is added to the list at this
        // point.
        inputSignals.ensureCapacity(inputParamNames.size());

//        parameter
        ArrayList<String> configNames=super.getConfigNames();
        // The order a, b, c, d here matches indices 1 to 4 of the list that getConfigs returns and
        // setConfigs reads.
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
     * These setters store any double, NaN or infinite included, without validation; verify is what
     * rejects such values later.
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
        // Only value 0 is read, and it must be a Number, which isCompatibleInputType enforces; any
        // numeric type is widened to double.
        x = ((Number) obs.getVal(0)).doubleValue();

        // Zero is excluded because d/√x would divide by zero. A negative x passes this test, but
        // Math.sqrt returns NaN for it, so y becomes NaN.
        if (x!=0) {
        // Example with all coefficients at 1.0 and x = 4: 1 + 4 + 2 + 0.5 = 7.5.
        y = a + b*x + c*Math.sqrt(x) + d/Math.sqrt(x);
        dp.setVal(y,0);
        
        } else {
            dp.setVal(Double.NaN, 0);
            }
        
        return dp;
    }

    
    
    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList<>();
        
        // Index 0 is the calibration flag, followed by a, b, c, d as boxed Doubles. This is the
        // layout validateConfigs expects.
        configs.add((isDoCalibrate()));
        configs.add((a));
        configs.add((b));
        configs.add((c));
        configs.add((d));
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // Validation runs before any assignment, so a rejected list leaves the flag and every
        // coefficient unchanged.
        validateConfigs(configsIn);
        
        setDoCalibrate((Boolean)configsIn.get(0));
        a=(Double)configsIn.get(1);
        b=(Double)configsIn.get(2);
        c=(Double)configsIn.get(3);
        d=(Double)configsIn.get(4);
    }
    
    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // A null list or any size other than 5 fails before any element is read.
        if(configs==null || configs.size()!=5) {
            throw new PluginConfigurationException(this,"Please provide value for all '5' parameters");
        }
        
        // An element of the wrong type, such as an Integer where a Double is expected, fails the
        // cast with ClassCastException rather than PluginConfigurationException.
        Boolean doTrain = (Boolean)configs.get(0);
        if(doTrain==null) {
            throw new PluginConfigurationException(this,"Please specify Train parameter");
        }
        
        Double pval = (Double)configs.get(1);
        // NaN and infinite values are refused here, so a list that passes holds only finite
        // coefficients.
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
            // Rebuilds the list from the current fields, so values set through setA to setD are
            // checked here. A failure is wrapped in VerifyException.
            validateConfigs(configs);
        } catch(PluginConfigurationException fe) {throw new VerifyException(this,fe);}
    }
   
    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        
        // The parameter name is ignored; any Number subtype is accepted for every input, which
        // matches the cast in predict.
        return Number.class.isAssignableFrom(type);
    }
}
