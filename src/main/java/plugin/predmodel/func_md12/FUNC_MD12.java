/*
 * Evaluates the formula z = a + b*x + c/y + d/(y^2) as a pluggable relation. The constructor
 * registers the inputs x, y and z and the four Double coefficients with the Relation base. predict
 * turns one observation into a one-value DataPoint carrying the same time. getConfigs, setConfigs
 * and verify move the coefficients in and out as one list headed by the calibrate flag. The plain
 * setters skip validateConfigs, so verify is where a NaN or infinite coefficient set through them
 * gets caught.
 */
package plugin.predmodel.func_md12;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * Multi - Linear Model: z = a + b*x + c/y + d/(y^2) where a, b, c, d are the configuration parameter, x and y are
 * features and z is the target.
 *
 */
public class FUNC_MD12 extends Relation {
    /**
     * a to d start at 1.0; x, y and z are overwritten by every predict call and hold only the
     * latest observation and result.
     */
    private double a, b, c, d, x, y, z;

    public FUNC_MD12() {
        super();
        this.setRelationType(10012);
        this.setName("Func_MD12");
        this.setDesc("z = a + b*x + c/y + d/(y^2)");
        this.setFilename("Func_MD12.c");

        // declare and define our input parameters based on our requirements
        ArrayList<String> inputParamNames = super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.add("z");
        inputParamNames.trimToSize();

        // declare and define our input signals based on input parameter list size
        ArrayList<Signal> inputSignals = super.getInputSignals();
        // Only reserves room for three signals, one per input name; no signal is added here.
        inputSignals.ensureCapacity(inputParamNames.size());

        // declare and define config as name-type pairs
        ArrayList<String> configNames = super.getConfigNames();
        // These names cover only the coefficients; the list used by getConfigs and setConfigs puts
        // the calibrate flag in front, so it has five entries.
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
     * Computes z from the observed x and y. Yields NaN when y is zero.
     */
    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());

        // Positions 0 and 1 are read as x and y and must hold a Number for the cast to succeed,
        // which matches what isCompatibleInputType accepts.
        x = ((Number) obs.getVal(0)).doubleValue();
        y = ((Number) obs.getVal(1)).doubleValue();
        // A NaN y passes this test and still gives NaN through the arithmetic; a tiny y such as
        // 1e-200 makes y*y underflow to 0.0, so d/(y*y) becomes infinite for nonzero d. With
        // defaults, x = 3 and y = 2 give 1 + 3 + 0.5 + 0.25 = 4.75.
        if (y != 0) {
            z = a + b * x + c / y + d / (y * y);
            dp.setVal(z, 0);
        } else {
            dp.setVal(Double.NaN, 0);
        }

        return dp;
    }

    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList<Object>();
        // Index 0 is the flag and indices 1 to 4 are a to d, the same order setConfigs reads back.
        configs.add(isDoCalibrate());
        configs.add(a);
        configs.add(b);
        configs.add(c);
        configs.add(d);
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // Validation runs before any assignment, so a rejected list leaves the flag and all
        // coefficients unchanged.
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
        // The size check comes first so the get calls below cannot go out of range.
        if (configs == null || configs.size() != 5) {
            throw new PluginConfigurationException(this, "Please provide value for all '5' parameters");
        }

        Boolean doTrain = (Boolean) configs.get(0);
        if (doTrain == null) {
            throw new PluginConfigurationException(this, "Please specify Train parameter");
        }

        Double pval = (Double) configs.get(1);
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
        // Base checks run first, then the current values are rebuilt into a list and checked, and
        // any failure is wrapped as a VerifyException.
        super.verify();
        try {
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        // paramName is ignored, so every input, z included, accepts any Number subclass such as
        // Integer or Double.
        return Number.class.isAssignableFrom(type);
    }

}
