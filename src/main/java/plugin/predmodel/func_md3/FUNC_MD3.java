/*
 * Models z as a + b*x + c*y + d*y^2 + e*y^3, which is linear in x and cubic in y, using five
 * double coefficients that all start at 1. The constructor registers the relation's identity, the
 * input names x, y and z, and parallel lists of config names and types. predict evaluates the
 * polynomial for every input pair with no guard and returns z in a one-value DataPoint that
 * carries the observation's time. Configuration travels as a six-element list: the calibrate flag
 * followed by a to e. getConfigs produces that list, and setConfigs and verify check it through
 * validateConfigs.
 */
package plugin.predmodel.func_md3;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_MD3 extends Relation {

    /**
     * Coefficients that predict uses on every call; the accessors and the config methods share
     * them.
     */
    private double a;

    private double b;

    private double c;

    private double d;

    private double e;
    //vars
    private double x;
    /**
     * Together with x, these hold the inputs and result of the latest predict and are replaced on
     * each call.
     */
    private double y;
    private double z;

    public FUNC_MD3() {
        this.setRelationType(10003);
        this.setName("Func_MD3");
        this.setDesc("z = a + b*x + c*y + d*y^2 + e*y^3");
        this.setFilename("Func_MD3.c");
        ArrayList<String> inputParamNames = this.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.add("z");
        inputParamNames.trimToSize();
        ArrayList<Signal> inputSignals = this.getInputSignals();
        // Reserves room for three signals; no signal is added.
        inputSignals.ensureCapacity(inputParamNames.size());

        ArrayList<String> config_names = this.getConfigNames();
        config_names.add("a");
        config_names.add("b");
        config_names.add("c");
        config_names.add("d");
        config_names.add("e");
        config_names.trimToSize();

        // Five Double entries, one per config name, in the order a to e.
        ArrayList<Class<?>> config_types = this.getConfigTypes();
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.add(Double.class);
        config_types.trimToSize();

        // At these defaults the model is z = 1 + x + y + y^2 + y^3.
        a = 1;
        b = 1;
        c = 1;
        d = 1;
        e = 1;
    }

    /**
     * The setters bypass validateConfigs, so non-finite values set here surface only through
     * verify.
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

    public void setE(double eIn) {
        this.e = eIn;
    }

    public double getE() {
        return this.e;
    }

    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        DataPoint dp = new DataPoint(1);
        // The result's time is copied from the observation, and z goes at index 0.
        dp.setTime(obs.getTime());
        // Each input must be a Number, or the cast throws ClassCastException; values 0 and 1 are
        // the only ones read.
        x = ((Number) obs.getVal(0)).doubleValue();
        y = ((Number) obs.getVal(1)).doubleValue();

        // Powers are built by repeated multiplication, so any real y is accepted. At the defaults,
        // x = 1 and y = 2 give 1 + 1 + 2 + 4 + 8 = 16. A very large y can overflow to infinity,
        // and a NaN input makes z NaN.
        z = a + b * x + c * y + d * y * y + e * y * y * y;
        dp.setVal(z, 0);
        return dp;

    }

    @Override
    public ArrayList<Object> getConfigs() {
        // Index 0 is the calibrate flag and indices 1 to 5 are a to e; setConfigs reads the same
        // layout.
        ArrayList<Object> configs = new ArrayList<Object>();
        configs.add(this.isDoCalibrate());
        configs.add(a);
        configs.add(b);
        configs.add(c);
        configs.add(d);
        configs.add(e);
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
        // Validation comes first, so a rejected list leaves every field as it was.
        validateConfigs(configsIn);
        setDoCalibrate((Boolean) configsIn.get(0));
        this.a = (Double) configsIn.get(1);
        this.b = (Double) configsIn.get(2);
        this.c = (Double) configsIn.get(3);
        this.d = (Double) configsIn.get(4);
        this.e = (Double) configsIn.get(5);
    }

    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // Six entries are required so the reads up to index 5 stay in range. An element of another
        // class, such as Integer, throws ClassCastException from its cast instead of a
        // configuration error.
        if (configs == null || configs.size() != 6) {
            throw new PluginConfigurationException(this, "Please provide value for all '6' parameters");
        }
        Boolean doTrain = (Boolean) configs.get(0);
        if (doTrain == null) {
            throw new PluginConfigurationException(this, "Please specify Train parameter");
        }
        Double aVal = (Double) configs.get(1);
        // Every coefficient from a to e must be non-null and finite.
        if (aVal == null || aVal.isNaN() || aVal.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for a");
        }
        Double bVal = (Double) configs.get(2);
        if (bVal == null || bVal.isNaN() || bVal.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for b");
        }
        Double cVal = (Double) configs.get(3);
        if (cVal == null || cVal.isNaN() || cVal.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for c");
        }
        Double dVal = (Double) configs.get(4);
        if (dVal == null || dVal.isNaN() || dVal.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for d");
        }
        Double eVal = (Double) configs.get(5);
        if (eVal == null || eVal.isNaN() || eVal.isInfinite()) {
            throw new PluginConfigurationException(this, "Invalid parameter value for e");
        }
    }

    @Override
    public void verify() throws VerifyException {
        super.verify();
        try {
            // Rechecks the current fields, which catches values set by the plain setters, and
            // wraps any failure in a VerifyException.
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        boolean isValid = false;
        // Any Number subclass passes, whatever the parameter name.
        if (Number.class.isAssignableFrom(type)) {
            isValid = true;
        }
        return isValid;
    }


}
