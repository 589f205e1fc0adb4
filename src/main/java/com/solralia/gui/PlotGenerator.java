/*
 * Turns a plot's trace selections into plot parameters and draws them on a plot panel. getPlotData
 * fills two parallel lists, plotParams and plotParamIndices, where entry j is the parameter for
 * trace plotParamIndices.get(j). It reuses parameters from an earlier run when data has not
 * changed, and otherwise fetches points through plot.getData, grouped by shared X where possible
 * and per trace otherwise. plotInfoChanged reads the lists getPlotData filled, wraps the non-null
 * parameters in a PlotSpec, draws it, and stores the lists as the previous ones exposed by
 * getPrevPlotParams. Progress goes to an optional status-bar parent, whose isPlotRunning state is
 * polled for cancellation.
 */
package com.solralia.gui;

import com.solralia.core.FaultDetector;
import com.solralia.core.FixableException;
import com.solralia.core.ObservedSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.model.Plot;
import com.solralia.plot.PlotPanel;
import com.solralia.plot.PlotParam;
import com.solralia.plot.PlotParamGroup;
import com.solralia.plot.PlotParamGrouper;
import com.solralia.plot.PlotSpec;
import com.solralia.plot.XYTraceData;
import com.solralia.project.model.Project;
import com.solralia.project.utils.PlotInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A generator holds per-run state: getPlotData resets the current lists and sampling counters at
 * its start, while the previous lists persist until plotInfoChanged replaces them.
 */
public class PlotGenerator {
    /**
     * Only its calibration state is read, to decide whether parameters other than observations and
     * Time may be plotted.
     */
    private Project model;
    
    /**
     * Supplies the PlotInfo holding trace selections and attributes, fetches trace data, and
     * reports whether the last fetch was cut to a maximum point count.
     */
    private Plot plot;
    
    private static final Logger log = Logger.getLogger("Plotting");

    /**
     * Optional; when null there is no status text, no cancellation and no dialog, and it is passed
     * to plot.getData and dialogs only when it is also a Swing Component.
     */
    private PlotPanelWithStatusBar dialogParent = null;
    
    /**
     * Parallel to plotParamIndices; entries may be null when a null previous parameter is carried
     * over.
     */
    private ArrayList<PlotParam> plotParams = new ArrayList<PlotParam>();
    private ArrayList<Integer> plotParamIndices = new ArrayList<Integer>();
    /**
     * Results of an earlier run in the same parallel layout, consulted only to reuse parameters;
     * dataChanged true turns off reuse for grouped traces and for the traces being refreshed.
     */
    private ArrayList<PlotParam> prevPlotParams = null;
    private ArrayList<Integer> prevPlotParamIndices = null;
    /**
     * Trace to refresh; -1 refreshes every ungrouped trace, while any other value limits fetching
     * of ungrouped traces to that one and keeps it out of its group's reuse matching.
     */
    private int currTraceIndx = -1;
    /**
     * When false, earlier parameters are reused instead of fetched, and plotInfoChanged restyles
     * the existing spec rather than drawing an empty plot if nothing is available.
     */
    private boolean dataChanged = false;
    /**
     * Handed to plotPanel.reset before drawing.
     */
    private boolean minMaxChanged = false;
    private boolean maxNumPlotPointsProcessed = false;
    /**
     * Negated into the initial runSelection flag threaded through the plot.getData calls.
     */
    private boolean promptRun = false;
    /**
     * Largest point count among traces fetched while the plot reported sampling; shown in the
     * sampling message.
     */
    private int maxNumPlotData = 0;
    /**
     * Point count of the trace last passed to initPlotParam, after X and Y are truncated to equal
     * length.
     */
    private int numPlotData = 0;
    
    public PlotGenerator(int currTraceIndxIn, boolean dataChangedIn,
            boolean minMaxChangedIn, Plot plotIn, Project modelIn,
            ArrayList<PlotParam> prevPlotParamsIn,
            ArrayList<Integer> prevPlotParamIndicesIn,
            PlotPanelWithStatusBar dialogParentIn)    
    {
        // Delegates with promptRun true, so the first plot.getData call receives runSelection
        // false.
        this(currTraceIndxIn, dataChangedIn, minMaxChangedIn, plotIn, 
            modelIn, prevPlotParamsIn, prevPlotParamIndicesIn, dialogParentIn,
            true);
    }
    
