package com.solralia.model;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULDescriptor;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Writes HTML summary boxes of prognosis, diagnosis and fault events to the writer. It records
 * which alarm plots were linked.
 */
public class HTMLReporter implements PlotPanelWithStatusBar {
  protected transient Project model;
  protected transient Writer writer;
  /**
   * The tables map correlation model to phase to fault detector name to alarm plot image path.
   */
  protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTrain;
  protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTest;
  protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableMonitor;
  protected transient EncodingFormatter tFormatter;

  /**
   * Reports the prognosis, diagnosis and fault summaries of all correlation models
   * @param reportRUL whether the prognosis summary is written
   * @return worst fault alarm level
   * @throws IOException if writing the report fails
   */
  private FaultDetector.Level writeFaultSummary(DataSet<?> dSet, boolean reportRUL) throws IOException {
    FaultDetector.Level highestLevel = null;
    HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable;
    // Alarm plot links go into the monitor table when it exists, else the test table, else the
    // train table. The choice decides which table the links end up in.
    if (plotLinkTableMonitor != null) {
      plotLinkTable = plotLinkTableMonitor;
    } else if (plotLinkTableTest != null) {
      plotLinkTable = plotLinkTableTest;
    } else {
      plotLinkTable = plotLinkTableTrain;
    }
    // Every enabled phase of every correlation model gets an inner map here, because the
    // per-signal fault sections later call get(corrModel).get(phase).put without a null check.
    for (CorrelationModel corrModel: model.getCorrModelManager().getElements()) {
      if (plotLinkTable.get(corrModel) == null) {
        plotLinkTable.put(corrModel, new HashMap<Phase, HashMap<Object, String>>());
      }
      for (Phase phase: corrModel.getPhaseManager().getEnabledPhases()) {
        if (plotLinkTable.get(corrModel).get(phase) == null) {
          plotLinkTable.get(corrModel).put(phase, new HashMap<Object, String>());
        }
      }
    }

    // write prognosis report
    if (reportRUL && model.getProgModelManager().getElements().size() > 0) {
      StringBuilder sb = new StringBuilder();
      sb.append("<pre class=Box>");
      sb.append(HTMLHelper.getH1("Prognosis Summary"));
      RULSignal sig = null;
      for (MComponent comp: model.getCompManager().getElements()) {
        boolean compStrWritten = false;
        for (PrognosticModel progModel: model.getProgModelManager().getPrognosticModels(comp.getName())) {
          // The component heading and list are opened only on its first prognostic model, so
          // components without models get no heading.
          if (!compStrWritten) {
            sb.append(HTMLHelper.getH3(comp.getName()));
            sb.append("<ul>");
            compStrWritten = true;
          }

          // report already estimated RUL
          RULDescriptor rd = model.getProgModelManager().getLatestRULEstimate(progModel);
          // RUL text is written only for models that already have an estimate. Otherwise nothing
          // is estimated here.
          if (rd != null) {
            sb.append("<li>RUL estimated by <b>")
              .append(progModel.getName())
              .append("</b> is ");
            sig = model.getProgModelManager().getRULSigManager().getRULSignal(progModel);
            // A null unit leaves the value without a unit suffix.
            String unit = sig.getTag().getUnit();
            sb.append("<b>")
              .append(format(rd.getRUL()))
              .append(unit != null ? "&nbsp;" + unit : "")
              .append("</b>");
          }

          // report fault signal alarms caused by the RUL signal
          boolean firstFD = true;
          // Only enabled detectors of the prognostic model manager are considered.
          for (FaultDetector fd: model.getProgModelManager().getFaultDetManager().getEnabledFaultDets()) {
            // This matches by reference, so only a detector fed by the same RUL signal instance is
            // listed. The correlation-model sections use equals instead.
            if (fd.getInputSignal() == sig) {
              String s = writeRULFaultString(fd);
              if (s.length() > 0) {
                // The nested list is opened at the first detector that reports something and
                // closed below only if it was opened.
                if (firstFD) {
                  sb.append("<ul>");
                  firstFD = false;
                }
                sb.append("<li>").append(s).append("</li>");
              }
            }
          }
          if (!firstFD) {
            sb.append("</ul>");
          }
          sb.append("</li>");
        }
        sb.append("</ul>");
      }
      sb.append("\n").append("</pre>");
      writer.write(sb.toString());
    }

    // write diagnosis summary
    StringBuilder sb = new StringBuilder();
    sb.append("<pre class=Box>");
    sb.append(HTMLHelper.getH1("Diagnosis Summary"));
    writeDiagnosisSummary(sb);
    sb.append("\n").append("</pre>");
    writer.write(sb.toString());

    // write fault signal summary
    sb = new StringBuilder();
    sb.append("<pre class=Box>");
    sb.append(HTMLHelper.getH1("Fault Summary"));
    for (CorrelationModel corrModel: model.getCorrModelManager().getElements()) {
      sb.append(HTMLHelper.getH2(String.format("Correlation Model: %s", corrModel)));
      FaultDetector.Level hLevel = writeFaultSummary(corrModel, sb, plotLinkTable);
      // Null from a correlation model means it had no non-normal events and leaves the running
      // level unchanged. Otherwise the constant with the higher ordinal wins. For example, null
      // then ALARM gives ALARM. So severity follows the declaration order of FaultDetector.Level.
      highestLevel = hLevel == null ? highestLevel
        : (highestLevel == null ? hLevel
        : (hLevel.ordinal() > highestLevel.ordinal() ? hLevel: highestLevel));
    }
    sb.append("\n").append("</pre>");
    writer.write(sb.toString());
    // The result is null when no correlation model reported a non-normal state.
    return highestLevel;
  }

