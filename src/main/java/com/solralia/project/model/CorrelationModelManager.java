/*
 * Fans each observation of the project's input signals out to the correlation models this manager
 * holds, and drives their static filtering, good-data updating, training, validation and test-data
 * storing. setInputSignalOrder must run first, because it records, for each model, where each of
 * that model's observed signals sits in the input order, and which input positions carry Float or
 * Double values. Each per-observation method then uses those maps to build a smaller DataPoint.
 * That DataPoint holds only the model's own signals, in the model's order, and is passed to the
 * model; models whose needed values are null are skipped. Start, stop, train and reduce calls are
 * forwarded to every model in list order.
 */
package com.solralia.project.model;

import com.solralia.core.FixableException;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.utils.Manager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Logger;

public class CorrelationModelManager extends Manager<CorrelationModel> {

    public final static Logger log = Logger.getLogger(CorrelationModelManager.class.getName());

    /**
     * True only when the FTE_DYN_FILTER environment variable equals "true" in any letter case. It
     * is read once when the class loads, and the shorter validate overloads pass it on as the
     * dynamic-filter flag.
     */
    final static boolean dynFilterEnabledDefault = "true".equalsIgnoreCase(System.getenv("FTE_DYN_FILTER"));

    /**
     * Stays null until setInputSignalOrder runs, so every method that projects observations needs
     * that call first. An entry of -1 marks a model signal whose tag is absent from the input
     * order.
     */
    private transient int[][] inSigObsTagMaps;
    /*
     * [i][j] has the following meaning: Observation vector from
     * input signals will order its signals using the order of the
     * observation tag manager. This map is needed because the order
     * of the signals in the observation set returned by the signal
     * manager may be different in order from the one that its
     * observation tag manager has as its input signal order. i
     * represents the correlation model index in the correlation
     * model manager. j represents the observation signal index from
     * the order set by the correlation model's observation signal
     * manager. We need to fetch the correct signal from the
     * observation vector that is ordered by the observation tag
     * manager. The array return by [i][j] can be used on the
     * observation vector to get the correct value for the
     * correlation model's observation signal manager.
     */

    private transient BitSet floatingValueObsTags;
    /**
     * Bit k is set when the input tag at position k has Float (floatingValueObsTags) or Double
     * (this set) as its data type. setNullNumericValuesToNaN reads these bits to decide which kind
     * of NaN to write.
     */
    private transient BitSet doubleValueObsTags;

    public CorrelationModelManager() {

    }

    public CorrelationModelManager(Object parentIn) {
        super(parentIn);
    }

    @Override
    public String toString() {
        return "Correlation Models";
    }

    /**
     * Rebuilds both the per-model index maps and the Float/Double bit sets from the given tag
     * order. Because the map rows follow the positions in getElements(), it has to be called again
     * whenever the model list or the input order changes.
     */
    public void setInputSignalOrder(ArrayList<ObservedTag> obsTagOrderIn) {

        ArrayList<CorrelationModel> corrModels = getElements();

        inSigObsTagMaps = new int[corrModels.size()][];

        floatingValueObsTags = new BitSet();
        doubleValueObsTags = new BitSet();

        // A tag is marked in at most one set. Tags of any other data type are in neither set, so
        // their null values remain null during validate.
        for (int k = 0; k < obsTagOrderIn.size(); k++) {
            if (Float.class.equals(obsTagOrderIn.get(k).getDataType())) {
                floatingValueObsTags.set(k);
            } else if (Double.class.equals(obsTagOrderIn.get(k).getDataType())) {
                doubleValueObsTags.set(k);
            }
        }

        for (int i = 0; i < corrModels.size(); i++) {

            CorrelationModel corrModel = corrModels.get(i);
            ArrayList<ObservedSignal> obsSigs = corrModel.getObsSignalManager().getElements();

            int[] maps = new int[obsSigs.size()];

            for (int j = 0; j < obsSigs.size(); j++) {
                maps[j] = -1;
                // Tags are matched by reference, not equals, so the model's signal must hold the
                // very ObservedTag instance found in the input order. The first match wins, and
                // with no match the entry stays -1. Example: input order [A, B, C] and model
                // signals [C, A] give maps {2, 0}.
                for (int k = 0; k < obsTagOrderIn.size(); k++) {
                    if (obsSigs.get(j).getTag() == obsTagOrderIn.get(k)) {
                        maps[j] = k;
                        break;
                    }
                }
            }

            inSigObsTagMaps[i] = maps;

            // The phase manager receives the model's own signal order, which is the order of the
            // values in the projected DataPoints built here.
            corrModel.getPhaseManager().setInputSignalOrder(obsSigs);
        }
    }

