package com.solralia.model;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.plot.PlotParam;
import com.solralia.plot.PlotSpec;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.PlotInfo;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes result of a calibration to an HTML file.
 * 
 */
public class HTMLReporter implements PlotPanelWithStatusBar {

    private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());

    protected transient Project model;

    /**
     * Each table maps correlation model, then phase, then signal or detector name, to an image
     * path or its embedded form. The fields are transient, so they are left out of Java
     * serialization.
     */
    protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTrain;
    protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTest;
    protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableMonitor;

    /**
     * Generates plots and records their image links in the plot link table
     * 
     * @param dSet
     *            a dataset from the model
     * @param alarmPlots
     *            whether alarm plots are also generated
     * @return true if at least one plot was generated
     * @throws IOException
     */
    private boolean generatePlots(DataSet<?> dSet, boolean alarmPlots)
            throws IOException {
        // Set once any plot call reports success. Returned at the end and when reporting is
        // abandoned partway through.
        boolean plotted = false;
        boolean calibration = false;
        Object dSetType = (Object) dSet;

        if (log.isLoggable(Level.FINEST)) {
            log.finest(String.format(
                    "Generating plots for html report for data set %s",
                    (dSet != null ? dSet.getName() : "last calibration")));
        }

        HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable = null;
        // Only one table is filled per call. The first non-null one wins, in the order monitor,
        // test, train. With neither monitor nor test set, the run counts as a calibration and
        // traces are tagged with the label "Last Calibration" instead of the data set.
        if (plotLinkTableMonitor != null)
            plotLinkTable = plotLinkTableMonitor;
        else if (plotLinkTableTest != null)
            plotLinkTable = plotLinkTableTest;
        else {
            plotLinkTable = plotLinkTableTrain;
            calibration = true;
            dSetType = (Object) "Last Calibration";
        }

        // With plots excluded from the report, nothing is generated and no table is touched.
        if (!model.getProjectSettings().isIncludePlotInReport()) {
            return false;
        }
        
        // Obtain a list of faulted signals for every correlation model and
        // phase
        HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>> fSigs = new HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>>();
        // fSigs stays empty for a calibration. With the alarm-only setting on, every correlation
        // model is then skipped and no plots are produced.
        if (!calibration) {
            fSigs = this.getFaultedSignals();
        }

        // Create a list of phases with data
        HashMap<CorrelationModel, ArrayList<Phase>> corrModelPhasesWithData = new HashMap<CorrelationModel, ArrayList<Phase>>();
        boolean obsAvailable = true;
        if (!calibration) {
            for (CorrelationModel corrModel : this.model
                    .getCorrModelManager().getElements()) {
            	if (model.getProjectSettings().isIncludeOnlyAlarmPlotInReport()) {
                    if (fSigs.get(corrModel) == null) {
                        continue;
                    }
                }
                ArrayList<Phase> phasesWithData = new ArrayList<Phase>();
                for (Phase phase : corrModel.getPhaseManager()
                        .getEnabledPhases()) {

                    if (exitReporting()) {
                        return false;
                    }

                    // Phases without storage are left out. A failing point count counts as no
                    // data.
                    PhaseDataStorage pds = phase.newPhaseDataStorage(dSet);
                    if (pds == null) {
                        continue;
                    }
                    try {
                        obsAvailable = (pds.getNumDataPoints() > 0);
                    } catch (Exception ex) {
                        obsAvailable = false;
                    }
                    if (obsAvailable) {
                        phasesWithData.add(phase);
                    }
                }
                if (phasesWithData.size() > 0) {
                    corrModelPhasesWithData.put(corrModel, phasesWithData);
                }
            }
        } else {
            corrModelPhasesWithData.clear();
            for (CorrelationModel corrModel : this.model
                    .getCorrModelManager().getElements()) {
            	if (model.getProjectSettings().isIncludeOnlyAlarmPlotInReport()) {
                if (fSigs.get(corrModel) == null) {
                    continue;
                }
            }
                corrModelPhasesWithData.put(corrModel,
                        corrModel.getPhaseManager().getEnabledPhases());
            }
        }

        // Create observation plots for all observed signals in every phase of
        // every correlation model
        Map<Signal, PlotParam> sigParamsWithData = new LinkedHashMap<Signal, PlotParam>();
        ArrayList<PlotParam> prevPlotParams = new ArrayList<PlotParam>();
        ArrayList<Integer> prevPlotParamIndices = new ArrayList<Integer>();
        Map<Signal, Signal> predObsMap = new LinkedHashMap<Signal, Signal>();

        // With the alarm-only setting on, models without faulted signals are skipped. This also
        // guarantees fSigs.get(corrModel) is non-null for the per-signal checks below.
        for (CorrelationModel corrModel : this.model.getCorrModelManager()
                .getElements()) {
        	if (model.getProjectSettings().isIncludeOnlyAlarmPlotInReport()) {
                if (fSigs.get(corrModel) == null) {
                    continue;
                }
            }

            // Reporting can be abandoned between steps. The checks return what has been plotted so
            // far.
            if (exitReporting()) {
                return plotted;
            }

            for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {

                // Does this phase have data?
                obsAvailable = true;

                // The map is cleared for each phase so that parameters from one phase never reach
                // another. LinkedHashMap keeps signals in the manager's order, which fixes the
                // order in which plots are produced.
                sigParamsWithData.clear();

                // Get the data associated with this phase
                if (!calibration) {
                    // A phase with no storage is skipped. If counting data points fails, it is
                    // treated as having no data. For a calibration no storage is read, and
                    // obsAvailable stays true.
                    PhaseDataStorage pds = phase.newPhaseDataStorage(dSet);
                    if (pds == null)
                        continue;
                    try {
                        obsAvailable = (pds.getNumDataPoints() > 0);
                    } catch (Exception ex) {
                        obsAvailable = false;
                    }
                }

                // Collect all observed signal with valid data ranges
                for (ObservedSignal obsSig : corrModel.getObsSignalManager()
                        .getElements()) {
                	
                	// Check if constrained to plot faulted signals
                	if (model.getProjectSettings().isIncludeOnlyAlarmPlotInReport()) {
                        // indexOf relies on equals, so a signal is kept only when that same signal
                        // is listed as faulted for this phase.
                        if (fSigs.get(corrModel).get(phase) == null
                                || fSigs.get(corrModel).get(phase)
                                        .indexOf(obsSig) == -1) {
                            continue;
                        }
                    }

                	// Discard non-numerical data types
                	if(!UserToolkit.isNumber(obsSig.getTag().getDataType()))
                		continue;
                	
                    sigParamsWithData.put(obsSig, null);
                }

                if (exitReporting()) {
                    return false;
                }

                // Called with this phase's kept signals before any observation plot is built.
                this.setupAllSigsPlot(phase, corrModel, dSetType,
                        sigParamsWithData, sigParamsWithData.keySet());

                for (Signal sig : sigParamsWithData.keySet()) {
                    // Create the plot object
                    Plot plot = new Plot(this.model);
                    // Trace 0 uses parameter 0 as the time axis and parameter 1 as the signal,
                    // both from this correlation model and phase.
                    PlotInfo plotInfo = plot.getPlotInfo();
                    plotInfo.addTraces(1);
                    plotInfo.setTraceDataSet(dSetType, 0);
                    // Assign the parameters to be plotted, and the source data
                    // and domain
                    plotInfo.setTraceDataCorrModel(corrModel, 0, 0);
                    plotInfo.setTraceDataPhase(phase, 0, 0);
                    plotInfo.setTraceDataParam("Time", 0, 0);
                    plotInfo.setTraceDataCorrModel(corrModel, 0, 1);
                    plotInfo.setTraceDataPhase(phase, 0, 1);
                    plotInfo.setTraceDataParam(sig, 0, 1);
                    plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
                    // Automatic axis scaling
                    plotInfo.setParamAttribScaleAuto(true, 0, 0);
                    plotInfo.setParamAttribScaleAuto(true, 0, 1);
                    // Automatic label computation
                    plotInfo.setTraceAttribLabelAuto(true, 0);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);

                    plotInfo.setPlotAttribLabelAuto(true);
                    plot.autoLabelPlot();
                    // Both parameters of the single trace are marked as combined.
                    plotInfo.setParamAttribCombined(true, 0);
                    plotInfo.setParamAttribCombined(true, 1);

                    // The name follows the pattern ObsPlot_<signal>_<phase>.png. Signal and phase
                    // text go into the name unchanged.
                    String fileName = String.format("ObsPlot_%s_%s%s",
                            sig.getName(), phase.toString(),
                            ".png");
                    fileName = getImageFilePath(fileName);
                    // A null path means no image location is available. The signal is then skipped
                    // without plotting.
                    if (fileName == null) {
                        continue;
                    }

                    plot.setName(String
                            .format("Observation Plot for %s for %s phase",
                                    sig.toString(), phase.toString()));

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(plot.getName());
                    }

                    // These lists are shared by every plot in the call. They are cleared first so
                    // that only this plot's previous parameters and their indices are passed.
                    // Entry i of the index list belongs to entry i of the parameter list.
                    prevPlotParams.clear();
                    prevPlotParamIndices.clear();
                    prevPlotParams.add(sigParamsWithData.get(sig));
                    prevPlotParamIndices.add(new Integer(0));
                    try {
                        // Only a true result marks the call as having plotted and records a link.
                        if (plot(fileName, 1, plot, prevPlotParams,
                                prevPlotParamIndices)) {
                            plotted = true;
                            // If embedding returns null, the plain image path is recorded instead,
                            // so the report can still link the file.
                            String efileName = embedImageInHTML(fileName);
                            if (efileName != null) {
                                // Each result goes into the selected table under correlation
                                // model, phase and signal name. Both inner maps must already
                                // exist. A missing entry throws inside this try, so it is only
                                // logged: the image file stays written but gets no link. A later
                                // plot with the same signal name in the same phase replaces the
                                // earlier link.
                                plotLinkTable.get(corrModel).get(phase)
                                        .put(sig.getName(), efileName);
                            } else {
                                plotLinkTable.get(corrModel).get(phase)
                                        .put(sig.getName(), fileName);
                            }
                        }
                    } catch (Throwable t) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error embedding image in report");
                            log.fine(UserToolkit.getDetailedErrorMessage(t));
                            log.fine(UserToolkit.getDetailedErrorMessage(t,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }

                if (exitReporting()) {
                    return plotted;
                }

                // Create observation-prediction plots for all predicted signal
                // in every
                // phase of every correlation model
                predObsMap.clear();
                for (PredictedSignal predSig : phase.getPredModelManager()
                        .getPredSignalManager().getElements()) {
                	// Discard non-numerical data types and non-faulted signals
                	if (!UserToolkit.isNumber(predSig.getTag().getDataType()) 
                    		|| (model.getProjectSettings().isIncludeOnlyAlarmPlotInReport() 
                    	        		&& (fSigs.get(corrModel).get(phase) == null 
                    	        		|| fSigs.get(corrModel).get(phase).indexOf(predSig)==-1)))
                		continue;
                    predObsMap.put(predSig, null);

                    // Does this job contain an observed signal corresponding to
                    // this
                    // predicted signal?
                	if(obsAvailable)
	                    for (ObservedSignal obsSig : corrModel
	                            .getObsSignalManager().getElements()) {
	                        if (predSig.getTag().getName()
	                                .equals(obsSig.getTag().getName())) {
	                            predObsMap.put(predSig, obsSig);
	                            break;
	                        }
	                    }
                }

                this.setupAllSigsPlot(phase, corrModel, dSetType,
                        sigParamsWithData, predObsMap.keySet());

                for (Signal predSig : predObsMap.keySet()) {

                    if (exitReporting()) {
                        return plotted;
                    }

                    Plot plot = new Plot(this.model);
                    // This name is replaced below once it is known whether an observation is
                    // shown.
                    plot.setName(String.format("Prediction Plot for %s for %s",
                            predSig.toString(), phase.toString()));
                    PlotInfo plotInfo = plot.getPlotInfo();
                    // Trace 1 is the prediction, in red. Trace 0 is filled with the observation,
                    // in blue, only when one was matched. Otherwise trace 0 is removed further
                    // down.
                    plotInfo.addTraces(2);
                    plotInfo.setTraceAttribTraceColor(Color.RED, 1);
                    plotInfo.setTraceDataSet(dSetType, 1);
                    plotInfo.setTraceDataCorrModel(corrModel, 1, 0);
                    plotInfo.setTraceDataPhase(phase, 1, 0);
                    plotInfo.setTraceDataParam("Time", 1, 0);
                    plotInfo.setTraceDataCorrModel(corrModel, 1, 1);
                    plotInfo.setTraceDataPhase(phase, 1, 1);
                    plotInfo.setTraceDataParam(predSig, 1, 1);
                    plotInfo.setParamAttribScaleAuto(true, 1, 0);
                    plotInfo.setParamAttribScaleAuto(true, 1, 1);
                    plotInfo.setTraceAttribLabelAuto(true, 1);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 1);

                    Signal obsSig = predObsMap.get(predSig);
                    if (obsSig != null) {
                        plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
                        plotInfo.setTraceDataSet(dSetType, 0);
                        plotInfo.setTraceDataCorrModel(corrModel, 0, 0);
                        plotInfo.setTraceDataPhase(phase, 0, 0);
                        plotInfo.setTraceDataParam("Time", 0, 0);
                        plotInfo.setTraceDataCorrModel(corrModel, 0, 1);
                        plotInfo.setTraceDataPhase(phase, 0, 1);
                        plotInfo.setTraceDataParam(obsSig, 0, 1);
                        plotInfo.setParamAttribScaleAuto(true, 0, 0);
                        plotInfo.setParamAttribScaleAuto(true, 0, 1);
                        plotInfo.setTraceAttribLabelAuto(true, 0);
                        plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE,
                                0);
                    }

                    plotInfo.setPlotAttribLabelAuto(true);
                    plot.autoLabelPlot();
                    plotInfo.setParamAttribCombined(true, 0);
                    plotInfo.setParamAttribCombined(true, 1);

                    String fileName;
                    if (obsSig != null) {
                        fileName = String.format("ObsEstPlot_%s_%s%s",
                                predSig.getName(), phase.toString(),
                                ".png");
                        fileName = getImageFilePath(fileName);
                        if (fileName == null) {
                            continue;
                        }
                        plot.setName(String
                                .format("Observation/Prediction Plot for %s for %s phase",
                                        predSig.toString(), phase.toString()));
                    } else {
                        // No observation was matched, so the unused first trace is dropped and the
                        // file takes the PredPlot prefix.
                        plotInfo.removeTrace(0);
                        fileName = String.format("PredPlot_%s_%s%s",
                                predSig.getName(), phase.toString(),
                                ".png");
                        fileName = getImageFilePath(fileName);
                        if (fileName == null) {
                            continue;
                        }
                        plot.setName(String.format(
                                "Prediction Plot for %s for %s phase",
                                predSig.toString(), phase.toString()));
                    }
                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(plot.getName());
                    }

                    prevPlotParams.clear();
                    prevPlotParamIndices.clear();
                    // Parameter list positions follow the trace layout. With an observation, its
                    // parameter is at index 0 and the prediction's at index 1. Without one, the
                    // prediction alone is at index 0, matching the plot after its first trace was
                    // removed.
                    if (obsSig != null) {
                        prevPlotParams.add(sigParamsWithData.get(obsSig));
                        prevPlotParamIndices.add(new Integer(0));
                        prevPlotParams.add(sigParamsWithData.get(predSig));
                        prevPlotParamIndices.add(new Integer(1));
                    } else {
                        prevPlotParams.add(sigParamsWithData.get(predSig));
                        prevPlotParamIndices.add(new Integer(0));
                    }
                    try {
                        if (plot(fileName, 1, plot, prevPlotParams,
                                prevPlotParamIndices)) {
                            plotted = true;
                            String efileName = embedImageInHTML(fileName);
                            if (efileName != null) {
                                plotLinkTable.get(corrModel).get(phase)
                                        .put(predSig.getName(), efileName);
                            } else {
                                plotLinkTable.get(corrModel).get(phase)
                                        .put(predSig.getName(), fileName);
                            }
                        }
                    } catch (Throwable t) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error embedding image in report");
                            log.fine(UserToolkit.getDetailedErrorMessage(t));
                            log.fine(UserToolkit.getDetailedErrorMessage(t,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }

                if (exitReporting()) {
                    return plotted;
                }

                // Create residual plots for all output signals in the
                // prediction model of this phase
                predObsMap.clear(); // Reuse the map for the residual signals
                for (ResidualSignal resSig : phase.getPredModelManager()
                        .getResSignalManager().getElements()) {
                	// Discard non numerical data types and non-faulted signals
                	if (!UserToolkit.isNumber(resSig.getTag().getDataType())
                    		|| (model.getProjectSettings().isIncludeOnlyAlarmPlotInReport() 
                    			&& (fSigs.get(corrModel).get(phase) == null 
                    					|| fSigs.get(corrModel).get(phase).indexOf(resSig)==-1)))
                		continue;
                    predObsMap.put(resSig, null);
                }

                this.setupAllSigsPlot(phase, corrModel, dSetType,
                        sigParamsWithData, predObsMap.keySet());

                for (Signal resSig : predObsMap.keySet()) {

                    if (exitReporting()) {
                        return plotted;
                    }

                    // Create the plot object
                    Plot plot = new Plot(this.model);
                    plot.setName(String.format(
                            "Residual Plot for %s for %s phase",
                            resSig.toString(), phase.toString()));
                    PlotInfo plotInfo = plot.getPlotInfo();
                    // One trace: time against the residual signal.
                    plotInfo.addTraces(1);
                    plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
                    plotInfo.setTraceDataSet(dSetType, 0);
                    // Assign the parameters to be plotted, and the source data
                    // and domain
                    plotInfo.setTraceDataCorrModel(corrModel, 0, 0);
                    plotInfo.setTraceDataPhase(phase, 0, 0);
                    plotInfo.setTraceDataParam("Time", 0, 0);
                    plotInfo.setTraceDataCorrModel(corrModel, 0, 1);
                    plotInfo.setTraceDataPhase(phase, 0, 1);
                    plotInfo.setTraceDataParam(resSig, 0, 1);
                    // Automatic axis scaling
                    plotInfo.setParamAttribScaleAuto(true, 0, 0);
                    plotInfo.setParamAttribScaleAuto(true, 0, 1);
                    // Automatic label computation
                    plotInfo.setTraceAttribLabelAuto(true, 0);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);
                    plotInfo.setPlotAttribLabelAuto(true);
                    plot.autoLabelPlot();
                    plotInfo.setParamAttribCombined(true, 0);
                    plotInfo.setParamAttribCombined(true, 1);

                    String fileName = String.format("ResPlot_%s_%s%s",
                            resSig.getName(), phase.toString(),
                            ".png");
                    fileName = getImageFilePath(fileName);
                    if (fileName == null) {
                        continue;
                    }

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(plot.getName());
                    }

                    prevPlotParams.clear();
                    prevPlotParamIndices.clear();
                    prevPlotParams.add(sigParamsWithData.get(resSig));
                    prevPlotParamIndices.add(new Integer(0));
                    try {
                        if (plot(fileName, 1, plot, prevPlotParams,
                                prevPlotParamIndices)) {
                            plotted = true;
                            String efileName = embedImageInHTML(fileName);
                            if (efileName != null) {
                                plotLinkTable.get(corrModel).get(phase)
                                        .put(resSig.getName(), efileName);
                            } else {
                                plotLinkTable.get(corrModel).get(phase)
                                        .put(resSig.getName(), fileName);
                            }
                        }
                    } catch (Throwable t) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error embedding image in report");
                            log.fine(UserToolkit.getDetailedErrorMessage(t));
                            log.fine(UserToolkit.getDetailedErrorMessage(t,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }

                // Fault detector plots are made only on request. Without that request, processing
                // moves on to the next phase here.
                if (!alarmPlots)
                    continue;

                if (exitReporting()) {
                    return plotted;
                }

                // For every fault detector create fault detector input/fault
                // plot
                for (FaultDetector fd : phase.getFaultDetManager()
                        .getEnabledFaultDets()) {

                    if (exitReporting()) {
                        return plotted;
                    }

                    // The alarm plot's file path is read from the link table under the fault
                    // detector's name, and nothing in this method stores that entry. If no path is
                    // stored beforehand, the detector is skipped. The image is written to that
                    // path and is not embedded or recorded again.
                    String fileName = plotLinkTable.get(corrModel).get(phase)
                            .get(fd.getName());
                    if (fileName == null)
                        continue;

                    // Create the plot object
                    Plot plot = new Plot(this.model);
                    plot.setName(String.format(
                            "Alarm Plot for %s for %s phase", fd.toString(),
                            phase.toString()));
                    PlotInfo plotInfo = plot.getPlotInfo();
                    // Trace 0 is the detector's input signal in blue. Trace 1 is the detector
                    // output in red.
                    plotInfo.addTraces(2);
                    plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
                    plotInfo.setTraceDataSet(dSet, 0);
                    // Assign the parameters to be plotted, and the source data
                    // and domain
                    plotInfo.setTraceDataCorrModel(corrModel, 0, 0);
                    plotInfo.setTraceDataPhase(phase, 0, 0);
                    plotInfo.setTraceDataParam("Time", 0, 0);
                    plotInfo.setTraceDataCorrModel(corrModel, 0, 1);
                    plotInfo.setTraceDataPhase(phase, 0, 1);
                    plotInfo.setTraceDataParam(fd.getInputSignal(), 0, 1);
                    // Automatic axis scaling
                    plotInfo.setParamAttribScaleAuto(true, 0, 0);
                    plotInfo.setParamAttribScaleAuto(true, 0, 1);
                    // Automatic label computation
                    plotInfo.setTraceAttribLabelAuto(true, 0);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);

                    plotInfo.setTraceAttribTraceColor(Color.RED, 1);
                    plotInfo.setTraceDataSet(dSet, 1);
                    plotInfo.setTraceDataCorrModel(corrModel, 1, 0);
                    plotInfo.setTraceDataPhase(phase, 1, 0);
                    plotInfo.setTraceDataParam("Time", 1, 0);
                    plotInfo.setTraceDataCorrModel(corrModel, 1, 1);
                    plotInfo.setTraceDataPhase(phase, 1, 1);
                    plotInfo.setTraceDataParam(fd, 1, 1);
                    plotInfo.setParamAttribScaleAuto(true, 1, 0);
                    plotInfo.setParamAttribScaleAuto(true, 1, 1);
                    plotInfo.setTraceAttribLabelAuto(true, 1);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 1);

                    plotInfo.setPlotAttribLabelAuto(true);
                    plot.autoLabelPlot();
                    plotInfo.setParamAttribCombined(true, 0);
                    // Unlike the other plots, parameter 1 is not combined here.
                    plotInfo.setParamAttribCombined(false, 1);

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(plot.getName());
                    }

                    prevPlotParams.clear();
                    prevPlotParamIndices.clear();
                    // Only the input signal's previous parameter is passed, at index 0.
                    prevPlotParams.add(sigParamsWithData.get(fd.getInputSignal()));
                    prevPlotParamIndices.add(new Integer(0));
                    try {
                        if (plot(fileName, 1, plot, prevPlotParams,
                                prevPlotParamIndices)) {
                            plotted = true;
                        }
                    } catch (Throwable t) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating plot in reporing module");
                            log.fine(UserToolkit.getDetailedErrorMessage(t));
                            log.fine(UserToolkit.getDetailedErrorMessage(t,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }

            } // end phase

        } // end corr model

        return plotted;

    }

}