  /**
   * Builds the alarm text for one RUL fault detector.
   */
  private String writeRULFaultString(FaultDetector fd) {
    String faultType;
    // Any level other than ALARM is worded as warnings.
    if (fd.getLevel() == FaultDetector.Level.ALARM) {
      faultType = "alarms";
    } else {
      faultType = "warnings";
    }

    int totalAlarms = 0;
    String alarmString = "";
    StringBuilder sb2 = new StringBuilder();
    // Counts come from the detector's parent, so this cast requires every RUL fault detector to be
    // owned by a RULFaultDetectorManager.
    int[] freqs = ((RULFaultDetectorManager) fd.getParent()).getStateFreqs(fd);
    long[] firstOccurrences = ((RULFaultDetectorManager) fd.getParent()).getStateFirstOccurrences(fd);
    ArrayList<String> stateNames = fd.getStateNames();
    // Counts, first occurrences and state names are read in parallel by index, so stateNames needs
    // at least freqs.length entries. Example: counts {4, 3, 0} with index 0 named NORMAL give a
    // total of 3 and one line for index 1.
    for (int i = 0; i < freqs.length; i++) {
      // The NORMAL state is recognised by the string form of the enum constant. Normal samples are
      // never counted as faults.
      if (!stateNames.get(i).equals(MState.State.NORMAL + "")
          && freqs[i] > 0) {
        alarmString += freqs[i] + " " + faultType + " in "
          + stateNames.get(i) + " state"
          + ". First occurrence: " + tFormatter.format(firstOccurrences[i]) + "<BR/>";
        totalAlarms += freqs[i];
      }
    }
    // This returns an empty string when the detector had no non-normal events, which the caller
    // uses to skip the entry.
    if (totalAlarms > 0) {
      sb2.append("<B>").append(totalAlarms).append("</B> ")
        .append(faultType)
        .append(" for fault detector ")
        .append(fd.getName()).append(" <BR/>");
      sb2.append(alarmString);
    }
    return sb2.toString();
  }

