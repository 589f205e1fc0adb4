/*
 * Carries out data-filtering actions for a plot panel. The public methods find the enclosing
 * PlotWindow by climbing the component parents and read the first trace's data set selection and
 * dependent parameter. Where they act, they turn that selection into offline data sets, and the
 * Last Calibration selection stands for every static training data set of the Project found from
 * the signal. excludeWindow and includeExcludedDataSetPoints add or remove exclusion windows for
 * the plotted signal, and isFilterAllowed and isResetAllowed decide whether those actions apply.
 * propogateDataSetChange invalidates phase data, notifies the project and then redraws the plot.
 * Every method assumes the component sits inside a PlotWindow.
 */
package com.solralia.plot;

import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PHMException;
import com.solralia.core.UserToolkit;
import com.solralia.gui.ErrorDialog;
import com.solralia.gui.PlotWindow;
import com.solralia.model.Plot;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.ExcludedDataWindow;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;

import java.awt.Component;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * To hold common methods useful for various panels for use in
 * plot panels.
 *
 */
public class PlotPanelUtil
{
    private static final Logger log = Logger.getLogger(PlotPanelUtil.class.getName());
    /**
     * Starts as the panel's component; getPlotWindow overwrites it with the enclosing PlotWindow,
     * or null when there is none, so dialogs opened later use the window as their parent.
     */
    Component p;

