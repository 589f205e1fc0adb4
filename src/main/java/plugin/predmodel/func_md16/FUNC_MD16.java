/*
 * Evaluates the quadratic-in-x formula z = a + b*x + c*(x^2) + d*y as a pluggable relation. The
 * constructor registers the inputs x, y and z and four Double coefficients with the Relation base.
 * predict maps one observation to a one-value DataPoint stamped with the observation's time. The
 * coefficients travel through getConfigs and setConfigs as a five-entry list whose first entry is
 * the calibrate flag. setConfigs and verify both pass that list through validateConfigs, while the
 * individual setters assign without any check.
 */
package plugin.predmodel.func_md16;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * General linear model with x^2 factor. Z = a + b*x + c*(x^2) + d*y where a, b, c, d are the configuration parameter,
 * x and y are the input parameter and z is the predicted target or output of the model.
 *
 */
public class FUNC_MD16 extends Relation {
    /**
     * x, y and z are instance state rewritten on each predict call; a to d default to 1.0.
     */
    private double a, b, c, d, x, y, z;

    public FUNC_MD16() {
        super();
        this.setRelationType(10016);
        this.setName("Func_MD16");
        this.setDesc("z = a + b*x + c*(x^2) + d*y");
        this.setFilename("Func_MD16.c");

        // declare and define our input parameters based on our requirements
        ArrayList<String> inputParamNames = super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.add("z");
        inputParamNames.trimToSize();

        // declare and define our input signals based on input parameter list size
        ArrayList<Signal> inputSignals = super.getInputSignals();
        // Reserves capacity for three signals to match the input names but leaves the list empty.
        inputSignals.ensureCapacity(inputParamNames.size());

        // declare and define config - use arraylist of name-type pairs
        ArrayList<String> configNames = super.getConfigNames();
        // Only four names here; the config list adds the flag at index 0, giving five entries.
        configNames.add("a");
        configNames.add("b");
        configNames.add("c");
        configNames.add("d");
        configNames.trimToSize();
        ArrayList<Class<?>> configTypes = super.getConfigTypes();
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.trimToSize();
        a = 1.0d;
        b = 1.0d;
        c = 1.0d;
        d = 1.0d;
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

    /**
     * Computes z from the observed x and y. Yields NaN when x or y is NaN.
     */
    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());

        // Values at positions 0 and 1 become x and y; anything that is not a Number fails the
        // cast, which is why isCompatibleInputType accepts only Number types.
        x = ((Number) obs.getVal(0)).doubleValue();
        y = ((Number) obs.getVal(1)).doubleValue();
        // Only y is tested: an infinite y passes and gives an infinite z, or NaN when d is 0. With
        // defaults, x = 2 and y = 3 give 1 + 2 + 4 + 3 = 10.
        if (!Double.isNaN(y)) {
            z = a + b * x + c * x * x + d * y;
            dp.setVal(z, 0);
        } else {
            dp.setVal(Double.NaN, 0);
        }

        return dp;
    }

    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList<Object>();
        // Order is flag, a, b, c, d, matching the indices setConfigs and validateConfigs read.
        configs.add(isDoCalibrate());
        configs.add(a);
        configs.add(b);
        configs.add(c);
        configs.add(d);
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // Nothing is assigned until the whole list has been validated, so a failing list changes
        // no state.
        validateConfigs(configsIn);
        setDoCalibrate((Boolean) configsIn.get(0));
        a = (Double) configsIn.get(1);
        b = (Double) configsIn.get(2);
        c = (Double) configsIn.get(3);
        d = (Double) configsIn.get(4);
    }

    /**
     * Validates the configs and raises a PluginConfigurationException if a problem is found.
     */
    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // Checking null and size first keeps the indexed reads below within bounds.
        if (configs == null || configs.size() != 5) {
            throw new PluginConfigurationException(this, "Please provide value for all '5' parameters");
        }

        Boolean doTrain = (Boolean) configs.get(0);
        if (doTrain == null) {
            throw new PluginConfigurationException(this, "Please specify Train parameter");
        }

        Double pval = (Double) configs.get(1);
        // Null, NaN and infinite coefficients are all refused, so only finite values pass this
        // check.
        if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
            throw new PluginConfigurationException(this, "Invalid parameter value for a");
        }

        pval = (Double) configs.get(2);
        if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
            throw new PluginConfigurationException(this, "Invalid parameter value for b");
        }

        pval = (Double) configs.get(3);
        if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
            throw new PluginConfigurationException(this, "Invalid parameter value for c");
        }

        pval = (Double) configs.get(4);
        if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
            throw new PluginConfigurationException(this, "Invalid parameter value for d");
        }
    }

    @Override
    public void verify() throws VerifyException {
        // After the base checks, the live coefficients are packed through getConfigs and
        // revalidated, and any problem is rethrown as a VerifyException.
        super.verify();
        try {
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        // The parameter name is not consulted; any Number subclass is accepted for every input.
        return Number.class.isAssignableFrom(type);
    }

}