  /**
   * Writes the fault lines of one signal in one phase, or "No Faults".
   */
  private void writeSignalFaultSummary(CorrelationModel corrModel, Phase phase, Signal sig, HashMap<Phase, HashMap<Object, String>> plotLinkTable, String reportPath, StringBuilder sb) {
    boolean alarmed = false;
    for (FaultDetector fd: phase.getFaultDetManager().getEnabledFaultDets()) {
      // This compares by reference, as in the RUL section.
      if (fd.getInputSignal() == sig) {
        String faultType;
        if (fd.getLevel() == FaultDetector.Level.ALARM) {
          faultType = "alarms";
        } else {
          faultType = "warnings";
        }

        int totalAlarms = 0;
        String alarmString = "";
        StringBuilder sb2 = new StringBuilder();
        int[] freqs = phase.getFaultDetManager().getStateFreqs(fd);
        long[] firstOccurrences = phase.getFaultDetManager().getStateFirstOccurrences(fd);
        ArrayList<String> stateNames = fd.getStateNames();
        for (int i = 0; i < freqs.length; i++) {
          if (!stateNames.get(i).equals(MState.State.NORMAL + "")
              && freqs[i] > 0) {
            alarmed = true;
            alarmString += freqs[i] + " " + faultType + " in "
              + stateNames.get(i) + " state"
              + ". First occurrence: " + tFormatter.format(firstOccurrences[i]) + "<BR/>";
            totalAlarms += freqs[i];
          }
        }
        if (totalAlarms > 0) {
          alarmed = true;
          sb2.append("<B>").append(totalAlarms).append("</B> ")
            .append(faultType)
            .append(" for fault detector ")
            .append(fd.getName()).append(" <BR/>");
          sb2.append(alarmString);
          sb.append(sb2.toString());
        }
      }
    }
    // "No Faults" is written when no enabled detector on this signal had non-normal events.
    if (!alarmed) {
      sb.append("No Faults <br/>");
    }
  }

  /**
   * Writes one line per non-normal diagnosis state with a nonzero count, with its first
   * occurrence.
   */
  private void writeDiagnosisSummary(StringBuilder sb) {
    boolean alarmed = false;
    // Decision nodes are reported only when BNet.DEFINED is set. The UCond states below are always
    // reported.
    if (BNet.DEFINED) {
      for (DecisionNode dNode: model.getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements()) {
        int[] freqs = model.getDecisionExpertManager().getBNet().getStateFreqs(dNode);
        long[] firstOccurrences = model.getDecisionExpertManager().getBNet().getStateFirstOccurrences(dNode);
        ArrayList<String> stateNames = dNode.getStateNames();
        for (int i = 0; i < freqs.length; i++) {
          if (!stateNames.get(i).equals(MState.State.NORMAL + "")
              && freqs[i] > 0) {
            alarmed = true;
            sb.append(dNode.getName()).append(" : ")
              .append(freqs[i]).append(" diagnosis events in ")
              .append(stateNames.get(i)).append(" state")
              .append(". First occurrence: ").append(tFormatter.format(firstOccurrences[i])).append("<BR/>");
          }
        }
      }
    }
    int[] freqs = model.getDecisionExpertManager().getUCond().getStateFreqs();
    long[] firstOccurrences = model.getDecisionExpertManager().getUCond().getStateFirstOccurrences();
    ArrayList<String> stateNames = model.getDecisionExpertManager().getUCond().getStateNames();
    for (int i = 0; i < freqs.length; i++) {
      if (!stateNames.get(i).equals(MState.State.NORMAL + "")
          && freqs[i] > 0) {
        alarmed = true;
        sb.append(model.getDecisionExpertManager().getUCond().getName()).append(" : ")
          .append(freqs[i]).append(" diagnosis events in ")
          .append(stateNames.get(i)).append(" state")
          .append(". First occurrence: ").append(tFormatter.format(firstOccurrences[i])).append("<BR/>");
      }
    }
    // This fallback appears only if neither the decision nodes nor UCond had a non-normal state
    // with a nonzero count.
    if (!alarmed) {
      sb.append("No Diagnosis Events<br/>");
    }
  }