    // ******** CORRMODEL STARTS STATIC FILTERING OPERATIONS ********

    public void startStaticFiltering(ProcessStatus pStatus) throws Exception {
        for (CorrelationModel corrModel : getElements()) {
            corrModel.startStaticFiltering(pStatus);
        }
    }

    /**
     * For each model, copies that model's values out of the full observation into a new DataPoint
     * with the same time. The model filters it only if none of those values is null and the
     * project settings accept the projected values as valid.
     */
    public void filterStaticData(DataPoint obs, ProcessStatus pStatus) throws Exception {

        final Project model = UserToolkit.getParent(Project.class, this);

        DataPoint corrObs; // observation valid for a model
        boolean skipCorrModel = false;
        ArrayList<CorrelationModel> corrModels = getElements();

        for (int i = 0; i < corrModels.size(); i++) {

            skipCorrModel = false;

            CorrelationModel corrModel = corrModels.get(i);

            corrObs = new DataPoint(inSigObsTagMaps[i].length);
            corrObs.setTime(obs.getTime());

            for (int j = 0; j < inSigObsTagMaps[i].length; j++) {

                // A single missing value skips the whole model for this observation, and the
                // partly filled corrObs is discarded.
                if (obs.getVal(inSigObsTagMaps[i][j]) == null) {
                    skipCorrModel = true;
                    break;
                }

                corrObs.setVal(obs.getVal(inSigObsTagMaps[i][j]), j);
            }

            // Check for common invalid values for predefined cases

            if (!model.getProjectSettings().isValueValid(corrObs.getVals())) {
                skipCorrModel = true;
            }

            if (!skipCorrModel) {
                corrModel.filterStaticData(corrObs, pStatus);
            }
        }
    }

    public void stopStaticFiltering(ProcessStatus pStatus) throws Exception {
        ArrayList<CorrelationModel> corrModels = getElements();

        for (int i = 0; i < corrModels.size(); i++) {
            CorrelationModel corrModel = corrModels.get(i);

            corrModel.stopStaticFiltering(pStatus);
        }
    }

    // ******** CORRMODEL STOPS STATIC FILTERING OPERATIONS ********

    // ********CORRMODEL STARTS UPDATING GOOD DATA OPERATIONS********

    public void startUpdatingGoodData(ProcessStatus pStatus) throws Exception {
        for (CorrelationModel corrModel : getElements()) {
            corrModel.startUpdatingGoodData(pStatus);
        }
    }

    /**
     * Unlike filterStaticData, the validity check runs once on the whole observation before
     * projection. One invalid value in any input signal therefore drops the observation for every
     * model.
     */
    public void updateGoodData(DataPoint obs, ProcessStatus pStatus) throws Exception {

        final Project model = UserToolkit.getParent(Project.class, this);

        boolean skipCorrModel = false;

        if (!model.getProjectSettings().isValueValid(obs.getVals())) {
            return;
        }

        ArrayList<CorrelationModel> corrModels = getElements();

        for (int i = 0; i < corrModels.size(); i++) {

            skipCorrModel = false;

            CorrelationModel corrModel = corrModels.get(i);

            // We now see if this corrModel should be operated on by
            // the update good data algorithm. The formula used
            // tries to match the phase that the correlation model
            // is a child of because the observation comes from a
            // dataset that is a child of a phase. This phase is
            // tied to a correlation model.

            CalibrationObsDataSet trainObsDataSet = (CalibrationObsDataSet) corrModel.getCurrDataSet();
            // This cast requires every model's current data set to be a CalibrationObsDataSet
            // while good data is updated; validate tests the same condition with instanceof
            // instead.
            CorrelationModel allowedCorrModel = UserToolkit.getParent(CorrelationModel.class,
                    trainObsDataSet.getPhase());

            if (corrModel == allowedCorrModel) {

                DataPoint corrObs = new DataPoint(inSigObsTagMaps[i].length);
                corrObs.setTime(obs.getTime());

                for (int j = 0; j < inSigObsTagMaps[i].length; j++) {

                    if (obs.getVal(inSigObsTagMaps[i][j]) == null) {
                        skipCorrModel = true;
                        break;
                    }

                    if (!skipCorrModel) {
                        corrObs.setVal(obs.getVal(inSigObsTagMaps[i][j]), j);
                    }
                }

                if (!skipCorrModel) {
                    corrModel.updateGoodData(corrObs, pStatus);
                }
            }
        }
    }

