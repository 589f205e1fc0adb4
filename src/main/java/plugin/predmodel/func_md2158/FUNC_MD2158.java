/*
 * Evaluates z = a + b*x^c*y^d for each observation, keeping the four coefficients as fields that
 * start at 1.0. The constructor registers the input and config names with the base Relation.
 * setConfigs validates a list made of a calibrate flag plus the coefficients before storing
 * anything. getConfigs returns that layout, and verify reruns the validation on the current
 * values, which also covers values placed through the setters.
 */
package plugin.predmodel.func_md2158;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * This relation implements the model Func_MD2158:
 * z = a + b*(x^c)*(y^d)
 *
 */
public class FUNC_MD2158 extends Relation {

    private double a;
    private double b;
    private double c;
    private double d;
    /**
     * Scratch values that each predict call overwrites.
     */
    private double x;
    private double y;
    private double z;

    public FUNC_MD2158() {
        super.setRelationType(12158);
        super.setName("Func_MD2158");
        super.setDesc("z = a + b*(x^c)*(y^d)");
        super.setFilename("Func_MD2158.c");

        // Input signals
        ArrayList<String> inputParamNames = super.getInputParamNames();
        // predict reads index 0 as x and index 1 as y.
        inputParamNames.add("x"); //0
        inputParamNames.add("y"); //1
        inputParamNames.add("z"); //2
        inputParamNames.trimToSize();
        // Reserves one signal slot per input name.
        ArrayList<Signal> inputSignals = super.getInputSignals();
        inputSignals.ensureCapacity(inputParamNames.size());

        //Initiate parameter variable names & data types as Class objects
        ArrayList<String> configNames = super.getConfigNames();
        configNames.add("a"); //0
        configNames.add("b"); //1
        configNames.add("c"); //2
        configNames.add("d"); //3
        configNames.trimToSize();

        // Types pair with configNames by index. The getConfigs list is shifted by one, since its
        // index 0 holds the calibrate flag.
        ArrayList<Class<?>> configTypes = super.getConfigTypes();
        configTypes.add(Double.class); //0
        configTypes.add(Double.class); //1
        configTypes.add(Double.class); //2
        configTypes.add(Double.class); //3
        configTypes.trimToSize();

        // With these defaults z = 1 + x*y, so x = 2 and y = 3 give 7.
        a = 1.0;
        b = 1.0;
        c = 1.0;
        d = 1.0;

    }

    public void setA(double aIn) {
        this.a = aIn;
    }

    public double getA() {
        return a;
    }

    public void setB(double bIn) {
        this.b = bIn;
    }

    public double getB() {
        return b;
    }

    public void setC(double cIn) {
        this.c = cIn;
    }

    public double getC() {
        return c;
    }

    public void setD(double dIn) {
        this.d = dIn;
    }

    public double getD() {
        return d;
    }

    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        // The result holds one value, at index 0, and is stamped with the observation's time.
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());
        x = ((Number) obs.getVal(0)).doubleValue();
        y = ((Number) obs.getVal(1)).doubleValue();
        // A negative base with a non-integer exponent has no real result
        if (x < 0 && c - (long) c != 0 || y < 0 && d - (long) d != 0)
            dp.setVal(Double.NaN, 0);
        else {
            // && binds tighter than ||, so the NaN test above checks each base only against its
            // own exponent. Example: a = 0, b = 1, x = -2, c = 2, y = 3, d = 1 passes and gives
            // 4*3 = 12, whereas c = 0.5 would have produced NaN.
            z = a + b * Math.pow(x, c) * Math.pow(y, d);
            dp.setVal(z, 0);
        }
        return dp;
    }

    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList<Object>();
        // Index 0 is the calibrate flag, then a to d; setConfigs reads the same positions.
        configs.add(Boolean.valueOf(isDoCalibrate())); //0
        configs.add(Double.valueOf(a)); //1
        configs.add(Double.valueOf(b)); //2
        configs.add(Double.valueOf(c)); //3
        configs.add(Double.valueOf(d)); //4
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {

        // Nothing is assigned until every entry passes, so a rejected list changes no state.
        validateConfigs(configsIn);
        setDoCalibrate((Boolean) configsIn.get(0));
        this.a = (Double) configsIn.get(1);
        this.b = (Double) configsIn.get(2);
        this.c = (Double) configsIn.get(3);
        this.d = (Double) configsIn.get(4);
    }

    /**
     * Requires exactly five entries: a non-null Boolean, then finite, non-null Doubles for a to d.
     * An entry of the wrong type fails its cast with a ClassCastException.
     */
    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // Validate configuration
        if (configs == null || configs.size() != 5)
            throw new PluginConfigurationException(this, "Please provide value for all '5' parameters");
        Boolean doTrain = (Boolean) configs.get(0);
        if (doTrain == null)
            throw new PluginConfigurationException(this, "Please specify Train parameter");
        Double value = (Double) configs.get(1);
        if (value == null || Double.isNaN(value) || Double.isInfinite(value))
            throw new PluginConfigurationException(this, "Invalid parameter value for a");
        value = (Double) configs.get(2);
        if (value == null || Double.isNaN(value) || Double.isInfinite(value))
            throw new PluginConfigurationException(this, "Invalid parameter value for b");
        value = (Double) configs.get(3);
        if (value == null || Double.isNaN(value) || Double.isInfinite(value))
            throw new PluginConfigurationException(this, "Invalid parameter value for c");
        value = (Double) configs.get(4);
        if (value == null || Double.isNaN(value) || Double.isInfinite(value))
            throw new PluginConfigurationException(this, "Invalid parameter value for d");
    }

    @Override
    public void verify() throws VerifyException {
        super.verify();
        try {
            // getConfigs supplies the live values, so coefficients set through the setters, which
            // do no validation, are checked too. Failures come back wrapped in a VerifyException.
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException ex) {
            throw new VerifyException(this, ex);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        // Every parameter name accepts any Number subtype, matching the Number casts in predict.
        return Number.class.isAssignableFrom(type);
    }
}
