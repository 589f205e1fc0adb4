/*
 * Models z as a + b*x + c*y^d for a prediction relation with four double coefficients, all of
 * which start at 1. The constructor registers the relation's identity, the input names x, y and z,
 * and parallel lists of config names and types. predict reads x and y from an observation and
 * returns z as the single value of a new DataPoint that carries the observation's time. getConfigs
 * and setConfigs exchange a five-element list: the calibrate flag followed by a to d. setConfigs
 * and verify both check that list with validateConfigs.
 */
package plugin.predmodel.func_md2164;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_MD2164 extends Relation {
    /**
     * Coefficients that predict reads on every call; the accessors, getConfigs and setConfigs
     * share them.
     */
    private double a;
    private double b;
    private double c;
    private double d;
    //vars
    private double x;
    /**
     * Together with x, these hold the inputs and result of the latest predict call and are
     * overwritten on each call.
     */
    private double y;
    private double z;

    public FUNC_MD2164() {
        this.setRelationType(12164);
        this.setName("Func_MD2164");
        this.setDesc("z = a + b*x + c*(y^d)");
        this.setFilename("Func_MD2164.c");

        ArrayList<String> inputParamNames = this.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.add("z");
        inputParamNames.trimToSize();

        ArrayList<Signal> inputSignals = this.getInputSignals();
        // Only reserves room for one signal per input name, three in all; no signal is added here.
        inputSignals.ensureCapacity(inputParamNames.size());

        ArrayList<String> config_names = this.getConfigNames();
        config_names.add("a");
        config_names.add("b");
        config_names.add("c");
        config_names.add("d");
        config_names.trimToSize();

        // Holds one type per config name, in the same order, so each of a to d is declared a
        // Double.
        ArrayList<Class<?>> config_types = this.getConfigTypes();
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.trimToSize();

        // With every coefficient at 1 and d = 1, the model starts as z = 1 + x + y.
        a = 1;
        b = 1;
        c = 1;
        d = 1;
    }

    /**
     * The setters store the value as given, without validateConfigs, so a NaN or infinite value
     * set here is only reported later by verify.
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
        // The result's value goes at index 0, and its time is copied from the observation.
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());
        // Each input must be a Number, or the cast throws ClassCastException; only values 0 and 1
        // of the observation are read.
        x = ((Number) obs.getVal(0)).doubleValue();
        y = ((Number) obs.getVal(1)).doubleValue();

        //check for negative base with fractional power
        if (y < 0 && (d - (long) d) != 0) {
            // Reached when d has a fractional part, as with y = -8 and d = 0.5, so the result is
            // NaN and Math.pow is not called.
            dp.setVal(Double.NaN, 0);
            return dp;
        } else {
            // An integral d lets a negative y through: with a = b = c = 1, x = 2, y = -2 and d =
            // 3, the sum is 1 + 2 - 8 = -5. A zero y with a negative d also reaches Math.pow,
            // which then returns infinity.
            z = a + b * x + c * Math.pow(y, d);
            dp.setVal(z, 0);
            return dp;
        }
    }

    @Override
    public ArrayList<Object> getConfigs() {
        // Index 0 is the calibrate flag and indices 1 to 4 are a to d, the layout that setConfigs
        // and validateConfigs expect.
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
        // Validation runs before any assignment, so a rejected list leaves the flag and all
        // coefficients unchanged.
        validateConfigs(configsIn);
        setDoCalibrate((Boolean) configsIn.get(0));
        this.a = (Double) configsIn.get(1);
        this.b = (Double) configsIn.get(2);
        this.c = (Double) configsIn.get(3);
        this.d = (Double) configsIn.get(4);
    }

    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // The size check comes first so the index reads below stay in range. An element of another
        // class, such as an Integer, makes its cast throw ClassCastException rather than a
        // configuration error.
        if (configs == null || configs.size() != 5) {
            throw new PluginConfigurationException(this, "Please provide value for all '5' parameters");
        }
        Boolean doTrain = (Boolean) configs.get(0);
        if (doTrain == null) {
            throw new PluginConfigurationException(this, "Please specify Train parameter");
        }
        Double value = (Double) configs.get(1);
        // Each coefficient must be present and finite; the same test repeats for b, c and d.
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
            // Validates the live field values through getConfigs, which catches non-finite values
            // set by the plain setters; any failure is wrapped in a VerifyException.
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        boolean isValid = false;
        // Accepts any Number subclass for every parameter; paramName is not consulted.
        if (Number.class.isAssignableFrom(type)) {
            isValid = true;
        }
        return isValid;
    }
}