    public void stopUpdatingGoodData(ProcessStatus pStatus) throws Exception {

        for (CorrelationModel corrModel : getElements()) {
            corrModel.stopUpdatingGoodData(pStatus);
        }
    }

    // ********CORRMODEL STOPS UPDATING GOOD DATA OPERATIONS*********

    public void reduce(ProcessStatus pStatus) throws Exception {
        for (CorrelationModel corrModel : getElements()) {
            corrModel.reduce(pStatus);
        }
    }

    // ***************CORRMODEL TRAINING OPERATIONS****************

    public void trainOnePassObs(ProcessStatus pStatus) throws Exception {
        for (CorrelationModel corrModel : getElements()) {
            corrModel.trainOnePassObs(pStatus);
        }
    }

    public void trainMultiPassObs(ProcessStatus pStatus) throws Exception {
        for (CorrelationModel corrModel : getElements()) {
            corrModel.trainMultiPassObs(pStatus);
        }
    }

    public void trainOnePassPredRes(ProcessStatus pStatus) throws Exception {
        for (CorrelationModel corrModel : getElements()) {
            corrModel.trainOnePassPredRes(pStatus);
        }
    }

    public void trainMultiPassPredRes(ProcessStatus pStatus) throws Exception {
        for (CorrelationModel corrModel : getElements()) {
            corrModel.trainMultiPassPredRes(pStatus);
        }
    }

    // ***************CORRMODEL VALIDATION OPERATIONS***************

    public double getMinQualityIndex(CalibrationDataStorage tds) {

        // Starts at NaN so the first model's value is taken as it is; later values replace it only
        // when strictly smaller. Since comparisons with NaN are false, a NaN from a later model is
        // ignored, while a NaN from the first model is replaced by the next value. Example: 0.8,
        // NaN, 0.6 gives 0.6; NaN, 0.7 gives 0.7; no models gives NaN.
        double minQualityIndex = Double.NaN;
        double weightedQualityIndex = 0.0;

        for (CorrelationModel corrModel : getElements()) {

            weightedQualityIndex = corrModel.getWeightedQualityIndex(tds);

            if (Double.isNaN(minQualityIndex)) {
                minQualityIndex = weightedQualityIndex;
            } else {
                if (weightedQualityIndex < minQualityIndex) {
                    minQualityIndex = weightedQualityIndex;
                }
            }
        }

        return minQualityIndex;
    }

    public void abortDynamicTraining() {
        for (CorrelationModel corrModel : getElements()) {
            corrModel.abortDynamicTraining();
        }
    }

    public boolean isCalibrated() {

        return true;
    }

    /**
     * Collects each model's non-empty reason under an "In model: name:" header line. The result is
     * the empty string when no model reports a reason.
     */
    public String getReasonNotCalibrated() {
        StringBuilder buff = new StringBuilder();
        String s;

        for (CorrelationModel corrModel : getElements()) {
            if (!"".equals((s = corrModel.getReasonNotCalibrated()))) {
                buff.append("In model: ").append(corrModel.getName()).append(":\n");
                buff.append(s).append('\n');
            }
        }

        return buff.toString();
    }

    /**
     * Each shorter validate overload fills in one more argument and calls the next. The defaults
     * in the end are: no status, display on, simulation off, statistical filter off, prediction
     * and detection on, dynamic filtering from dynFilterEnabledDefault, and callForPlot false.
     */
    public void validate(DataPoint obs) throws Exception {

        validate(obs, null);
    }

    public void validate(DataPoint obs, ProcessStatus pStatus) throws Exception {
        validate(obs, pStatus, true);
    }

