package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import plugin.eformat.number.NUMBER;

// Generates static or dynamic training or testing reports in HTML format.
public class HTMLReporter implements PlotPanelWithStatusBar {
	
	private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());

	static final int PLOT_WIDTH = 600, PLOT_HEIGHT =300;
	static final boolean PLOT_FORMAT_JPG = false;  
	/**
	 * PLOT_FORMAT_JPG is false, so plots use ".png".
	 */
	private static final String IMAGE_EXT = PLOT_FORMAT_JPG ? ".jpg" : ".png"; //".jpg", ".png"
	public static final SimpleDateFormat SYS_TIME_FORMAT =
		new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); 
	
	public static final NUMBER NUM_FORMATTER = new NUMBER(); 
	
	public static final String MODEL_ANALYSIS_DIR = "Analysis";
	public static final String LIST_REPORT_DIR = "list";
	public static final String SIG_REPORT_DIR = "Signal";
	/**
	 * On a system whose separator is "/", this is "Analysis/UA".
	 */
	public static final String UNCERTAINTY_ANALYSIS_DIR =  
		HTMLReporter.MODEL_ANALYSIS_DIR + File.separator + "UA";
	public static final String STAT_ANALYSIS_DIR =  
		HTMLReporter.MODEL_ANALYSIS_DIR + File.separator + "Stats";
	
	public static final String CORR_ANALYSIS_DIR =  
		HTMLReporter.MODEL_ANALYSIS_DIR + File.separator + "Correlation";
	
	/**
	 * These three constants share the same folder name, so their reports sit side by side and
	 * differ only by file name.
	 */
	public static final String CORR_MODEL_TRAINING_DIR = "StaticCalibration";
	public static final String PROG_TRAINING_DIR = "StaticCalibration";
	public static final String PROJECT_TRAINING_DIR = "StaticCalibration";
	
	public static final String MODEL_DYN_TRAINING_DIR = "DynCalibration";
	public static final String MODEL_TESTING_DIR = "Testing";
	public static final String MODEL_TESTING_ARCHIVE_DIR = "TestingArchive";
	public static final String MODEL_MONITORING_DIR = "Monitoring";
	public static final String MODEL_PROFILING_DIR = "Profiling";
	
	public static final String MODEL_DYN_TRAINING_REPORT_FILE_NAME =
		"Dyn_Calibration" + ".html";
	
	public static final String CORR_MODEL_TRAINING_REPORT_FILE_NAME =
		"Correlation_Model_Calibration" + ".html";
	
	public static final String PROG_TRAINING_REPORT_FILE_NAME =
		"Prognostic_Model_Calibration" + ".html";
	
	public static final String PROJECT_TRAINING_REPORT_FILE_NAME =
		"Calibration" + ".html";
	
	public static final String MODEL_TESTING_REPORT_FILE_NAME =
		"Testing" + ".html";
	
	public static final String MODEL_MONITORING_REPORT_FILE_NAME =
		"Monitoring" + ".html";
	
	/**
	 * The pattern has underscores in place of slashes and colons, so the formatted text can be
	 * part of a file or folder name.
	 */
	public static final String MODEL_MONITORING_REPORT_DATE_FORMAT =
		"MMM_dd_yyyy_HH_mm_ss";
	
	private static final String IMAGE_DIR_NAME = "images";
	
	private static final String MODEL_CONFIG_FILE_NAME =
		"Configuration" + ".html";
	
	public enum REPORT_DATASET {
		STATIC_TRAINING,
		DYNAMIC_TRAINING,
		TESTING,
		MONITORING,
		PROFILING,
		PROG_TRAINING,
		MODEL_CONFIG,
		PROJECT_TRAINING,
	}
	/**
	 * Null means no process status is attached, so reporting is never asked to stop.
	 */
	private ProcessStatus pstatus = null; 
	
	protected REPORT_DATASET reporterType  = REPORT_DATASET.STATIC_TRAINING;
	
	/**
	 * Starts empty and is filled only by the dynamic training factory that takes a phase list.
	 */
	private transient ArrayList<Phase> tmpDisabledPhases = new ArrayList<Phase>();
	
	protected transient String logFile = "";
	
	private transient HashMap<CorrelationModel, ReportDataStatistics> calibPredResStatsMap = null; 
	private transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Signal, DataStatisticBase> > > calibStats; 
	
	protected transient Project model = null;

	protected transient Writer writer;
	protected transient String reportFileName;
	protected transient String reportDirPath;
	/**
	 * Each factory keeps the table for its own kind of run: training for calibration, test for
	 * profiling, monitor for monitoring. The others are set to null.
	 */
	protected transient HashMap<CorrelationModel,HashMap<Phase,HashMap<Object,String>>> plotLinkTableTrain, plotLinkTableTest, plotLinkTableMonitor; 
	protected transient EncodingFormatter tFormatter;
	
	public static HTMLReporter getDynTrainReporterInstance(Project model) throws Exception {
		return getDynTrainReporterInstance(model, new ArrayList<Phase>());
	}
	public static HTMLReporter getDynTrainReporterInstance(Project model, String logFileIn) throws Exception {
		HTMLReporter reporter = getDynTrainReporterInstance(model);
		reporter.initLogFileRef(logFileIn);
		return reporter;
	}
	
	/**
	 * Leaves model, writer, paths and formatter null. Each factory must fill the fields it needs
	 * before writing.
	 */
	protected HTMLReporter() { 
	}
	
	public void setStatusBarText(String val) {}
	/**
	 * Reports running until exitReporting() is true. With no status set, it always returns true.
	 */
	public boolean isPlotRunning() { return !exitReporting(); }
	
	public HTMLReporter(Project modelIn) {
		this.model = modelIn;
		// The catch takes any Throwable, including a null model or missing settings, and falls
		// back to the "NUMBER" formatter. If that also fails, tFormatter stays null.
		try {
			tFormatter = EncodingFormatter.newInstance(
					model.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
	}	
	
	public HTMLReporter(Project modelIn, Writer writerIn) throws Exception {
		this(modelIn, writerIn, null);
	}
	
	public HTMLReporter(Project modelIn, Writer writerIn, String reportDirPathIn) throws Exception {
		this.model = modelIn;
		try {
			tFormatter = EncodingFormatter.newInstance(
					model.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		// A null path falls back to the directory in the project settings.
		if (reportDirPathIn==null)
			reportDirPath =  model.getProjectSettings().getReportDirPath();
		else 
			reportDirPath =  reportDirPathIn;
		// The trailing separator lets file names be appended directly. For example, "reports"
		// becomes "reports/" on a system whose separator is "/".
		if(!reportDirPath.endsWith(File.separator))
			reportDirPath += File.separator;
		
		plotLinkTableTrain = model.getTrainingPlotLinkTable();
				
		if(writerIn!=null){
			writer = writerIn;
			// The opening tag is written immediately. close() must run to add the matching closing
			// tags. With a null writer, nothing is written and close() does nothing.
			writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		}		 
	}
	
	public String getReportDirPath() { return reportDirPath; }
	
	public static HTMLReporter getDynTrainReporterInstance(Project model, 
			ArrayList<Phase> tmpDisPhases) throws Exception {

		HTMLReporter reporter = new HTMLReporter();
		reporter.reporterType = REPORT_DATASET.DYNAMIC_TRAINING;
		
		// The caller's phases are copied into this reporter's own list. Later changes to the
		// caller's list are not seen, and a null argument means no phases are disabled.
		reporter.tmpDisabledPhases.clear();
		if (tmpDisPhases != null) {
			reporter.tmpDisabledPhases.addAll(tmpDisPhases);
		}
		
		reporter.model = model;
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(
					model.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		String reportDirDynTrain = getReportPathWithTimeStamp(reporter.model, REPORT_DATASET.DYNAMIC_TRAINING);
		if(!reportDirDynTrain.endsWith(File.separator))
			reportDirDynTrain += File.separator;
		
		reporter.reportDirPath = reportDirDynTrain;
				
		reporter.plotLinkTableTrain = reporter.model.getTrainingPlotLinkTable();
		// This is the project's own table, not a copy. Clearing it drops every training link the
		// project held from earlier runs.
		reporter.plotLinkTableTrain.clear();
		
		reporter.plotLinkTableMonitor = null;
		reporter.plotLinkTableTest = null;

		String fileName = reporter.
			getReportFilePath(MODEL_DYN_TRAINING_REPORT_FILE_NAME);

		if(fileName != null) {
			
		    // FileOutputStream truncates an existing report of the same name. It throws if the
		    // file cannot be opened, so the null check below only covers a null path. PrintWriter
		    // does not throw on later write errors.
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
	
	}
	
	/**
	 * Moves an existing log file into the report folder and points logFile at the copy.
	 * reportDirPath must be set first, or the File constructor gets a null parent. A null or
	 * missing path leaves logFile unchanged.
	 */
	private void initLogFileRef(String logFileIn) {
		if (logFileIn != null) {
			File logFileFile = new File(logFileIn);
			if (logFileFile.exists()) {
				try {
					File reportFolder = new File(reportDirPath);	
					File reportFolderLogFile = new File(reportFolder, logFileFile.getName());
					UserToolkit.copyFile(logFileIn, reportFolderLogFile.getCanonicalPath());
					// The original is deleted only after the copy returns. logFile is set only if
					// no step throws; any failure is swallowed and logFile keeps its previous
					// value, "" by default.
					logFileFile.delete();
					logFile = reportFolderLogFile.getAbsolutePath();
				} catch (Exception e) {}
			}	
		}
	}
	
	public static HTMLReporter getStaticTrainReporterInstance(Project model,
			String logFileIn) throws Exception {
		HTMLReporter mreporter = getStaticTrainReporterInstance(model);
		mreporter.initLogFileRef(logFileIn);
		return mreporter;
	}
	
	public static HTMLReporter getStaticTrainReporterInstance(Project model
			) throws Exception {

		HTMLReporter reporter = new HTMLReporter();
		
		reporter.model = model;
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(
					model.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		
		reporter.reportDirPath = getReportPath(
				reporter.model, REPORT_DATASET.STATIC_TRAINING
		);
		
		File reportFile = new File(reporter.reportDirPath);
		if(!reportFile.exists())
			reportFile.mkdirs();
		
		reporter.plotLinkTableTrain = reporter.model.getTrainingPlotLinkTable();
		reporter.plotLinkTableTrain.clear();
		
		reporter.plotLinkTableMonitor = null;
		reporter.plotLinkTableTest = null;

		String fileName = reporter.
			getReportFilePath(CORR_MODEL_TRAINING_REPORT_FILE_NAME);

		if(fileName != null) {
			
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
	
	}
	
	public static HTMLReporter getProgDynCalibrationReporterInstance(Project model) throws Exception {
		return getProgCalibrationReporterInstance(model, REPORT_DATASET.DYNAMIC_TRAINING);
	}
	
	public static HTMLReporter getProgDynCalibrationReporterInstance(Project model, String logFileIn) throws Exception {
		HTMLReporter reporter = getProgCalibrationReporterInstance(model, REPORT_DATASET.DYNAMIC_TRAINING);
		reporter.initLogFileRef(logFileIn);
		return reporter;
	}
	
	
	public static HTMLReporter getProgCalibrationReporterInstance(Project model) throws Exception {
		return getProgCalibrationReporterInstance(model, REPORT_DATASET.PROG_TRAINING);
	}
	
	public static HTMLReporter getProgCalibrationReporterInstance(Project model, String logFileIn
		) throws Exception {
		HTMLReporter reporter = getProgCalibrationReporterInstance(model, REPORT_DATASET.PROG_TRAINING);
		reporter.initLogFileRef(logFileIn);
		return reporter;
	}
		
	/**
	 * rdset only selects the folder passed to getReportPath. reporterType keeps its default,
	 * STATIC_TRAINING, even when rdset is DYNAMIC_TRAINING.
	 */
	public static HTMLReporter getProgCalibrationReporterInstance(Project model, REPORT_DATASET rdset
			) throws Exception {

		HTMLReporter reporter = new HTMLReporter();
		
		reporter.model = model;
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(
					model.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		
		reporter.reportDirPath = getReportPath(
				reporter.model, rdset
		);
		
		File reportFile = new File(reporter.reportDirPath);
		if(!reportFile.exists())
			reportFile.mkdirs();
		
		reporter.plotLinkTableTrain = reporter.model.getTrainingPlotLinkTable();
		reporter.plotLinkTableTrain.clear();
		
		reporter.plotLinkTableMonitor = null;
		reporter.plotLinkTableTest = null;

		String fileName = reporter.
			getReportFilePath(PROG_TRAINING_REPORT_FILE_NAME);

		if(fileName != null) {
			
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
	
	}
	
	public static HTMLReporter getProjectDynCalibrationReporterInstance(Project model) throws Exception {
		return getProjectCalibrationReporterInstance(model, REPORT_DATASET.DYNAMIC_TRAINING);
	}
	
	public static HTMLReporter getProjectCalibrationReporterInstance(Project model) 
			throws Exception {
		
		return getProjectCalibrationReporterInstance(model, REPORT_DATASET.PROJECT_TRAINING);
	}
	
	public static HTMLReporter getProjectCalibrationReporterInstance(Project model, REPORT_DATASET rdset
			) throws Exception {

		HTMLReporter reporter = new HTMLReporter();
		
		reporter.model = model;
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(
					model.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		
		reporter.reportDirPath = getReportPath(
				reporter.model, rdset
		);
		
		File reportFile = new File(reporter.reportDirPath);
		if(!reportFile.exists())
			reportFile.mkdirs();
		
		// The project reporter touches none of the project's link tables, so nothing stored in the
		// project is cleared.
		reporter.plotLinkTableTrain = null;
		reporter.plotLinkTableMonitor = null;
		reporter.plotLinkTableTest = null;

		String fileName = reporter.getReportFilePath(PROJECT_TRAINING_REPORT_FILE_NAME);

		if(fileName != null) {
			
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
	
	}
	
	
	
	public static HTMLReporter getProfileReporterInstance(
			Project modelIn) throws Exception {
		
		HTMLReporter reporter = new HTMLReporter();
		reporter.reporterType = REPORT_DATASET.PROFILING;
		
		reporter.model = modelIn;
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(
					modelIn.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		
		OfflineDataSet dSet = (OfflineDataSet )(reporter.model.getOfflineDataSetManager().
				getCurrDataSet());
		
		reporter.reportDirPath = getReportPath(
				reporter.model, REPORT_DATASET.PROFILING
		);
		
		// The current offline data set must be non-null here, or getName() throws. Each data set
		// gets its own subfolder under the profiling path.
		reporter.reportDirPath += dSet.getName() + File.separator;
		
		File reportFile = new File(reporter.reportDirPath);
		if(!reportFile.exists())
			reportFile.mkdirs();
		
		reporter.plotLinkTableTest = reporter.model.getTestingPlotLinkTable().get(dSet);
		
		// Creates the per-data-set table on first use and stores it in the project, so later
		// lookups for the same data set return this same map.
		if (reporter.plotLinkTableTest == null) {
			reporter.plotLinkTableTest = new HashMap<CorrelationModel,HashMap<Phase,HashMap<Object,String>>>();
			reporter.model.getTestingPlotLinkTable().put(dSet, reporter.plotLinkTableTest);
		}
		
		// Runs on the new or existing table, so a profiling run always starts with no test links
		// for this data set.
		reporter.plotLinkTableTest.clear();
		
		reporter.plotLinkTableMonitor = null;

		String fileName = reporter.getReportFilePath(reporter.getTestingFileName(dSet));

		if(fileName != null) {
			
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
		
	}
	
	public static HTMLReporter getMonitorReporterInstance(Project modelIn, 
			String logFileIn) throws Exception {
		HTMLReporter mreporter = getMonitorReporterInstance(modelIn);
		mreporter.initLogFileRef(logFileIn);
		return mreporter;
	}
	
	/**
	 * The training table is never set here and stays null. Only the monitoring table for this data
	 * set is used and cleared.
	 */
	public static HTMLReporter getMonitorReporterInstance(
			Project modelIn) throws Exception {
		HTMLReporter reporter = new HTMLReporter();
		reporter.reporterType = REPORT_DATASET.MONITORING;
		
		reporter.model = modelIn;
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(
					modelIn.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		
		OnlineDataSet dSet = reporter.getMonitoringDataSet();
		
		reporter.reportDirPath = getReportPathWithTimeStamp(
				reporter.model, REPORT_DATASET.MONITORING
		);
		
		File reportFile = new File(reporter.reportDirPath);
		if(!reportFile.exists())
			reportFile.mkdirs();
		
		reporter.plotLinkTableMonitor = reporter.model.
			getMonitoringPlotLinkTable().get(dSet);
		
		// Creates the monitoring table for this data set on first use and registers it in the
		// project, so later runs find and clear the same map.
		if (reporter.plotLinkTableMonitor == null) {
			reporter.plotLinkTableMonitor = 
			new HashMap<CorrelationModel,HashMap<Phase,HashMap<Object,String>>>();
			reporter.model.getMonitoringPlotLinkTable().put(dSet, reporter.plotLinkTableMonitor);
		}
		
		reporter.plotLinkTableMonitor.clear();
		
		reporter.plotLinkTableTest = null;

		String fileName = reporter.getReportFilePath(
				reporter.getMonitoringFileName()
		);

		if(fileName != null) {
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
		
	}
	
	/**
	 * This factory opens no writer. Its writer stays null, so close() writes nothing unless a
	 * writer is assigned later.
	 */
	public static HTMLReporter getModelConfigReporterInstance(
			Project modelIn) throws Exception {

		HTMLReporter reporter = new HTMLReporter();
		
		reporter.model = modelIn;
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(
					modelIn.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		
		reporter.reportDirPath = getReportPath(
				reporter.model, REPORT_DATASET.MODEL_CONFIG
		);
		
		File reportDirFile = new File(reporter.reportDirPath);
		if(!reportDirFile.exists())
			reportDirFile.mkdirs();
		
		// reporterType stays STATIC_TRAINING even though the folder is MODEL_CONFIG.
		return reporter;
	}
	
	public static HTMLReporter getOfflineMonitorReporterInstance(Project modelIn, OfflineDataSet dSet,
			String logFileIn) throws Exception {
		return getOfflineMonitorReporterInstance(modelIn, dSet, logFileIn, null);
		
	}

	public static HTMLReporter getOfflineMonitorReporterInstance(Project modelIn, OfflineDataSet dSet,
			String logFileIn, String reportFileNameIn) throws Exception {
		HTMLReporter reporter = new HTMLReporter();
		reporter.reporterType = REPORT_DATASET.MONITORING;
		
		reporter.model = modelIn;		
		try {
			reporter.tFormatter = EncodingFormatter.newInstance(
					modelIn.getProjectSettings().getGMTDateFormatName()
			);
		} catch (Throwable t) {
			try {
				reporter.tFormatter = EncodingFormatter.newInstance("NUMBER");  	
			} catch (Throwable e) { }
		}
		
		reporter.reportDirPath = getReportPathWithTimeStamp(
				reporter.model, REPORT_DATASET.MONITORING
		);
		
		File reportFile = new File(reporter.reportDirPath);
		if(!reportFile.exists())
			reportFile.mkdirs();
		
		reporter.plotLinkTableMonitor = reporter.model.
			getMonitoringPlotLinkTable().get(dSet);
		
		if (reporter.plotLinkTableMonitor == null) {
			reporter.plotLinkTableMonitor = 
			new HashMap<CorrelationModel,HashMap<Phase,HashMap<Object,String>>>();
			reporter.model.getMonitoringPlotLinkTable().put(dSet, reporter.plotLinkTableMonitor);
		}
		
		reporter.plotLinkTableMonitor.clear();
		
		reporter.plotLinkTableTest = null;
		reporter.plotLinkTableTrain = null;

		String fileName = reporter.getReportFilePath(
				reporter.getOfflineMonitoringFileName(dSet.getName())
		);
		
		if (reportFileNameIn != null && !reportFileNameIn.isEmpty()) {
			fileName = reportFileNameIn;
			// A non-empty custom file name replaces the computed path and moves reportDirPath to
			// "/tmp", with no trailing separator, unlike every other factory. The timestamped
			// folder created above is still made but stays empty. An empty string counts as no
			// override.
			reporter.reportDirPath = "/tmp";
		}

		if(fileName != null) {
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    // The log is copied only after the report folder is final, so with a custom file name
		    // it lands in "/tmp". Moving this call above the override would put it in the
		    // timestamped folder.
		    reporter.initLogFileRef(logFileIn);
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
		
	}
	
	public void setProcessStatus(ProcessStatus status) { pstatus = status; }
	
	/**
	 * With no status attached, reporting never stops. Otherwise it stops once the status reports
	 * processing is no longer required.
	 */
	private boolean exitReporting() {
		return	pstatus!=null ? 
				!pstatus.isProcessRequired() : false;
	}
		
	/**
	 * Appends the closing tags once and then drops the writer. Repeated calls do nothing instead
	 * of writing the tags twice.
	 */
	public void close() throws IOException {
		if (writer != null)
		{
			writer.write("</Body></html>");
			writer.flush();
			writer.close();
			writer = null;
		}
	}
}
