/*
 * Runs as a background thread that works out per-phase statistics for observed, predicted and
 * residual signal values in each selected data set, and writes them as HTML tables to a report
 * file. The constructor builds the report directory path, creates it, opens the writer and writes
 * the page header. urun then takes each data set in turn and calls computeStats. computeStats
 * replays every observation through each correlation model's phase detection, optional static
 * filtering and prediction, adding the results to the project's testing statistics. urun reads
 * those statistics back to write one table set per model and phase. The finally block in urun
 * deregisters the thread, closes the writer and reports to the callback.
 */
package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.datastore.CalibrationStoreObsReader;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.FilterPoint;
import com.solralia.utils.NamableComparator;
import com.solralia.utils.NumberDataStatistic;
import com.solralia.utils.ObjectDataStatistic;
import com.solralia.utils.UserThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class StatisticsExec extends UserThread {

    /**
     * Appended straight after the trailing separator of the report directory, so this is the whole
     * file name inside that directory.
     */
    private static final String REPORT_FILE_SUFFIX = "DataStatistic.html";
    /**
     * Stays null if the constructor fails before opening the file; appendlnToHTML checks for that
     * case.
     */
    private PrintWriter htmlWriter = null;
    private String htmlFileName = "";
    /**
     * When true, an observation is counted only if the project settings call its values valid and
     * the phase's static data filter passes it.
     */
    private boolean applyFilter = false;

    private StatusPanel statusPanel;
    Project project;
    /**
     * Each entry is either the string "Last Calibration" or an OfflineDataSet, since computeStats
     * casts anything else to OfflineDataSet; CalibrationObsDataSet entries also limit which model
     * and phase are reported.
     */
    private ArrayList<Object> dSetObjects;

    /**
     * Receives doneRunningThread with an error flag, from the constructor when the report file
     * cannot be created and from urun's finally block.
     */
    ThreadCallBack cb;

    /**
     * Builds the path <reportDir>/<projectName>/<STAT_ANALYSIS_DIR>/DataStatistic.html; for
     * example, a report dir "/rep" without a trailing separator gets one added before the project
     * name.
     */
    public StatisticsExec(Project projectIn, ArrayList<Object> dSetObjIn, StatusPanel statusPanelIn, boolean filter, ThreadCallBack cbIn) {
        project = projectIn;
        statusPanel = statusPanelIn;
        dSetObjects = dSetObjIn;
        applyFilter = filter;
        cb = cbIn;
        try {
            StringBuilder path = new StringBuilder();
            String reportPath = project.getProjectSettings().getReportDirPath();
            path.append(reportPath);
            // Adds a separator only when one is missing, so "/rep/" and "/rep" give the same path.
            if (!reportPath.endsWith(File.separator)) {
                path.append(File.separator);
            }
            path.append(project.getName()).append(File.separator).append(HTMLReporter.STAT_ANALYSIS_DIR).append(File.separator);

            File f = new File(path.toString());
            if (!f.exists()) {
                // The result of mkdirs is not checked; if the directory is still missing, the
                // FileOutputStream below throws and the catch block handles it.
                f.mkdirs();
            }
            // The prefix is the directory path ending in a separator, so the suffix becomes the
            // file name.
            htmlFileName = path + REPORT_FILE_SUFFIX;
            htmlWriter = new PrintWriter(new FileOutputStream(htmlFileName));
            if (htmlWriter == null) {
                return;
            }
            htmlWriter.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
            htmlWriter.write(HTMLHelper.getH1("Statistics Report for " + project.getName() + " on " + HTMLReporter.SYS_TIME_FORMAT.format(new Date())));
        } catch (java.lang.Exception ioe) {
            statusPanel.appendln("Unable to Create Statistics Report File");
            statusPanel.appendln(UserToolkit.getDetailedErrorMessage(ioe));
            cb.doneRunningThread(true);
        }
    }

    /**
     * Takes effect only if called before urun reaches computeStats, which reads applyFilter for
     * each observation.
     */
    public void setFilter(boolean filter) {
        applyFilter = filter;
    }

    /**
     * Returns an empty string only if the constructor failed before it composed the path.
     */
    public String getReportFileName() {
        return htmlFileName;
    }

    @Override
    public void urun() {
        ReportDataStatistics rStat;
        boolean error = false;

        // The filter heading is written once, before any data set section.
        if (applyFilter) {
            appendlnToHTML(String.format("<p/><h2>Static Calibration Data Filters and Invalid value specified in the model settings used to filter the data.</h2>"));
        }
        try {

            boolean predictEnabled = false;

            // Data sets are processed one after another; computeStats re-initialises every model's
            // testing statistics, so each report section shows only the current data set.
            for (Object dSetObj : dSetObjects) {
                // Stops between data sets; the finally block still closes the report and calls the
                // callback, with error left as found.
                if (isStopping()) {
                    return;
                }
                statusPanel.appendln("Statistical Analysis for Data Set " + dSetObj + "...");

                try {
                    //Compute Data Stats
                    rStat = null;
                    // Must run before the reporting loop below, because getTestingDataStat returns
                    // the statistics this call has just filled.
                    computeStats(dSetObj);

                    NamableComparator comp = new NamableComparator();

                    for (CorrelationModel corrModel : project.getCorrModelManager().getElements()) {

                        // A calibration data set is reported only under the model that owns its
                        // phase, found as the CorrelationModel parent of that phase.
                        if ((dSetObj instanceof CalibrationObsDataSet) && (corrModel != UserToolkit.getParent(CorrelationModel.class, ((CalibrationObsDataSet) dSetObj).getPhase()))) {
                            continue;  //Only report the model the calibration data set belongs to
                        }

                        // Prediction and residual tables are written only for calibrated models,
                        // matching computeStats, which predicts only for models that were
                        // calibrated when the replay started.
                        predictEnabled = corrModel.isCalibrated();

                        rStat = project.getTestingDataStat(corrModel); //for this Data Set

                        statusPanel.appendln("Reporting for Correlation Model '" + corrModel + "'...");
                        ArrayList<Phase> phases = corrModel.getPhaseManager().getEnabledPhases();

                        // The headings are written after the phase check. For a calibration data
                        // set, only its own phase gets headings and tables.
                        for (int i = 0; i < phases.size(); i++) {
                            if ((dSetObj instanceof CalibrationObsDataSet) && (phases.get(i) != ((CalibrationObsDataSet) dSetObj).getPhase())) {
                                continue; // skip if this phase is not the one associated with the training data to avoid writing the same thing twice
                            }

                            appendlnToHTML(String.format("<p/><h2>Data Set: %s</h2><h2>Correlation Model: %s</h2><h2>Phase: %s</h2>", dSetObj.toString(), corrModel.getName(), phases.get(i).getName()));

                            //Output Input Signals
                            ArrayList<ObservedSignal> obsSigs = corrModel.getObsSignalManager().getElements();
                            Collections.sort(obsSigs, comp);
                            // The loop index i is a position in the enabled-phase list, which is
                            // the same index computeStats used with indexOf when adding
                            // observations.
                            appendStatsToHTML(rStat, obsSigs, i);

                            if (predictEnabled) {

                                //Output Prediction Signals
                                ArrayList<PredictedSignal> predSigs = phases.get(i).getPredModelManager().getPredSignalOrder();
                                Collections.sort(predSigs, comp);
                                appendPredStatsToHTML(rStat, predSigs, i);

                                //Output Residual Signals
                                ArrayList<ResidualSignal> resSigs = phases.get(i).getPredModelManager().getResSignalOrder();
                                Collections.sort(resSigs, comp);
                                appendResStatsToHTML(rStat, resSigs, i);
                            }
                        }
                    }

                } catch (Throwable throwable) {
                    statusPanel.appendln("An error occured in the statistical analysis.");
                    statusPanel.appendln(UserToolkit.getDetailedErrorMessage(throwable));
                    appendlnToHTML("<BR>Error");
                    appendlnToHTML(UserToolkit.getDetailedErrorMessage(throwable));
                    error = true;
                }
            }

            // Closes the body that HTMLHelper's opening tag began; the writer itself is closed in
            // the finally block.
            appendlnToHTML("</Body>");
            statusPanel.appendln("Generating report...");

            statusPanel.appendln("Generated report...");

        } finally {
            // Runs on normal completion, on an early return after a stop, and after an uncaught
            // exception, so the thread is always deregistered and the callback always runs.
            RunPHM.runphm.getThreadReg().stopping(this);
            closeReport();
            cb.doneRunningThread(error);
        }
    }

    public void closeReport() {
        if (htmlWriter != null) {
            htmlWriter.close();
        }
    }

    /**
     * The observed-signal table, including its header, is always written even when no rows follow,
     * unlike the predicted and residual tables.
     */
    public void appendStatsToHTML(ReportDataStatistics stats, ArrayList<ObservedSignal> obsSigs, int phaseIndx) {
        ObjectDataStatistic objStat;

        StringBuilder header = new StringBuilder();
        header.append("<tr>");
        header.append(HTMLHelper.getHeaderCell("Observed Signal"));
        header.append(HTMLHelper.getHeaderCell("NumObs"));
        header.append(HTMLHelper.getHeaderCell("Min"));
        header.append(HTMLHelper.getHeaderCell("Max"));
        header.append(HTMLHelper.getHeaderCell("Mean"));
        header.append(HTMLHelper.getHeaderCell("Std Dev"));
        header.append(HTMLHelper.getHeaderCell("Min Delta"));
        header.append(HTMLHelper.getHeaderCell("Max Delta"));
        header.append("</tr>");

        htmlWriter.write("<p/>");
        htmlWriter.write("<Table class=NormalTable>");
        htmlWriter.write(header.toString());

        StringBuilder sb = new StringBuilder();
        if (obsSigs.size() > 0) {
            for (ObservedSignal obsSig : obsSigs) {
                objStat = stats.getObsStats(obsSig, phaseIndx);
                // A signal with no statistics object is left out, while one whose count is zero
                // gets a "Not Available" row.
                if (objStat == null) {
                    continue;
                }
                if (objStat.getNumVals() == 0) {
                    writeSignalRow(obsSig, sb);
                } else {
                    writeSignalRow(obsSig, objStat, sb);
                }
            }
        }
        htmlWriter.append(sb.toString());
        htmlWriter.append("</Table>");
    }

    /**
     * Rows are buffered first so that the table and its header are written only when at least one
     * predicted signal has statistics.
     */
    public void appendPredStatsToHTML(ReportDataStatistics stats, ArrayList<PredictedSignal> predSigs, int phaseIndx) {
        ObjectDataStatistic objStat;

        //Output Prediction Statistics
        StringBuilder header = new StringBuilder();

        header.append("<tr>");
        header.append(HTMLHelper.getHeaderCell("Predicted Signal"));
        header.append(HTMLHelper.getHeaderCell("NumObs"));
        header.append(HTMLHelper.getHeaderCell("Min"));
        header.append(HTMLHelper.getHeaderCell("Max"));
        header.append(HTMLHelper.getHeaderCell("Mean"));
        header.append(HTMLHelper.getHeaderCell("Std Dev"));
        header.append(HTMLHelper.getHeaderCell("Min Delta"));
        header.append(HTMLHelper.getHeaderCell("Max Delta"));
        header.append("</tr>");

        StringBuilder sb = new StringBuilder();
        if (predSigs.size() > 0) {
            for (PredictedSignal predSig : predSigs) {

                objStat = stats.getPredStats(predSig, phaseIndx);
                if (objStat == null) {
                    continue;
                }
                if (objStat.getNumVals() == 0) {
                    writeSignalRow(predSig, sb);
                } else {
                    writeSignalRow(predSig, objStat, sb);
                }
            }
        }
        if (sb.length() > 0) {
            htmlWriter.write("<Table class=NormalTable>");
            htmlWriter.write(header.toString());
            htmlWriter.append(sb.toString());
            htmlWriter.append("</Table>");
        }
    }

    /**
     * Same as the predicted table: the residual table is written only if at least one row was
     * built.
     */
    public void appendResStatsToHTML(ReportDataStatistics stats, ArrayList<ResidualSignal> resSigs, int phaseIndx) {
        ObjectDataStatistic objStat;

        StringBuilder header = new StringBuilder();
        header.append("<tr>");
        header.append(HTMLHelper.getHeaderCell("Residual Signal"));
        header.append(HTMLHelper.getHeaderCell("NumObs"));
        header.append(HTMLHelper.getHeaderCell("Min"));
        header.append(HTMLHelper.getHeaderCell("Max"));
        header.append(HTMLHelper.getHeaderCell("Mean"));
        header.append(HTMLHelper.getHeaderCell("Std Dev"));
        header.append(HTMLHelper.getHeaderCell("Min Delta"));
        header.append(HTMLHelper.getHeaderCell("Max Delta"));
        header.append("</tr>");

        StringBuilder sb = new StringBuilder();
        if (resSigs.size() > 0) {
            for (ResidualSignal resSig : resSigs) {
                objStat = stats.getResStats(resSig, phaseIndx);
                if (objStat == null) {
                    continue;
                }
                if (objStat.getNumVals() == 0) {
                    writeSignalRow(resSig, sb);
                } else {
                    writeSignalRow(resSig, objStat, sb);
                }
            }
        }

        if (sb.length() > 0) {
            htmlWriter.write("<Table class=NormalTable>");
            htmlWriter.write(header.toString());
            htmlWriter.append(sb.toString());
            htmlWriter.append("</Table>");
        }
    }

    /**
     * Writes one eight-column row: name, count, min and max, then four more columns whose content
     * depends on the tag's data type.
     */
    private void writeSignalRow(Signal sig, ObjectDataStatistic objStat, StringBuilder sb) {
        EncodingFormatter f = null;
        try {
            if (sig.getTag().getEncoding() != null) {
                // If the tag has an encoding, its formatter is used for min and max; a failure to
                // create it is ignored, and plain numeric formatting is used instead.
                f = EncodingFormatter.newInstance(sig.getTag().getEncoding());
            }
        } catch (java.lang.Exception e) {
        }
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig.toString()));
        sb.append(HTMLHelper.getCell((objStat != null) ? objStat.getNumVals() + "" : "UNDEF"));
        // Numeric statistics use the encoding formatter when there is one, otherwise format(), so
        // a NaN minimum prints "UNDEF"; other statistics use the value's toString.
        sb.append(HTMLHelper.getCell((objStat != null) ? (objStat instanceof NumberDataStatistic) ? f != null ? f.format(((NumberDataStatistic) objStat).getMinVal()) : format(((Number) ((NumberDataStatistic) objStat).getMinVal()).doubleValue()) + "" : objStat.getMinVal().toString() : "UNDEF"));
        sb.append(HTMLHelper.getCell((objStat != null) ? (objStat instanceof NumberDataStatistic) ? f != null ? f.format(((NumberDataStatistic) objStat).getMaxVal()) : format(((Number) ((NumberDataStatistic) objStat).getMaxVal()).doubleValue()) + "" : objStat.getMaxVal().toString() : "UNDEF"));
        if (!sig.getTag().getDataType().equals(String.class)) {
            // Integer-like tags get a single "UNDEF" cell with a span argument of 4, in place of
            // mean, standard deviation and the two delta columns.
            if (sig.getTag().getDataType().equals(Long.class) || sig.getTag().getDataType().equals(Integer.class) || sig.getTag().getDataType().equals(Short.class)) {
                sb.append(HTMLHelper.getCell("UNDEF", 1, 4));
            } else {
                sb.append(HTMLHelper.getCell((objStat != null) && (objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMean()) + "" : "UNDEF"));
                sb.append(HTMLHelper.getCell((objStat != null) && (objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getStdDev()) + "" : "UNDEF"));
                // The "Min Delta" column shows the largest negative step and "Max Delta" the
                // largest positive step between values.
                sb.append(HTMLHelper.getCell((objStat != null) && (objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMaxNegDelta()) + "" : "UNDEF"));
                sb.append(HTMLHelper.getCell((objStat != null) && (objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMaxPosDelta()) + "" : "UNDEF"));
            }
        } else {
            // String tags show a value/frequency histogram instead of the numeric columns.
            writeHistogramTable(objStat, sb);
        }
        sb.append("</tr>");
    }

    /**
     * Used when a statistic exists but holds zero values; one cell spans the seven columns after
     * the signal name.
     */
    private void writeSignalRow(Signal sig, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig.toString()));
        sb.append(HTMLHelper.getCell("Not Available", 1, 7));
        sb.append("</tr>");
    }

    /**
     * Builds a nested table with one row per value and its frequency, placed in a cell with a span
     * of 3; if there are no frequencies, no cell is added.
     */
    private void writeHistogramTable(ObjectDataStatistic objStat, StringBuilder sb) {
        StringBuilder sb2 = new StringBuilder();
        if (objStat != null) {
            sb2.append("<Table class=NormalTable>");
            ArrayList<? extends ObjectDataStatistic.KeyIntVal> valFreqs = objStat.getValFreqs();
            if ((valFreqs != null) && (valFreqs.size() > 0)) {
                sb2.append("<tr>");
                sb2.append(HTMLHelper.getHeader2Cell("Value", 1, 2));
                sb2.append(HTMLHelper.getHeader2Cell("Frequency"));
                sb2.append("</tr>");

                for (ObjectDataStatistic.KeyIntVal keyVal : valFreqs) {
                    sb2.append("<tr>");
                    sb2.append(HTMLHelper.getCell(keyVal.getKey().toString(), 1, 2));
                    sb2.append(HTMLHelper.getCell(keyVal.getVal() + ""));
                    sb2.append("</tr>");
                }
                sb2.append("</Table>");
                sb.append(HTMLHelper.getCell(sb2.toString(), 1, 3)); //span 3
            }
        } else {
            sb.append(HTMLHelper.getCell("Not Available", 1, 3)); //span 3
        }
    }

    /**
     * Despite its name, this adds no line break; it writes the string as given, and does nothing
     * when the writer was never opened.
     */
    public void appendlnToHTML(String str) {
        if (htmlWriter == null) {
            return;
        }
        htmlWriter.write(str);
    }

    /**
     * NaN, for example the mean of a statistic that has no numeric samples, is shown as "UNDEF"
     * rather than through the number formatter.
     */
    private String format(double val) {
        if (Double.isNaN(val)) {
            return "UNDEF";
        }
        return HTMLReporter.NUM_FORMATTER.format(val);
    }

    /**
     * Replays the data set through every correlation model and fills the project's testing
     * statistics, per model and enabled-phase index, with observations and, for calibrated models,
     * predictions and residuals.
     */
    private void computeStats(Object dSetObj) throws java.lang.Exception {
        ArrayList<OfflineDataSet> cacheDSets = new ArrayList<OfflineDataSet>();           //CacheDataSets

        //Set Selected Datasets
        if (dSetObj == "Last Calibration") {
            // For "Last Calibration", the LAST calibration store data set of every enabled phase
            // of every model is gathered; phases that return null are skipped.
            OfflineDataSet ods = null;

            for (CorrelationModel cm : project.getCorrModelManager().getElements()) {
                for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
                    ods = p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.LAST);
                    if (ods != null) {
                        cacheDSets.add(ods);
                    }
                }
            }
        } else {
            // Any other object is cast; a non-OfflineDataSet value throws here, and urun's catch
            // handles it.
            cacheDSets.add((OfflineDataSet) dSetObj);
        }

        OfflineDataSetManager dSetMngr = project.getOfflineDataSetManager();
        CorrelationModelManager corrModelMngr = project.getCorrModelManager();

        boolean dSetMngrClosingRequired = false;
        ArrayList<CorrelationModel> corrModels = corrModelMngr.getElements();
        boolean[] calibratedCorrModel = new boolean[corrModels.size()];
        ReportDataStatistics stats = null;

        try {

            // The data store is suspended while the replay runs; the finally block resumes it on
            // every exit path.
            project.getDataStore().setSuspending(true);

            //Open Selected Datasets
            dSetMngr.setSelectedDataSets(cacheDSets);
            dSetMngr.open();
            // Set only after open succeeds, so close is attempted only on a manager that was
            // opened.
            dSetMngrClosingRequired = true;
            // Aligns the models' input signal order with the data set's tag order so
            // getCorrModelObs can pick each model's values from a shared observation.
            corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());

            DataPoint corrObs = null, obs;
            DataPoint predRes = null;
            Phase phase = null;
            int phaseIndx = -1;
            int prevPhaseIndx = -1;
            boolean skipCorrModel = false;

            //  hashmap to keep track of the last phase seen by each corr model
            HashMap<CorrelationModel, Phase> currPhases = new HashMap<CorrelationModel, Phase>();

            Arrays.fill(calibratedCorrModel, true);
            int corrModelIndx = -1;

            for (CorrelationModel corrModel : corrModels) {
                ++corrModelIndx;
                stats = project.getTestingDataStat(corrModel);
                // Resets each model's statistics before the replay, then starts phase monitoring
                // with the model's current calibration state.
                stats.init(corrModel);
                calibratedCorrModel[corrModelIndx] = corrModel.isCalibrated();

                corrModel.getPhaseManager().monitoringStarted(calibratedCorrModel[corrModelIndx], false, false);
            }

            // Polls until the manager reports end of data; a null observation that is not end of
            // data just polls again.
            while (true) {
                if (isStopping()) {
                    return;
                }

                obs = dSetMngr.getNextObs();

                if (obs != null) {
                    skipCorrModel = false;
                    predRes = null;

                    corrModelIndx = -1;

                    for (CorrelationModel corrModel : corrModels) {
                        ++corrModelIndx;
                        skipCorrModel = false;

                        corrObs = corrModelMngr.getCorrModelObs(obs, corrModel);
                        
                        // A model whose current data set is a calibration set takes part only if
                        // that set's phase belongs to this model.
                        if (corrModel.getCurrDataSet() instanceof CalibrationObsDataSet)
                        {
                            CalibrationObsDataSet trainObsDataSet = (CalibrationObsDataSet)corrModel.getCurrDataSet();
                            CorrelationModel allowedCorrModel = UserToolkit.getParent(CorrelationModel.class, trainObsDataSet.getPhase());
                            
                            if (allowedCorrModel != corrModel)
                                continue;
                        }                       

                        if ((corrObs == null) || (corrObs.getVals() == null)) {
                            skipCorrModel = true;
                        }

                        if (skipCorrModel) {
                            continue;
                        }

                        stats = project.getTestingDataStat(corrModel); //get stats

                        // The validity check runs before phase detection, so invalid rows never
                        // affect the phase filter windows.
                        if (applyFilter && !project.getProjectSettings().isValueValid(corrObs.getVals())) {
                            continue;
                        }

                        // Observations for which no phase can be determined are not counted for
                        // this model.
                        phase = corrModel.getPhaseManager().determinePhase(corrObs);
                        if (phase == null) {
                            continue;
                        }                       
                        
                        // The position among enabled phases is -1 for a phase that is not enabled;
                        // such phases are skipped further down.
                        phaseIndx = corrModel.getPhaseManager().getEnabledPhases().indexOf(phase);

                        // On a phase change, e.g. A to B, the unfiltered points still buffered in
                        // A's filter window are counted under A's index, B's filter is restarted,
                        // and B becomes the current phase.
                        if (applyFilter) {
                            //determine if we need to drain the filtr window...
                            if (currPhases.get(corrModel) == null) {
                                // The first phase seen for a model becomes its current phase, so
                                // no drain happens on its first observation.
                                currPhases.put(corrModel, phase);
                            }
                            if (phase != currPhases.get(corrModel)) {
                                prevPhaseIndx = corrModel.getPhaseManager().getEnabledPhases().indexOf(currPhases.get(corrModel));
                                // If the previous phase is not enabled, its buffered points are
                                // not counted.
                                if (prevPhaseIndx != -1) {
                                    for (FilterPoint pt : currPhases.get(corrModel).getStaticDataFilterManager().getUnprocessedFilterWindow()) {
                                        if (pt.isFiltered()) {
                                            continue;    // Filter this point omit from set
                                        }
                                        stats.addObs(pt.getDataPoint().getVals(), prevPhaseIndx);
                                    }
                                }
                                phase.getStaticDataFilterManager().restart();
                                currPhases.put(corrModel, phase);
                            }
                        }

                        if (!phase.isEnabled()) {
                            continue;
                        }

                        if (applyFilter) {
                            // A null result or a filtered point is not counted now; unfiltered
                            // points left in the window are added by the drains at a phase change
                            // or at end of data.
                            FilterPoint fObs = phase.getStaticDataFilterManager().filter(corrObs);
                            if (fObs == null) {
                                continue;
                            }
                            if (fObs.isFiltered()) {
                                continue;    // Filter this point omit from set
                            }
                        }
                        stats.addObs(corrObs.getVals(), phaseIndx);

                        // Uses the calibration state recorded at the start, so a model calibrated
                        // during the replay still gets no predictions here.
                        if (calibratedCorrModel[corrModelIndx]) {
                            try {
                                // The prediction and residual are taken from the last prediction
                                // after predict; an exception is ignored so one failed prediction
                                // does not end the replay.
                                phase.getPredModelManager().predict(corrObs);
                                predRes = phase.getPredModelManager().getLastPrediction();
                                if (predRes != null) {
                                    stats.addPred(predRes.getVals(), phaseIndx);
                                }
                                predRes = phase.getPredModelManager().getLastResidual();
                                if (predRes != null) {
                                    stats.addRes(predRes.getVals(), phaseIndx);
                                }
                            } catch (java.lang.Exception e) {
                            }
                        }
                    }
                    // Skips the end-of-data check after a delivered observation; that check is
                    // reached only when getNextObs returns null.
                    continue;
                } else if (dSetMngr.isEndOfDataSet()) {
                }
                if (dSetMngr.isEndOfData()) {
                    break;
                }
            }
        } finally {
            // The final drain runs only when the data ran to the end, not after a stop or an
            // exception, and uses the phase manager's current phase rather than the currPhases
            // map.
            if (dSetMngr.isEndOfData()) {
                //Loop thru all corrModels and determine the last phase viewed by each
                //  then empty the filter window
                for (CorrelationModel corrModel : corrModels) {
                    int pindx = -1;
                    Phase p = corrModel.getPhaseManager().getCurrPhase();
                    if (p != null) {
                        if (applyFilter) {
                            // The statistics are fetched again for each model because stats still
                            // refers to the last model that was processed.
                            stats = project.getTestingDataStat(corrModel);
                            pindx = corrModel.getPhaseManager().getEnabledPhases().indexOf(p);
                            for (FilterPoint pt : p.getStaticDataFilterManager().getUnprocessedFilterWindow()) {
                                if (pt.isFiltered()) {
                                    continue;    // Filter this point omit from set
                                }
                                stats.addObs(pt.getDataPoint().getVals(), pindx);
                            }
                        }
                    }
                }
            }
            // Errors on close are ignored so that monitoring is still stopped and the data store
            // is still resumed.
            if (dSetMngrClosingRequired) {
                try {
                    dSetMngr.close();
                    dSetMngrClosingRequired = false;
                } catch (Throwable e) {
                }
            }
            // Monitoring is stopped for every model, using each model's calibration state as it is
            // now.
            for (CorrelationModel corrModel : corrModelMngr.getElements()) {
                //stop monitoring
                try {
                    corrModel.getPhaseManager().monitoringStopped(corrModel.isCalibrated(), false, false);
                } catch (java.lang.Exception e) {
                }
            }
            project.getDataStore().setSuspending(false);
        }
    }
}