    public void validate(DataPoint obs, ProcessStatus pStatus, boolean displayEnabled) throws Exception {
        validate(obs, pStatus, displayEnabled, false);
    }

    public void validate(DataPoint obs, ProcessStatus pStatus, boolean displayEnabled, boolean simulateEnabled)
            throws Exception {
        validate(obs, pStatus, displayEnabled, simulateEnabled, false);
    }

    public void validate(DataPoint obs, ProcessStatus pStatus, boolean displayEnabled, boolean simulateEnabled,
            boolean statFilterEnabled) throws Exception {
        validate(obs, pStatus, displayEnabled, simulateEnabled, statFilterEnabled, true, true, dynFilterEnabledDefault);
    }

    public void validate(DataPoint obs,
            ProcessStatus pStatus,
            boolean displayEnabled,
            boolean simulateEnabled,
            boolean statFilterEnabled,
            boolean predictEnabled,
            boolean detectEnabled,
            boolean dynFilterEnabled) throws Exception {

        validate(obs,
                pStatus,
                displayEnabled,
                simulateEnabled,
                statFilterEnabled,
                predictEnabled,
                detectEnabled,
                dynFilterEnabled,
                false);
    }

    /**
     * Writes NaN into the array from obs.getVals() before projecting, first for values the project
     * settings call invalid and then for nulls at Float or Double positions. After that only nulls
     * of other data types remain, and those skip the model. Example: a null at a Double position
     * becomes Double.NaN and the model still validates, while a null at a position of another type
     * skips it.
     */
    public void validate(DataPoint obs,
            ProcessStatus pStatus,
            boolean displayEnabled,
            boolean simulateEnabled,
            boolean statFilterEnabled,
            boolean predictEnabled,
            boolean detectEnabled,
            boolean dynFilterEnabled,
            boolean callForPlot) throws Exception {

        final Project model = UserToolkit.getParent(Project.class, this);

        model.getProjectSettings().setInvalidValuesToNaN(obs.getVals());
        // Uses the bit sets from setInputSignalOrder, so the obs values are taken to be in that
        // same input order.
        setNullNumericValuesToNaN(obs.getVals());

        ArrayList<CorrelationModel> corrModels = getElements();
        DataPoint corrObs; // observation valid for the purpose of this
        // correlation model
        boolean skipCorrModel = false;

        for (int i = 0; i < corrModels.size(); i++) {

            skipCorrModel = false;

            CorrelationModel corrModel = corrModels.get(i);

            // When calibration data is current, only the model owning its phase is validated
            if (corrModel.getCurrDataSet() instanceof CalibrationObsDataSet) {

                CalibrationObsDataSet trainObsDataSet = (CalibrationObsDataSet) corrModel.getCurrDataSet();
                CorrelationModel allowedCorrModel = UserToolkit.getParent(CorrelationModel.class,
                        trainObsDataSet.getPhase());

                if (corrModel != allowedCorrModel) {
                    continue;
                }
            }

            corrObs = new DataPoint(inSigObsTagMaps[i].length);
            corrObs.setTime(obs.getTime());

            for (int j = 0; j < inSigObsTagMaps[i].length; j++) {

                if (obs.getVal(inSigObsTagMaps[i][j]) == null) {
                    skipCorrModel = true;
                    break;
                }

                corrObs.setVal(obs.getVal(inSigObsTagMaps[i][j]), j);
            }

            if (!skipCorrModel) {
                corrModel.validate(corrObs,
                        pStatus,
                        displayEnabled,
                        simulateEnabled,
                        statFilterEnabled,
                        predictEnabled,
                        detectEnabled,
                        dynFilterEnabled,
                        callForPlot);
            }
        }
    }

    /**
     * Returns null when the model is not held by this manager. Unlike the other projections, it
     * neither skips on null values nor checks validity, so nulls are copied into the result.
     */
    public DataPoint getCorrModelObs(DataPoint obs, CorrelationModel corrModel) {

        int i = getElements().indexOf(corrModel);

        if (i == -1) {
            return null;
        }

        DataPoint corrObs = new DataPoint(inSigObsTagMaps[i].length);
        corrObs.setTime(obs.getTime());

        for (int j = 0; j < inSigObsTagMaps[i].length; j++) {
            corrObs.setVal(obs.getVal(inSigObsTagMaps[i][j]), j);
        }

        return corrObs;
    }

