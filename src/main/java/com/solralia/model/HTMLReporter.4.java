package com.solralia.model;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the HTML report pages. The fields are transient, so they must be set again before any
 * write method runs after the object is deserialized.
 */
public class HTMLReporter implements PlotPanelWithStatusBar {

    private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());

    /**
     * Selects which report tree getReportPath resolves. writeSignalReport(Signal, Phase) scans the
     * STATIC_TRAINING, PROFILING, TESTING, DYNAMIC_TRAINING and MONITORING trees.
     */
    public enum REPORT_DATASET {

        STATIC_TRAINING, DYNAMIC_TRAINING, TESTING, MONITORING, PROFILING, PROG_TRAINING, MODEL_CONFIG, PROJECT_TRAINING
    }
    protected transient Project model;
    protected transient Writer writer;
    protected transient String reportDirPath;
    /**
     * Plot links for each correlation model and each phase, looked up by an Object key. There is
     * one table for testing and one for monitoring. The matching table is chosen per model and
     * passed to writeSignalReport and writeSignalFaultSummary.
     */
    protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTest;
    protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableMonitor;

    /**
     * Writes one report page per signal of the testing dataset, for every correlation model and enabled phase.
     *
     * @throws IOException
     */
    public void writeTestingSignalReports() throws IOException {
        if (!model.getProjectSettings().isCreateSignalReports()) {
            return;
        }

        String sigReportDirPath = reportDirPath + "Signal" + File.separator;
        File f = new File(sigReportDirPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        // Outside alarm-only mode this map stays empty. Every lookup on it is guarded by the
        // alarm-only flag, so it is never read in that mode.
        HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>> fSigs = new HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>>();
        if (model.getProjectSettings().isCreateOnlyAlarmSignalReports()) {
            fSigs = getFaultedSignals();
        }

        for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
            // In alarm-only mode, a model with no faulted signals is skipped entirely. This
            // guarantees fSigs.get(corrModel) is non-null in the per-signal filters below.
            if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && fSigs.get(corrModel) == null) {
                continue;
            }
            for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {

                // Pages go to Signal/<model>/<phase>/<signal>.html. writeSignalReport(Signal,
                // Phase) looks for exactly this layout under each dataset directory, so the two
                // must change together.
                String path = sigReportDirPath + corrModel.getName() + File.separator + phase.getName() + File.separator;

                f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                }

                try {
                    UserToolkit.delDirectoryTree(f);
                } catch (Exception e) {
                }

                for (ObservedSignal sig : corrModel.getObsSignalManager().getElements()) {

                    // A signal is kept only if it is listed for this exact model and phase. If the
                    // phase has no entry, every signal of that phase is skipped. indexOf matches
                    // on equals().
                    if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && ((fSigs.get(corrModel).get(phase) == null) || fSigs.get(corrModel).get(phase).indexOf(sig) == -1)) {
                        continue;
                    }

                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Observed Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

                    // The signal section comes first and the boxed fault summary follows it.
                    // Testing statistics and plotLinkTableTest are used throughout this method.
                    writeSignalReport(corrModel, phase, sig, model.getTestingDataStat(corrModel), plotLinkTableTest.get(corrModel), path, buffer);

                    buffer.append("<pre class=Box>");
                    buffer.append(HTMLHelper.getH1("Fault Summary"));
                    writeSignalFaultSummary(corrModel, phase, sig, plotLinkTableTest.get(corrModel), path, buffer);
                    buffer.append("</pre>");

                    try {
                        // Observed, predicted and residual pages share one directory and are named
                        // only by signal name. Within a phase, a name must be unique across the
                        // three kinds, otherwise the later loop's page replaces the earlier one.
                        PrintWriter pwr2 = new PrintWriter(new FileOutputStream(path + sig.getName() + ".html"));
                        pwr2.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                        pwr2.println(buffer.toString());
                        pwr2.close();
                    } catch (Exception e) {
                        // A failure writing one page is logged only at FINE, and the loop
                        // continues with the next signal.
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }

                for (PredictedSignal sig : phase.getPredModelManager().getPredSignalManager().getElements()) {

                    if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && ((fSigs.get(corrModel).get(phase) == null) || fSigs.get(corrModel).get(phase).indexOf(sig) == -1)) {
                        continue;
                    }

                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Observed Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

                    writeSignalReport(corrModel, phase, sig, model.getTestingDataStat(corrModel), plotLinkTableTest.get(corrModel), path, buffer);

                    //write the fault summary for signal
                    buffer.append("<pre class=Box>");
                    buffer.append(HTMLHelper.getH1("Fault Summary"));
                    writeSignalFaultSummary(corrModel, phase, sig, plotLinkTableTest.get(corrModel), path, buffer);
                    buffer.append("</pre>");

                    try {
                        PrintWriter pwr2 = new PrintWriter(new FileOutputStream(path + sig.getName() + ".html"));
                        pwr2.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                        pwr2.println(buffer.toString());
                        pwr2.close();
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }

                for (ResidualSignal sig : phase.getPredModelManager().getResSignalManager().getElements()) {

                    if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && ((fSigs.get(corrModel).get(phase) == null) || fSigs.get(corrModel).get(phase).indexOf(sig) == -1)) {
                        continue;
                    }

                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Observed Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

                    writeSignalReport(corrModel, phase, sig, model.getTestingDataStat(corrModel), plotLinkTableTest.get(corrModel), path, buffer);

                    buffer.append("<pre class=Box>");
                    buffer.append(HTMLHelper.getH1("Fault Summary"));
                    writeSignalFaultSummary(corrModel, phase, sig, plotLinkTableTest.get(corrModel), path, buffer);
                    buffer.append("</pre>");

                    try {
                        PrintWriter pwr2 = new PrintWriter(new FileOutputStream(path + sig.getName() + ".html"));
                        pwr2.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                        pwr2.println(buffer.toString());
                        pwr2.close();
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
            }
        }
    }

    /**
     * Monitoring counterpart of writeTestingSignalReports. It uses the same directory layout and
     * filters, but with monitoring statistics and plotLinkTableMonitor. Both methods write under
     * reportDirPath/Signal, so whichever runs last for a given reportDirPath owns the pages there.
     */
    public void writeMonitoringSignalReports() throws IOException {
        if (!model.getProjectSettings().isCreateSignalReports()) {
            return;
        }

        String sigReportDirPath = reportDirPath + "Signal" + File.separator;
        File f = new File(sigReportDirPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>> fSigs = new HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>>();
        if (model.getProjectSettings().isCreateOnlyAlarmSignalReports()) {
            fSigs = getFaultedSignals();
        }

        for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
            // As in the testing run, this skip keeps fSigs.get(corrModel) non-null for the filters
            // below.
            if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && fSigs.get(corrModel) == null) {
                continue;
            }
            for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {

                String path = sigReportDirPath + corrModel.getName() + File.separator + phase.getName() + File.separator;

                f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                }

                try {
                    UserToolkit.delDirectoryTree(f);
                } catch (Exception e) {
                }

                for (ObservedSignal sig : corrModel.getObsSignalManager().getElements()) {
                    if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && ((fSigs.get(corrModel).get(phase) == null) || fSigs.get(corrModel).get(phase).indexOf(sig) == -1)) {
                        continue;
                    }

                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Observed Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

                    // Monitoring statistics and links replace the testing ones. This is the only
                    // difference from the testing loop.
                    writeSignalReport(corrModel, phase, sig, model.getMonitoringDataStat(corrModel), plotLinkTableMonitor.get(corrModel), path, buffer);

                    buffer.append("<pre class=Box>");
                    buffer.append(HTMLHelper.getH1("Fault Summary"));
                    writeSignalFaultSummary(corrModel, phase, sig, plotLinkTableMonitor.get(corrModel), path, buffer);
                    buffer.append("</pre>");

                    try {
                        PrintWriter pwr2 = new PrintWriter(new FileOutputStream(path + sig.getName() + ".html"));
                        pwr2.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                        pwr2.println(buffer.toString());
                        pwr2.close();
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }

                for (PredictedSignal sig : phase.getPredModelManager().getPredSignalManager().getElements()) {
                    if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && ((fSigs.get(corrModel).get(phase) == null) || fSigs.get(corrModel).get(phase).indexOf(sig) == -1)) {
                        continue;
                    }

                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Observed Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

                    writeSignalReport(corrModel, phase, sig, model.getMonitoringDataStat(corrModel), plotLinkTableMonitor.get(corrModel), path, buffer);

                    buffer.append("<pre class=Box>");
                    buffer.append(HTMLHelper.getH1("Fault Summary"));
                    writeSignalFaultSummary(corrModel, phase, sig, plotLinkTableMonitor.get(corrModel), path, buffer);
                    buffer.append("</pre>");

                    try {
                        PrintWriter pwr2 = new PrintWriter(new FileOutputStream(path + sig.getName() + ".html"));
                        pwr2.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                        pwr2.println(buffer.toString());
                        pwr2.close();
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));

                        }
                    }
                }

                for (ResidualSignal sig : phase.getPredModelManager().getResSignalManager().getElements()) {
                    if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && ((fSigs.get(corrModel).get(phase) == null) || fSigs.get(corrModel).get(phase).indexOf(sig) == -1)) {
                        continue;
                    }

                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Observed Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

                    writeSignalReport(corrModel, phase, sig, model.getMonitoringDataStat(corrModel), plotLinkTableMonitor.get(corrModel), path, buffer);

                    buffer.append("<pre class=Box>");
                    buffer.append(HTMLHelper.getH1("Fault Summary"));
                    writeSignalFaultSummary(corrModel, phase, sig, plotLinkTableMonitor.get(corrModel), path, buffer);
                    buffer.append("</pre>");

                    try {
                        PrintWriter pwr2 = new PrintWriter(new FileOutputStream(path + sig.getName() + ".html"));
                        pwr2.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                        pwr2.println(buffer.toString());
                        pwr2.close();
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error generating report");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));

                        }
                    }
                }
            }
        }
    }

    /**
     * Writes an index of links to every existing page for this signal and phase, grouped by
     * dataset kind. Sections appear in this order: static calibration, profiling, testing, dynamic
     * calibration, monitoring. Returns false and writes nothing when no page exists anywhere.
     */
    public boolean writeSignalReport(Signal sig, Phase phase) throws Exception {
        String modelReportPath = model.getProjectSettings().getReportDirPath();
        if (!modelReportPath.endsWith(File.separator)) {
            modelReportPath += File.separator;
        }

        StringBuilder buffer = new StringBuilder();
        CorrelationModel cm = UserToolkit.getParent(CorrelationModel.class, phase);

        //check for static calibration signals
        String statTrainDir = getReportPath(model, REPORT_DATASET.STATIC_TRAINING);
        File f = new File(statTrainDir);
        if (f.exists()) {
            // Static calibration has a single Signal tree. The other kinds hold one subdirectory
            // per dataset or archive, each with its own Signal tree.
            statTrainDir = statTrainDir + "Signal" + File.separator + cm.getName() + File.separator + phase.getName() + File.separator + sig.getName() + ".html";
            f = new File(statTrainDir);
            if (f.exists()) {
                buffer.append(HTMLHelper.getHyperLink(getRelativePath(statTrainDir, reportDirPath), "Static Calibration")).append("<p/>");
            }
        }

        //check for profiling signals
        String profilingDir = getReportPath(model, REPORT_DATASET.PROFILING);
        f = new File(profilingDir);
        if (f.exists()) {
            // The heading and <ul> are opened lazily on the first match, so a section with no
            // matching page emits nothing. The list is closed only if it was opened.
            boolean firstDSet = true;
            // Entries follow listFiles order, which is not guaranteed to be sorted. Plain files in
            // this directory are ignored.
            for (File dSetFile : f.listFiles()) {
                if (dSetFile.isDirectory()) {
                    // The directory name is appended directly to profilingDir, so the path from
                    // getReportPath must already end with a separator.
                    File f2 = new File(profilingDir + dSetFile.getName() + File.separator + "Signal" + File.separator + cm.getName() + File.separator + phase.getName() + File.separator + sig.getName() + ".html");
                    if (f2.exists()) {
                        if (firstDSet) {
                            buffer.append(HTMLHelper.getH2("Profiling"));
                            buffer.append("<ul>");
                            firstDSet = false;
                        }
                        // Links are made relative to reportDirPath, and the dataset directory name
                        // is the link text.
                        buffer.append("<li>").append(HTMLHelper.getHyperLink(getRelativePath(f2.getPath(), reportDirPath), dSetFile.getName())).append("</li>");
                    }
                }
            }
            if (!firstDSet) {
                buffer.append("</ul>");
            }
        }

        //check for testing signals
        String testingDir = getReportPath(model, REPORT_DATASET.TESTING);
        f = new File(testingDir);
        if (f.exists()) {
            // Same lazy open and close of the list as in the profiling section.
            boolean firstDSet = true;
            for (File dSetFile : f.listFiles()) {
                if (dSetFile.isDirectory()) {
                    File f2 = new File(testingDir + dSetFile.getName() + File.separator + "Signal" + File.separator + cm.getName() + File.separator + phase.getName() + File.separator + sig.getName() + ".html");
                    if (f2.exists()) {
                        if (firstDSet) {
                            buffer.append(HTMLHelper.getH2("Testing"));
                            buffer.append("<ul>");
                            firstDSet = false;
                        }
                        buffer.append("<li>").append(HTMLHelper.getHyperLink(getRelativePath(f2.getPath(), reportDirPath), dSetFile.getName())).append("</li>");
                    }
                }
            }
            if (!firstDSet) {
                buffer.append("</ul>");
            }
        }

        //check for dynamic training signals
        String dynTrainingDir = getReportPath(model, REPORT_DATASET.DYNAMIC_TRAINING);
        f = new File(dynTrainingDir);
        if (f.exists()) {
            // Same pattern as profiling, with one subdirectory per archive.
            boolean firstArchive = true;
            for (File arcFile : f.listFiles()) {
                if (arcFile.isDirectory()) {
                    File f2 = new File(dynTrainingDir + arcFile.getName() + File.separator + "Signal" + File.separator + cm.getName() + File.separator + phase.getName() + File.separator + sig.getName() + ".html");
                    if (f2.exists()) {
                        if (firstArchive) {
                            buffer.append(HTMLHelper.getH2("Dynamic Calibration"));
                            buffer.append("<ul>");
                            firstArchive = false;
                        }
                        buffer.append("<li>").append(HTMLHelper.getHyperLink(getRelativePath(f2.getPath(), reportDirPath), arcFile.getName())).append("</li>");
                    }
                }
            }
            if (!firstArchive) {
                buffer.append("</ul>");
            }
        }

        //check for monitoring signals
        String monitoringDir = getReportPath(model, REPORT_DATASET.MONITORING);
        f = new File(monitoringDir);
        if (f.exists()) {
            // Same pattern as profiling, with one subdirectory per archive.
            boolean firstArchive = true;
            for (File arcFile : f.listFiles()) {
                if (arcFile.isDirectory()) {
                    File f2 = new File(monitoringDir + arcFile.getName() + File.separator + "Signal" + File.separator + cm.getName() + File.separator + phase.getName() + File.separator + sig.getName() + ".html");
                    if (f2.exists()) {
                        if (firstArchive) {
                            buffer.append(HTMLHelper.getH2("Monitoring"));
                            buffer.append("<ul>");
                            firstArchive = false;
                        }
                        buffer.append("<li>").append(HTMLHelper.getHyperLink(getRelativePath(f2.getPath(), reportDirPath), arcFile.getName())).append("</li>");
                    }
                }
            }
            if (!firstArchive) {
                buffer.append("</ul>");
            }
        }

        // An empty buffer means no page was found in any dataset. The writer is left untouched so
        // the caller can omit this signal.
        if (buffer.length() == 0) {
            return false;
        }

        // The header is written only once at least one link exists, so no empty entry appears in
        // the report.
        writer.write(HTMLHelper.getH2("Signal : " + sig.getName()));
        CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, phase);
        writer.write(HTMLHelper.getH2("Correlation Model : " + corrModel.getName()));
        writer.write(HTMLHelper.getH2("Phase : " + phase.getName()));
        writer.write("<p/>");
        writer.write(buffer.toString());

        return true;
    }

    /**
     * Summarises the offline dataset that is current at call time.
     */
    private FaultDetector.Level writeTestFaultSummary(boolean reportRUL) throws IOException {
        OfflineDataSet dSet = model.getOfflineDataSetManager().getCurrDataSet();
        return writeFaultSummary(dSet, reportRUL);
    }

    private FaultDetector.Level writeMonitoringFaultSummary() throws IOException {
        return writeFaultSummary(getMonitoringDataSet());
    }

    /**
     * This overload always passes true for the RUL flag. Monitoring summaries therefore include
     * it, while testing callers choose.
     */
    private FaultDetector.Level writeFaultSummary(DataSet<?> dSet) throws IOException {
        return writeFaultSummary(dSet, true);
    }
}