    public PlotPanelUtil(Component pIn)
    {
        p = pIn;
    }
    /**
     * The walk moves p itself, so once it has found the window every later call returns at once;
     * if it reaches null, later calls return null too.
     */
    private PlotWindow getPlotWindow()
    {
        while (p != null && !(p instanceof PlotWindow)) {
            p = p.getParent();
        }
        if (p == null) {
            return null;
        }
        return (PlotWindow)p;
    }
    /**
     * Records a value window x1..x2 over the time span t1..t2 for the plotted signal's tag, but
     * only when the first trace plots an ObservedSignal against "Time". For the Last Calibration
     * selection, a calibration set joins when its start..stop span overlaps t1..t2. With t1 = 250
     * and t2 = 300, a set spanning 100..200 is skipped because its stop 200 is below 250, while
     * one spanning 280..400 is kept. Returns true after the confirmation message, and false
     * otherwise.
     */
    public boolean excludeWindow(long t1, long t2, double x1, double x2)
    {
        PlotWindow plotWin;
        plotWin = getPlotWindow();
        Object dSetObj = plotWin.getElement().getPlotInfo().getTraceDataSet(0);
        Object param = plotWin.getElement().getPlotInfo().getTraceDataParam(0, Plot.DEP);
        Object IndepParam = plotWin.getElement().getPlotInfo().getTraceDataParam(0, Plot.INDEP);
        if (param instanceof ObservedSignal && "Time".equals(IndepParam)) {
            ObservedSignal obsSig = (ObservedSignal) param;
            Project model = UserToolkit.getParent(Project.class, obsSig);
            ArrayList<OfflineDataSet> dSets = new ArrayList<>();
            if (dSetObj == "Last Calibration") {
                for (OfflineDataSet dSet : model.getOfflineDataSetManager().getStaticTrainingDataSets()) {
                    try {
                        // Calibration data sets lying entirely outside the selected time span are
                        // skipped; a data set whose times cannot be read still gets the window.
                        if (dSet.getStartTime() > t2 || dSet.getStopTime() < t1) {
                            continue;
                        } else {
                            dSets.add(dSet);
                        }
                    } catch (Exception e) {
                        dSets.add(dSet);
                    }
                }
            }
            // Any selection that is neither Last Calibration nor an OfflineDataSet leaves the list
            // empty, so nothing is recorded and the method returns false.
            if (dSetObj instanceof OfflineDataSet) {
                dSets.add((OfflineDataSet) dSetObj);
            }
            if (!dSets.isEmpty()) {
                // One window object is built and handed to the excluded points of every selected
                // data set.
                ExcludedDataWindow win = new ExcludedDataWindow();
                win.startTime = t1;
                win.stopTime = t2;
                win.minVal = x1;
                win.maxVal = x2;
                win.tag = (ObservedTag) obsSig.getTag();
                for (OfflineDataSet dSet : dSets) {
                    dSet.getExcludedPoints().insertWindow(win);
                }
                JOptionPane.showMessageDialog(p, "Selected Time Window Filtered");
                return true;
            }
        }
        return false;
    }
    /**
     * Removes exclusion windows from the selected data sets: all of them when all is true,
     * otherwise only those for the plotted signal's tag. Unlike excludeWindow, the plot need not
     * be time-based here.
     */
    public void includeExcludedDataSetPoints(boolean all) {
        PlotWindow plotWin;
        plotWin = getPlotWindow();
        Object dSetObj = plotWin.getElement().getPlotInfo().getTraceDataSet(0);
        Object param = plotWin.getElement().getPlotInfo().getTraceDataParam(0, Plot.DEP);
        if (param instanceof ObservedSignal) {
            ObservedSignal obsSig = (ObservedSignal) param;
            Project model = UserToolkit.getParent(Project.class, obsSig);
            Phase phase = (Phase) plotWin.getElement().getPlotInfo().getTraceDataPhase(0, Plot.DEP);
            ArrayList<OfflineDataSet> dSets = new ArrayList<>();
            if (dSetObj == "Last Calibration") {
                dSets.addAll(model.getOfflineDataSetManager().getStaticTrainingDataSets());
            } else if (dSetObj instanceof OfflineDataSet) {
                dSets.add((OfflineDataSet) dSetObj);
            }
            if (!dSets.isEmpty()) {
                for (OfflineDataSet dSet : dSets) {
                    if (all) {
                        dSet.getExcludedPoints().deleteAllWindows();
                    } else {
                        dSet.getExcludedPoints().deleteWindows((ObservedTag) obsSig.getTag());
                    }
                    // Without a phase on the trace, windows are still removed, but no data store
                    // is invalidated and the project is not notified.
                    if (phase != null) {
                        try {
                            phase.invalidateDataStoreForDSet(dSet);
                        } catch (PHMException ignore) {
                            if (log.isLoggable(Level.WARNING)) {
                                log.log(Level.WARNING, "Data store data could not be deleted to reflect change to the data set : {0}- {1}", new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ignore)});
                            }
                        }
                        try {
                            RunPHM.runphm.projectChanged(dSet);
                        } catch (Throwable tt) {
                            ErrorDialog.showErrorDialog(p, "Error updating Data Set " + dSet.getName(), tt);
                        }
                    }
                }
                if (dSetObj == "Last Calibration") {
                    JOptionPane.showMessageDialog(p, "Please recalibrate after reseting filtering for the desired signal plots. Filter reset will be reflected in the plot for " + dSets, "Last Calibration Plot will not change", JOptionPane.INFORMATION_MESSAGE);
                }
                if (dSetObj == "Last Test") {
                    JOptionPane.showMessageDialog(p, "Please test the data sets after reseting filtering for the desired signal plots. Filter reset will be reflected in the plot for " + dSets, "Last Test Plot will not change", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // Reached for a single data set and also for Last Calibration after its
                    // message, so both redraw the plot.
                    plotWin.plotInfoChanged(true, false);
                }
            }
        }
    }
    /**
     * Filtering is offered only on a plot limited to one trace. That trace's dependent parameter
     * must be an ObservedSignal plotted against "Time", and its data set must be an OfflineDataSet
     * or the Last Calibration or Last Test selection.
     */
    public boolean isFilterAllowed()
    {
        PlotWindow plotWin;
        plotWin = getPlotWindow();
        if (plotWin.getElement().getPlotInfo().getMaxNumTraces() == 1) {
            Object dSetObj = plotWin.getElement().getPlotInfo().getTraceDataSet(0);
            Object param = plotWin.getElement().getPlotInfo().getTraceDataParam(0, Plot.DEP);
            Object indepParam = plotWin.getElement().getPlotInfo().getTraceDataParam(0, Plot.INDEP);
            if (param instanceof ObservedSignal && "Time".equals(indepParam)) {
                return (dSetObj instanceof OfflineDataSet ||
                    dSetObj == "Last Calibration" ||
                    dSetObj == "Last Test");
            }
        }
        return false;
    }
    /**
     * Returns true at the first selected data set that holds an exclusion window: any window when
     * all is true, or else one for the plotted signal's tag. Multi-trace plots, non-signal traces
     * and selections that resolve to no data set, such as Last Test, give false.
     */
    public boolean isResetAllowed(boolean all)
    {
        PlotWindow plotWin;
        plotWin = getPlotWindow();
        if (plotWin.getElement().getPlotInfo().getMaxNumTraces() == 1) {
            Object dSetObj = plotWin.getElement().getPlotInfo().getTraceDataSet(0);
            Object param = plotWin.getElement().getPlotInfo().getTraceDataParam(0, Plot.DEP);
            if (param instanceof ObservedSignal) {
                ObservedSignal obsSig = (ObservedSignal) param;
                Project model = UserToolkit.getParent(Project.class, obsSig);
                ArrayList<OfflineDataSet> dSets = new ArrayList<>();
                if (dSetObj == "Last Calibration") {
                    dSets.addAll(model.getOfflineDataSetManager().getStaticTrainingDataSets());
                } else if (dSetObj instanceof OfflineDataSet) {
                    dSets.add((OfflineDataSet) dSetObj);
                }
                for (OfflineDataSet dSet : dSets) {
                    if (all) {
                        if (dSet.getExcludedPoints().getWindows().size() > 0) {
                            return true;
                        }
                    } else {
                        if (dSet.getExcludedPoints().hasWindow((ObservedTag) obsSig.getTag())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Pushes a filtering change out for the first trace's data sets. With a phase present, each
     * set's phase data store is invalidated and the project is told of the change. Then the user
     * is asked to recalibrate for Last Calibration, and the plot is redrawn. Unlike
     * includeExcludedDataSetPoints, this leaves the exclusion windows themselves unchanged.
     */
    public void propogateDataSetChange()
    {
        PlotWindow plotWin;
        plotWin = getPlotWindow();
        Object dSetObj = plotWin.getElement().getPlotInfo().getTraceDataSet(0);
        Object param = plotWin.getElement().getPlotInfo().getTraceDataParam(0, Plot.DEP);
        Phase phase = (Phase) plotWin.getElement().getPlotInfo().getTraceDataPhase(0, Plot.DEP);
        if (param instanceof ObservedSignal) {
            ObservedSignal obsSig = (ObservedSignal) param;
            Project model = UserToolkit.getParent(Project.class, obsSig);
            ArrayList<OfflineDataSet> dSets = new ArrayList<>();
            if (dSetObj == "Last Calibration") {
                dSets.addAll(model.getOfflineDataSetManager().getStaticTrainingDataSets());
            } else if (dSetObj instanceof OfflineDataSet) {
                dSets.add((OfflineDataSet) dSetObj);
            }
            if (!dSets.isEmpty()) {
                // The phase check wraps the whole loop, so without a phase only the message and
                // the redraw happen.
                if (phase != null) {
                    for (OfflineDataSet dSet : dSets) {
                        try {
                            phase.invalidateDataStoreForDSet(dSet);
                        } catch (PHMException ignore) {
                            if (log.isLoggable(Level.WARNING)) {
                                log.log(Level.WARNING, "Data store data could not be deleted to reflect change to the data set : {0}- {1}", new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ignore)});
                            }
                        }
                        try {
                            RunPHM.runphm.projectChanged(dSet);
                        } catch (Throwable tt) {
                            ErrorDialog.showErrorDialog(p, "Error updating Data Set " + dSet.getName(), tt);
                        }
                    }
                }
                if (dSetObj == "Last Calibration") {
                    JOptionPane.showMessageDialog(p, "Please recalibrate after filtering the necessary points from all signal plots. Filtering will be reflected in the plot for " + dSets, "Last Calibration Plot will not change", JOptionPane.INFORMATION_MESSAGE);
                }
                if (dSetObj == "Last Test") {
                    JOptionPane.showMessageDialog(p, "Please run the model again after filtering the necessary points from all signal plots. Filtering will be reflected in the plot for " + dSets, "Last Test Plot will not change", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    plotWin.plotInfoChanged(true, false);
                }
            }
        }
    }
}
