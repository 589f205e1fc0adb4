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
import com.solralia.utils.ObjectDataStatistic;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HTMLReporter implements PlotPanelWithStatusBar{
	private static final Logger log = Logger.getLogger(HTMLReporter.class
			.getName());
	public static final SimpleDateFormat SYS_TIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	public static enum REPORT_DATASET {
		STATIC_TRAINING, DYNAMIC_TRAINING, TESTING, MONITORING, PROFILING, PROG_TRAINING, MODEL_CONFIG, PROJECT_TRAINING
	}

	/**
	 * An early exit leaves these at their defaults: an empty file name and a null level.
	 */
	public static class ModelRunSummary {
		public String reportFileName = "";
		public FaultDetector.Level faultLevel = null;
	}

	protected REPORT_DATASET reporterType = REPORT_DATASET.STATIC_TRAINING;
	private transient ArrayList<Phase> tmpDisabledPhases = new ArrayList<Phase>();

	protected transient String logFile = "";
	protected transient Project model;
	protected transient Writer writer;
	protected transient String reportFileName;
	protected transient String reportDirPath;
	protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTest;
	protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableMonitor;

	public String writeModelDynTrainingReport(boolean trainingError, boolean lowQualityData,
			String trainingErrMsg) throws IOException {
		StringBuilder sb = new StringBuilder();
		// On success, the summary writes its own output. On failure, only a heading, a pointer to
		// the log page and the error text are written. A null message appends "null".
		if (!trainingError) {
			this.writeModelDynTrainingSummary();
		} else {
			sb.append(HTMLHelper.getTOC1(HTMLHelper.getReference(
					"#DynamicCalibrationSummary", "Dynamic Calibration Summary")));
			sb.append(HTMLHelper
					.getCaption("Dynamic calibration could not be performed. Please see "
							+ HTMLHelper.getHyperLink("./status.html", "log")
							+ " for details<BR/>"));
			sb.append(trainingErrMsg);

			writer.write(sb.toString());
		}

		writer.flush();
		return this.reportFileName;
	}

	public String writeProgTrainingReport(HashMap<String, String> testFiles) throws IOException {
		String configFilePath = this.writeModelConfigurationHTML();

		// If the relative path cannot be computed, the link keeps the path as returned.
		try {
			configFilePath = UserToolkit.getRelativePath(configFilePath, this.reportDirPath, "");
		} catch (Throwable th) {
			// Do nothing
		}

		StringBuilder sb = new StringBuilder();
		sb.append(HTMLHelper.getH1("Prognostic Model Calibration Report for "
				+ this.model.getName() + " on " + SYS_TIME_FORMAT.format(new Date())));

		sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(configFilePath, "Project Configuration for "
				+ this.model.getName())));
		sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("#CalibrationSummary",
				"Calibration Summary")));

		// An explicit log file wins if it exists. Otherwise the report links the status page only
		// when it is present in the report directory.
		if (!UserToolkit.isNullOrEmpty(this.logFile) && new File(this.logFile).exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(this.logFile, "Calibration Log")));
		} else if (new File(this.reportDirPath, "status.html").exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("progStatus.html", "Calibration Log")));
		}

		writer.write(sb.toString());
		writer.flush();

		// Returning an empty string instead of the file name tells the caller reporting stopped.
		// The header is already written by then.
		if (this.exitReporting()) {
			return "";
		}

		// The keys are sorted so profiling links appear in name order, whatever the map's
		// iteration order.
		if (testFiles != null && testFiles.size() > 0) {
			writer.write(HTMLHelper.getTOC1("Profiling Summary"));
			ArrayList<String> dSetNames = new ArrayList<String>();
			for (String dSetName : testFiles.keySet()) {
				dSetNames.add(dSetName);
			}
			Collections.sort(dSetNames);

			for (String dSetName : dSetNames) {
				String fName = testFiles.get(dSetName);
				// Entries with a null file name get no link.
				if (fName != null) {

					// If the relative path cannot be computed, the link keeps the original path.
					try {
						fName = UserToolkit.getRelativePath(fName, this.reportDirPath, "");
					} catch (Exception e) {
						// Do nothing.
					}

					writer.write(HTMLHelper.getTOC2(HTMLHelper.getHyperLink(fName, dSetName)));
					writer.write("<BR/>");
				}
			}
			writer.flush();
		}
		this.writeProgTrainingSummary();
		writer.flush();

		return this.reportFileName;
	}

	public String writeProjectTrainingReport() throws IOException {
		String configFilePath = this.writeModelConfigurationHTML();

		try {
			configFilePath = UserToolkit.getRelativePath(configFilePath, this.reportDirPath, "");
		} catch (Throwable th) {
			// Do nothing
		}

		StringBuilder sb = new StringBuilder();
		sb.append(HTMLHelper.getH1("Project Calibration Report"));
		sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(configFilePath, "Project Configuration for "
				+ this.model.getName())));

		sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("Correlation_Model_Calibration.html",
				"Correlation Model Calibration") + "<BR/><BR/>"));
		sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("Prognostic_Model_Calibration.html",
				"Prognostic Model Calibration") + "<BR/><BR/>"));

		writer.write(sb.toString());
		writer.flush();

		return this.reportFileName;

	}

	public String writeModelTrainingReport(HashMap<String, String> testFiles) throws IOException {
		String configFilePath = this.writeModelConfigurationHTML();

		try {
			configFilePath = UserToolkit.getRelativePath(configFilePath, this.reportDirPath, "");
		} catch (Throwable th) {
			// Do nothing
		}

		StringBuilder sb = new StringBuilder();
		sb.append(HTMLHelper.getH1("Correlation Model Calibration Report for "
				+ this.model.getName() + " on " + SYS_TIME_FORMAT.format(new Date())));

		sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(configFilePath, "Project Configuration for "
				+ this.model.getName())));
		sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("#CalibrationSummary",
				"Calibration Summary")));


		if (!UserToolkit.isNullOrEmpty(this.logFile) && new File(this.logFile).exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(this.logFile, "Calibration Log")));
		} else if (new File(this.reportDirPath, "status.html").exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("status.html", "Calibration Log")));

		}

		writer.write(sb.toString());
		writer.flush();

		if (testFiles != null && testFiles.size() > 0) {
			writer.write(HTMLHelper.getTOC1("Profiling Summary"));
			ArrayList<String> dSetNames = new ArrayList<String>();
			for (String dSetName : testFiles.keySet()) {
				dSetNames.add(dSetName);
			}
			Collections.sort(dSetNames);

			for (String dSetName : dSetNames) {
				String fName = testFiles.get(dSetName);
				if (fName != null) {

					try {
						fName = UserToolkit.getRelativePath(fName, this.reportDirPath, "");
					} catch (Exception e) {
						// Do nothing.
					}

					writer.write(HTMLHelper.getTOC2(HTMLHelper.getHyperLink(fName, dSetName)));
					writer.write("<BR/>");
				}
			}
			writer.flush();
		}

		// Unlike the prognostic report, the exit check here comes after the profiling links are
		// written.
		if (this.exitReporting()) {
			return "";
		}

		this.writeModelTrainingSummary();
		writer.flush();

		return this.reportFileName;
	}

	public ModelRunSummary writeModelTestSummary(String dSetName)
			throws IOException {

		// Defaults to including RUL and degradation signal output.
		return writeModelTestSummary(dSetName, true);
	}

	public ModelRunSummary writeModelTestSummary(String dSetName, boolean reportRUL)
			throws IOException {
		ModelRunSummary ms = new ModelRunSummary();

		// The link table must be built before the exit check and before report() reads
		// plotLinkTableTest.
		this.setUpPlotLinkTable();

		// The exit check is repeated between stages, so a stop request leaves a partial report and
		// the summary so far.
		if (this.exitReporting()) {
			return ms;
		}

		StringBuilder sb = new StringBuilder();

		if (log.isLoggable(Level.FINEST)) {
			log.finest("Writing summary");
		}
		// Any report directory whose path contains "Profiling" selects the profiling layout.
		// getReportPath adds that folder for PROFILING.
		if (this.reportDirPath.indexOf("Profiling") != -1) {
			sb.append(HTMLHelper.getH1(reportRUL ? "Prognostic Model Profiling Summary" : "Profiling Summary"));
			sb.append(HTMLHelper.getH2("Data set used: " + dSetName + "<BR/>"));
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("status.html", "Profiling Log")
					+ "<BR/><BR/>"));
		} else {
			sb.append(HTMLHelper.getH1("Test Summary for " + this.model.getName() + " on "
					+ SYS_TIME_FORMAT.format(new Date())));
			sb.append(HTMLHelper.getH2("Data set used: " + dSetName + "<BR/>"));

			if (!UserToolkit.isNullOrEmpty(this.logFile) && new File(this.logFile).exists()) {
				sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(this.logFile, "Test Log")));

			} else if (new File(this.reportDirPath, "status.html").exists()) {
				sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("status.html", "Test Log")));

			}
		}
		writer.write(sb.toString());
		writer.flush();

		if (this.exitReporting()) {
			return ms;
		}

		if (log.isLoggable(Level.FINEST)) {
			log.finest("Writing fault summary");
		}
		ms.faultLevel = this.writeTestFaultSummary(reportRUL);
		writer.flush();

		try {
			// If plot generation fails, the text summary is still written. Plot links for this run
			// may then be missing.
			this.generatePlots(this.model.getOfflineDataSetManager().getElement(dSetName), true);
		} catch (Throwable th) {
			// Do nothing

		}
		if (log.isLoggable(Level.FINEST)) {
			log.finest("Writing signal data summary");
		}
		// One section per correlation model, in manager order. Each section is flushed as soon as
		// it is written.
		for (CorrelationModel corrModel : this.model.getCorrModelManager().getElements()) {
			sb = new StringBuilder();
			this.report(corrModel, this.model.getTestingDataStat(corrModel), sb,
					this.plotLinkTableTest.get(corrModel));
			writer.write(sb.toString());
			writer.flush();
		}

		// Degradation signals are reported only when RUL reporting is requested.
		if (reportRUL) {
			sb = new StringBuilder();
			this.reportDegSigs(sb);
			writer.write(sb.toString());
			writer.flush();
		}

		ms.reportFileName = this.reportFileName;
		if (log.isLoggable(Level.FINEST)) {
			log.finest("Wrote summary");
		}

		return ms;
	}

	public ModelRunSummary writeModelMonitoringSummary() throws IOException {
		ModelRunSummary ms = new ModelRunSummary();

		this.setUpPlotLinkTable();

		// Same stages as the test summary, but with monitoring statistics and links. Degradation
		// signals are always reported.
		if (this.exitReporting()) {
			return ms;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(HTMLHelper
				.getH1("Monitoring Summary for " + this.model.getName() + " on "
						+ SYS_TIME_FORMAT.format(new Date())));

		if (!UserToolkit.isNullOrEmpty(this.logFile) && new File(this.logFile).exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(this.logFile, "Monitoring Log")));
		} else if (new File(this.reportDirPath, "status.html").exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("status.html", "Monitoring Log")));

		}
		sb.append("<BR/><BR/>");

		writer.write(sb.toString());
		writer.flush();

		if (this.exitReporting()) {
			return ms;
		}

		ms.faultLevel = this.writeMonitoringFaultSummary();
		writer.flush();

		try {
			this.generatePlots(this.getMonitoringDataSet(), true);
		} catch (Throwable th) {
			// Do nothing

		}

		if (this.exitReporting()) {
			return ms;
		}

		for (CorrelationModel corrModel : this.model.getCorrModelManager().getElements()) {
			sb = new StringBuilder();
			this.report(corrModel, this.model.getMonitoringDataStat(corrModel), sb,
					this.plotLinkTableMonitor.get(corrModel));
			writer.write(sb.toString());
			writer.flush();
		}
		sb = new StringBuilder();
		this.reportDegSigs(sb);
		writer.write(sb.toString());
		writer.flush();

		ms.reportFileName = this.reportFileName;

		return ms;
	}

	public ModelRunSummary writeModelOfflineMonitoringSummary(OfflineDataSet dSet) throws IOException {
		ModelRunSummary ms = new ModelRunSummary();

		this.setUpPlotLinkTable();

		if (this.exitReporting()) {
			return ms;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(HTMLHelper.getH1("Offline Monitoring Summary for "
				+ this.model.getName() + " on " + SYS_TIME_FORMAT.format(new Date())));

		if (!UserToolkit.isNullOrEmpty(this.logFile) && new File(this.logFile).exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(this.logFile, "Monitoring Log")));
		} else if (new File(this.reportDirPath, "status.html").exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("status.html", "Monitoring Log")));

		}
		sb.append("<BR/><BR/>");

		writer.write(sb.toString());
		writer.flush();

		if (this.exitReporting()) {
			return ms;
		}

		// The fault level comes from the given data set rather than the live monitoring source.
		ms.faultLevel = this.writeFaultSummary(dSet);
		writer.flush();

		try {
			this.generatePlots(dSet, true);
		} catch (Throwable th) {
			// Do nothing

		}

		if (this.exitReporting()) {
			return ms;
		}

		for (CorrelationModel corrModel : this.model.getCorrModelManager().getElements()) {
			sb = new StringBuilder();
			this.report(corrModel, this.model.getTestingDataStat(corrModel), sb,
					this.plotLinkTableMonitor.get(corrModel));
			writer.write(sb.toString());
			writer.flush();
		}
		sb = new StringBuilder();
		this.reportDegSigs(sb);
		writer.write(sb.toString());
		writer.flush();

		ms.reportFileName = this.reportFileName;

		return ms;
	}


	/**
	 * Builds base/model/subfolder/ and always ends with a separator. For example, base "/r" with
	 * model "Pump" and TESTING gives "/r/Pump/Testing/". PROG_TRAINING and PROJECT_TRAINING share
	 * StaticCalibration. MODEL_CONFIG falls to default and stays at the model folder.
	 */
	public static String getReportPath(Project model, REPORT_DATASET dataSetType) {
		String reportDir = model.getProjectSettings().getReportDirPath();
		if (!reportDir.endsWith(File.separator)) {
			reportDir = reportDir + File.separator;
		}
		reportDir = reportDir + model.getName() + File.separator;

		switch (dataSetType) {
		case STATIC_TRAINING:
			reportDir = reportDir + "StaticCalibration" + File.separator;
			break;
		case TESTING:
			reportDir = reportDir + "Testing" + File.separator;
			break;
		case MONITORING:
			reportDir = reportDir + "Monitoring" + File.separator;
			break;
		case DYNAMIC_TRAINING:
			reportDir = reportDir + "DynCalibration" + File.separator;
			break;
		case PROFILING:
			reportDir = reportDir + "StaticCalibration" + File.separator + "Profiling" + File.separator;
			break;
		case PROG_TRAINING:
			reportDir = reportDir + "StaticCalibration" + File.separator;
			break;
		case PROJECT_TRAINING:
			reportDir = reportDir + "StaticCalibration" + File.separator;
			break;
		default:
			break;
		}
		return reportDir;
	}

	/**
	 * Adds a folder named from the current time, to the second, under getReportPath. Two calls
	 * within the same second yield the same directory. The month text follows the default locale.
	 */
	public static String getReportPathWithTimeStamp(Project model, REPORT_DATASET dataSetType) {

		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("MMM_dd_yyyy_HH_mm_ss");
		String datePrefix = sdf.format(new Date());

		String reportDir = getReportPath(model, dataSetType);
		reportDir = reportDir + datePrefix + File.separator;

		return reportDir;
	}



	/**
	 * Appends one table for a single signal in a single phase to output. Nothing is appended when
	 * the phase is disabled.
	 */
	private void writeSignalReport(CorrelationModel corrModel, Phase phase, Signal sig,
			ReportDataStatistics stats, HashMap<Phase, HashMap<Object, String>> plotLinkTable,
			String reportPath, StringBuilder output) throws IOException {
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
		ObjectDataStatistic<?> objStat;

		sb.append(HTMLHelper.getH2(corrModel.getName()));

		boolean somethingToReport = false;

		// A disabled phase contributes nothing to output, not even the model heading.
		if (!phase.isEnabled()) {
			return;
		}

		// Stats are indexed by position among enabled phases, not among all phases. The enabled
		// check above guarantees a phase of this model is found here.
		int phaseIndex = corrModel.getPhaseManager().getEnabledPhases().indexOf(phase);

		// Phases held back during dynamic calibration get only a notice and no table. The list is
		// consulted for no other reporter type.
		if (this.reporterType == REPORT_DATASET.DYNAMIC_TRAINING && this.tmpDisabledPhases.contains(phase)) {
			sb.append(HTMLHelper.getH2(phase.getName() + " Phase not updated in dynamic calibration."));
			output.append(sb.toString());
			return;
		}
		sb.append(HTMLHelper.getH2(phase.getName() + " Phase"));


		sb.append("<Table class=NormalTable>");
		sb.append(header.toString());
		if (sig instanceof ObservedSignal){
			for(ObservedSignal obsSig: corrModel.getObsSignalManager().getElements()){
				// Matching is by identity, so the signal must be the same instance held by this
				// model's manager. A null stat keeps searching. The first usable match ends the
				// loop.
				if (obsSig == sig){
					objStat = stats.getObsStats(obsSig, phaseIndex);
					if (objStat == null) {
						continue;
					}
					if (objStat.getNumVals() > 0) {
						this.writeSignalRow(obsSig, objStat, phase, plotLinkTable, reportPath, sb);
						somethingToReport = true;
						break;
					}else{
						this.writeSignalRow(obsSig, sb);
						break;
					}
				}
			}
		}

		if (sig instanceof PredictedSignal){
			for (PredictedSignal predSig : phase.getPredModelManager().getPredSignalOrder()) {
				if (predSig == sig){
					objStat = stats.getPredStats(predSig, phaseIndex);
					if (objStat == null) {
						continue;
					}
					if (objStat.getNumVals() > 0) {
						this.writeSignalRow(predSig, objStat, phase, plotLinkTable, reportPath, sb);
						somethingToReport = true;
						break;
					}else{
						this.writeSignalRow(predSig, sb);
						break;
					}
				}
			}
		}

		if (sig instanceof ResidualSignal){
			ArrayList<ResidualSignal> resSigs = phase.getPredModelManager().getResSignalOrder(); 
			for (ResidualSignal resSig : resSigs) {
				if (resSig == sig){
					objStat = stats.getResStats(resSig, phaseIndex);
					if (objStat == null) {
						continue;
					}
					if (objStat.getNumVals() > 0) {
						this.writeSignalRow(resSig, objStat, phase, plotLinkTable, reportPath, sb);
						somethingToReport = true;
						break;
					}else{
						this.writeSignalRow(resSig, sb);
						break;
					}
				}
			}
		}

		sb.append("</Table>");

		// Only rows with data set the flag. If the table holds nothing but empty-stat rows, or no
		// row at all, the whole block is dropped, heading included, and only the notice is
		// written.
		if (somethingToReport) {
			output.append(sb.toString());
		} else {
			output.append(HTMLHelper.getH3("Data not available."));
		}

	}
}
