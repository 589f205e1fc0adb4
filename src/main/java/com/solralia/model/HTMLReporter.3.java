package com.solralia.model;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PrognosticModel;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes HTML reports for a Project: its configuration, training summaries and per-signal training
 * reports. Files go under reportDirPath, and summary sections go to writer.
 */
public class HTMLReporter implements PlotPanelWithStatusBar {

    private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());
    public static final SimpleDateFormat SYS_TIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    public enum REPORT_DATASET  {
            /**
             * Not important for training report
             */
            STATIC_TRAINING,
            /**
             * Not important for training report
             */
            DYNAMIC_TRAINING,
             /**
             * A test or a validation set used in training. Set for completeness
             */
            TESTING,
            /**
             * Used for monitoring or testing project. Set for completeness
             */
            MONITORING,
            /**
             * Used for profile generation. Set for completeness
             */
            PROFILING,
            /**
             * Used in training prognostic models
             */
            PROG_TRAINING,
            /**
             * Special denotation to create only a report of model
             * configuration
             */
            MODEL_CONFIG,
            /**
             * Special denotation to create only a report of model
             * configuration including training statistics.
             */
            PROJECT_TRAINING
    };
    /**
     * What type dataset that is being reported
     */
    protected REPORT_DATASET reporterType = REPORT_DATASET.STATIC_TRAINING;
    /**
     * Training statistics per correlation model, phase and signal
     */
    private transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Signal, DataStatisticBase>>> calibStats;
    /**
     * Predicted and residual signal training statistics per correlation model
     */
    private transient HashMap<CorrelationModel, ReportDataStatistics> calibPredResStatsMap = null;
    /**
     * In the case of dynamic training, a phase model may be disabled based on
     * training data, phase enabling etc.
     */
    private transient ArrayList<Phase> tmpDisabledPhases = new ArrayList<Phase>();
    /**
     * This location of the log file. Used just for naming in reports.
     */
    protected transient String logFile = "";
    protected transient Project model;
    /**
     * Target of the summary sections. The methods here flush it but never close it.
     */
    protected transient Writer writer;
    protected transient String reportDirPath;
    /**
     * Plot link targets per correlation model and phase, passed to writeSignalReport for the plot
     * link column.
     */
    protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTrain;

    /**
     * Writes report for one signal
     *
     * @param corrModel CorrelationModel
     * @param phase Phase
     * @param sig Signal
     * @param stats HashMap<Signal, DataStatisticBase>
     * @param plotLinkTable HashMap<Phase, HashMap<Object, String>>
     * @param reportPath String
     * @param sb2 StringBuilder
     * @throws IOException
     */
    private void writeSignalReport(CorrelationModel corrModel, Phase phase,
                                   Signal sig, HashMap<Signal, DataStatisticBase> stats,
                                   HashMap<Phase, HashMap<Object, String>> plotLinkTable,
                                   String reportPath, StringBuilder sb2) throws IOException {
        StringBuilder header = new StringBuilder();
        header.append("<tr>");
        header.append(HTMLHelper.getHeaderCell("Signal"));
        header.append(HTMLHelper.getHeaderCell("Num Points"));
        header.append(HTMLHelper.getHeaderCell("Min"));
        header.append(HTMLHelper.getHeaderCell("Max"));
        header.append(HTMLHelper.getHeaderCell("Mean"));
        header.append(HTMLHelper.getHeaderCell("Std Dev"));
        header.append(HTMLHelper.getHeaderCell("Min Delta"));
        header.append(HTMLHelper.getHeaderCell("Max Delta"));
        header.append(HTMLHelper.getHeaderCell("Plot Link"));
        header.append("</tr>");
        StringBuilder sb = new StringBuilder();
        sb.append(HTMLHelper.getH2(corrModel.getName()));
        boolean somethingToReport = false;
        Phase phaseToUse = null;
        if(sig instanceof PredictedSignal || sig instanceof ResidualSignal){
            phaseToUse = UserToolkit.getParent(Phase.class, sig);
        }
        // Predicted and residual signals belong to one phase. When that phase differs from the one
        // being reported, nothing at all is appended to sb2. Observed signals have no owning phase
        // here, so they always pass this check.
        if(phaseToUse != null && !(phaseToUse == phase)){
            return;
        }
        // In dynamic training, phases listed in tmpDisabledPhases get a note in place of the
        // table.
        if(reporterType == REPORT_DATASET.DYNAMIC_TRAINING && tmpDisabledPhases.contains(phase)){
            sb.append(HTMLHelper.getH2(phase.getName()+" Phase not updated in dynamic calibration."));
        }
        else{
            sb.append(HTMLHelper.getH2(phase.getName()+" Phase"));
            sb.append("<Table class=NormalTable>");
            sb.append(header.toString());
            if (sig instanceof ObservedSignal) {
                // A row is written only for the entry that is the same instance as sig. An
                // observed signal not held by this correlation model therefore gets an empty
                // table.
                for (ObservedSignal obsSig : corrModel.getObsSignalManager()
                                         .getElements()) {
                    if (obsSig == sig) {
                        DataStatisticBase objStat = stats.get(sig);
                        // A missing statistic for an observed signal writes no row at all. For
                        // predicted and residual signals a missing statistic still writes a row
                        // without values.
                        if(objStat == null) continue;
                        // A statistic with zero points gets a row without values and does not
                        // count as something to report.
                        if (objStat.getNumVals() > 0) {
                            writeSignalRow(obsSig, objStat, phase, plotLinkTable, reportPath,
                                           sb);
                            somethingToReport = true;
                        }
                        else {
                            writeSignalRow(obsSig, sb);
                        }
                    }
                }
            }
            else {
                DataStatisticBase objStat = stats.get(sig);
                if (objStat != null && objStat.getNumVals() > 0) {
                    writeSignalRow(sig, objStat, phase, plotLinkTable, reportPath,
                                   sb);
                    somethingToReport = true;
                }
                else {
                    writeSignalRow(sig, sb);
                }
            }
        }
        sb.append("</Table>");

        // The headings and table built in sb reach sb2 only when at least one row carried
        // statistics. Otherwise they are dropped and only "Data not available." is appended.
        if(somethingToReport){
            sb2.append(sb.toString());
        }
        else{
            sb2.append(HTMLHelper.getH3("Data not available."));
        }
    }//end

    /**
     * Builds the project configuration into an HTML file
     * @return String The location of the file
     *
     * @throws IOException
     */
    public String writeModelConfigurationHTML() throws IOException{
        // The trailing separator is stored back into the field. Later concatenations, such as the
        // "Signal" directory in writeTrainingSignalReports, rely on reportDirPath ending with a
        // separator.
        if(!this.reportDirPath.endsWith(File.separator)){
            this.reportDirPath = this.reportDirPath+File.separator;
        }
        String configFileName = this.reportDirPath+"Configuration.html";
        // Creates or truncates Configuration.html. If the file cannot be opened, an IOException
        // propagates to the caller.
        PrintWriter configWriter = new PrintWriter(configFileName);
        configWriter.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
        StringBuilder sb = new StringBuilder();
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("ModelConfiguration",
                                                           "Project Configuration for "+model.getName()+
                                                           " on "+SYS_TIME_FORMAT.format(new Date()))));
        // Each TOC anchor must match the name passed to getReference for its section below. The
        // optional entries use the same emptiness tests as their sections, so a link never points
        // at a section that was not written.
        sb.append(HTMLHelper.getTOC2(HTMLHelper.getHyperLink("#Tags","Tags")));
        /*
         * Adding data set can be done only if at least one data set
         * exists in the model.
         */
        if(model.getOfflineDataSetManager().getElements().size() > 0)
            sb.append(HTMLHelper.getTOC2(HTMLHelper.getHyperLink("#OfflineDataSets","Offline Data Sets")));
        if(model.getOnlineDataSetManager().getElements().size() > 0)
            sb.append(HTMLHelper.getTOC2(HTMLHelper.getHyperLink("#OnlineDataSets","Online Data Sets")));
        sb.append(HTMLHelper.getTOC2(HTMLHelper.getHyperLink("#CorrelationModels","Correlation Models")));
        sb.append(HTMLHelper.getTOC2(HTMLHelper.getHyperLink("#DiagnosticModels","Diagnostic Models")));
        if(model.getDegSignalManager().getElements().size() > 0)
            sb.append(HTMLHelper.getTOC2(HTMLHelper.getHyperLink("#DegradationSignals","Degradation Signals")));
        if(model.getProgModelManager().getElements().size() > 0)
            sb.append(HTMLHelper.getTOC2(HTMLHelper.getHyperLink("#PrognosticModels","Prognostic Models")));
        sb.append(HTMLHelper.getTOC2(HTMLHelper.getHyperLink("#DataStore","Data Store")));
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("Tags","Tags")));
        sb.append(listWithoutRoot(model.getObsTagManager()));
        configWriter.write(sb.toString());
        if(model.getOfflineDataSetManager().getElements().size() > 0){
            sb = new StringBuilder();
            sb.append(HTMLHelper.getH1(HTMLHelper.getReference("OfflineDataSets","Offline Data Sets")));
            sb.append(listWithoutRoot(model.getOfflineDataSetManager()));
            configWriter.write(sb.toString());
        }
        if(model.getOnlineDataSetManager().getElements().size() > 0){
            sb = new StringBuilder();
            sb.append(HTMLHelper.getH1(HTMLHelper.getReference("OnlineDataSets","Online Data Sets")));
            sb.append(listWithoutRoot(model.getOnlineDataSetManager())) ;
            configWriter.write(sb.toString());
        }
        sb = new StringBuilder();
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("CorrelationModels","Correlation Models")));
        sb.append(listWithoutRoot(model.getCorrModelManager()));
        configWriter.write(sb.toString());

        sb = new StringBuilder();
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("DiagnosticModels","Diagnostic Models")));
        sb.append(listWithoutRoot(model.getDecisionExpertManager()));
        configWriter.write(sb.toString());
        // A fresh builder before each optional section keeps the previous section's text from
        // being written a second time when the section is skipped.
        sb = new StringBuilder();
        if(model.getDegSignalManager().getElements().size() > 0){
            sb.append(HTMLHelper.getH1(HTMLHelper.getReference("DegradationSignals","Degradation Signals")));
            sb.append(listWithoutRoot(model.getDegSignalManager()));
            configWriter.write(sb.toString());
        }
        sb = new StringBuilder();
        if(model.getProgModelManager().getElements().size() > 0){
            sb.append(HTMLHelper.getH1(HTMLHelper.getReference("PrognosticModels",
                                                               "Prognostic Models")));
            sb.append(listWithoutRoot(model.getProgModelManager()));
            configWriter.write(sb.toString());
        }
        sb = new StringBuilder();

        //Lastly the data store
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("DataStore",
                                                           "Data Store")));
        // The Data Store section and its TOC entry are always written. A null store yields a
        // message instead of a listing.
        if(model.getDataStore() != null)
            sb.append(listWithoutRoot(model.getDataStore()));
        else
            sb.append(HTMLHelper.getH2("Invalid Data Store. Please ensure that the data store is correctly configured on the model"));
        configWriter.write(sb.toString());
        configWriter.flush();
        configWriter.write("</html>");
        configWriter.close();
        return configFileName;
    }

    /**
     * Writes a summary report for the whole model using dynamic calibration.
     * This method does not write the individual phase reports.
     *
     * @throws IOException
     */
    private void writeModelDynTrainingSummary() throws IOException {
        // Runs before the loop below, which reads plotLinkTableTrain for each correlation model.
        this.setUpPlotLinkTable();
        // Plotting failures, including Errors, are caught so the summary text is still written.
        // Details are logged only when FINE logging is enabled.
        try{
            this.generatePlots(null);
        }
        catch(Throwable ignore){
            if (log.isLoggable(Level.FINE)) {
                log.fine("Error generating plots in reporting module");
                log.fine(UserToolkit.getDetailedErrorMessage(ignore));
                log.fine(UserToolkit.getDetailedErrorMessage(ignore,UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("DynamicCalibrationSummary",
                                                           "Dynamic Calibration Summary")));
        // The log link prefers logFile when it is set and exists on disk. Otherwise it falls back
        // to status.html in the report directory, linked relatively. When neither exists, no link
        // is written.
        if(!UserToolkit.isNullOrEmpty(this.logFile) && new File(this.logFile).exists())
            sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(this.logFile,
                                                           "Dynamic Calibration Log")));
        else if(new File(this.reportDirPath,"status.html").exists())
            sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("status.html",
                                                           "Dynamic Calibration Log")));
        for (CorrelationModel corrModel : model.getCorrModelManager().
             getElements()) {
            this.reportCalibrationSignalStats(corrModel, sb,
                    this.plotLinkTableTrain.get(corrModel));
        }
        writer.write(sb.toString());
        writer.flush();
    }

    /**
     * Writes a summary report for the whole model using direct calibration.
     * This method does not write the individual phase reports.
     *
     * @throws IOException
     */
    private void writeModelTrainingSummary() throws IOException {
        this.setUpPlotLinkTable();
        // As in the dynamic summary, a plotting failure does not stop the report.
        try{
            this.generatePlots(null);
        }
        catch(Throwable e){
            if (log.isLoggable(Level.FINE)) {
                log.fine("Error generating plots in reporting module");
                log.fine(UserToolkit.getDetailedErrorMessage(e));
                log.fine(UserToolkit.getDetailedErrorMessage(e,UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("CalibrationSummary",
                                                           "Calibration Summary")));
        // Only the static training data sets are listed here.
        sb.append("<BR/>").append(HTMLHelper.getH2("DataSets Used")).append("<BR/>");
        for (OfflineDataSet dSet : model.getOfflineDataSetManager().
             getStaticTrainingDataSets()) {
            sb.append(HTMLHelper.getH3(dSet.getName())).append("<BR/>");
        }
        for (CorrelationModel corrModel : model.getCorrModelManager().
                                                       getElements()) {
            this.reportCalibrationSignalStats(corrModel, sb,
                    this.plotLinkTableTrain.get(corrModel));
        }
        writer.write(sb.toString());
        writer.flush();
    }

    /**
     * Writes one table per prognostic model that has at least one calibration pass. Each row lists
     * a calibration data set and the usage value of its first trigger. Models without passes are
     * left out, but the section heading is always written.
     */
    private void writeProgTrainingSummary() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("CalibrationSummary",
                                                           "Calibration Summary")));
        sb.append("<P/>");
        this.writer.write(sb.toString());
        for(PrognosticModel pm:model.getProgModelManager().getElements()){
            if(pm.getNumCalibrationPasses() > 0){
                this.writer.write(HTMLHelper.getH2(pm.getName()));
                sb = new StringBuilder();
                sb.append("<tr>");
                sb.append(HTMLHelper.getHeaderCell("DataSet"));
                sb.append(HTMLHelper.getHeaderCell("Degradation Start Usage"));
                sb.append("</tr>");
                DegradationSignal degSig = model.getDegSignalManager().getElement(pm.getUsageSignal());
                String usageString = "";
                // If no degradation signal matches the usage signal, values are shown without a
                // unit.
                if(degSig != null){
                    usageString = degSig.getUnit();
                }
                for(OfflineDataSet cdset:model.getProgModelManager().getPrognosticCalibrationDataSets(pm)){
                    sb.append("<tr>");
                    sb.append(HTMLHelper.getCell(cdset.getName()));
                    Object fusage= model.getProgModelManager().getFirstTriggerCalibration(pm, cdset);
                    // For example, a trigger value of 1200 with unit "hours" prints "1200 hours".
                    // A data set with no trigger prints "N/A".
                    sb.append(HTMLHelper.getCell(fusage == null?"N/A":fusage.toString()+" "+usageString));
                    sb.append("</tr>");
                }
                this.writer.write(HTMLHelper.getTable(sb.toString()));
            }
        }//end for
        this.writer.flush();
    }

    /**
     * Writes the report for each observed, predicted and residual signal of
     * the enabled phases.
     *
     * @throws IOException
     */
    public void writeTrainingSignalReports() throws IOException {
        // Nothing is written when signal reports are turned off or limited to alarm signals.
        if(!model.getProjectSettings().isCreateSignalReports() ||
           model.getProjectSettings().isCreateOnlyAlarmSignalReports()) return;
        String sigReportDirPath = this.reportDirPath + "Signal" +
                                  File.separator;
        File f = new File(sigReportDirPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        for (CorrelationModel corrModel : model.getCorrModelManager().
                                                       getElements()) {
            // Only enabled phases get a directory and reports. Each lives under
            // Signal/<model>/<phase>/.
            for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {
                String path = sigReportDirPath + corrModel.getName() +
                              File.separator + phase.getName() + File.separator;
                f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                }
                // Failures of the directory tree deletion are ignored and reporting continues.
                try {
                    UserToolkit.delDirectoryTree(f);
                } catch (Exception ignore) {
                }
                //write observed signals
                for (ObservedSignal sig : corrModel.getObsSignalManager().
                     getElements()) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1(
                            "Report for Observed Signal " +
                            sig.getTag().getName() + " for phase " +
                            phase.getName()));

                    // calibStats must already hold an entry for every correlation model and each
                    // of its enabled phases. A missing entry throws NullPointerException here.
                    this.writeSignalReport(corrModel, phase, sig,
                                           calibStats.get(corrModel).get(phase),
                                           this.plotLinkTableTrain.get(corrModel),
                                           path,
                                           buffer);
                    try {
                        // One file per signal, named after the signal. Observed, predicted and
                        // residual files share this directory, so equal signal names overwrite one
                        // another. A failed write is logged at FINE and the loop moves on to the
                        // next signal.
                        PrintWriter pwr2 = new PrintWriter(new FileOutputStream(
                                path + sig.getName() + ".html"));
                        pwr2.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());

                        pwr2.println(buffer.toString());
                        pwr2.close();
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
                //write predicted signals
                for (PredictedSignal sig : phase.getPredModelManager().
                     getPredSignalManager().getElements()) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1(
                            "Report for Predicted Signal " +
                            sig.getTag().getName() + " for phase " +
                            phase.getName()));
                    // Predicted statistics are taken from the per-phase training statistics when
                    // present. Otherwise they fall back to the correlation model's entry in
                    // calibPredResStatsMap.
                    if(calibStats.get(corrModel).get(phase).get(sig) != null){
                        this.writeSignalReport(corrModel, phase, sig,
                                               calibStats.get(corrModel).get(
                                    phase),
                                               this.plotLinkTableTrain.get(corrModel),
                                               path
                                               , buffer);
                    }
                    else{
                        this.writeSignalReport(corrModel, phase, sig,
                                               this.calibPredResStatsMap.get(corrModel),
                                               this.plotLinkTableTrain.get(corrModel),
                                               path
                                               , buffer);
                    }
                    try {
                        PrintWriter pwriter = new PrintWriter(new FileOutputStream(
                                path + sig.getName() + ".html"));
                        pwriter.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                        pwriter.println(buffer.toString());

                        pwriter.close();
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
                //write residual signals
                for (ResidualSignal sig : phase.getPredModelManager().
                     getResSignalManager().getElements()) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Residual Signal " +
                            sig.getTag().getName() + " for phase " + phase.getName()));
                    // Same lookup order as for predicted signals: per-phase statistics first, then
                    // calibPredResStatsMap.
                    if(this.calibStats.get(corrModel).get(phase).get(sig) != null){
                        this.writeSignalReport(corrModel, phase, sig,
                                               this.calibStats.get(corrModel).get(
                                                       phase),
                                               this.plotLinkTableTrain.get(corrModel),
                                               path
                                               , buffer);

                    }
                    else{
                        this.writeSignalReport(corrModel, phase, sig,
                                                this.calibPredResStatsMap.get(corrModel),
                                                this.plotLinkTableTrain.get(corrModel),
                                                path
                                               , buffer);
                    }
                    try {
                        PrintWriter pwriter = new PrintWriter(new FileOutputStream(
                                path + sig.getName() + ".html"));
                        pwriter.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                        pwriter.println(buffer.toString());

                        pwriter.close();
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }//for residual signal
            }
        }
    }
}
