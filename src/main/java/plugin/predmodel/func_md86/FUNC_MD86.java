package plugin.predmodel.func_md86;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * MD86: z = a + b*ln(x) + c/y<br>
 *
 * The inputs: x and y. The output is z. <br>
 *
 */
public class FUNC_MD86 extends Relation {
/*
 * MD86: z = a + b*ln(x) + c/y
 * The inputs: x and y. The output is z.
 *
 */

    private double a;
    private double b;
    private double c;

    private double x;
    private double y;
    private double z;

    public FUNC_MD86() {
        // Only x and y are read in predict, as values 0 and 1; "z" is the output.
        setRelationType(10086);
        setName("Func_MD86");
        setDesc("z = a + b*ln(x) + c/y");
        setFilename("Func_MD86.c");
        //define input parameters
        ArrayList<String> inputParamNames = super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.add("z");
        inputParamNames.trimToSize();

        //define input signals
        ArrayList<Signal> inputSignals = super.getInputSignals();
        inputSignals.ensureCapacity(inputParamNames.size());

        //define model configuration
        ArrayList<String> configNames = super.getConfigNames();
        configNames.add("a");
        configNames.add("b");
        configNames.add("c");
        configNames.trimToSize();
        ArrayList<Class<?>> configTypes = super.getConfigTypes();
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.trimToSize();

        //Select good initial values
        a= 1;
        b= 1;
        c= 1;
    }

    // set methods
    public void setA(double aIn) {
        a= aIn;
    }

    public double getA() {
        return a;
    }

    public void setB(double bIn) {
        b= bIn;
    }

    public double getB() {
        return b;
    }

    public void setC(double cIn) {
        c= cIn;
    }

    public double getC() {
        return c;
    }

    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException {
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());
        // The inputs may be any Number, as isCompatibleInputType accepts; they are read as
        // double values.
        x = ((Number) obs.getVal(0)).doubleValue();
        y = ((Number) obs.getVal(1)).doubleValue();
        // y only has to be nonzero, since it is a divisor; negative y is accepted. x must be above
        // zero for ln. Example: a = b = c = 1, x = 1, y = 2 gives z = 1 + 0 + 0.5 = 1.5.
        if ((y==0)||(x<=0))// the inputs must be positive
            dp.setVal(Double.NaN,0);
        else {
            z = a + b*Math.log(x) + c/y;
            dp.setVal(z, 0);
        }
        return dp;
    }

    @Override
    public ArrayList<Object> getConfigs() {
        // The order is calibrate flag, a, b, c. setConfigs and validateConfigs read the same four
        // indices, so all three must change together.
        ArrayList<Object> configs = new ArrayList<Object>();
        configs.add(isDoCalibrate());
        configs.add(a);
        configs.add(b);
        configs.add(c);
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn)
            throws PluginConfigurationException {
        // Validation comes before any assignment, so a rejected list leaves the flag and a, b, c
        // unchanged.
        validateConfigs(configsIn);
        setDoCalibrate((Boolean) configsIn.get(0));
        a = (Double) configsIn.get(1);
        b = (Double) configsIn.get(2);
        c = (Double) configsIn.get(3);
    }

    /**
     * Validate/Verify that the config contains updates or changes
     * to the Relation. If errors found, throw PluginConfigurationException.
     * @param configs ArrayList
     * @throws PluginConfigurationException
     */
    private void validateConfigs(ArrayList<Object> configs)
            throws PluginConfigurationException {
        if (configs == null || configs.size() != 4) {
            throw new PluginConfigurationException(this,
                    "Please provide value for all '4' parameters");
        }

        Boolean doTrain = (Boolean) configs.get(0); // train
        if(doTrain == null) {
            throw new PluginConfigurationException(this,"Please specify Train parameter");
        }

        Double pval = (Double) configs.get(1);
        if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
            throw new PluginConfigurationException(this,
                    "Invalid parameter value for a");
        }

        pval = (Double) configs.get(2);
        if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
            throw new PluginConfigurationException(this,
                    "Invalid parameter value for b");
        }

        pval = (Double) configs.get(3);
        if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
            throw new PluginConfigurationException(this,
                    "Invalid parameter value for c");
        }
    }

    /**
     * Called when verifying that the component is ready for deployment.
     * @throws VerifyException Thrown if the Relation fails verification or
     *   its configuration is invalid.
     */
    @Override
    public void verify() throws VerifyException {
        super.verify();
        try {
            // setA, setB and setC skip validation, so a NaN or infinite coefficient set through
            // them is first caught here.
            validateConfigs(getConfigs());
        }
        catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
    }

    /**
     * Has the ability to limit connected input signals. Checks to be sure the
     * Signal is of the correct type.
     * @param type The type of the new Element being bound.
     * @param paramName Name of the Signal connected.
     * @return boolean True if the Element Input Signal is an allowed type.
     */
    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        return Number.class.isAssignableFrom(type);
    }
}
