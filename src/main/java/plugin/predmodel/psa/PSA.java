package plugin.predmodel.psa;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.ConfigPanel;
import com.solralia.core.DataStatistic;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Pluggable;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import plugin.tool.prediction_kernel.PSAModel;

/**
 * The Parity Space Averaging Model<br>
 * Estimates redundant signal information.<br>
 *
 */
public class PSA extends UnboundParamPredictiveModel implements MultipassCalibration {

    private final static double ALLOWED_ERR = 1E-6;
    private MultipassCalibration.CalibrationMethod preferredTrainingMethod = MultipassCalibration.CalibrationMethod.MULTIPASS;
    private boolean learnErrWt = true;
    /**
     * Transient, so it is not serialized. It is set by createConfigPanel and only notified when it
     * is a PSAEditorPanel.
     */
    private transient Object signalListener = null;

    private DataStatistic[] dStats; // Signal level statistics
    private double[] errors;        // which signals may have errors <br>
    private double[] weights;       // used in accounting for errors <br>
    /**
     * Not serialized. Calibration replaces these arrays rather than changing them, so references
     * to them are enough for rollback.
     */
    private transient DataStatistic[] dStatsBk;
    private transient double[] errorsBk;
    private transient double[] weightsBk;


    public PSA() {
        super.setName("PSA");
    }


