package com.solralia.model;

import com.solralia.core.DataStatistic;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.NamableComparator;
import com.solralia.utils.NumberDataStatistic;
import com.solralia.utils.ObjectDataStatistic;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the HTML tables of a report (degradation, RUL, calibration and per-phase signal
 * statistics) into a caller-supplied StringBuilder. Plot links in those tables are made relative
 * to reportDirPath.
 */
public class HTMLReporter implements PlotPanelWithStatusBar {

    //logger
    private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());
    
    /**
     * Data set for this report
     */
    protected REPORT_DATASET reporterType = REPORT_DATASET.STATIC_TRAINING;
    // the phases that would have been disabled at the time of calibration (for dynamic
    // reports)
    private transient ArrayList<Phase> tmpDisabledPhases = new ArrayList<Phase>();
    /**
     * Created lazily on first calibration report and keyed only by correlation model. Each phase
     * that computes its own stats overwrites the entry, so after a run it holds the last such
     * phase's statistics.
     */
    private transient HashMap<CorrelationModel, ReportDataStatistics> calibPredResStatsMap = null;

    //maps the correlation model to the phase to the signal to the calibration statistic
    //of the signal/phase/cm
    private transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Signal, DataStatisticBase>>> calibStats;
    //the model that parameterizes this report
    protected transient Project model;
    //the directory for the HTML report
    protected transient String reportDirPath;

    /**
     * Enumeration of different "sources"/"types" of a report
     */
    public enum REPORT_DATASET {

        /**
         * Filter to get calibration reports (static calibration)
         */
        STATIC_TRAINING,
        /**
         * Filter to get calibration reports (dynamic calibration)
         */
        DYNAMIC_TRAINING,
        /**
         * Filter to get test reports
         */
        TESTING,
        /**
         * Filter to get monitoring reports
         */
        MONITORING,
        /**
         * Filter to get profile reports
         */
        PROFILING,
        /**
         * Filter to get prognostic training reports
         */
        PROG_TRAINING,
        /**
         * Filter to get model configuration reports
         */
        MODEL_CONFIG,
        /**
         * Filter to get project training reports
         */
        PROJECT_TRAINING
        
    }
    
    /**
     * Appends the degradation and RUL signal tables. The early return below also skips the RUL
     * section, so RUL signals are never reported when the project has no degradation signals.
     */
    private void reportDegSigs(StringBuilder sb){
        
        // Nothing at all is written here, not even the heading.
        if(model.getDegSignalManager().getElements().isEmpty()){
            return;
        }
        
        StringBuilder header = new StringBuilder();
        header.append("<tr>");
        // The header row is later passed through String.format with one argument. It must hold
        // exactly this one %s and no other '%' character, or formatting fails or shifts.
        header.append(HTMLHelper.getHeaderCell("%s Signal"));
        header.append(HTMLHelper.getHeaderCell("Num Points"));
        header.append(HTMLHelper.getHeaderCell("Min"));
        header.append(HTMLHelper.getHeaderCell("Max"));
        header.append(HTMLHelper.getHeaderCell("Mean"));
        header.append(HTMLHelper.getHeaderCell("Std Dev"));
        header.append(HTMLHelper.getHeaderCell("Min Delta"));
        header.append(HTMLHelper.getHeaderCell("Max Delta"));
        header.append("</tr>");
        
        sb.append(HTMLHelper.getH2("Degradation Signals"));
        
        ArrayList<CompositeObservedSignal> sigs = model.getDegSignalManager().
                getObservedDegradationSignals();
        // Each signal kind gets its own table. An empty list writes no table, not even an empty
        // one.
        if(sigs.size() > 0){
            sb.append("<Table class=NormalTable>");
            sb.append(String.format(header.toString(),"Observed"));
            for(DegradationSignal sig:sigs){
                // The stat is dereferenced here before writeDegSigRow's own null checks run, so
                // getTestingStat must return a non-null statistic.
                DataStatistic stat = model.getProgModelManager().getTestingStat(sig);
                // A statistic with zero values gets a single "Not Available" cell instead of
                // numbers like a zero mean.
                if(stat.getNumVals() == 0){
                    writeDegSigRow(sig.getName(),sb);
                }else{
                    writeDegSigRow(sig.getName(), stat,sb);
                }
            }
            sb.append("</Table>");
        }
        
        ArrayList<CompositePredictedSignal> psigs = model.getDegSignalManager().
                getPredictedDegradationSignals();
        if(psigs.size() > 0){
            sb.append("<Table class=NormalTable>");
            sb.append(String.format(header.toString(),"Predicted"));
            for(DegradationSignal sig:psigs){
                DataStatistic stat = model.getProgModelManager().getTestingStat(sig);
                if(stat.getNumVals() == 0){
                    writeDegSigRow(sig.getName(),sb);
                }else{
                    writeDegSigRow(sig.getName(), stat,sb);
                }
            }
            sb.append("</Table>");
        }

        ArrayList<CompositeResidualSignal> rsigs = model.getDegSignalManager().
                getResidualDegradationSignals();
        if(rsigs.size() > 0){
            sb.append("<Table class=NormalTable>");
            sb.append(String.format(header.toString(),"Residual"));
            for(DegradationSignal sig:rsigs){
                DataStatistic stat = model.getProgModelManager().getTestingStat(sig);
                if(stat.getNumVals() == 0){
                    writeDegSigRow(sig.getName(),sb);
                }else{
                    writeDegSigRow(sig.getName(), stat,sb);
                }
            }
            sb.append("</Table>");
        }

        ArrayList<RULSignal> rulSigs = model.getProgModelManager().getRULSigManager().getElements();
        // RUL signals get their own H2 heading, while the three lists above share the "Degradation
        // Signals" heading.
        if(rulSigs.size() > 0){
            sb.append(HTMLHelper.getH2("RUL Signals"));
            sb.append("<Table class=NormalTable>");
            sb.append(String.format(header.toString(),"RUL"));
            for(RULSignal sig:rulSigs){
                DataStatistic stat = model.getProgModelManager().getTestingStat(sig);
                if(stat.getNumVals() == 0){
                    writeDegSigRow(sig.getName(),sb);
                }else{
                    writeDegSigRow(sig.getName(), stat,sb);
                }
            }
            sb.append("</Table>");
        }
    }


    /**
     * Writes calibration statistics for one correlation model, one section per enabled phase. It
     * also records what it read in calibStats and calibPredResStatsMap for later use.
     */
    private void reportCalibrationSignalStats(CorrelationModel corrModel,
            StringBuilder sb,HashMap<Phase, HashMap<Object, String>> plotLinkTable
            ) {
        if (calibStats == null) {
            calibStats = new HashMap<CorrelationModel, HashMap<Phase, HashMap<Signal, DataStatisticBase>>>();
        }

        // Replaces any earlier entry, so calling this again for the same model discards the
        // previous phase maps.
        calibStats.put(corrModel, new HashMap<Phase, HashMap<Signal, DataStatisticBase>>());
        
        if (calibPredResStatsMap == null) {
            calibPredResStatsMap = new HashMap<CorrelationModel, ReportDataStatistics>();
        }
        
        StringBuilder header = new StringBuilder();
        header.append("<tr>");
        header.append(HTMLHelper.getHeaderCell("%s Signal"));
        header.append(HTMLHelper.getHeaderCell("Num Points"));
        header.append(HTMLHelper.getHeaderCell("Min"));
        header.append(HTMLHelper.getHeaderCell("Max"));
        header.append(HTMLHelper.getHeaderCell("Mean"));
        header.append(HTMLHelper.getHeaderCell("Std Dev"));
        header.append(HTMLHelper.getHeaderCell("Min Delta"));
        header.append(HTMLHelper.getHeaderCell("Max Delta"));
        header.append(HTMLHelper.getHeaderCell("Plot Link"));
        header.append("</tr>");

        // The model heading is written even when every phase below ends up with no tables.
        sb.append(HTMLHelper.getH2(String.format("Correlation Model: %s", corrModel.getName())));


        
        // k is the position among enabled phases and is passed as the phase index to
        // getPredStats/getResStats. Stats must therefore be indexed in the same enabled-phase
        // order.
        for (int k = 0; k < corrModel.getPhaseManager().getEnabledPhases().size(); k++) {
            Phase phase = (Phase) corrModel.getPhaseManager().getEnabledPhases().get(k);
            ReportDataStatistics calibPredResStats = null;
            boolean useComputedStat = false;
            HashMap<Signal, DataStatisticBase> sigStatsMap;
            // The phase map is registered before the dynamic-calibration check, so skipped phases
            // still appear in calibStats with an empty map.
            calibStats.get(corrModel).put(phase, sigStatsMap = new HashMap<Signal, DataStatisticBase>() );
 
            // In a dynamic calibration, phases left out of the update get a notice line instead of
            // tables.
            if (reporterType == REPORT_DATASET.DYNAMIC_TRAINING && this.tmpDisabledPhases.contains(phase)) {
                sb.append(HTMLHelper.getH2(phase.getName() + " Phase not updated in dynamic calibration."));
            } else {

                
                sb.append(HTMLHelper.getH2(String.format("Phase: %s", phase.getName())));
                CalibrationDataStorage cds = phase.newCalibrationDataStorage();
                
                // Without a calibration data storage, the phase shows only its heading.
                if (cds != null) {
                    NamableComparator comp = new NamableComparator();
                    
                    
                    //report observed signals 
                    ArrayList<ObservedSignal> obsSigs = corrModel.getObsSignalManager().getElements();
                    // Sorting by NamableComparator keeps rows in name order regardless of manager
                    // order.
                    Collections.sort(obsSigs, comp);
                    if (obsSigs.size() > 0) {
                        sb.append("<Table class=NormalTable>");
                        sb.append(String.format(header.toString(), "Observed"));
                        for (ObservedSignal obsSig : obsSigs) {
                            DataStatisticBase objStat = null;
                            try {
                                // A storage failure is only logged. The signal then gets no row
                                // and no calibStats entry.
                                objStat = cds.getLastCalibrationStats(obsSig.getName());
                            } catch (DStoreException de) {
                                log.log(Level.WARNING, "Cannot query calibration data statistics for {0}",
                                                obsSig.getName());
                            }

                            // Unlike the predicted and residual loops, only non-null observed
                            // stats are put in sigStatsMap.
                            if (objStat != null) {
                                sigStatsMap.put(obsSig, objStat);
                                if (objStat.getNumVals() == 0) {
                                    writeSignalRow(obsSig, sb);
                                } else {
                                    writeSignalRow(obsSig, objStat,phase,plotLinkTable, sb);
                                }
                            }  
                            
                        }
                        sb.append("</Table>");
                    }

                    
                    //Report predicted signals (choose if using the computed stat or the stat 
                    //computed in the training phase)
                    
                    ArrayList<PredictedSignal> predSigs = phase.getPredModelManager().getPredSignalOrder();
                    Collections.sort(predSigs,comp);
                    
                    ArrayList<ResidualSignal> resSigs = phase.getPredModelManager().getResSignalOrder();
                    Collections.sort(resSigs,comp);
                    // Phases that need no multi-pass calibration use statistics computed here.
                    // Others use the last stored calibration statistics read per signal.
                    if(!phase.isMultiPassPredResCalibrationReq()){
                        //use the computed calibration (predicted or residuals)  stats map 
                        useComputedStat = true;
                        // The computation is skipped when the phase has neither predicted nor
                        // residual signals, leaving calibPredResStats null.
                        if(predSigs.size() > 0 || resSigs.size() > 0){
                            calibPredResStats = computeCalibrationPredResStats(corrModel,phase,cds);
                            // Keyed by model, not phase, so each later phase replaces this entry.
                            this.calibPredResStatsMap.put(corrModel, calibPredResStats);
                        }
                    }
                    if (predSigs.size() > 0) {                  
                        sb.append("<Table class=NormalTable>");
                        sb.append(String.format(header.toString(), "Predicted"));
                        for (PredictedSignal predSig : predSigs) {
                            DataStatisticBase objStat = null;
                            if(!useComputedStat){
                                 try {
                                    objStat = cds.getLastCalibrationStats(predSig.getName());
                                    // This may store a null value when the storage has no
                                    // statistics for the signal.
                                    sigStatsMap.put(predSig, objStat);
                                } catch (DStoreException de) {
                                    log.log(Level.WARNING, "Cannot query calibration data statistics for {0}",
                                            predSig.getName());
                                }
                                // With stored stats, a missing statistic drops the row. The
                                // computed branch below writes "Not Available" instead.
                                if(objStat == null){
                                    continue;
                                }
                                if (objStat.getNumVals() == 0) {
                                    writeSignalRow(predSig, sb);
                                } else {
                                    writeSignalRow(predSig, objStat,phase,plotLinkTable, sb);
                                }
                            }else{
                                if(calibPredResStats != null){
                                    ObjectDataStatistic<?> st = calibPredResStats.getPredStats(predSig, k);
                                    // An empty or missing computed statistic is shown as "Not
                                    // Available" rather than omitted.
                                    if (st != null && st.getNumVals() > 0) {
                                        writeSignalRow(predSig,st,phase,plotLinkTable, sb);
                                    }else{
                                        writeSignalRow(predSig,sb);  
                                    }
                                }else{
                                    writeSignalRow(predSig,sb);  
                                }
                         
                            }
                        }
                        sb.append("</Table>");
                    }
                    
                    //Report Residual signals
                    if (resSigs.size() > 0) {
                        sb.append("<Table class=NormalTable>");
                        sb.append(String.format(header.toString(), "Residual"));
                        for (ResidualSignal resSig : resSigs) {
                            DataStatisticBase objStat = null;
                            if(!useComputedStat){
                                try {
                                    // Same rules as the predicted loop: a null value may be
                                    // stored, and a null statistic drops the row.
                                    objStat = cds.getLastCalibrationStats(resSig.getName());
                                    sigStatsMap.put(resSig, objStat);
                                } catch (DStoreException de) {
                                    log.log(Level.WARNING, "Cannot query calibration data statistics for {0}",
                                            resSig.getName());
                                }
                                if (objStat == null) {
                                    continue;
                                }
                                if (objStat.getNumVals() == 0) {
                                    writeSignalRow(resSig, sb);
                                } else {
                                    writeSignalRow(resSig, objStat,phase,plotLinkTable, sb);
                                }
                            }else{
                                // calibPredResStats is null when the computation was skipped, so
                                // every residual row reads "Not Available".
                                if(calibPredResStats != null){
                                    ObjectDataStatistic<?> st = calibPredResStats.getResStats(resSig, k);
                                    if (st != null && st.getNumVals() > 0) {
                                        writeSignalRow(resSig,st,phase,plotLinkTable, sb);
                                    }else{
                                        writeSignalRow(resSig,sb);  
                                    }
                                }else{
                                    writeSignalRow(resSig,sb);  
                                }
                                
                            }
                        }
                        sb.append("</Table>");
                    }
                }
            }
        }

    }

    /**
     * Helper to report interior table contents for a correlation model
     * @param corrModel the correlation model
     * @param stats the report data source
     * @param sb the target HTML builder for the report
     * @param plotLinkTable the plot link table by phase
     */
    private void report(CorrelationModel corrModel, ReportDataStatistics stats, StringBuilder sb, HashMap<Phase, HashMap<Object, String>> plotLinkTable) {
        
        // A null data source writes nothing, not even the model heading.
        if (stats == null) {
                return;
            }
        
        StringBuilder header = new StringBuilder();
        NamableComparator comp = new NamableComparator();
        header.append("<tr>");
        header.append(HTMLHelper.getHeaderCell("%s Signal"));
        header.append(HTMLHelper.getHeaderCell("Num Points"));
        header.append(HTMLHelper.getHeaderCell("Min"));
        header.append(HTMLHelper.getHeaderCell("Max"));
        header.append(HTMLHelper.getHeaderCell("Mean"));
        header.append(HTMLHelper.getHeaderCell("Std Dev"));
        header.append(HTMLHelper.getHeaderCell("Min Delta"));
        header.append(HTMLHelper.getHeaderCell("Max Delta"));
        header.append(HTMLHelper.getHeaderCell("Plot Link"));
        header.append("</tr>");

        sb.append(HTMLHelper.getH2(String.format("Correlation Model: %s", corrModel.getName())));

        for (int k = 0; k < corrModel.getPhaseManager().getEnabledPhases().size(); k++) {
            Phase phase = (Phase) corrModel.getPhaseManager().getEnabledPhases().get(k);

            if (reporterType == REPORT_DATASET.DYNAMIC_TRAINING && this.tmpDisabledPhases.contains(phase)) {
                sb.append(HTMLHelper.getH2(phase.getName() + " Phase not updated in dynamic calibration."));
            } else {

                sb.append(HTMLHelper.getH2(String.format("Phase: %s", phase.getName())));

                //Report Observed Signals
                ArrayList<ObservedSignal> obsSigs = corrModel.getObsSignalManager().getElements();
                Collections.sort(obsSigs,comp);
                if (obsSigs.size() > 0) {
                    sb.append("<Table class=NormalTable>");
                    sb.append(String.format(header.toString(), "Observed"));
                    for (ObservedSignal obsSig : obsSigs) {
                        ObjectDataStatistic<?> objStat = stats.getObsStats(obsSig, k);
                         // Signals with no statistic for this phase are left out of the table,
                         // while empty statistics still get a "Not Available" row.
                         if (objStat == null) {
                                //no statistic for this signal
                                continue;
                            }
                        if (objStat.getNumVals() == 0) {
                            writeSignalRow(obsSig, sb);
                        } else {
                            writeSignalRow(obsSig, objStat,phase,plotLinkTable, sb);
                        }
                    }
                    sb.append("</Table>");
                }

                //Report Predicted  Signal
                ArrayList<PredictedSignal> predSigs = phase.getPredModelManager().getPredSignalOrder();
                Collections.sort(predSigs,comp);
                if (predSigs.size() > 0) {
                    sb.append("<Table class=NormalTable>");
                    sb.append(String.format(header.toString(), "Predicted"));
                    for (PredictedSignal predSig : predSigs) {
                        ObjectDataStatistic<?> objStat = stats.getPredStats(predSig, k);
                          if (objStat == null) {
                                //no statistic for this signal
                                continue;
                            }
                        if (objStat.getNumVals() == 0) {
                            writeSignalRow(predSig, sb);
                        } else {
                            writeSignalRow(predSig, objStat,phase,plotLinkTable, sb);
                        }

                    }
                    sb.append("</Table>");
                }

                //Report Residual Signal
                ArrayList<ResidualSignal> resSigs = phase.getPredModelManager().getResSignalOrder();
                Collections.sort(resSigs,comp);
                if (resSigs.size() > 0) {
                    sb.append("<Table class=NormalTable>");
                    sb.append(String.format(header.toString(), "Residual"));
                    for (ResidualSignal resSig : resSigs) {
                        ObjectDataStatistic<?> objStat = stats.getResStats(resSig, k);
                         if (objStat == null) {
                                //no statistic for this signal
                                continue;
                            }
                        if (objStat.getNumVals() == 0) {
                            writeSignalRow(resSig, sb);
                        } else {
                            writeSignalRow(resSig, objStat,phase,plotLinkTable, sb);
                        }

                    }
                    sb.append("</Table>");
                }
            }
        }


    }

    /**
     * Placeholder row for a degradation signal whose statistic has no values.
     */
    private void writeDegSigRow(String sig, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig));
        sb.append(HTMLHelper.getCell("Not Available", 1, 8));
        sb.append("</tr>");
    }
    
    /**
     * Column order must match the header: "Min Delta" takes getMaxNegDelta and "Max Delta" takes
     * getMaxPosDelta. A null stat prints UNDEF in every cell.
     */
    private void writeDegSigRow(String sig, DataStatistic stat,StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig));
        sb.append(HTMLHelper.getCell((stat != null) ? format(stat.getNumVals()) + "" : "UNDEF"));
        sb.append(HTMLHelper.getCell((stat != null) ? format(stat.getMinVal()) + "" : "UNDEF"));
        sb.append(HTMLHelper.getCell((stat != null) ? format(stat.getMaxVal()) + "" : "UNDEF"));
        sb.append(HTMLHelper.getCell((stat != null) ? format(stat.getMean()) + "" : "UNDEF"));
        sb.append(HTMLHelper.getCell((stat != null) ? format(stat.getStdDev()) + "" : "UNDEF"));
        sb.append(HTMLHelper.getCell((stat != null) ? format(stat.getMaxNegDelta()) + "" : "UNDEF"));
        sb.append(HTMLHelper.getCell((stat != null) ? format(stat.getMaxPosDelta()) + "" : "UNDEF"));
        sb.append("</tr>");
    }

    /**
     * Placeholder row used when a statistic is missing or has no values. The signal's toString()
     * is the row label.
     */
    private void writeSignalRow(Signal sig, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig.toString()));
        sb.append(HTMLHelper.getCell("Not Available", 1, 8));
        sb.append("</tr>");
    }

    /**
     * Plot links are resolved against this reporter's reportDirPath.
     */
    private void writeSignalRow(Signal sig, ObjectDataStatistic<?> objStat,Phase phase, HashMap<Phase, HashMap<Object, String>> plotLinkTable, StringBuilder sb) {
        writeSignalRow(sig,objStat,phase,plotLinkTable,reportDirPath,sb);
    }
    
    /**
     * Numeric statistics are formatted as doubles. Other statistic types show min and max through
     * toString().
     */
    private void writeSignalRow(Signal sig, ObjectDataStatistic<?> objStat,Phase phase, HashMap<Phase, HashMap<Object, String>> plotLinkTable,String reportPath, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig.toString()));
        sb.append(HTMLHelper.getCell((objStat != null) ? format(objStat.getNumVals()) + "" : "UNDEF"));
        sb.append(HTMLHelper.getCell((objStat != null) ? ((objStat instanceof NumberDataStatistic) ? format(((Number) ((NumberDataStatistic) objStat).getMinVal()).doubleValue()) + "" : objStat.getMinVal().toString()) : "UNDEF"));
        sb.append(HTMLHelper.getCell((objStat != null) ? ((objStat instanceof NumberDataStatistic) ? format(((Number) ((NumberDataStatistic) objStat).getMaxVal()).doubleValue()) + "" : objStat.getMaxVal().toString()) : "UNDEF"));

        // String-typed signals have no mean, deviation, delta or plot. A histogram table follows
        // the min/max cells in their place.
        if (!sig.getTag().getDataType().equals(String.class)) {
            sb.append(HTMLHelper.getCell((objStat != null && objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMean()) + "" : "UNDEF"));
            sb.append(HTMLHelper.getCell((objStat != null && objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getStdDev()) + "" : "UNDEF"));
            sb.append(HTMLHelper.getCell((objStat != null && objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMaxNegDelta()) + "" : "UNDEF"));
            sb.append(HTMLHelper.getCell((objStat != null && objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMaxPosDelta()) + "" : "UNDEF"));
            // Links are looked up by phase, then by signal name rather than by the Signal object.
            // A missing phase or name shows "No Plot".
            String fileName = (plotLinkTable.get(phase) != null) ? ((plotLinkTable.get(phase).get(sig.getName()) != null) ? plotLinkTable.get(phase).get(sig.getName()) : "No Plot") : "No Plot";
            // A stored link whose value is literally "No Plot" is also shown as plain text.
            if (fileName.equals("No Plot")) {
                sb.append(HTMLHelper.getCell(fileName));
            } else {
                // The link text uses the signal's toString(), and the file path is made relative
                // to reportPath.
                sb.append(HTMLHelper.getCell(HTMLHelper.getNewWindowHyperLink(getRelativePath(fileName,reportPath), sig+" Plot")));
            }
        } else {
            this.writeHistogramTable(objStat,sb);
        }

        sb.append("</tr>");
    }
    
    /**
     * Overload for statistics read from calibration storage. It delegates with reportDirPath like
     * the ObjectDataStatistic variant.
     */
    private void writeSignalRow(Signal sig, DataStatisticBase objStat, Phase phase, HashMap<Phase, HashMap<Object, String>> plotLinkTable, StringBuilder sb) {
        writeSignalRow(sig,objStat,phase,plotLinkTable,reportDirPath,sb);
    }
    
   
}