  /**
   * Fault summary for one correlation model, covering observed, predicted and residual signals in
   * that order.
   */
  private FaultDetector.Level writeFaultSummary(CorrelationModel corrModel, StringBuilder sb, HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable) {
    boolean atleastOneAlarmed = false;
    FaultDetector.Level highestLevel = null;

    // write faults on observed signals
    for (ObservedSignal obsSig: corrModel.getObsSignalManager().getElements()) {
      // An observed signal gets one heading that gathers its detectors from all enabled phases.
      // Predicted and residual signals below get one heading per phase.
      boolean alarmed = false;
      StringBuilder sb2 = new StringBuilder();
      for (Phase phase: corrModel.getPhaseManager().getEnabledPhases()) {
        for (FaultDetector fd: phase.getFaultDetManager().getEnabledFaultDets()) {
          if (fd.getInputSignal().equals(obsSig)) {
            String faultType;
            if (fd.getLevel() == FaultDetector.Level.ALARM) {
              faultType = "alarms";
            } else {
              faultType = "warnings";
            }

            int totalAlarms = 0;
            String alarmString = "";
            int[] freqs = phase.getFaultDetManager().getStateFreqs(fd);
            long[] firstOccurrences = phase.getFaultDetManager().getStateFirstOccurrences(fd);
            ArrayList<String> stateNames = fd.getStateNames();
            for (int i = 0; i < freqs.length; i++) {
              if (!stateNames.get(i).equals(MState.State.NORMAL + "")
                  && freqs[i] > 0) {
                alarmed = true;
                // The running level rises with every non-normal state that has a nonzero count, so
                // the method returns the most severe level seen across observed, predicted and
                // residual signals. It returns null when none fired.
                highestLevel = highestLevel == null ? fd.getLevel():
                  (fd.getLevel().ordinal() > highestLevel.ordinal() ? fd.getLevel() : highestLevel);
                alarmString += freqs[i] + " " + faultType + " in "
                  + stateNames.get(i) + " state"
                  + ". First occurrence: "
                  + tFormatter.format(firstOccurrences[i]) + "<BR/>";
                totalAlarms += freqs[i];
              }
            }
            if (totalAlarms > 0) {
              sb2.append("<li><B>").append(totalAlarms).append("</B> ")
                .append(faultType).append(" in phase ").append(phase.getName())
                .append(" for fault detector ")
                .append(fd.getName()).append(" <BR/>");
              sb2.append(alarmString);

              // The file name comes from the toString of the detector and the phase, so it must
              // match the name under which the alarm plot image was saved.
              String fileName = "AlarmPlot_" + fd + "_" + phase + ".png";
              // link the alarm plot only when its image file is available
              fileName = getImageFilePath(fileName);
              // The plot is linked only when the image exists and the project settings ask for
              // plots in the report.
              if (fileName != null && model.getProjectSettings().isIncludePlotInReport()) {
                // The key is the detector name, so a later detector with the same name in the same
                // phase replaces the earlier plot path.
                plotLinkTable.get(corrModel).get(phase).put(fd.getName(), fileName);
                // The embedded path is linked when embedImageInHTML returns one; otherwise the
                // link falls back to the plain image path.
                String efileName = embedImageInHTML(fileName);
                sb2.append("&nbsp").append(HTMLHelper.getNewWindowHyperLink(
                  efileName != null ? getPathRelativeToReportPath(efileName)
                  : getPathRelativeToReportPath(fileName), "Alarm Plot"));
              }
              sb2.append("</li>");
            }
          }
        }
      }
      // The signal heading and its list are written only when at least one detector on the signal
      // fired, so quiet signals take no space.
      if (alarmed) {
        sb.append(HTMLHelper.getH2(obsSig.getName()));
        sb.append("<ul>").append(sb2.toString()).append("</ul>");
        atleastOneAlarmed = true;
      }
    }

    // write faults on predicted signals
    for (Phase phase: corrModel.getPhaseManager().getEnabledPhases()) {
      for (PredictedSignal predSig: phase.getPredModelManager().getPredSignalOrder()) {
        boolean alarmed = false;
        StringBuilder sb2 = new StringBuilder();
        for (FaultDetector fd: phase.getFaultDetManager().getEnabledFaultDets()) {
          if (fd.getInputSignal().equals(predSig)) {
            String faultType;
            if (fd.getLevel() == FaultDetector.Level.ALARM) {
              faultType = "alarms";
            } else {
              faultType = "warnings";
            }

            int totalAlarms = 0;
            String alarmString = "";
            int[] freqs = phase.getFaultDetManager().getStateFreqs(fd);
            long[] firstOccurrences = phase.getFaultDetManager().getStateFirstOccurrences(fd);
            ArrayList<String> stateNames = fd.getStateNames();
            for (int i = 0; i < freqs.length; i++) {
              if (!stateNames.get(i).equals(MState.State.NORMAL + "")
                  && freqs[i] > 0) {
                alarmed = true;
                highestLevel = highestLevel == null ? fd.getLevel():
                  (fd.getLevel().ordinal() > highestLevel.ordinal() ? fd.getLevel() : highestLevel);
                alarmString += freqs[i] + " " + faultType + " in "
                  + stateNames.get(i) + " state"
                  + ". First occurrence: "
                  + tFormatter.format(firstOccurrences[i]) + "<BR/>";
                totalAlarms += freqs[i];
              }
            }

            if (totalAlarms > 0) {
              sb2.append("<li><B>").append(totalAlarms).append("</B> ")
                .append(faultType).append(" in phase ").append(phase.getName())
                .append(" for fault detector ")
                .append(fd.getName()).append(" <BR/>");
              sb2.append(alarmString);
              String fileName = "AlarmPlot_" + fd + "_" + phase + ".png";

              // link the alarm plot only when its image file is available
              fileName = getImageFilePath(fileName);
              if (fileName != null && model.getProjectSettings().isIncludePlotInReport()) {
                plotLinkTable.get(corrModel).get(phase).put(fd.getName(), fileName);
                String efileName = embedImageInHTML(fileName);
                sb2.append("&nbsp").append(HTMLHelper.getNewWindowHyperLink(
                  efileName != null ? getPathRelativeToReportPath(efileName)
                  : getPathRelativeToReportPath(fileName), "Alarm Plot"));
              }
              sb2.append("</li>");
            }
          }
        }
        if (alarmed) {
          sb.append(HTMLHelper.getH2(String.format("%s in phase %s", predSig.toString(), phase.toString())));
          sb.append("<ul>").append(sb2.toString()).append("</ul>");
          atleastOneAlarmed = true;
        }
      }
    }

    // write faults on residual signals
    for (Phase phase: corrModel.getPhaseManager().getEnabledPhases()) {
      for (ResidualSignal resSig: phase.getPredModelManager().getResSignalOrder()) {
        boolean alarmed = false;
        StringBuilder sb2 = new StringBuilder();
        for (FaultDetector fd: phase.getFaultDetManager().getEnabledFaultDets()) {
          if (fd.getInputSignal().equals(resSig)) {
            String faultType;
            if (fd.getLevel() == FaultDetector.Level.ALARM) {
              faultType = "alarms";
            } else {
              faultType = "warnings";
            }

            int totalAlarms = 0;
            String alarmString = "";
            int[] freqs = phase.getFaultDetManager().getStateFreqs(fd);
            long[] firstOccurrences = phase.getFaultDetManager().getStateFirstOccurrences(fd);
            ArrayList<String> stateNames = fd.getStateNames();
            for (int i = 0; i < freqs.length; i++) {
              if (!stateNames.get(i).equals(MState.State.NORMAL + "")
                  && freqs[i] > 0) {
                alarmed = true;
                highestLevel = highestLevel == null ? fd.getLevel():
                  (fd.getLevel().ordinal() > highestLevel.ordinal() ? fd.getLevel() : highestLevel);
                alarmString += freqs[i] + " " + faultType + " in "
                  + stateNames.get(i) + " state"
                  + ". First occurrence: " + tFormatter.format(firstOccurrences[i]) + "<BR/>";
                totalAlarms += freqs[i];
              }
            }
            if (totalAlarms > 0) {
              sb2.append("<li><B>").append(totalAlarms).append("</B> ")
                .append(faultType).append(" in phase ").append(phase.getName())
                .append(" for fault detector ")
                .append(fd.getName()).append(" <BR/>");
              sb2.append(alarmString);
              String fileName = "AlarmPlot_" + fd + "_" + phase + ".png";

              // link the alarm plot only when its image file is available
              fileName = getImageFilePath(fileName);

              if (fileName != null && model.getProjectSettings().isIncludePlotInReport()) {
                plotLinkTable.get(corrModel).get(phase).put(fd.getName(), fileName);
                String efileName = embedImageInHTML(fileName);
                sb2.append("&nbsp").append(HTMLHelper.getNewWindowHyperLink(
                  efileName != null ? getPathRelativeToReportPath(efileName)
                  : getPathRelativeToReportPath(fileName), "Alarm Plot"));
              }
              sb2.append("</li>");
            }
          }
        }
        if (alarmed) {
          sb.append(HTMLHelper.getH2(String.format("%s in phase %s", resSig.toString(), phase.toString())));
          sb.append("<ul>").append(sb2.toString()).append("</ul>");
          atleastOneAlarmed = true;
        }
      }
    }

    // The fallback text appears only when no observed, predicted or residual signal of this
    // correlation model had events.
    if (!atleastOneAlarmed) {
      sb.append("No Faults<br/>");
    }
    return highestLevel;
  }

}