    /**
     * Stores the inputs only; no data is fetched until getPlotData runs.
     */
    public PlotGenerator(int currTraceIndxIn, boolean dataChangedIn,
            boolean minMaxChangedIn, Plot plotIn, Project modelIn,
            ArrayList<PlotParam> prevPlotParamsIn,
            ArrayList<Integer> prevPlotParamIndicesIn,
            PlotPanelWithStatusBar dialogParentIn, 
            boolean promptRunIn) 
    {
        currTraceIndx = currTraceIndxIn;
        dataChanged = dataChangedIn;
        minMaxChanged = minMaxChangedIn;
        plot = plotIn;
        model = modelIn;
        prevPlotParams = prevPlotParamsIn;
        prevPlotParamIndices = prevPlotParamIndicesIn;
        dialogParent = dialogParentIn;
        promptRun = promptRunIn;
    }
    
    /**
     * Rebuilds plotParams and plotParamIndices in three passes: grouped traces, ungrouped traces,
     * then fault detector traces whose time data is extended from their input signal traces. A
     * cancel returns early with the lists partly filled.
     */
    public void getPlotData() throws Exception 
    {
        //Get the plot data for each Trace
        maxNumPlotPointsProcessed = false;
        // Counters and lists restart so a second call on the same generator does not mix in
        // results from the first.
        maxNumPlotData = 0;
        numPlotData = 0;
        plotParams = new ArrayList<PlotParam>();
        plotParamIndices = new ArrayList<Integer>();
        PlotInfo plotInfo = plot.getPlotInfo();
        
        try{
            //check to ensure that a model has been calibrated so that
            //predictions and residuals can be displayed            
            if(!model.isCalibrated()){
                // On an uncalibrated model, scans every defined trace and parameter slot whose
                // correlation model, phase and parameter are all selected, and refuses the plot if
                // any such parameter is neither an ObservedSignal nor Time.
                for(int i=0 ; i<plotInfo.getMaxNumTraces() ; i++){
                    if (!(plotInfo.getTraceDataSet(i).equals("UNDEF"))) {
                        for (int pIndx = 0; pIndx < plotInfo.getMaxNumParams(); pIndx++) {
                            if (!(plotInfo.getTraceDataCorrModel(i,pIndx).equals("UNDEF"))
                                && !(plotInfo.getTraceDataPhase(i,pIndx).equals("UNDEF"))
                                && !(plotInfo.getTraceDataParam(i,pIndx).equals("UNDEF")))
                            {
                                ArrayList<String> fixes = new ArrayList<String>();
                                fixes.add("Please calibrate the model so that plots " +
                                      "of predictions, residuals, " +
                                    "and any fault detector results corresponding " +
                                    "to the predictions and residuals can be"+
                                    " generated.");
                                  fixes.add("However plots of observations can be " +
                                    "generated on an uncalibrated model");
                                  fixes.trimToSize();                                
                                if (!(plotInfo.getTraceDataParam(i,pIndx) instanceof ObservedSignal)
                                    && !(plotInfo.getTraceDataParam(i,pIndx).equals("Time"))) 
                                {
                                    throw new FixableException("Plot requires " +
                                            "that the model is calibrated",
                                            this,
                                            fixes);
                                }
                            }
                        }
                    }
                }
            }            
            // group parameters to be plotted with the same independent
            // variable (X)
            PlotParamGrouper grouper = PlotParamGrouper.groupTraces(plotInfo);

            // Each plot.getData call returns the value passed to the next one, across groups and
            // ungrouped traces alike.
            boolean runSelection = !promptRun;
            ArrayList<XYTraceData> traceDataList = new ArrayList<XYTraceData>();
            // traceDataList is cleared per group and refilled with empty XYTraceData objects for
            // plot.getData to fill.
            for (PlotParamGroup<?> group : grouper.getTraceGroups()) {
                // Cancellation is checked before each group and each ungrouped trace, returning
                // with whatever has been collected so far.
                if (isCanceled())
                    return;
                traceDataList.clear();
                // for each group, first extract plot data that can be
                // derived from previous plot params
                if (group.containsTrace(currTraceIndx)) {
                    // Removing the current trace first means the reuse loop below cannot match it
                    // and carry over a stale parameter for it.
                    group.removeTrace(currTraceIndx);
                }
                // Reuse path: for each earlier trace in this group, its previous parameter
                // (possibly null) is appended with its index and the trace is removed from the
                // group before the group's data is fetched; non-null ones get their attributes
                // refreshed from plotInfo.
                if (!(prevPlotParams == null || prevPlotParams.isEmpty())
                        && !dataChanged) {
                    for (int j = 0; j < prevPlotParamIndices.size(); j++) {
                        int traceIndx = prevPlotParamIndices.get(j).intValue();
                        if (group.containsTrace(traceIndx)) {
                            PlotParam plotParam;
                            plotParams.add((plotParam = prevPlotParams.get(j)));
                            plotParamIndices.add(new Integer(traceIndx));
                            group.removeTrace(traceIndx);
                            if(plotParam != null){
                                updatePlotParamAttributes(traceIndx, plotParam, plotInfo);
                            }
                        }
                    }
                }       
                
                // now extract plot data with groups
                for (int i=0; i < group.getNumSignals(); i++) {
                    traceDataList.add(new XYTraceData());
                }
                if (!traceDataList.isEmpty()) {
                    if(dialogParent != null) {
                        dialogParent.setStatusBarText("Getting plot data for traces...");
                    }
                    // The group fetch fills traceDataList, and getMappedTraceData pairs the filled
                    // data with trace indices so initPlotParam can build each trace's parameter.
                    runSelection = plot.getData(traceDataList, group,
                            dialogParent instanceof Component? (Component) dialogParent : null, 
                            runSelection);
                    Map<Integer, ? extends XYTraceData> traceDataMap =
                        group.getMappedTraceData(traceDataList, plotInfo);
                    for(Integer traceIndx: traceDataMap.keySet()){
                        initPlotParam(traceIndx.intValue(), plotInfo,
                                traceDataMap.get(traceIndx));
                        // The sampling flag is read after each trace's initPlotParam, so
                        // numPlotData is that trace's truncated count; for example counts of 500
                        // then 300 leave maxNumPlotData at 500.
                        if(plot.isMaxNumPlotPointsProcessed()){
                            maxNumPlotPointsProcessed = true;
                            maxNumPlotData = Math.max(numPlotData, maxNumPlotData);
                        }
                    }
                }
            }
            // Ungrouped traces: when currTraceIndx is -1 or matches, the trace is refreshed; other
            // traces only carry over their previous parameter.
            for (int i : grouper.getUngroupedTraces()) {
                if (isCanceled())
                    return;
                // if no groups compatible then handle each trace separately
                if(i == currTraceIndx || currTraceIndx == -1){
                    // reuse the previous plot params when the data is unchanged
                    if(!dataChanged && prevPlotParams != null){
                        PlotParam plotParam = null;
                        int indx = prevPlotParamIndices.indexOf(i);
                        if (indx >= 0) {
                            plotParam = prevPlotParams.get(indx);
                            plotParams.add(plotParam);
                            plotParamIndices.add(new Integer(i));
                        }
                        if (plotParam != null) {
                            updatePlotParamAttributes(i, plotParam, plotInfo);
                            continue;
                        }
                    }
                    if(dialogParent != null){
                        dialogParent.setStatusBarText("Getting plot data for trace " + i + "...");
                    }
                    // make sure there is a valid data, correlation model, phase, and parameter
                    // selected before attempting to get plotting data
                    if(plotInfo.getTraceDataSet(i).equals("UNDEF") ||
                            plotInfo.getTraceDataCorrModel(i, Plot.INDEP).equals("UNDEF") ||
                            plotInfo.getTraceDataCorrModel(i, Plot.DEP).equals("UNDEF") ||
                            plotInfo.getTraceDataPhase(i, Plot.INDEP).equals("UNDEF") ||
                            plotInfo.getTraceDataPhase(i, Plot.DEP).equals("UNDEF") ||
                            plotInfo.getTraceDataParam(i, Plot.INDEP).equals("UNDEF") ||
                            plotInfo.getTraceDataParam(i, Plot.DEP).equals("UNDEF")) {
                        // A trace with its data set, or the correlation model, phase or parameter
                        // of either axis, left UNDEF is skipped, adds no entry, and so ends up in
                        // the missing-data message.
                        continue;
                    }
                    if(isCanceled()) return;
                    XYTraceData traceData = new XYTraceData();
                    // Fetches one trace into traceData; initPlotParam then adds a parameter only
                    // if both axes got points.
                    runSelection = plot.getData(i, traceData, 
                            dialogParent instanceof Component? (Component) dialogParent : null,
                            runSelection);
                    initPlotParam(i, plotInfo, traceData);
                    if(plot.isMaxNumPlotPointsProcessed()){
                        maxNumPlotPointsProcessed = true;
                        maxNumPlotData = Math.max(numPlotData, maxNumPlotData);
                    }
                }else{
                    // Traces other than the refreshed one keep their earlier parameter regardless
                    // of dataChanged; traces without one add nothing.
                    if(prevPlotParams != null){
                        int indx = prevPlotParamIndices.indexOf(i);
                        if (indx >= 0) {
                            plotParams.add(prevPlotParams.get(indx));
                            plotParamIndices.add(new Integer(i));
                        }
                    }
                }
            }
            // check each trace for fault detector results plotted against time
            for (int i=0; i < plotInfo.getTraceSpecs().size(); i++) {
                PlotParam fdParam = getParamForTrace(i, plotParams);
                if (fdParam == null) continue;
                if (plotInfo.getTraceDataParam(i, Plot.DEP) instanceof FaultDetector
                        && plotInfo.getTraceDataParam(i, Plot.INDEP).equals("Time")) {
                    updateFDTrace((FaultDetector) plotInfo.getTraceDataParam(i, Plot.DEP),
                            fdParam, false, plotInfo, plotParams);                       
                } else if (plotInfo.getTraceDataParam(i, Plot.INDEP) instanceof FaultDetector
                        && plotInfo.getTraceDataParam(i, Plot.DEP).equals("Time")) {
                    updateFDTrace((FaultDetector) plotInfo.getTraceDataParam(i, Plot.INDEP),
                            fdParam, true, plotInfo, plotParams);
                }                            
            }
            // inform the user of any traces for which data is not available
            StringBuilder sb = new StringBuilder();
            // Lists every trace index with no entry in plotParamIndices, giving for example "Trace
            // 1, Trace 3"; a trace carried over with a null parameter still counts as present.
            for (int i=0 ; i < plotInfo.getMaxNumTraces(); i++)
                if (plotParamIndices.indexOf(i) < 0) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append("Trace ").append(i);
                }
            // The message is posted to the event thread with invokeLater and shown only when the
            // parent is a Component.
            if(sb.length() > 0 && dialogParent != null && dialogParent instanceof Component){
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(null, String.format(
                                "Data not available for %s", sb.toString()));
                    }
                });
            }
        }catch(Throwable th){
            // Every Throwable, including the calibration FixableException, leaves as an Exception
            // with the original as its cause.
            throw new Exception("Error Getting Plot Data", th);
        }
    }
                    
    /**
     * Extends the fault detector trace's Time-axis data with the Time-axis maximum of each trace
     * that plots the detector's input signal against Time, matching the input by reference.
     * Example: with the detector on Y against Time on X, an input trace with Time on X whose axis
     * max is 100 appends 100 to the detector's X data; with the detector on X, the value goes to
     * Y.
     */
    private void updateFDTrace(FaultDetector fd, PlotParam fdParam,
            boolean isXFD, PlotInfo plotInfo, List<PlotParam> plotParams) {
        // find the traces plotting the fault detector's input signal
        // against time
        for (int i=0; i < plotInfo.getTraceSpecs().size(); i++) {
            PlotParam inParam = getParamForTrace(i, plotParams);
            if (inParam == null) continue;
            // getXAMax is the input trace's Time-axis max here because Time is its X parameter;
            // the next branch uses getYAMax because Time is on Y there.
            if (plotInfo.getTraceDataParam(i, Plot.DEP) == fd.getInputSignal() 
                    && plotInfo.getTraceDataParam(i, Plot.INDEP).equals("Time")) {
                if (isXFD) {
                    fdParam.appendYData(inParam.getXAMax());
                } else {
                    fdParam.appendXData(inParam.getXAMax());
                }
            } else if (plotInfo.getTraceDataParam(i, Plot.INDEP) == fd.getInputSignal() 
                    &&  plotInfo.getTraceDataParam(i, Plot.DEP).equals("Time")) {
                if (isXFD) {
                    fdParam.appendYData(inParam.getYAMax());
                } else {
                    fdParam.appendXData(inParam.getYAMax());
                }
            }
        }
    }

    /**
     * Looks the trace up in the plotParamIndices field, so params must be the list parallel to it;
     * returns null for a trace with no entry or one whose stored parameter is null.
     */
    private PlotParam getParamForTrace(int traceIndx, List<PlotParam> params) {
        int indx = plotParamIndices.indexOf(traceIndx);
        return indx >= 0 ? params.get(indx) : null;
    }
    
    /**
     * Builds a PlotSpec from plotInfo's current attributes and the non-null parameters, installs
     * it on plotPanel, resets and draws, into g when given and otherwise via draw(). Failures are
     * logged and, when the parent is showing, reported in an error dialog instead of being thrown.
     */
    public void plotInfoChanged(PlotPanel plotPanel, Graphics g) {
        try{
            PlotInfo plotInfo = plot.getPlotInfo();
            if(dialogParent != null){
                dialogParent.setStatusBarText("Starting to plot...");
            }
            // eliminate all null entries from the list of plot parameters
            ArrayList<PlotParam> nonNullList = new ArrayList<PlotParam>(plotParams);
            UserToolkit.removeNulls(nonNullList);
            if(nonNullList.size() > 0){                    
                // The three fixed colors and the two true flags are constants; every other setting
                // comes from plotInfo.
                PlotSpec plotSpec = new PlotSpec(plotInfo.isPlotAttribSymbolUsed(),
                        plotInfo.isPlotAttribLegendShowed(),
                        true,
                        true, 
                        plotInfo.isParamAttribCombined(Plot.INDEP),
                        plotInfo.isParamAttribCombined(Plot.DEP),
                        Color.white,
                        Color.black,
                        Color.lightGray,
                        plotInfo.getPlotLabelColor(),
                        plotInfo.getParamAttribNumGrids(Plot.INDEP),
                        plotInfo.getParamAttribNumGrids(Plot.DEP),
                        plotInfo.getPlotFont().getSize(),
                        plotInfo.getPlotFont().getStyle(), 
                        plotInfo.getPlotFont().getFamily(),
                        plotInfo.getPlotAttribPlotLabel(),
                        plotInfo.getPlotAttribXLabel(Plot.INDEP),
                        plotInfo.getPlotAttribXLabel(Plot.DEP),
                        nonNullList);
                // The full lists, nulls included, become the previous ones so their indices stay
                // parallel for reuse by a later getPlotData.
                prevPlotParams = plotParams;
                prevPlotParamIndices = plotParamIndices;
                plotPanel.set(plotSpec);
            }else{
                // Nothing to show and data unchanged: the spec already on the panel is restyled in
                // place from plotInfo, keeping its traces.
                if(!dataChanged){
                    PlotSpec plotSpec = plotPanel.getPlotSpec();
                    plotSpec.setFontFamily((plotInfo.getPlotFont().getFamily()));
                    plotSpec.setFontSize((plotInfo.getPlotFont().getSize()));
                    plotSpec.setFontStyle((plotInfo.getPlotFont().getStyle()));
                    plotSpec.setLabelColor(plotInfo.getPlotLabelColor());
                    plotSpec.setSymbolUsed((plotInfo.isPlotAttribSymbolUsed()));
                    plotSpec.setLegendShowed((plotInfo.isPlotAttribLegendShowed()));
                    plotSpec.setXAxisCombined(plotInfo.isParamAttribCombined(Plot.INDEP));
                    plotSpec.setYAxisCombined(plotInfo.isParamAttribCombined(Plot.DEP));
                    plotSpec.setPlotLabel((plotInfo.getPlotAttribPlotLabel()));
                    plotSpec.setXLabel((plotInfo.getPlotAttribXLabel(Plot.INDEP)));
                    plotSpec.setYLabel((plotInfo.getPlotAttribXLabel(Plot.DEP)));
                    plotSpec.setNumXGrids((plotInfo.getParamAttribNumGrids(Plot.INDEP)));
                    plotSpec.setNumYGrids((plotInfo.getParamAttribNumGrids(Plot.DEP)));                        
                }else{
                    // Nothing to show after a data change: a single empty trace labelled UNDEF
                    // stands in, with the sampling flag cleared so no sampling message follows.
                    maxNumPlotPointsProcessed = false;
                    maxNumPlotData = 2;
                    // No data selected for plotting- so plot a dummy plot
                    nonNullList.clear();
                    XYTraceData traceData = new XYTraceData(); 
                    PlotParam plotParam = new PlotParam("UNDEF",
                                                        PlotSpec.Style.LINE,
                                                        Color.BLUE,
                                                        traceData);
                    nonNullList.add(plotParam);                                
                    // -1 marks the placeholder trace in plotParamIndices.
                    plotParamIndices.add(new Integer(-1));  
                    PlotSpec plotSpec = new PlotSpec(plotInfo.isPlotAttribSymbolUsed(),
                                                     plotInfo.isPlotAttribLegendShowed(),
                                                     true,
                                                     true,
                                                     plotInfo.isParamAttribCombined(Plot.INDEP),
                                                     plotInfo.isParamAttribCombined(Plot.DEP),
                                                     Color.white,
                                                     Color.black,
                                                     Color.lightGray,
                                                     plotInfo.getPlotLabelColor(),
                                                     plotInfo.getParamAttribNumGrids(Plot.INDEP),
                                                     plotInfo.getParamAttribNumGrids(Plot.DEP),
                                                     plotInfo.getPlotFont().getSize(),
                                                     plotInfo.getPlotFont().getStyle(), 
                                                     plotInfo.getPlotFont().getFamily(),
                                                     plotInfo.getPlotAttribPlotLabel(),
                                                     plotInfo.getPlotAttribXLabel(Plot.INDEP),
                                                     plotInfo.getPlotAttribXLabel(Plot.DEP),
                                                     nonNullList);
                    // Previous lists are cleared so the next run cannot reuse the placeholder.
                    prevPlotParams = null;
                    prevPlotParamIndices = null;
                    plotPanel.set(plotSpec);   
                }
            }
            plotPanel.reset(minMaxChanged);
            if(g == null){
                plotPanel.draw();
            }else{
                plotPanel.draw(g);
            }
            if(dialogParent != null){
                dialogParent.setStatusBarText("Ready.");
            }
            // The message reports maxNumPlotData, the largest count among the sampled traces.
            if(maxNumPlotPointsProcessed && dialogParent != null){
                JOptionPane.showMessageDialog(dialogParent instanceof Component ? (Component)dialogParent : null,
                        "Only "+maxNumPlotData+" points are processed for plotting.",
                        "Plot Data Sampled",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }catch(Throwable t){
            // The warning level records the summary; the full stack trace is logged only at FINE.
            if(log.isLoggable(Level.WARNING)){
                log.warning("Cannot create plot");
                log.warning(UserToolkit.getDetailedErrorMessage(t));
            }
            if(log.isLoggable(Level.FINE)){
                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
            // The error dialog appears only for a parent that is a Component currently showing.
            if(dialogParent != null && dialogParent instanceof Component && 
                    ((Component)dialogParent).isShowing()){
                ErrorDialog.showErrorDialog(((Component)dialogParent),
                        "Cannot Create Plot", t);
            }
        }
    }
    
    /**
     * Without a parent a run is never canceled; with one, the run counts as canceled as soon as
     * isPlotRunning reports false.
     */
    public boolean isCanceled() {
        return dialogParent != null ? !dialogParent.isPlotRunning() : false;
    }
    
    /**
     * Returns the field itself; plotInfoChanged sets it to the current list on a normal draw and
     * to null after drawing the placeholder.
     */
    public ArrayList<PlotParam> getPrevPlotParams(){
        return prevPlotParams;
    }
    
    public ArrayList<Integer> getPrevPlotParamIndices(){
        return prevPlotParamIndices;
    }
    
    /**
     * The field itself, parallel to getPlotParamIndices and rebuilt by each getPlotData call.
     */
    public ArrayList<PlotParam> getPlotParams(){
        return plotParams;
    }

    public ArrayList<Integer> getPlotParamIndices(){
        return plotParamIndices;
    }
    
    /**
     * Refreshes a reused parameter's legend, style, color and axis scaling from plotInfo; decimal
     * digits and divider or auxiliary lines stay as they were. For each axis with manual scaling,
     * plotInfo's min and max become the axis limits; with auto scaling, the parameter's data range
     * is written back into plotInfo.
     */
    private void updatePlotParamAttributes(int traceIndex, 
            PlotParam plotParam, PlotInfo plotInfo){
        plotParam.setLegendLabel((plotInfo.getTraceAttribLegendLabel(traceIndex)));
        plotParam.setLineStyle((plotInfo.getTraceAttribTraceStyle(traceIndex)));
        plotParam.setLineColor((plotInfo.getTraceAttribTraceColor(traceIndex)));
        // update the x axis properties
        plotParam.setXAxisAuto(true);
        // Auto is set just above and turned off only when manual limits are applied.
        if(!plotInfo.isParamAttribScaleAuto(traceIndex, Plot.INDEP)){
            plotParam.setXAMin((plotInfo.getParamAttribMin(traceIndex, Plot.INDEP)));
            plotParam.setXAMax((plotInfo.getParamAttribMax(traceIndex, Plot.INDEP)));
            plotParam.setXAxisAuto(false);
        }else{                              
            plotInfo.setParamAttribMin(plotParam.getXVMin(), traceIndex, Plot.INDEP);
            plotInfo.setParamAttribMax(plotParam.getXVMax(), traceIndex, Plot.INDEP);
        }
        // update the y axis properties
        plotParam.setYAxisAuto(true);
        if(!plotInfo.isParamAttribScaleAuto(traceIndex, Plot.DEP)){
            plotParam.setYAMin((plotInfo.getParamAttribMin(traceIndex, Plot.DEP)));
            plotParam.setYAMax((plotInfo.getParamAttribMax(traceIndex, Plot.DEP)));
            plotParam.setYAxisAuto(false);
        }else{
            plotInfo.setParamAttribMin(plotParam.getYVMin(), traceIndex, Plot.DEP);
            plotInfo.setParamAttribMax(plotParam.getYVMax(), traceIndex, Plot.DEP);
        }
    }
    
    /**
     * Creates a parameter for one fetched trace and appends it with its index; a trace with no X
     * or no Y points adds nothing, which makes it appear in the missing-data message.
     */
    private void initPlotParam(int traceIndex, PlotInfo plotInfo,
            XYTraceData traceData){
        // Null arrays count as zero points, and the shorter axis sets the count.
        numPlotData = (traceData.xDataVals == null ? 0 : traceData.xDataVals.length);
        int numYData = (traceData.yDataVals == null ? 0 : traceData.yDataVals.length);
        numPlotData = Math.min(numPlotData, numYData);
        if(numPlotData > 0){
            // truncate the x and y data to the same length
            if(numPlotData > 0){
                // Example: 120 X values and 100 Y values give numPlotData 100, so xDataVals and
                // xDivVals are cut to 100 while Y is left alone.
                if (numPlotData != ((traceData.xDataVals == null)? 0 : traceData.xDataVals.length)){
                    traceData.xDataVals = Arrays.copyOf(traceData.xDataVals, numPlotData);
                    traceData.xDivVals = Arrays.copyOf(traceData.xDivVals, numPlotData);
                }
                if (numPlotData != ((traceData.yDataVals == null)? 0 : traceData.yDataVals.length)){
                    traceData.yDataVals = Arrays.copyOf(traceData.yDataVals, numPlotData);
                    traceData.yDivVals = Arrays.copyOf(traceData.yDivVals, numPlotData);
                }
            }
            PlotParam plotParam = new PlotParam(plotInfo.getTraceAttribLegendLabel(traceIndex),
                                                plotInfo.getTraceAttribTraceStyle(traceIndex),
                                                plotInfo.getTraceAttribTraceColor(traceIndex),
                                                traceData);
            plotParam.setXNumDecDigits(
                    plotInfo.getTraceNumDecimalDigits(traceIndex, Plot.INDEP));
            plotParam.setYNumDecDigits(
                    plotInfo.getTraceNumDecimalDigits(traceIndex, Plot.DEP));
            // Divider lines are shown on an axis only when that axis plots Time and they are
            // enabled for this trace.
            plotParam.setXDivLineShowed(plotInfo.getTraceDataParam(traceIndex, Plot.INDEP).equals("Time") &&
                    plotInfo.isTraceAttribDivLineShowed(traceIndex, Plot.INDEP));
            plotParam.setYDivLineShowed(plotInfo.getTraceDataParam(traceIndex, Plot.DEP).equals("Time") &&
                    plotInfo.isTraceAttribDivLineShowed(traceIndex, Plot.DEP));
            // The X auxiliary line depends on the Y parameter being a Signal, and the Y auxiliary
            // line on the X parameter.
            plotParam.setXAuxLineShowed(plotInfo.getTraceDataParam(traceIndex, Plot.DEP) instanceof Signal);
            plotParam.setYAuxLineShowed(plotInfo.getTraceDataParam(traceIndex, Plot.INDEP) instanceof Signal);
            // update the x axis properties considering pre-defined and user  scaling selections
            plotParam.setXAxisAuto(true);
            // Scaling follows the same rule as updatePlotParamAttributes: manual limits from
            // plotInfo, or the data range written back into plotInfo under auto scaling.
            if(!plotInfo.isParamAttribScaleAuto(traceIndex, Plot.INDEP)){
                plotParam.setXAMin(plotInfo.getParamAttribMin(traceIndex, Plot.INDEP));
                plotParam.setXAMax(plotInfo.getParamAttribMax(traceIndex, Plot.INDEP));
                plotParam.setXAxisAuto(false);
            }else{                              
                plotInfo.setParamAttribMin(plotParam.getXVMin(), traceIndex, Plot.INDEP);
                plotInfo.setParamAttribMax(plotParam.getXVMax(), traceIndex, Plot.INDEP);
            }
            // update the y axis properties considering pre-defined and user  scaling selections
            plotParam.setYAxisAuto(true);
            if(!plotInfo.isParamAttribScaleAuto(traceIndex, Plot.DEP)){
                plotParam.setYAMin(plotInfo.getParamAttribMin(traceIndex, Plot.DEP));
                plotParam.setYAMax(plotInfo.getParamAttribMax(traceIndex, Plot.DEP));
                plotParam.setYAxisAuto(false);
            }else{
                plotInfo.setParamAttribMin(plotParam.getYVMin(), traceIndex, Plot.DEP);
                plotInfo.setParamAttribMax(plotParam.getYVMax(), traceIndex, Plot.DEP);
            }                                                            
            // Appending both together keeps plotParams and plotParamIndices parallel.
            plotParams.add(plotParam);
            plotParamIndices.add(new Integer(traceIndex));
        }
    }
}