    // Get methods
    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
        this.preferredTrainingMethod = tMethodIn;
    }

    public CalibrationMethod getPreferredCalibrationMethod() {
        return preferredTrainingMethod;
    }

    public int getNumCalibrationPasses() {
        return 2;
    }

    public void setDStats(DataStatistic[] dStatsIn) {
        dStats = dStatsIn;
    }

    public DataStatistic[] getDStats() {
        return dStats;
    }

    public void setErrors(double[] errorsIn) {
        errors = errorsIn;
    }

    public double[] getErrors() {
        return this.errors;
    }

    public void setWeights(double[] weightsIn) {
        weights = weightsIn;
    }

    public double[] getWeights() {
        return this.weights;
    }

    public void setLearnErrWt(boolean learn) {
        learnErrWt = learn;
    }

    public boolean isLearnErrWt() {
        return this.learnErrWt;
    }

    /**
     * Get the description for this component. Used to give a brief reminder to
     * the user of the purpose of the component.
     * @return String The description for this component.
     */
    public String getDescription() {
        return "Parity Space Averaging (PSA) takes a vector of redundant "
        + "input data values and computes a corresponding vector of estimated "
        + "data values using a consistency weighted averaging method.";
    }

    /** No config.
     * @return ArrayList of named parameters.
     */
    public ArrayList<String> getConfigNames() {
        // Callers get null, not an empty list, because this model has no configuration.
        return null;
    }

    /** No config.
     * @return ArrayList of the types of the labeled configuration information. 
     */
    public ArrayList<Class<?>> getConfigTypes() {
        return null;
    }

    /** No config.
     * @param configs ArrayList The component configuration information.
     * @throws PluginConfigurationException
     */
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
    }

    /** No config.
     * @return ArrayList The component configuration information.
     */
    public ArrayList<Object> getConfigs() {
        return null;
    }

    /**
     * Has the ability to limit connected input signals.  Checks if the signals are
     * identical to old signals, if they are, keep existing calibration, if not,
     * invalidate calibration.  Also notifies the signal listener when the
     * number of signals changes.
     * @param inputSignalsIn The Signals to attach as the input Signals.
     * @throws SignalBindingVerifyException Thrown if no Signals were bound yet
     *   and fewer than 2 input Signals are given.
     */
    public void setInputSignals(ArrayList<Signal> inputSignalsIn)
    throws SignalBindingVerifyException {
        // "empty" means no signals were bound before. Only a first binding must have at least 2
        // signals; later bindings are checked in verify.
        boolean empty = this.getInputSignals() == null;
        boolean sigsChanged = false;
        if(!empty) {
            ArrayList<Signal> oldInputSignals = getInputSignals();
            // Passing null or the same list object keeps the calibration.
            if(inputSignalsIn != null && oldInputSignals != inputSignalsIn) {
                if(oldInputSignals.size() == inputSignalsIn.size()) {
                    for(int i = 0; i < oldInputSignals.size(); i++) {
                        // Signals are compared by reference. With the same size but a different
                        // signal, calibration is invalidated but the listener is not notified,
                        // because the table row count does not change.
                        if(oldInputSignals.get(i) != inputSignalsIn.get(i)) {
                            invalidateCalibration();
                            break;
                        }
                    }
                }
                else {
                    invalidateCalibration();
                    sigsChanged = true;
                }
            }
        }

        if(empty && (inputSignalsIn == null || inputSignalsIn.size() < 2)) {
            throw new SignalBindingVerifyException(this, "Atleast 2 input signals required");
        }

        super.setInputSignals(inputSignalsIn);
        // && binds tighter than ||, so the first non-empty binding also notifies the panel.
        sigsChanged = sigsChanged || empty && (inputSignalsIn != null && !inputSignalsIn.isEmpty());
        if(sigsChanged && signalListener != null &&
                signalListener instanceof PSAEditorPanel) {
            ((PSAEditorPanel) signalListener).signalsChanged();
        }
    }

    /**
     * Generate the datatree node for this component.
     * @return MutableTreeNode The generated DefaultMutableTreeNode for this component.
     */
    public MutableTreeNode getMutableTreeNode() {
        DefaultMutableTreeNode currTNode = (DefaultMutableTreeNode) super.getMutableTreeNode();

        ArrayList<Signal> inSigs = getInputSignals();
        DefaultMutableTreeNode psaSigNode;
        currTNode.add(psaSigNode = new DefaultMutableTreeNode("PSA Signals"));
        // errors and weights are indexed by signal position.
        for (int i = 0; i < inSigs.size(); i++) {
            DefaultMutableTreeNode errNode = null;
            psaSigNode.add(errNode = new DefaultMutableTreeNode(inSigs.get(i)));
            if(errors != null) {
                errNode.add(new DefaultMutableTreeNode("Error= " + errors[i]));
            }
            if(weights != null) {
                errNode.add(new DefaultMutableTreeNode("Weight= " + weights[i]));
            }
        }
        return currTNode;
    }

    /** Checks to be sure the Signal is a Number type.
     * @param type Class The type to check.
     * @return boolean True if the type is assignable from Number.
     */
    public boolean isCompatibleInputType(Class<?> type) {
        return Number.class.isAssignableFrom(type);
    }

    /**
     * Runs every calibration pass over the passed in array.  For each pass,
     * startCalibration(int) is called, then calibrate(int, DataPoint) for
     * each value, then stopCalibration(int).
     * @param values The calibration data points.
     * @throws CalibrationException Passed on from the individual calibration steps.
     */
    public void calibrate(DataPoint[] values) throws CalibrationException {
        // Passes run in order. Pass 0 builds dStats, and pass 1 needs them for the errors.
        for(int pIndx =0; pIndx<getNumCalibrationPasses(); pIndx++) {
            startCalibration(pIndx);
            for(DataPoint value : values) {
                calibrate(pIndx,value);
            }
            stopCalibration(pIndx);
        }
    }

    /**
     * Indicates whether the component is ready for evaulation.
     * @return boolean Returns true if the model is calibrated.  Returns false otherwise.
     */
    public boolean isCalibrated () {
        // errors is not checked; weights is only set at the end of pass 1 or by setWeights.
        return this.weights != null && dStats != null;
    }

    /**
     * Should flag the start of the first pass of the start of a calibration process.
     * It should perform any necessary initialization of the calibration fields
     * machinery.
     * @throws CalibrationException Required by interface.
     */
    public void calibrationStarted() throws CalibrationException {
        invalidateCalibration();
    }

    /**
     * Indicates that the calibration information is not valid (e.g., signal
     * changed, calibration inputs changed).
     */
    public void invalidateCalibration() {
        // When errors and weights are entered by hand (learnErrWt false), they survive
        // invalidation; only the statistics are dropped.
        if(learnErrWt) {
            weights = null;
            errors = null;
        }
        dStats = null;
    }

    public void calibrationBackup() {
        dStatsBk = dStats;
        errorsBk = errors;
        weightsBk = weights;
    }

    public void calibrationRollback() {
        dStats = dStatsBk;
        errors = errorsBk;
        weights = weightsBk;
    }

    /**
     * Needs to be called once for each pass through the calibration data, before
     * that set of passes begin.  Use this to pass along pertinent information
     * (for example, where to store weights).
     * @param passIndex The index of the pass [0..getNumCalibrationPasses()-1].
     * @throws CalibrationException Thrown if the first pass collected no data points.
     */
    public void startCalibration(int passIndex) throws CalibrationException {

        ArrayList<Signal> inSigs = getInputSignals();

        switch (passIndex) {
            case 0:
                // Each calibration starts with one fresh DataStatistic per input signal.
                dStats = new DataStatistic[inSigs.size()];
                for (int i = 0; i < inSigs.size(); i++) {
                    dStats[i] = new DataStatistic();
                }
                break;
            case 1:
                if(learnErrWt) {
                    errors = new double[inSigs.size()];
                    for (int i = 0; i < inSigs.size(); i++) {
                        errors[i] = 0;
                    }
                    // Weights stay null, so isCalibrated is false until stopCalibration(1)
                    // computes them.
                    weights = null;

                    // An empty pass 0 is detected from the first signal's statistic. The check
                    // only runs when errors and weights are learned.
                    if(dStats[0].getNumVals() == 0) {
                        throw new CalibrationDataException(this, "Insufficient number of "
                                + "calibration data points");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Is called on each training pass/iteration for each observation in the training set.
     * Here, the implementing model should perform actual training.
     * @param passIndex The current pass [0..getNumTrainingPasses()-1].
     * The Datapoint should be used no further in the object than in this method.<br>
     * @param obs DataPoint Array of the input signal values and the file time and date.
     *
     * @throws CalibrationException Passes on an Exception in call to the
     *   addStatVals or addErrorVals methods.
     */
    public void calibrate(int passIndex, DataPoint obs)
    throws CalibrationException {
        //drop any datapoint with one++ (or all) signals
        //having a value that is null or NaN
        for (Object val : obs.getVals()) {
            // Any null or NaN value skips the whole point, so every signal's statistic sees the
            // same points. Infinite values are not filtered, and a value that is not a Number
            // throws ClassCastException.
            if(val == null || Double.isNaN(((Number) val).doubleValue())) {
                return;
            }
        }
        Number[] sigVals = new Number[obs.getNumVals()];
        for (int i = 0; i < sigVals.length; i++) {
            sigVals[i] = (Number) obs.getVal(i);
        }

        // Only passes 0 and 1 do work; later passes ignore the point.
        switch (passIndex) {
            case 0:
                addStatVals(sigVals);
                break;
            case 1:
                if(learnErrWt) {
                    addErrorVals(sigVals);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Once to mark the end of each pass through the observations.
     * @param passIndex The pass index that just completed.
     * @throws CalibrationException
     */
    public void stopCalibration(int passIndex) throws CalibrationException {
        switch(passIndex) {
            case 1:
                if(learnErrWt) {
                    // Weights are only produced here, from the errors collected in pass 1.
                    weights = PSAModel.
                            finalizeErrsAndWts(errors, ALLOWED_ERR);
                }
                break;
            default:
        }
    }

    /**
     * Invoked during the operation of the model.
     * @param obs DataPoint Input values.
     * @return DataPoint The estimated signal values.
     * @throws PredModelException
     */
    public DataPoint predict(DataPoint obs) throws PredModelException {
        // Nothing here checks isCalibrated; predict is given whatever weights, errors and dStats
        // hold now.
        return PSAModel.predict(obs, weights, errors, dStats, getInputSignals());
    }

    /**
     * Adds all the inputValues to every Statistic in dStats (field).  They
     * are added to the field DStats.
     * @param sigVals Array of input values.
     */
    private void addStatVals (Number[] sigVals) {
        PSAModel.addStatVals(sigVals, dStats);
    }

    /**
     * Stores the error data from a particular  observation into the error field.
     * @param sigVals Array of input values.
     */
    private void addErrorVals(Number[] sigVals) {
        PSAModel.addErrorVals(sigVals, errors, dStats);
    }

    /**
     * Creates the ConfigPanel for the PredModel.
     * @return ConfigPanel The meta-data for the component.
     */
    @SuppressWarnings("unchecked")
    public ConfigPanel<? extends Pluggable> createConfigPanel() {
        PSAEditorPanel ep = new PSAEditorPanel(this);
        // Kept so that setInputSignals can refresh the table when the signal count changes.
        signalListener = ep;
        return ep;
    }

    /**
     * Called when verifying that the component is ready for deployment.
     * @throws VerifyException
     */
    public void verify() throws VerifyException {
        // When errors and weights are entered by hand, both arrays must have exactly one entry per
        // input signal.
        if(getInputSignals().size() < 2) {
            throw new SignalBindingVerifyException(this, "Atleast 2 input signals required");
        }
        if(!isLearnErrWt()) {
            if(weights == null || weights.length != getInputSignals().size()) {
                throw new VerifyException(this, "Weights not specified for all signals");
            }
            if(errors == null || errors.length != getInputSignals().size()) {
                throw new VerifyException(this, "Errors not specified for all signals");
            }
        }
    }
}
