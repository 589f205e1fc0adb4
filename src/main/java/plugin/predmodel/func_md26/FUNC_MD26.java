/*
 * Models z as a + b*x + c*x^2 + d/y for a prediction relation with four double coefficients, all
 * of which start at 1. The constructor registers the relation's identity, the input names x, y and
 * z, and parallel lists of config names and types. predict turns the first two values of an
 * observation into z and returns it in a one-value DataPoint stamped with the observation's time.
 * getConfigs and setConfigs exchange a five-element list: the calibrate flag followed by a to d.
 * setConfigs and verify both check that list with validateConfigs.
 */
package plugin.predmodel.func_md26;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_MD26 extends Relation {

    /**
     * Coefficients that predict reads on every call; getConfigs, setConfigs and the accessors
     * share them.
     */
    private double a;

    private double b;

    private double c;

    private double d;

    //vars
    private double x;
    /**
     * Together with x, these keep the inputs and result of the latest call and are overwritten by
     * each predict.
     */
    private double y;
    private double z;

    public FUNC_MD26() {
        this.setRelationType(10026);
        this.setName("Func_MD26");
        this.setDesc("z = a + b*x + c*(x^2) + d/y");
        this.setFilename("Func_MD26.c");

        ArrayList<String> inputParamNames = this.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.add("z");
        inputParamNames.trimToSize();

        ArrayList<Signal> inputSignals = this.getInputSignals();
        // Reserves capacity for three signals without adding any.
        inputSignals.ensureCapacity(inputParamNames.size());

        ArrayList<String> config_names = this.getConfigNames();
        config_names.add("a");
        config_names.add("b");
        config_names.add("c");
        config_names.add("d");
        config_names.trimToSize();

        // One Double type per config name, in the same order as a to d.
        ArrayList<Class<?>> config_types = this.getConfigTypes();
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.trimToSize();

        // At these defaults the model is z = 1 + x + x^2 + 1/y.
        a = 1;
        b = 1;
        c = 1;
        d = 1;
    }

    /**
     * The setters skip validateConfigs, so a NaN or infinite value is accepted here and only
     * rejected by verify.
     */
    public void setA(double aIn) {
        this.a = aIn;
    }

    public double getA() {
        return this.a;
    }

    public void setB(double bIn) {
        this.b = bIn;
    }

    public double getB() {
        return this.b;
    }

    public void setC(double cIn) {
        this.c = cIn;
    }

    public double getC() {
        return this.c;
    }

    public void setD(double dIn) {
        this.d = dIn;
    }

    public double getD() {
        return this.d;
    }

    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        DataPoint dp = new DataPoint(1);
        // The result's time is copied from the observation, and its value goes at index 0.
        dp.setTime(obs.getTime());
        // Inputs must be Number instances, or the cast throws ClassCastException; only values 0
        // and 1 are read.
        x = ((Number) obs.getVal(0)).doubleValue();
        y = ((Number) obs.getVal(1)).doubleValue();

        // Zero fails this test, since d/y would be infinite, or NaN when d is also 0. Negative y
        // is accepted, since d/y is defined for it.
        if (y != 0) {

            // With the defaults, x = 2 and y = 4 give 1 + 2 + 4 + 0.25 = 7.25; a negative y such
            // as -4 gives 6.75.
            z = a + b * x + c * x * x + d / y;
            dp.setVal(z, 0);
            return dp;

        } else {
            dp.setVal(Double.NaN, 0);
            return dp;
        }

    }

    @Override
    public ArrayList<Object> getConfigs() {
        // Index 0 holds the calibrate flag and indices 1 to 4 hold a to d, matching what
        // setConfigs reads back.
        ArrayList<Object> configs = new ArrayList<Object>();
        configs.add(this.isDoCalibrate());
        configs.add(a);
        configs.add(b);
        configs.add(c);
        configs.add(d);
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // Nothing is assigned until the whole list passes, so a rejected list changes no state.
        validateConfigs(configsIn);
        setDoCalibrate((Boolean) configsIn.get(0));
        this.a = (Double) configsIn.get(1);
        this.b = (Double) configsIn.get(2);
        this.c = (Double) configsIn.get(3);
        this.d = (Double) configsIn.get(4);
    }

    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // The size check guards the index reads that follow. Elements of the wrong class, such as
        // Integer, fail their cast with ClassCastException instead of a configuration error.
        if (configs == null || configs.size() != 5) {
            throw new PluginConfigurationException(this, "Please provide value for all '5' parameters");
        }
        Boolean doTrain = (Boolean) configs.get(0);
        if (doTrain == null) {
            throw new PluginConfigurationException(this, "Please specify Train parameter");
        }
        Double value = (Double) configs.get(1);
        // A coefficient is rejected when it is null, NaN or infinite; b, c and d get the same
        // test.
        if (value == null || value.isNaN() || value.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for a");
        }
        value = (Double) configs.get(2);
        if (value == null || value.isNaN() || value.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for b");
        }
        value = (Double) configs.get(3);
        if (value == null || value.isNaN() || value.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for c");
        }
        value = (Double) configs.get(4);
        if (value == null || value.isNaN() || value.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for d");
        }
    }

    @Override
    public void verify() throws VerifyException {
        super.verify();
        try {
            // Runs the check over the current fields, so values set by the plain setters are
            // caught here and reported as a VerifyException.
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        boolean isValid = false;
        // Any Number subclass is accepted for every parameter name.
        if (Number.class.isAssignableFrom(type)) {
            isValid = true;
        }
        return isValid;
    }
}