    public void monitoringStarted(boolean predictEnabled, boolean detectEnabled, boolean dynFilterEnabled, boolean calledForPlot)
            throws Exception {

        // Every model is started even if an earlier one throws. Each failure's detailed message
        // becomes one line, and all of them are raised together as a single FixableException at
        // the end.
        StringBuilder msgs = new StringBuilder();
        for (CorrelationModel corrModel : getElements()) {
            try {
                corrModel.monitoringStarted(predictEnabled, detectEnabled, dynFilterEnabled, calledForPlot);
            } catch (Throwable t) {
                msgs.append(UserToolkit.getDetailedErrorMessage(t)).append('\n');
            }
        }

        if (msgs.length() > 0) {
            throw new FixableException(msgs.toString(), this);
        }
    }

    public void monitoringStopped(boolean predictEnabled, boolean detectEnabled, boolean dynFilterEnabled, boolean callForPlot)
            throws Exception {

        // Uses the same collect-then-throw pattern as monitoringStarted, so one failing model does
        // not keep the remaining models from stopping.
        StringBuilder msgs = new StringBuilder();
        for (CorrelationModel corrModel : getElements()) {
            try {
                corrModel.monitoringStopped(predictEnabled, detectEnabled, dynFilterEnabled, callForPlot);
            } catch (Throwable t) {
                msgs.append(UserToolkit.getDetailedErrorMessage(t)).append('\n');
            }
        }

        if (msgs.length() > 0) {
            throw new FixableException(msgs.toString(), this);
        }

    }

    public void startUA() {
        for (CorrelationModel corrMod : getElements()) {
            corrMod.startUA();
        }
    }

    public void startStoreUATestData() {

        for (CorrelationModel corrMod : getElements()) {
            corrMod.startStoreUATestData();
        }

    }

    /**
     * Any exception from the projection or from a model's storeUATestData ends the loop and is
     * rethrown as a FixableException. Models after the failing one then receive nothing for this
     * observation.
     */
    public void storeUATestData(DataPoint obs) throws Exception {

        DataPoint corrObs = null;

        if (obs == null || obs.getTime() == null) {
            // nothing to store without data or a time stamp
            return;
        }

        try {

            for (int i = 0; i < getElements().size(); i++) {

                boolean skipCorrModel = false;
                CorrelationModel corrMod = getElements().get(i);

                corrObs = new DataPoint(inSigObsTagMaps[i].length);
                corrObs.setTime(obs.getTime());

                for (int j = 0; j < inSigObsTagMaps[i].length; j++) {

                    if (obs.getVal(inSigObsTagMaps[i][j]) == null) {
                        // corrObs is cleared so that a partial projection is never passed on; it
                        // is the skip flag that actually keeps the model from being called.
                        corrObs = null;
                        skipCorrModel = true;
                        break;
                    }

                    corrObs.setVal(obs.getVal(inSigObsTagMaps[i][j]), j);
                }

                if (!skipCorrModel) {
                    corrMod.storeUATestData(corrObs);
                }
            }

        } catch (Exception e) {
            throw new FixableException("Error storing test data." + UserToolkit.getDetailedErrorMessage(e), this);
        }

    }

    public void stopStoreUATestData() {

        for (CorrelationModel corrMod : getElements()) {
            corrMod.stopStoreUATestData();
        }

    }

    public void stopUA() {
        for (CorrelationModel corrMod : getElements()) {
            corrMod.stopUA();
        }
    }

    /**
     * Only null entries change, to Float.NaN or Double.NaN so that the boxed type matches the
     * tag's data type. Positions past the end of the bit sets read false and stay null.
     * setInputSignalOrder must have run, since the bit sets start out null.
     */
    private void setNullNumericValuesToNaN(Object[] vals) {

        for (int i = 0; i < vals.length; i++) {
            if (vals[i] == null) {
                if (floatingValueObsTags.get(i)) {
                    vals[i] = Float.NaN;
                }

                if (doubleValueObsTags.get(i)) {
                    vals[i] = Double.NaN;
                }
            }
        }
    }
}
