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
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.project.daccess.DataSet;
import com.solralia.utils.ObjectDataStatistic;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import com.solralia.core.PrognosticModel;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.core.MState;
import com.solralia.core.RULDescriptor;
import com.solralia.core.RULSignal;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.gui.MComponent;
import com.solralia.core.DataStatistic;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.NamableComparator;
import com.solralia.utils.NumberDataStatistic;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.OrdinalDataStatistic;
import com.solralia.core.daccess.RatioDataStatistic;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.PredictiveModelManager;
import java.util.Enumeration;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import com.solralia.core.DecisionExpert;
import com.solralia.core.ExpertNode;
import com.solralia.core.Treeable;
import com.solralia.core.datastore.DataStore;
import com.solralia.gui.PlotGenerator;
import com.solralia.gui.utils.ProbabilityFormat;
import com.solralia.plot.PlotParam;
import com.solralia.plot.PlotSpec;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.utils.PlotInfo;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.ToStringComparator;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codecimpl.PNGImageEncoder;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.solralia.core.datastore.PhaseDataStorage;
import java.util.LinkedHashMap;
import com.solralia.core.PHMException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.plot.PlotPanel;
import com.solralia.project.model.ApplicOptions;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import plugin.eformat.number.NUMBER;

// Generates static or dynamic training or testing reports in HTML format.
/**
 * Writes HTML reports for a Project: its configuration, training summaries and per-signal training
 * reports. Files go under reportDirPath, and summary sections go to writer.
 *
 * Writes the HTML report pages. The fields are transient, so they must be set again before any
 * write method runs after the object is deserialized.
 *
 * Writes HTML summary boxes of prognosis, diagnosis and fault events to the writer. It records
 * which alarm plots were linked.
 *
 * Writes the HTML tables of a report (degradation, RUL, calibration and per-phase signal
 * statistics) into a caller-supplied StringBuilder. Plot links in those tables are made relative
 * to reportDirPath.
 *
 * Builds HTML report fragments. Most methods put a model's contents into a Swing tree and render
 * each child of the root with HTMLHelper.getList. The root node, which holds the manager, is never
 * rendered.
 *
 * Publishes result of a calibration to an HTML file.
 */
public class HTMLReporter implements PlotPanelWithStatusBar {
	
	/**
	 * Shared by every instance; most messages are guarded by isLoggable, so error details and
	 * stack traces are only built when FINE or FINEST logging is enabled.
	 */
	private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());

	/**
	 * Pixel size of every rendered plot: plot() allocates a BufferedImage of this size and
	 * drawPlot sizes its PlotPanel to the same Dimension, so each plot file is a 600 by 300 image.
	 */
	static final int PLOT_WIDTH = 600, PLOT_HEIGHT =300;
	/**
	 * With this flag false, IMAGE_EXT resolves to ".png"; plot() encodes PNG through the JAI
	 * PNGImageEncoder, and the plot file names in generatePlots and the fault summary are built
	 * with a literal ".png" suffix.
	 */
	static final boolean PLOT_FORMAT_JPG = false;  
	private static final String IMAGE_EXT = PLOT_FORMAT_JPG ? ".jpg" : ".png"; //".jpg", ".png"
	/**
	 * Used for the time stamp in report headings (month/day/year with a 24-hour clock). The
	 * instance is static and shared; SimpleDateFormat keeps internal mutable state, so reports
	 * built on several threads at once would need outside synchronization.
	 */
	public static final SimpleDateFormat SYS_TIME_FORMAT =
		new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); 
	
	/**
	 * Formats every non-NaN double shown in the statistic tables and the RUL estimate, through
	 * format(double).
	 */
	public static final NUMBER NUM_FORMATTER = new NUMBER(); 
	
	/**
	 * Folder names below the project's report folder. getReportPath writes the same names as
	 * literals, so a change here has to be repeated there for these constants to keep describing
	 * where files actually go.
	 */
	public static final String MODEL_ANALYSIS_DIR = "Analysis";
	public static final String LIST_REPORT_DIR = "list";
	public static final String SIG_REPORT_DIR = "Signal";
	/**
	 * Nested under the Analysis folder with the platform separator, e.g. "Analysis/UA" where the
	 * separator is a slash.
	 */
	public static final String UNCERTAINTY_ANALYSIS_DIR =  
		HTMLReporter.MODEL_ANALYSIS_DIR + File.separator + "UA";
	public static final String STAT_ANALYSIS_DIR =  
		HTMLReporter.MODEL_ANALYSIS_DIR + File.separator + "Stats";
	
	public static final String CORR_ANALYSIS_DIR =  
		HTMLReporter.MODEL_ANALYSIS_DIR + File.separator + "Correlation";
	
	/**
	 * All three calibration kinds share the StaticCalibration folder and differ only by page name,
	 * which lets the project calibration page link to the other two pages with bare file names.
	 */
	public static final String CORR_MODEL_TRAINING_DIR = "StaticCalibration";
	public static final String PROG_TRAINING_DIR = "StaticCalibration";
	public static final String PROJECT_TRAINING_DIR = "StaticCalibration";
	
	/**
	 * getReportPath places Profiling under StaticCalibration rather than directly under the
	 * project folder, while the dynamic calibration, testing and monitoring folders sit directly
	 * below the project.
	 */
	public static final String MODEL_DYN_TRAINING_DIR = "DynCalibration";
	public static final String MODEL_TESTING_DIR = "Testing";
	public static final String MODEL_TESTING_ARCHIVE_DIR = "TestingArchive";
	public static final String MODEL_MONITORING_DIR = "Monitoring";
	public static final String MODEL_PROFILING_DIR = "Profiling";
	
	/**
	 * Main page of a dynamic calibration run, opened by getDynTrainReporterInstance inside a
	 * timestamped folder, so each run keeps its own copy.
	 */
	public static final String MODEL_DYN_TRAINING_REPORT_FILE_NAME =
		"Dyn_Calibration" + ".html";
	
	/**
	 * Main page opened by getStaticTrainReporterInstance; writeProjectTrainingReport links to it
	 * by the same literal name.
	 */
	public static final String CORR_MODEL_TRAINING_REPORT_FILE_NAME =
		"Correlation_Model_Calibration" + ".html";
	
	/**
	 * Main page opened by getProgCalibrationReporterInstance; the project calibration page also
	 * links it by its literal name.
	 */
	public static final String PROG_TRAINING_REPORT_FILE_NAME =
		"Prognostic_Model_Calibration" + ".html";
	
	/**
	 * Project-level page that only links the configuration page and the two calibration pages
	 * above.
	 */
	public static final String PROJECT_TRAINING_REPORT_FILE_NAME =
		"Calibration" + ".html";
	
	public static final String MODEL_TESTING_REPORT_FILE_NAME =
		"Testing" + ".html";
	
	public static final String MODEL_MONITORING_REPORT_FILE_NAME =
		"Monitoring" + ".html";
	
	/**
	 * Same pattern that getReportPathWithTimeStamp applies inline: abbreviated month, day, year,
	 * hour, minute and second joined by underscores, which keeps the folder name free of path
	 * separators and colons.
	 */
	public static final String MODEL_MONITORING_REPORT_DATE_FORMAT =
		"MMM_dd_yyyy_HH_mm_ss";
	
	private static final String IMAGE_DIR_NAME = "images";
	
	/**
	 * writeModelConfigurationHTML writes its page under this literal name in reportDirPath and
	 * replaces any earlier copy.
	 */
	private static final String MODEL_CONFIG_FILE_NAME =
		"Configuration" + ".html";
	
    /**
     * Kind of report being produced. getReportPath maps each value to a sub-folder; MODEL_CONFIG
     * has no case there and resolves to the project folder itself. Rendering changes only for
     * DYNAMIC_TRAINING: phases listed in tmpDisabledPhases then get a "not updated" heading
     * instead of statistics.
     */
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
	 * Optional cancellation source. Null means reporting runs to the end; otherwise
	 * exitReporting() polls it between steps, and the write methods and plot loops return early
	 * once it says processing is no longer required.
	 */
	private ProcessStatus pstatus = null; 
	
    /**
     * What type dataset that is being reported
     */
    protected REPORT_DATASET reporterType = REPORT_DATASET.STATIC_TRAINING;
	
    /**
     * In the case of dynamic training, a phase model may be disabled based on
     * training data, phase enabling etc.
     */
    private transient ArrayList<Phase> tmpDisabledPhases = new ArrayList<Phase>();
	
    /**
     * This location of the log file. Used just for naming in reports.
     */
    protected transient String logFile = "";
	
    /**
     * Statistics recomputed by replaying the last calibration data
     * (computeCalibrationPredResStats), stored per correlation model by
     * reportCalibrationSignalStats. writeTrainingSignalReports falls back to this map for
     * predicted and residual signals that calibStats does not hold, so a training summary has to
     * be written first on the same instance.
     */
    private transient HashMap<CorrelationModel, ReportDataStatistics> calibPredResStatsMap = null;
    /**
     * Training statistics per correlation model, phase and signal
     */
    private transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Signal, DataStatisticBase>>> calibStats;
	
	/**
	 * Project whose managers, settings and plot-link tables every method reads; the factories set
	 * it before anything else because both the time formatter and the report path come from its
	 * settings.
	 */
	protected transient Project model = null;

    /**
     * Main report stream. The writing factories open it and write the HTML head;
     * getModelConfigReporterInstance leaves it null, so the write methods that append to it cannot
     * run on that instance. close() writes the closing tags and sets it back to null.
     */
    protected transient Writer writer;
	/**
	 * Full path of the main report page, returned by the write*Report methods and copied into
	 * ModelRunSummary.
	 */
	protected transient String reportFileName;
	/**
	 * Image, wrapper and signal paths are appended to this folder by plain string concatenation,
	 * so the factories and constructors end it with File.separator; getReportPath already returns
	 * it in that form.
	 */
	protected transient String reportDirPath;
	/**
	 * Plot-link tables: correlation model, then phase, then a signal name or fault-detector name,
	 * mapped to an image path or its wrapper HTML path. Each factory leaves only the relevant
	 * tables non-null, and every consumer picks the active one in the order monitor, test, train.
	 */
	protected transient HashMap<CorrelationModel,HashMap<Phase,HashMap<Object,String>>> plotLinkTableTrain, plotLinkTableTest, plotLinkTableMonitor; 
	/**
	 * Formats first-occurrence times in the fault and diagnosis summaries. Built from the
	 * project's GMT date format name with a "NUMBER" formatter as fallback; if both attempts fail
	 * it stays null.
	 */
	protected transient EncodingFormatter tFormatter;
	
	/**
	 * Dynamic calibration reporter with no phase marked as skipped.
	 */
	public static HTMLReporter getDynTrainReporterInstance(Project model) throws Exception {
		return getDynTrainReporterInstance(model, new ArrayList<Phase>());
	}
	/**
	 * The log file is moved after the factory has chosen reportDirPath, because initLogFileRef
	 * copies it into that folder.
	 */
	public static HTMLReporter getDynTrainReporterInstance(Project model, String logFileIn) throws Exception {
		HTMLReporter reporter = getDynTrainReporterInstance(model);
		reporter.initLogFileRef(logFileIn);
		return reporter;
	}
	
	/**
	 * Leaves every field at its default; the static factories fill project, formatter, report
	 * folder, plot-link tables and writer themselves.
	 */
	protected HTMLReporter() { 
	}
	
	/**
	 * The reporter is handed to PlotGenerator as the plot panel. It has no status bar, so status
	 * text is dropped, and isPlotRunning turns false once exitReporting() says to stop.
	 */
	public void setStatusBarText(String val) {}
	public boolean isPlotRunning() { return !exitReporting(); }
	
	/**
	 * Sets only the project and the time formatter; reportDirPath, writer and the plot-link tables
	 * stay null, so this instance only serves calls that need none of them.
	 */
	public HTMLReporter(Project modelIn) {
		this.model = modelIn;
		// A failure while building the project's date formatter, a null project or null settings
		// included since Throwable is caught, falls back to the numeric formatter; a second
		// failure is swallowed and tFormatter stays null.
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
	
	/**
	 * Delegates with a null folder, so the report folder becomes the project's report root.
	 */
	public HTMLReporter(Project modelIn, Writer writerIn) throws Exception {
		this(modelIn, writerIn, null);
	}
	
	/**
	 * Unlike the factories, this constructor uses the report root or the given folder as is,
	 * without the project-name and report-kind sub-folders, and does not create it.
	 */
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
		// E.g. with '/' as separator, a root of "/reports" becomes "/reports/" after the check
		// below, and image paths then resolve under "/reports/images/".
		if (reportDirPathIn==null)
			reportDirPath =  model.getProjectSettings().getReportDirPath();
		else 
			reportDirPath =  reportDirPathIn;
		if(!reportDirPath.endsWith(File.separator))
			reportDirPath += File.separator;
		
		// Reuses the project's training table object without clearing it, so links recorded
		// earlier stay visible until setUpPlotLinkTable replaces the per-model maps.
		plotLinkTableTrain = model.getTrainingPlotLinkTable();
				
		// The HTML head is written immediately, so a passed writer must be open; close() later
		// appends the closing tags to it and closes it.
		if(writerIn!=null){
			writer = writerIn;
			writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		}		 
	}
	
	public String getReportDirPath() { return reportDirPath; }
	
	/**
	 * Reporter for one dynamic calibration run: a new timestamped folder under DynCalibration, the
	 * training table active, reporterType set to DYNAMIC_TRAINING, and the given phases rendered
	 * as not updated.
	 */
	public static HTMLReporter getDynTrainReporterInstance(Project model, 
			ArrayList<Phase> tmpDisPhases) throws Exception {

		HTMLReporter reporter = new HTMLReporter();
		reporter.reporterType = REPORT_DATASET.DYNAMIC_TRAINING;
		
		// The list is copied, so later changes to the caller's list do not reach the report; a
		// null argument leaves it empty.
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
		// The folder is not created here; getReportFilePath creates it with mkdirs just before the
		// page is opened.
		String reportDirDynTrain = getReportPathWithTimeStamp(reporter.model, REPORT_DATASET.DYNAMIC_TRAINING);
		if(!reportDirDynTrain.endsWith(File.separator))
			reportDirDynTrain += File.separator;
		
		reporter.reportDirPath = reportDirDynTrain;
				
		// The project's shared training table is emptied, so links from an earlier calibration
		// report no longer point at old images.
		reporter.plotLinkTableTrain = reporter.model.getTrainingPlotLinkTable();
		reporter.plotLinkTableTrain.clear();
		
		// Nulling the other two tables makes the training table the active one in every method
		// that picks by precedence.
		reporter.plotLinkTableMonitor = null;
		reporter.plotLinkTableTest = null;

		// getReportFilePath returns null only when the folder is missing and cannot be created,
		// which ends in the exception below.
		String fileName = reporter.
			getReportFilePath(MODEL_DYN_TRAINING_REPORT_FILE_NAME);

		if(fileName != null) {
			
		    // FileOutputStream truncates an existing page, and PrintWriter encodes with the
		    // platform default charset.
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
	
	}
	
	/**
	 * Moves a log file into the report folder: it is copied under its own name, the source is
	 * deleted, and logFile is set to the copy's absolute path for the log links. A null or missing
	 * file leaves logFile unchanged, and any exception is swallowed with logFile as it was.
	 * reportDirPath must already be set.
	 */
	private void initLogFileRef(String logFileIn) {
		if (logFileIn != null) {
			File logFileFile = new File(logFileIn);
			if (logFileFile.exists()) {
				try {
					File reportFolder = new File(reportDirPath);	
					File reportFolderLogFile = new File(reportFolder, logFileFile.getName());
					UserToolkit.copyFile(logFileIn, reportFolderLogFile.getCanonicalPath());
					logFileFile.delete();
					logFile = reportFolderLogFile.getAbsolutePath();
				} catch (Exception e) {}
			}	
		}
	}
	
	/**
	 * Same as the one-argument factory, then moves the log file into the new report folder.
	 */
	public static HTMLReporter getStaticTrainReporterInstance(Project model,
			String logFileIn) throws Exception {
		HTMLReporter mreporter = getStaticTrainReporterInstance(model);
		mreporter.initLogFileRef(logFileIn);
		return mreporter;
	}
	
	/**
	 * Static correlation-model calibration reporter. The folder has no timestamp, so each run
	 * overwrites the previous Correlation_Model_Calibration.html and its images in
	 * StaticCalibration.
	 */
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
		
		// The prognostic calibration factories use the same project table object, so creating
		// either reporter also clears links the other one recorded.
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
	
	/**
	 * Uses the DynCalibration folder without a timestamp; reporterType stays STATIC_TRAINING, so
	 * no phase is rendered as not updated.
	 */
	public static HTMLReporter getProgDynCalibrationReporterInstance(Project model) throws Exception {
		return getProgCalibrationReporterInstance(model, REPORT_DATASET.DYNAMIC_TRAINING);
	}
	
	public static HTMLReporter getProgDynCalibrationReporterInstance(Project model, String logFileIn) throws Exception {
		HTMLReporter reporter = getProgCalibrationReporterInstance(model, REPORT_DATASET.DYNAMIC_TRAINING);
		reporter.initLogFileRef(logFileIn);
		return reporter;
	}
	
	
	/**
	 * Prognostic calibration reporter writing into StaticCalibration, next to the
	 * correlation-model calibration page.
	 */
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
	 * Shared body of the prognostic factories: rdset only selects the folder through
	 * getReportPath, and the page opened is Prognostic_Model_Calibration.html whatever rdset is.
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
	
	/**
	 * Project calibration page placed in the DynCalibration folder, without a timestamp.
	 */
	public static HTMLReporter getProjectDynCalibrationReporterInstance(Project model) throws Exception {
		return getProjectCalibrationReporterInstance(model, REPORT_DATASET.DYNAMIC_TRAINING);
	}
	
	public static HTMLReporter getProjectCalibrationReporterInstance(Project model) 
			throws Exception {
		
		return getProjectCalibrationReporterInstance(model, REPORT_DATASET.PROJECT_TRAINING);
	}
	
	/**
	 * Reporter for the project-level page. All three plot-link tables are left null because
	 * writeProjectTrainingReport only writes headings and links and uses no plot links.
	 */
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
	
	
	
	/**
	 * Profiling reporter for the project's current offline data set. Output goes to
	 * StaticCalibration/Profiling/<data set name>/, so each data set keeps its own page and
	 * images, and the test table registered for that data set becomes the active one.
	 */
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
		
		// The current data set decides both the sub-folder and the table key, so it has to be set
		// before this call.
		OfflineDataSet dSet = reporter.model.getOfflineDataSetManager().
				getCurrDataSet();
		
		reporter.reportDirPath = getReportPath(
				reporter.model, REPORT_DATASET.PROFILING
		);
		
		reporter.reportDirPath += dSet.getName() + File.separator;
		
		File reportFile = new File(reporter.reportDirPath);
		if(!reportFile.exists())
			reportFile.mkdirs();
		
		// The project keeps one test table per data set; a missing one is created and registered,
		// so later reads through the project see the same object this reporter fills.
		reporter.plotLinkTableTest = reporter.model.getTestingPlotLinkTable().get(dSet);
		
		if (reporter.plotLinkTableTest == null) {
			reporter.plotLinkTableTest = new HashMap<CorrelationModel,HashMap<Phase,HashMap<Object,String>>>();
			reporter.model.getTestingPlotLinkTable().put(dSet, reporter.plotLinkTableTest);
		}
		
		// Emptied so that only links from this run remain for the data set.
		reporter.plotLinkTableTest.clear();
		
		reporter.plotLinkTableMonitor = null;

		// The page name is the data set's toString followed by "_Testing.html".
		String fileName = reporter.getReportFilePath(reporter.getTestingFileName(dSet));

		if(fileName != null) {
			
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
		
	}
	
	/**
	 * Online monitoring reporter, then the log file is moved into its new folder.
	 */
	public static HTMLReporter getMonitorReporterInstance(Project modelIn, 
			String logFileIn) throws Exception {
		HTMLReporter mreporter = getMonitorReporterInstance(modelIn);
		mreporter.initLogFileRef(logFileIn);
		return mreporter;
	}
	
	/**
	 * Online monitoring reporter. The data set is the selected online data set or else the
	 * manager's monitoring data set; each run gets a timestamped Monitoring folder, and the
	 * monitor table registered for that data set becomes the active one.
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
		
		if (reporter.plotLinkTableMonitor == null) {
			reporter.plotLinkTableMonitor = 
			new HashMap<CorrelationModel,HashMap<Phase,HashMap<Object,String>>>();
			reporter.model.getMonitoringPlotLinkTable().put(dSet, reporter.plotLinkTableMonitor);
		}
		
		// Cleared so this run's links replace any earlier ones for the data set.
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
	 * Configuration-only reporter: creates the project folder, which MODEL_CONFIG maps to, and
	 * opens no writer, so only methods that write their own files, such as
	 * writeModelConfigurationHTML, fit this instance, and close() does nothing on it.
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
		
		return reporter;
	}
	
	/**
	 * Without an explicit file name the page goes into the timestamped Monitoring folder.
	 */
	public static HTMLReporter getOfflineMonitorReporterInstance(Project modelIn, OfflineDataSet dSet,
			String logFileIn) throws Exception {
		return getOfflineMonitorReporterInstance(modelIn, dSet, logFileIn, null);
		
	}

	/**
	 * Offline monitoring reporter for the given offline data set. It uses the monitor table
	 * registered for that data set in the project's monitoring map, with the test and training
	 * tables null.
	 */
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
		
		// An explicit file name overrides the computed one, and reportDirPath is then set to
		// "/tmp", so wrapper pages, images and relative links resolve against that folder rather
		// than the timestamped one created above.
		if (reportFileNameIn != null && !reportFileNameIn.isEmpty()) {
			fileName = reportFileNameIn;
			reporter.reportDirPath = "/tmp";
		}

		if(fileName != null) {
		    reporter.writer = new PrintWriter(new FileOutputStream(fileName));
		    reporter.writer.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
		    reporter.reportFileName = fileName;
	
		    // Unlike the other factories, the log file is moved here, after the possible switch to
		    // "/tmp", so it is copied into whichever folder reportDirPath names at that point.
		    reporter.initLogFileRef(logFileIn);
		    return reporter;
		}
	
		throw new Exception("Unable to write report to file.");
		
	}
	
	/**
	 * Set before calling the write methods so that long plot runs can be abandoned part way.
	 */
	public void setProcessStatus(ProcessStatus status) { pstatus = status; }
	
	/**
	 * True only when a status object is set and it reports that processing is no longer required.
	 */
	private boolean exitReporting() {
		return	pstatus!=null ? 
				!pstatus.isProcessRequired() : false;
	}
		
	/**
	 * Appends the closing tags, flushes and closes the main stream. Setting writer to null makes a
	 * second call do nothing.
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

	/**
	 * Model run summary info: report file name and fault level
	 */
	public static class ModelRunSummary {
		/**
		 * Stays empty when a summary returns early on cancellation.
		 */
		public String reportFileName = "";
		/**
		 * Level with the largest ordinal found by the fault summary; null when no fault detector
		 * counted a non-normal state or when the summary stopped before that step.
		 */
		public FaultDetector.Level faultLevel = null;
	}

	/**
	 * On success writes the dynamic calibration summary; on failure writes a heading with a link
	 * to status.html and appends trainingErrMsg verbatim into the HTML. Returns the report path in
	 * both cases.
	 */
	public String writeModelDynTrainingReport(boolean trainingError, boolean lowQualityData,
			String trainingErrMsg) throws IOException {
		StringBuilder sb = new StringBuilder();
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

	/**
	 * Writes the prognostic calibration page: the configuration page is generated first so its
	 * path can be linked, then the log link, the sorted profiling list, and the per-model
	 * calibration table.
	 */
	public String writeProgTrainingReport(HashMap<String, String> testFiles) throws IOException {
		String configFilePath = this.writeModelConfigurationHTML();

		try {
			// If getRelativePath throws, the absolute path returned by writeModelConfigurationHTML
			// is linked instead.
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

		// A log file moved by initLogFileRef is linked by its absolute path; otherwise a log link
		// is added only when a status.html exists in the report folder.
		if (!UserToolkit.isNullOrEmpty(this.logFile) && new File(this.logFile).exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(this.logFile, "Calibration Log")));
		} else if (new File(this.reportDirPath, "status.html").exists()) {
			sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("progStatus.html", "Calibration Log")));
		}

		writer.write(sb.toString());
		writer.flush();

		// Cancellation here returns "" instead of the report path, so the caller can tell an
		// aborted report apart from a finished one.
		if (this.exitReporting()) {
			return "";
		}

		// Keys are data set names and values the profiling page paths. Names are sorted so the
		// list does not follow HashMap iteration order, null paths are skipped, and a path that
		// cannot be made relative is linked as given.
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
		this.writeProgTrainingSummary();
		writer.flush();

		return this.reportFileName;
	}

	/**
	 * Writes only headings and links. The two calibration pages are linked by bare file names,
	 * which resolve because all three pages share the StaticCalibration folder.
	 */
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

	/**
	 * Correlation-model calibration page. Same layout as writeProgTrainingReport, except that
	 * cancellation is checked after the profiling list and the body comes from
	 * writeModelTrainingSummary, which also fills calibStats for writeTrainingSignalReports.
	 */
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

		if (this.exitReporting()) {
			return "";
		}

		this.writeModelTrainingSummary();
		writer.flush();

		return this.reportFileName;
	}

	/**
	 * Test summary with the prognosis box and degradation tables included.
	 */
	public ModelRunSummary writeModelTestSummary(String dSetName)
			throws IOException {

		return writeModelTestSummary(dSetName, true);
	}

	/**
	 * Writes a testing or profiling summary. Order matters: setUpPlotLinkTable empties the active
	 * table, writeTestFaultSummary registers alarm-plot paths in it, generatePlots renders those
	 * alarm images and adds signal plot links, and report() finally reads the signal links for its
	 * Plot Link column.
	 */
	public ModelRunSummary writeModelTestSummary(String dSetName, boolean reportRUL)
			throws IOException {
		ModelRunSummary ms = new ModelRunSummary();

		this.setUpPlotLinkTable();

		if (this.exitReporting()) {
			return ms;
		}

		StringBuilder sb = new StringBuilder();

		if (log.isLoggable(Level.FINEST)) {
			log.finest("Writing summary");
		}
		// Profiling reporters have "Profiling" in their folder path (see getReportPath), which
		// selects the profiling heading; any other folder gets the test heading with the run time.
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
		// The fault summary counts events from the detector managers, while plots use the data set
		// looked up by dSetName, so the text and images describe the same run only when that name
		// matches the data set processed.
		ms.faultLevel = this.writeTestFaultSummary(reportRUL);
		writer.flush();

		try {
			// Plot failures are swallowed so the statistic sections below are still written;
			// images that failed simply have no link.
			this.generatePlots(this.model.getOfflineDataSetManager().getElement(dSetName), true);
		} catch (Throwable th) {
			// Do nothing

		}
		if (log.isLoggable(Level.FINEST)) {
			log.finest("Writing signal data summary");
		}
		// Each correlation model takes its statistics from the project's testing statistics and
		// its links from the test table, so this method expects a reporter whose test table is
		// set, such as the profiling reporter.
		for (CorrelationModel corrModel : this.model.getCorrModelManager().getElements()) {
			sb = new StringBuilder();
			this.report(corrModel, this.model.getTestingDataStat(corrModel), sb,
					this.plotLinkTableTest.get(corrModel));
			writer.write(sb.toString());
			writer.flush();
		}

		// Degradation and RUL tables are added only when reportRUL is true, matching the prognosis
		// box in the fault summary.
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

	/**
	 * Online monitoring summary in the same order as writeModelTestSummary, using the monitoring
	 * data set, the monitoring statistics and the monitor table; the prognosis box and degradation
	 * tables are included unless the run is cancelled.
	 */
	public ModelRunSummary writeModelMonitoringSummary() throws IOException {
		ModelRunSummary ms = new ModelRunSummary();

		this.setUpPlotLinkTable();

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

	/**
	 * Offline monitoring summary for dSet: same order, but the plots use dSet directly, statistics
	 * come from the project's testing statistics and links from the monitor table.
	 */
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
	 * Builds <report root>/<project name>/<kind folder>/ with a trailing separator. With '/' as
	 * separator, root "/r" and project "P": STATIC_TRAINING, PROG_TRAINING and PROJECT_TRAINING
	 * give "/r/P/StaticCalibration/", PROFILING gives "/r/P/StaticCalibration/Profiling/", and
	 * MODEL_CONFIG falls to default and gives "/r/P/".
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
	 * Appends a timestamp folder to getReportPath, e.g.
	 * ".../Monitoring/<Mon>_<dd>_<yyyy>_<HH>_<mm>_<ss>/". A fresh SimpleDateFormat is built per
	 * call, so nothing is shared between threads here. Resolution is one second, so two runs
	 * started within the same second share a folder.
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
	 * Builds the statistics table for one signal in one phase from a ReportDataStatistics and
	 * appends it to output. A disabled phase appends nothing at all; a phase skipped in dynamic
	 * calibration appends only its note.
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

		if (!phase.isEnabled()) {
			return;
		}

		// Position among enabled phases, e.g. the third enabled phase gives 2; it is passed as the
		// phase index to the get*Stats lookups below.
		int phaseIndex = corrModel.getPhaseManager().getEnabledPhases().indexOf(phase);

		if (this.reporterType == REPORT_DATASET.DYNAMIC_TRAINING && this.tmpDisabledPhases.contains(phase)) {
			sb.append(HTMLHelper.getH2(phase.getName() + " Phase not updated in dynamic calibration."));
			output.append(sb.toString());
			return;
		}
		sb.append(HTMLHelper.getH2(phase.getName() + " Phase"));


		sb.append("<Table class=NormalTable>");
		sb.append(header.toString());
		// Each branch searches the owning list by identity, and at most one element matches, so at
		// most one row is written. A missing statistic writes no row, and a statistic with zero
		// values writes a Not Available row without setting somethingToReport.
		if (sig instanceof ObservedSignal){
			for(ObservedSignal obsSig: corrModel.getObsSignalManager().getElements()){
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

		// Without a row that carries values, the accumulated headings and table are dropped and
		// only a Data not available heading is appended; e.g. a signal whose statistic has zero
		// values produces that heading, not its Not Available row.
		if (somethingToReport) {
			output.append(sb.toString());
		} else {
			output.append(HTMLHelper.getH3("Data not available."));
		}

	}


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
        // Only predicted and residual signals are looked up for an owning phase; when that phase
        // is not the one being reported, nothing is appended. For observed signals phaseToUse
        // stays null and the check passes.
        Phase phaseToUse = null;
        if(sig instanceof PredictedSignal || sig instanceof ResidualSignal){
            phaseToUse = UserToolkit.getParent(Phase.class, sig);
        }
        if(phaseToUse != null && !(phaseToUse == phase)){
            return;
        }
        // For a phase skipped in dynamic calibration only a note heading is added;
        // somethingToReport stays false, so what reaches sb2 below is the Data not available
        // heading rather than the note.
        if(reporterType == REPORT_DATASET.DYNAMIC_TRAINING && tmpDisabledPhases.contains(phase)){
            sb.append(HTMLHelper.getH2(phase.getName()+" Phase not updated in dynamic calibration."));
        }
        else{
            sb.append(HTMLHelper.getH2(phase.getName()+" Phase"));
            sb.append("<Table class=NormalTable>");
            sb.append(header.toString());
            // Observed signals are matched by identity against this correlation model's list, so a
            // signal of another model writes no row.
            if (sig instanceof ObservedSignal) {
                for (ObservedSignal obsSig : corrModel.getObsSignalManager()
                                         .getElements()) {
                    if (obsSig == sig) {
                        DataStatisticBase objStat = stats.get(sig);
                        if(objStat == null) continue;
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
                // Predicted and residual signals are read straight from stats; a missing or empty
                // statistic gives a Not Available row.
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
        // Configuration.html is built by string concatenation, so the folder path needs its
        // trailing separator.
        if(!this.reportDirPath.endsWith(File.separator)){
            this.reportDirPath = this.reportDirPath+File.separator;
        }
        String configFileName = this.reportDirPath+"Configuration.html";
        // PrintWriter(String) creates or truncates the file and throws FileNotFoundException, an
        // IOException, when the folder does not exist; this method does not create the folder.
        PrintWriter configWriter = new PrintWriter(configFileName);
        configWriter.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
        StringBuilder sb = new StringBuilder();
        sb.append(HTMLHelper.getH1(HTMLHelper.getReference("ModelConfiguration",
                                                           "Project Configuration for "+model.getName()+
                                                           " on "+SYS_TIME_FORMAT.format(new Date()))));
        // The table of contents uses the same non-empty checks as the sections written below, so
        // each anchor link has a target.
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
        // Tags are listed whatever the count; an empty tag manager renders a No tags defined
        // entry.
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
        // A missing data store is reported as a heading in the page instead of raising an
        // exception.
        if(model.getDataStore() != null)
            sb.append(listWithoutRoot(model.getDataStore()));
        else
            sb.append(HTMLHelper.getH2("Invalid Data Store. Please ensure that the data store is correctly configured on the model"));
        configWriter.write(sb.toString());
        configWriter.flush();
        // The page ends with </html> and is closed here; its path is returned so the calibration
        // pages can link it.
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
        // Resets the training table, then renders calibration plots. generatePlots with a null
        // data set runs in calibration mode because only the training table is non-null, and in
        // that mode with alarm plots off the data set is never read.
        this.setUpPlotLinkTable();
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
        if(!UserToolkit.isNullOrEmpty(this.logFile) && new File(this.logFile).exists())
            sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink(this.logFile,
                                                           "Dynamic Calibration Log")));
        else if(new File(this.reportDirPath,"status.html").exists())
            sb.append(HTMLHelper.getH2(HTMLHelper.getHyperLink("status.html",
                                                           "Dynamic Calibration Log")));
        // reportCalibrationSignalStats also fills calibStats and calibPredResStatsMap, which
        // writeTrainingSignalReports needs afterwards.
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
        // Same steps as the dynamic summary, plus a list of the static training data sets.
        this.setUpPlotLinkTable();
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
     * Writes one table per prognostic model that has calibration passes: each calibration data set
     * with the usage at which degradation was first triggered, followed by the unit of the model's
     * usage degradation signal, or N/A when no trigger was recorded.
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
                // The unit is empty when the usage signal name matches no degradation signal; e.g.
                // a first trigger of 1200 with unit "hours" prints "1200 hours", and without a
                // matching signal "1200 ".
                DegradationSignal degSig = model.getDegSignalManager().getElement(pm.getUsageSignal());
                String usageString = "";
                if(degSig != null){
                    usageString = degSig.getUnit();
                }
                for(OfflineDataSet cdset:model.getProgModelManager().getPrognosticCalibrationDataSets(pm)){
                    sb.append("<tr>");
                    sb.append(HTMLHelper.getCell(cdset.getName()));
                    Object fusage= model.getProgModelManager().getFirstTriggerCalibration(pm, cdset);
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
        // No training pages are written when signal reports are off or restricted to alarmed
        // signals, since calibration gives no alarms to filter by. calibStats must already hold
        // this model's entries from a training summary written on the same instance.
        if(!model.getProjectSettings().isCreateSignalReports() ||
           model.getProjectSettings().isCreateOnlyAlarmSignalReports()) return;
        // Pages go to <report>/Signal/<correlation model>/<phase>/<signal>.html, the same layout
        // writeSignalReport(Signal, Phase) searches for.
        String sigReportDirPath = this.reportDirPath + "Signal" +
                                  File.separator;
        File f = new File(sigReportDirPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        for (CorrelationModel corrModel : model.getCorrModelManager().
                                                       getElements()) {
            for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {
                String path = sigReportDirPath + corrModel.getName() +
                              File.separator + phase.getName() + File.separator;
                f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                }
                try {
                    // Deletes the tree of the phase folder created or found above, removing pages
                    // from earlier runs; errors are ignored, and a page that then cannot be
                    // written is only logged at FINE.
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

                    // Observed signals use the stored calibration statistics of this phase.
                    this.writeSignalReport(corrModel, phase, sig,
                                           calibStats.get(corrModel).get(phase),
                                           this.plotLinkTableTrain.get(corrModel),
                                           path,
                                           buffer);
                    try {
                        // Each page is its own file starting with the HTML head; write errors are
                        // logged at FINE and the loop moves on to the next signal.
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
                    // calibStats holds stored statistics for predicted and residual signals only
                    // when the phase needed multi-pass calibration, and may hold null for a signal
                    // whose query returned none; otherwise the statistics recomputed for the
                    // correlation model are used.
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


    /**
     * Writes one report page per signal of the testing dataset, for every correlation model and enabled phase.
     *
     * @throws IOException
     */
    public void writeTestingSignalReports() throws IOException {
        // Testing pages for every enabled phase; each page holds the statistics table and a boxed
        // fault summary for that signal. When only alarmed signals are wanted, getFaultedSignals
        // decides which signals get a page.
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
            // getFaultedSignals adds an entry for every correlation model, so this skip applies
            // only to a model missing from that map.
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

                    // Membership is tested with indexOf, i.e. equals; a phase with no list is
                    // skipped as well.
                    if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && ((fSigs.get(corrModel).get(phase) == null) || fSigs.get(corrModel).get(phase).indexOf(sig) == -1)) {
                        continue;
                    }

                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Observed Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

                    // Statistics come from the project's testing statistics and links from the
                    // test table, so the test table must be set on this instance.
                    writeSignalReport(corrModel, phase, sig, model.getTestingDataStat(corrModel), plotLinkTableTest.get(corrModel), path, buffer);

                    buffer.append("<pre class=Box>");
                    buffer.append(HTMLHelper.getH1("Fault Summary"));
                    // Only counts are listed per signal; these pages link no alarm plot.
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

                for (PredictedSignal sig : phase.getPredModelManager().getPredSignalManager().getElements()) {

                    if (model.getProjectSettings().isCreateOnlyAlarmSignalReports() && ((fSigs.get(corrModel).get(phase) == null) || fSigs.get(corrModel).get(phase).indexOf(sig) == -1)) {
                        continue;
                    }

                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTMLHelper.getH1("Report for Predicted Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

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
                    buffer.append(HTMLHelper.getH1("Report for Residual Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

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
     * Same as writeTestingSignalReports, but with the monitoring statistics and the monitor table.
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
                    buffer.append(HTMLHelper.getH1("Report for Predicted Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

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
                    buffer.append(HTMLHelper.getH1("Report for Residual Signal " + sig.getTag().getName() + " for phase " + phase.getName()));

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
     * Writes to the main report an index of pages already generated for one signal in one phase:
     * static calibration, each profiling data set, each testing folder, each dynamic calibration
     * run and each monitoring run. Links are relative to reportDirPath. Returns false and writes
     * nothing when no page exists anywhere.
     */
    public boolean writeSignalReport(Signal sig, Phase phase) throws Exception {
        String modelReportPath = model.getProjectSettings().getReportDirPath();
        if (!modelReportPath.endsWith(File.separator)) {
            modelReportPath += File.separator;
        }

        StringBuilder buffer = new StringBuilder();
        // The phase's correlation model names the folder level between Signal and the phase.
        CorrelationModel cm = UserToolkit.getParent(CorrelationModel.class, phase);

        //check for static calibration signals
        String statTrainDir = getReportPath(model, REPORT_DATASET.STATIC_TRAINING);
        File f = new File(statTrainDir);
        if (f.exists()) {
            // E.g. signal S in phase Ph of model M gives <project
            // folder>/StaticCalibration/Signal/M/Ph/S.html.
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
            boolean firstDSet = true;
            // listFiles gives no guaranteed order, so the list follows the file system; only
            // sub-folders that hold the page are listed, and the heading and <ul> are opened with
            // the first hit.
            for (File dSetFile : f.listFiles()) {
                if (dSetFile.isDirectory()) {
                    File f2 = new File(profilingDir + dSetFile.getName() + File.separator + "Signal" + File.separator + cm.getName() + File.separator + phase.getName() + File.separator + sig.getName() + ".html");
                    if (f2.exists()) {
                        if (firstDSet) {
                            buffer.append(HTMLHelper.getH2("Profiling"));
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

        //check for testing signals
        String testingDir = getReportPath(model, REPORT_DATASET.TESTING);
        f = new File(testingDir);
        if (f.exists()) {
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

        // The buffer is empty only when no page was found in any of the locations.
        if (buffer.length() == 0) {
            return false;
        }

        // The parent looked up again here is the same correlation model as cm.
        writer.write(HTMLHelper.getH2("Signal : " + sig.getName()));
        CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, phase);
        writer.write(HTMLHelper.getH2("Correlation Model : " + corrModel.getName()));
        writer.write(HTMLHelper.getH2("Phase : " + phase.getName()));
        writer.write("<p/>");
        writer.write(buffer.toString());

        return true;
    }

    /**
     * Testing summary for the project's current offline data set.
     */
    private FaultDetector.Level writeTestFaultSummary(boolean reportRUL) throws IOException {
        OfflineDataSet dSet = model.getOfflineDataSetManager().getCurrDataSet();
        return writeFaultSummary(dSet, reportRUL);
    }

    /**
     * Monitoring summary with the prognosis box enabled.
     */
    private FaultDetector.Level writeMonitoringFaultSummary() throws IOException {
        return writeFaultSummary(getMonitoringDataSet());
    }

    private FaultDetector.Level writeFaultSummary(DataSet<?> dSet) throws IOException {
        return writeFaultSummary(dSet, true);
    }


  /**
   * Reports the prognosis, diagnosis and fault summaries of all correlation models
   * @param reportRUL whether the prognosis summary is written
   * @return worst fault alarm level
   * @throws IOException if writing the report fails
   */
  private FaultDetector.Level writeFaultSummary(DataSet<?> dSet, boolean reportRUL) throws IOException {
    // Picks the active table, then makes sure each correlation model and enabled phase has a map,
    // so the alarm-plot registrations in the per-model summary can put into it without null
    // checks.
    FaultDetector.Level highestLevel = null;
    HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable;
    if (plotLinkTableMonitor != null) {
      plotLinkTable = plotLinkTableMonitor;
    } else if (plotLinkTableTest != null) {
      plotLinkTable = plotLinkTableTest;
    } else {
      plotLinkTable = plotLinkTableTrain;
    }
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
      // Prognosis box: one list per component with prognostic models, naming each model's latest
      // RUL estimate with its unit, followed by counts from RUL fault detectors whose input is
      // that model's RUL signal.
      StringBuilder sb = new StringBuilder();
      sb.append("<pre class=Box>");
      sb.append(HTMLHelper.getH1("Prognosis Summary"));
      RULSignal sig = null;
      for (MComponent comp: model.getCompManager().getElements()) {
        boolean compStrWritten = false;
        for (PrognosticModel progModel: model.getProgModelManager().getPrognosticModels(comp.getName())) {
          if (!compStrWritten) {
            sb.append(HTMLHelper.getH3(comp.getName()));
            sb.append("<ul>");
            compStrWritten = true;
          }

          // report already estimated RUL
          RULDescriptor rd = model.getProgModelManager().getLatestRULEstimate(progModel);
          // sig is reset for each model and set only when an estimate exists.
          sig = null;
          if (rd != null) {
            sb.append("<li>RUL estimated by <b>")
              .append(progModel.getName())
              .append("</b> is ");
            sig = model.getProgModelManager().getRULSigManager().getRULSignal(progModel);
            String unit = sig.getTag().getUnit();
            sb.append("<b>")
              .append(format(rd.getRUL()))
              .append(unit != null ? "&nbsp;" + unit : "")
              .append("</b>");
          }

          // report fault signal alarms caused by the RUL signal
          boolean firstFD = true;
          for (FaultDetector fd: model.getProgModelManager().getFaultDetManager().getEnabledFaultDets()) {
            if (fd.getInputSignal() == sig) {
              String s = writeRULFaultString(fd);
              if (s.length() > 0) {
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
    // Each correlation model returns its highest level; the larger ordinal wins and null results
    // are ignored. E.g. results null, then a level of ordinal 0, then one of ordinal 1 end with
    // the ordinal-1 level.
    for (CorrelationModel corrModel: model.getCorrModelManager().getElements()) {
      sb.append(HTMLHelper.getH2(String.format("Correlation Model: %s", corrModel)));
      FaultDetector.Level hLevel = writeFaultSummary(corrModel, sb, plotLinkTable);
      highestLevel = hLevel == null ? highestLevel
        : (highestLevel == null ? hLevel
        : (hLevel.ordinal() > highestLevel.ordinal() ? hLevel: highestLevel));
    }
    sb.append("\n").append("</pre>");
    writer.write(sb.toString());
    return highestLevel;
  }

  /**
   * Builds the text for one RUL fault detector. freqs, firstOccurrences and stateNames are
   * parallel by index, and non-NORMAL states with a count above zero are listed. E.g. names
   * [NORMAL, A, B] with counts [5, 0, 2] give "2 alarms for fault detector ..." followed by "2
   * alarms in B state...". With no such state an empty string is returned.
   */
  private String writeRULFaultString(FaultDetector fd) {
    String faultType;
    if (fd.getLevel() == FaultDetector.Level.ALARM) {
      faultType = "alarms";
    } else {
      faultType = "warnings";
    }

    int totalAlarms = 0;
    String alarmString = "";
    StringBuilder sb2 = new StringBuilder();
    // The detector's parent is cast to RULFaultDetectorManager, so only detectors owned by that
    // manager can be passed in.
    int[] freqs = ((RULFaultDetectorManager) fd.getParent()).getStateFreqs(fd);
    long[] firstOccurrences = ((RULFaultDetectorManager) fd.getParent()).getStateFirstOccurrences(fd);
    ArrayList<String> stateNames = fd.getStateNames();
    for (int i = 0; i < freqs.length; i++) {
      // The NORMAL state is recognised by comparing names with the enum constant's string form.
      if (!stateNames.get(i).equals(MState.State.NORMAL + "")
          && freqs[i] > 0) {
        alarmString += freqs[i] + " " + faultType + " in "
          + stateNames.get(i) + " state"
          + ". First occurrence: " + tFormatter.format(firstOccurrences[i]) + "<BR/>";
        totalAlarms += freqs[i];
      }
    }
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
   * Appends per-detector counts for detectors of this phase whose input is this signal, compared
   * by identity, or No Faults when none counted a non-normal state.
   */
  private void writeSignalFaultSummary(CorrelationModel corrModel, Phase phase, Signal sig, HashMap<Phase, HashMap<Object, String>> plotLinkTable, String reportPath, StringBuilder sb) {
    boolean alarmed = false;
    for (FaultDetector fd: phase.getFaultDetManager().getEnabledFaultDets()) {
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
    if (!alarmed) {
      sb.append("No Faults <br/>");
    }
  }

  /**
   * Lists non-normal diagnosis events: decision nodes of getBNet() only when BNet.DEFINED, then
   * the states of getUCond(), which are checked in every case. Each line gives name, count, state
   * and first occurrence; with no events it writes No Diagnosis Events.
   */
  private void writeDiagnosisSummary(StringBuilder sb) {
    boolean alarmed = false;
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
    if (!alarmed) {
      sb.append("No Diagnosis Events<br/>");
    }
  }

  /**
   * Lists alarmed signals of one correlation model in three passes: observed signals grouped
   * across all enabled phases, then predicted and residual signals per phase. Inputs are compared
   * with equals. The returned level rises only on a non-normal state with a positive count; with
   * none, No Faults is written and null returned.
   */
  private FaultDetector.Level writeFaultSummary(CorrelationModel corrModel, StringBuilder sb, HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable) {
    boolean atleastOneAlarmed = false;
    FaultDetector.Level highestLevel = null;

    // write faults on observed signals
    for (ObservedSignal obsSig: corrModel.getObsSignalManager().getElements()) {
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
                // The larger ordinal wins, e.g. a current level of ordinal 0 is replaced by a
                // detector level of ordinal 1.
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

              // The image name comes from the detector's and phase's toString, e.g.
              // "AlarmPlot_FD1_Run.png" under images/. Only the path is registered here;
              // generatePlots later renders to that exact path when alarm plots are on, and the
              // wrapper page written now already points at it.
              String fileName = "AlarmPlot_" + fd + "_" + phase + ".png";
              // link the alarm plot only when its image file is available
              fileName = getImageFilePath(fileName);
              if (fileName != null && model.getProjectSettings().isIncludePlotInReport()) {
                // Keyed by detector name, the key generatePlots and generateAlarmPlots use to find
                // this path.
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
      }
      if (alarmed) {
        sb.append(HTMLHelper.getH2(obsSig.getName()));
        sb.append("<ul>").append(sb2.toString()).append("</ul>");
        atleastOneAlarmed = true;
      }
    }

    // write faults on predicted signals
    for (Phase phase: corrModel.getPhaseManager().getEnabledPhases()) {
      // Predicted signals are headed together with their phase because each phase has its own
      // predictive models.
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

    if (!atleastOneAlarmed) {
      sb.append("No Faults<br/>");
    }
    return highestLevel;
  }


    
    /**
     * Appends tables for observed, predicted and residual degradation signals and for RUL signals,
     * each only when non-empty, from the prognostic testing statistics. The header's %s is filled
     * with the table kind, e.g. "Observed Signal". Nothing is written when no degradation signals
     * exist, even if RUL signals do.
     */
    private void reportDegSigs(StringBuilder sb){
        
        if(model.getDegSignalManager().getElements().isEmpty()){
            return;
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
        header.append("</tr>");
        
        sb.append(HTMLHelper.getH2("Degradation Signals"));
        
        ArrayList<CompositeObservedSignal> sigs = model.getDegSignalManager().
                getObservedDegradationSignals();
        if(sigs.size() > 0){
            sb.append("<Table class=NormalTable>");
            sb.append(String.format(header.toString(),"Observed"));
            for(DegradationSignal sig:sigs){
                DataStatistic stat = model.getProgModelManager().getTestingStat(sig);
                // A statistic without values gets a single Not Available cell after the name.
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
     * Appends calibration statistics for one correlation model and records them for the per-signal
     * pages. Observed signals use the stored last-calibration statistics. Predicted and residual
     * signals use stored statistics when the phase needs multi-pass calibration; otherwise the
     * calibration data is replayed once per phase to compute them.
     */
    private void reportCalibrationSignalStats(CorrelationModel corrModel,
            StringBuilder sb,HashMap<Phase, HashMap<Object, String>> plotLinkTable
            ) {
        if (calibStats == null) {
            calibStats = new HashMap<CorrelationModel, HashMap<Phase, HashMap<Signal, DataStatisticBase>>>();
        }

        // The entry for this model is replaced, so statistics from an earlier call on the same
        // instance are dropped.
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

        sb.append(HTMLHelper.getH2(String.format("Correlation Model: %s", corrModel.getName())));


        
        // k is the position among enabled phases and the index used with the recomputed
        // statistics.
        for (int k = 0; k < corrModel.getPhaseManager().getEnabledPhases().size(); k++) {
            Phase phase = corrModel.getPhaseManager().getEnabledPhases().get(k);
            ReportDataStatistics calibPredResStats = null;
            boolean useComputedStat = false;
            HashMap<Signal, DataStatisticBase> sigStatsMap;
            calibStats.get(corrModel).put(phase, sigStatsMap = new HashMap<Signal, DataStatisticBase>() );
 
            if (reporterType == REPORT_DATASET.DYNAMIC_TRAINING && this.tmpDisabledPhases.contains(phase)) {
                sb.append(HTMLHelper.getH2(phase.getName() + " Phase not updated in dynamic calibration."));
            } else {

                
                sb.append(HTMLHelper.getH2(String.format("Phase: %s", phase.getName())));
                // A phase without calibration storage gets only its heading.
                CalibrationDataStorage cds = phase.newCalibrationDataStorage();
                
                if (cds != null) {
                    NamableComparator comp = new NamableComparator();
                    
                    
                    //report observed signals 
                    ArrayList<ObservedSignal> obsSigs = corrModel.getObsSignalManager().getElements();
                    // Signals are sorted with NamableComparator so rows have a stable order from
                    // run to run.
                    Collections.sort(obsSigs, comp);
                    if (obsSigs.size() > 0) {
                        sb.append("<Table class=NormalTable>");
                        sb.append(String.format(header.toString(), "Observed"));
                        for (ObservedSignal obsSig : obsSigs) {
                            DataStatisticBase objStat = null;
                            try {
                                objStat = cds.getLastCalibrationStats(obsSig.getName());
                            } catch (DStoreException de) {
                                log.log(Level.WARNING, "Cannot query calibration data statistics for {0}",
                                                obsSig.getName());
                            }

                            // A failed or null query writes no row for that signal; an empty
                            // statistic writes a Not Available row.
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
                    // The recomputed statistics are stored under the correlation model alone, so
                    // with several phases the entry holds the last phase that was recomputed.
                    if(!phase.isMultiPassPredResCalibrationReq()){
                        //use the computed calibration (predicted or residuals)  stats map 
                        useComputedStat = true;
                        if(predSigs.size() > 0 || resSigs.size() > 0){
                            calibPredResStats = computeCalibrationPredResStats(corrModel,phase,cds);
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
                                    // The result is stored even when null, which is why
                                    // writeTrainingSignalReports falls back to
                                    // calibPredResStatsMap on a null entry.
                                    sigStatsMap.put(predSig, objStat);
                                } catch (DStoreException de) {
                                    log.log(Level.WARNING, "Cannot query calibration data statistics for {0}",
                                            predSig.getName());
                                }
                                if(objStat == null){
                                    continue;
                                }
                                if (objStat.getNumVals() == 0) {
                                    writeSignalRow(predSig, sb);
                                } else {
                                    writeSignalRow(predSig, objStat,phase,plotLinkTable, sb);
                                }
                            }else{
                                // A failed recomputation leaves calibPredResStats null, and every
                                // predicted row then reads Not Available.
                                if(calibPredResStats != null){
                                    ObjectDataStatistic<?> st = calibPredResStats.getPredStats(predSig, k);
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
        
        // Appends statistic tables for one correlation model from a ReportDataStatistics; a null
        // source appends nothing. Per phase the statistics are fetched with the phase's index k in
        // the enabled-phase list.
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
            Phase phase = corrModel.getPhaseManager().getEnabledPhases().get(k);

            // Phases left out of a dynamic calibration run get only a note.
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
                         // Signals with no statistic are skipped; empty ones get a Not Available
                         // row.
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
     * Row for a degradation signal without values: the name and one Not Available cell.
     */
    private void writeDegSigRow(String sig, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig));
        sb.append(HTMLHelper.getCell("Not Available", 1, 8));
        sb.append("</tr>");
    }

    
    /**
     * Min Delta shows the largest negative step and Max Delta the largest positive step; a null
     * statistic writes UNDEF in each column.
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
     * Row for a signal without values; the value columns are replaced by one Not Available cell.
     */
    private void writeSignalRow(Signal sig, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig.toString()));
        sb.append(HTMLHelper.getCell("Not Available", 1, 8));
        sb.append("</tr>");
    }

    /**
     * Links resolve against the main report folder.
     */
    private void writeSignalRow(Signal sig, ObjectDataStatistic<?> objStat,Phase phase, HashMap<Phase, HashMap<Object, String>> plotLinkTable, StringBuilder sb) {
        writeSignalRow(sig,objStat,phase,plotLinkTable,reportDirPath,sb);
    }

    
    /**
     * Row from an ObjectDataStatistic. Min and max are formatted as numbers for a
     * NumberDataStatistic and printed with toString otherwise. String-typed tags get a
     * value/frequency table instead of mean, deviation, deltas and plot link.
     */
    private void writeSignalRow(Signal sig, ObjectDataStatistic<?> objStat,Phase phase, HashMap<Phase, HashMap<Object, String>> plotLinkTable,String reportPath, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig.toString()));
        sb.append(HTMLHelper.getCell((objStat != null) ? format(objStat.getNumVals()) + "" : "UNDEF"));
        sb.append(HTMLHelper.getCell((objStat != null) ? ((objStat instanceof NumberDataStatistic) ? format(((Number) ((NumberDataStatistic) objStat).getMinVal()).doubleValue()) + "" : objStat.getMinVal().toString()) : "UNDEF"));
        sb.append(HTMLHelper.getCell((objStat != null) ? ((objStat instanceof NumberDataStatistic) ? format(((Number) ((NumberDataStatistic) objStat).getMaxVal()).doubleValue()) + "" : objStat.getMaxVal().toString()) : "UNDEF"));

        if (!sig.getTag().getDataType().equals(String.class)) {
            sb.append(HTMLHelper.getCell((objStat != null && objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMean()) + "" : "UNDEF"));
            sb.append(HTMLHelper.getCell((objStat != null && objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getStdDev()) + "" : "UNDEF"));
            sb.append(HTMLHelper.getCell((objStat != null && objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMaxNegDelta()) + "" : "UNDEF"));
            sb.append(HTMLHelper.getCell((objStat != null && objStat instanceof NumberDataStatistic) ? format(((NumberDataStatistic) objStat).getMaxPosDelta()) + "" : "UNDEF"));
            // The link is looked up by signal name in this phase's map; a missing phase map or
            // entry shows No Plot. Otherwise the stored path is linked relative to reportPath and
            // opens in a new window.
            String fileName = (plotLinkTable.get(phase) != null) ? ((plotLinkTable.get(phase).get(sig.getName()) != null) ? plotLinkTable.get(phase).get(sig.getName()) : "No Plot") : "No Plot";
            if (fileName.equals("No Plot")) {
                sb.append(HTMLHelper.getCell(fileName));
            } else {
                sb.append(HTMLHelper.getCell(HTMLHelper.getNewWindowHyperLink(getRelativePath(fileName,reportPath), sig+" Plot")));
            }
        } else {
            this.writeHistogramTable(objStat,sb);
        }

        sb.append("</tr>");
    }

    
    /**
     * Links resolve against the main report folder.
     */
    private void writeSignalRow(Signal sig, DataStatisticBase objStat, Phase phase, HashMap<Phase, HashMap<Object, String>> plotLinkTable, StringBuilder sb) {
        writeSignalRow(sig,objStat,phase,plotLinkTable,reportDirPath,sb);
    }


    /**
     * Row from a DataStatisticBase. Min and max come only from an OrdinalDataStatistic, mean,
     * deviation and deltas only from a RatioDataStatistic, and NaN shows UNDEF. The plot column is
     * added only for numeric tags, so rows of other types end after the Max Delta column.
     */
    private void writeSignalRow(Signal sig, DataStatisticBase objStat, Phase phase, HashMap<Phase, HashMap<Object, String>> plotLinkTable, String reportPath, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig.toString()));
        sb.append(HTMLHelper.getCell((objStat!=null ? format(objStat.getNumVals())+"" : "UNDEF")));
        Object statVal;
        if (objStat instanceof OrdinalDataStatistic) {
            statVal = ((OrdinalDataStatistic)objStat).getMinVal();
            sb.append(HTMLHelper.getCell((statVal!=null ? (statVal instanceof Number ? format(((Number)statVal).doubleValue()) : statVal.toString()) : "UNDEF")));
            statVal = ((OrdinalDataStatistic)objStat).getMaxVal();
            sb.append(HTMLHelper.getCell((statVal!=null ? (statVal instanceof Number ? format(((Number)statVal).doubleValue()) : statVal.toString()) : "UNDEF")));
        } else {
            sb.append(HTMLHelper.getCell("UNDEF"));
            sb.append(HTMLHelper.getCell("UNDEF"));
        }
        if (objStat instanceof RatioDataStatistic) {
            double dstat = ((RatioDataStatistic)objStat).getMeanVal();
            if (Double.isNaN(dstat)) sb.append(HTMLHelper.getCell("UNDEF"));
            else sb.append(HTMLHelper.getCell(format(dstat)));
            dstat = ((RatioDataStatistic)objStat).getStdDevVal();
            if (Double.isNaN(dstat)) sb.append(HTMLHelper.getCell("UNDEF"));
            else sb.append(HTMLHelper.getCell(format(dstat)));
            dstat = ((RatioDataStatistic)objStat).getMaxNegDelta();
            if (Double.isNaN(dstat)) sb.append(HTMLHelper.getCell("UNDEF"));
            else sb.append(HTMLHelper.getCell(format(dstat)));
            dstat = ((RatioDataStatistic)objStat).getMaxPosDelta();
            if (Double.isNaN(dstat)) sb.append(HTMLHelper.getCell("UNDEF"));
            else sb.append(HTMLHelper.getCell(format(dstat)));
        } else {
            sb.append(HTMLHelper.getCell("UNDEF"));
            sb.append(HTMLHelper.getCell("UNDEF"));
            sb.append(HTMLHelper.getCell("UNDEF"));
            sb.append(HTMLHelper.getCell("UNDEF"));
        }
        if (Number.class.isAssignableFrom(sig.getTag().getDataType())) {
            String fileName = (plotLinkTable.get(phase) != null ? (plotLinkTable.get(phase).get(sig.getName()) != null ? plotLinkTable.get(phase).get(sig.getName()) : "No Plot") : "No Plot");
            if (fileName.equals("No Plot")) sb.append(HTMLHelper.getCell(fileName));
            else sb.append(HTMLHelper.getCell(HTMLHelper.getNewWindowHyperLink(getRelativePath(fileName, reportPath), sig.toString() + " Plot")));
        }
        sb.append("</tr>");
    }

    /**
     * Nested value/frequency table placed in one cell; an empty frequency list adds no cell, and a
     * null statistic adds a Not Available cell.
     */
    private void writeHistogramTable(ObjectDataStatistic<?> objStat, StringBuilder sb) {
        StringBuilder table = new StringBuilder();
        if (objStat != null) {
            table.append("<Table class=NormalTable>");
            ArrayList<? extends ObjectDataStatistic.KeyIntVal<?>> valFreqs = objStat.getValFreqs();
            if (valFreqs != null && valFreqs.size() > 0) {
                table.append("<tr>");
                table.append(HTMLHelper.getHeader2Cell("Value", 1, 2));
                table.append(HTMLHelper.getHeader2Cell("Frequency"));
                table.append("</tr>");
                for (ObjectDataStatistic.KeyIntVal<?> keyVal : valFreqs) {
                    table.append("<tr>");
                    table.append(HTMLHelper.getCell(keyVal.getKey().toString(), 1, 2));
                    table.append(HTMLHelper.getCell(keyVal.getVal()+""));
                    table.append("</tr>");
                }
                table.append("</Table>");
                sb.append(HTMLHelper.getCell(table.toString(), 1, 3));
            }
        } else {
            sb.append(HTMLHelper.getCell("Not Available", 1, 3));
        }
    }

    /**
     * Renders each child of the given node with HTMLHelper.getList and concatenates the results;
     * the node itself is not rendered, so callers hang their items under a throwaway root.
     */
    private static String listWithoutRoot(MutableTreeNode node) {
        StringBuilder sb = new StringBuilder();
        Enumeration<?> children = node.children();
        while (children.hasMoreElements()) {
            TreeNode child = (TreeNode) children.nextElement();
            if (child != null) {
                sb.append(HTMLHelper.getList(child));
            }
        }
        return sb.toString();
    }

    /**
     * One node per tag with aliases, description and unit when present, plus the data type's
     * simple name; without tags a No tags defined entry is rendered.
     */
    public static String listWithoutRoot(ObservedTagManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        DefaultMutableTreeNode tagNode;
        if (mngr.getElements().size()>0) {
            for (ObservedTag tag : mngr.getElements()) {
                root.add(tagNode = new DefaultMutableTreeNode(tag));
                if (tag.getAliasManager().getElements().size() > 0) tagNode.add(new DefaultMutableTreeNode("Aliases - " + tag.getAliasManager().getElements()));
                if (tag.getDescription() !=null && !"".equals(tag.getDescription().trim())) tagNode.add(new DefaultMutableTreeNode(tag.getDescription()));
                if (tag.getUnit() !=null && !"".equals(tag.getUnit().trim())) tagNode.add(new DefaultMutableTreeNode("Engineering Unit - " + tag.getUnit()));
                tagNode.add(new DefaultMutableTreeNode("Data Type - " + tag.getDataType().getSimpleName()));
            }
        } else root.add(new DefaultMutableTreeNode("No tags defined"));
        return listWithoutRoot(root);
    }

    /**
     * Lists offline data sets with their readers and each reader's used start and stop times,
     * formatted with the project's date formatter when one can be built. Returns an empty string
     * without data sets, matching the omitted table-of-contents entry.
     */
    public static String listWithoutRoot(OfflineDataSetManager mngr) {
        EncodingFormatter formatter = null;
        try {
            formatter = EncodingFormatter.newInstance(UserToolkit.getParent(Project.class, mngr).getProjectSettings().getGMTDateFormatName());
        } catch (Throwable t) {
            try {
                formatter = EncodingFormatter.newInstance("NUMBER");
            } catch (Throwable e) {
                // Do nothing
            }
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        DefaultMutableTreeNode setNode;
        MutableTreeNode readerNode;
        if (mngr.getElements().size() > 0) {
            for (OfflineDataSet dSet : mngr.getElements()) {
                root.add(setNode = new DefaultMutableTreeNode(dSet));
                for (OfflineDataReader reader : dSet.getElements()) {
                    try {
                        // The reader's own tree is cloned into string nodes, so adding the time
                        // nodes leaves the reader's tree untouched; when cloning fails or no tree
                        // exists the reader itself becomes the node. In every case readerNode is a
                        // DefaultMutableTreeNode, which the casts below rely on.
                        if ((readerNode = reader.getMutableTreeNode()) != null) {
                            readerNode = cloneTreeNode(readerNode);
                        }
                    } catch (Throwable t) {
                        readerNode = null;
                    }
                    if (readerNode == null) readerNode = new DefaultMutableTreeNode(reader);
                    // Time formatting errors are logged at FINE, and the reader is still listed
                    // without that line.
                    try {
                        ((DefaultMutableTreeNode)readerNode).add(new DefaultMutableTreeNode("Used Start Time: "+(formatter!=null ? formatter.format(reader.getUsedStartTime()) : reader.getUsedStartTime())));
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error reporting start time");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                    try {
                        ((DefaultMutableTreeNode)readerNode).add(new DefaultMutableTreeNode("Used Stop Time: "+(formatter!=null ? formatter.format(reader.getUsedStopTime()) : reader.getUsedStopTime())));
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error reporting stop time");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                    setNode.add(readerNode);
                }
            }
            return listWithoutRoot(root);
        } else return "";
    }

    /**
     * Lists online data sets with their readers, using the same cloning and fallback as the
     * offline list; an empty string when there are no data sets.
     */
    public static String listWithoutRoot(OnlineDataSetManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        DefaultMutableTreeNode setNode;
        MutableTreeNode readerNode;
        if (mngr.getElements().size() > 0) {
            for (OnlineDataSet dSet : mngr.getElements()) {
                root.add(setNode = new DefaultMutableTreeNode(dSet));
                for (OnlineDataReader reader : dSet.getElements()) {
                    try {
                        if ((readerNode = reader.getMutableTreeNode()) != null) {
                            readerNode = cloneTreeNode(readerNode);
                        }
                    } catch (Throwable t) {
                        readerNode = null;
                    }
                    if (readerNode == null) readerNode = new DefaultMutableTreeNode(reader);
                    setNode.add(readerNode);
                }
            }
            return listWithoutRoot(root);
        } else return "";
    }

    /**
     * Lists each correlation model with its phase determiner's class and, per enabled phase, only
     * the non-empty groups: calibration data reducer with its target size, static filters,
     * predictive models, enabled fault detectors with their alert level, and dynamic filters.
     */
    public static String listWithoutRoot(CorrelationModelManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        DefaultMutableTreeNode modelNode, reducerNode, phaseNode, predListNode, faultListNode, filterListNode, dynListNode;
        MutableTreeNode itemNode;
        if (mngr.getElements().size() > 0) {
            for (CorrelationModel corrModel : mngr.getElements()) {
                root.add(modelNode = new DefaultMutableTreeNode(corrModel.getName() + " [Phase Determiner: " + corrModel.getPhaseManager().getPhaseDet().getClass().getSimpleName() + " ]"));
                for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {
                    phaseNode = new DefaultMutableTreeNode(phase);
                    if (phase.getTrainingDataReducer().isEnabled()) {
                        phaseNode.add(reducerNode = new DefaultMutableTreeNode("Calibration Data Reducer "));
                        // The reducer's tree is cloned so that the target-size node is added to
                        // the copy.
                        if ((itemNode = phase.getTrainingDataReducer().getDataReducer().getMutableTreeNode()) != null) {
                            itemNode = cloneTreeNode(itemNode);
                        }
                        if (itemNode == null) itemNode = new DefaultMutableTreeNode(phase.getTrainingDataReducer().getDataReducer());
                        if (itemNode instanceof DefaultMutableTreeNode)
                            ((DefaultMutableTreeNode)itemNode).add(new DefaultMutableTreeNode("Target Size: " + phase.getTrainingDataReducer().getCalibrationBlockSize()));
                        reducerNode.add(itemNode);
                    }
                    if (phase.getStaticDataFilterManager().getEnabledFilters().size() > 0) {
                        phaseNode.add(filterListNode = new DefaultMutableTreeNode(phase.getStaticDataFilterManager()));
                        for (StaticDataFilter filter : phase.getStaticDataFilterManager().getEnabledFilters()) {
                            try {
                                if ((itemNode = filter.getMutableTreeNode()) != null) {
                                    itemNode = cloneTreeNode(itemNode);
                                }
                            } catch (Throwable t) {
                                itemNode = null;
                            }
                            if (itemNode == null) itemNode = new DefaultMutableTreeNode(filter);
                            filterListNode.add(itemNode);
                        }
                    }
                    if (phase.getPredModelManager().getElements().size() > 0) {
                        phaseNode.add(predListNode = new DefaultMutableTreeNode(phase.getPredModelManager()));
                        for (PredictiveModel predModel : phase.getPredModelManager().getElements()) {
                            try {
                                if ((itemNode = predModel.getMutableTreeNode()) != null) {
                                    itemNode = cloneTreeNode(itemNode);
                                }
                            } catch (Throwable t) {
                                itemNode = null;
                            }
                            if (itemNode == null) itemNode = new DefaultMutableTreeNode(predModel);
                            predListNode.add(itemNode);
                        }
                    }
                    if (phase.getFaultDetManager().getEnabledFaultDets().size() > 0) {
                        phaseNode.add(faultListNode = new DefaultMutableTreeNode(phase.getFaultDetManager()));
                        for (FaultDetector faultDet : phase.getFaultDetManager().getEnabledFaultDets()) {
                            try {
                                if ((itemNode = faultDet.getMutableTreeNode()) != null) {
                                    itemNode = cloneTreeNode(itemNode);
                                }
                            } catch (Throwable t) {
                                itemNode = null;
                            }
                            // Any level other than WARNING is shown as ALARM.
                            if (itemNode == null) itemNode = new DefaultMutableTreeNode(faultDet);
                            // Add level to the node
                            if (itemNode instanceof DefaultMutableTreeNode)
                                ((DefaultMutableTreeNode)itemNode).add(new DefaultMutableTreeNode("Alert Level - " + (faultDet.getLevel()==FaultDetector.Level.WARNING ? "WARNING" : "ALARM")));
                            faultListNode.add(itemNode);
                        }
                    }
                    if (phase.getDynamicDataFilterManager().getEnabledFilters().size() > 0) {
                        phaseNode.add(dynListNode = new DefaultMutableTreeNode(phase.getDynamicDataFilterManager()));
                        for (DynamicDataFilter filter : phase.getDynamicDataFilterManager().getEnabledFilters()) {
                            try {
                                if ((itemNode = filter.getMutableTreeNode()) != null) {
                                    itemNode = cloneTreeNode(itemNode);
                                }
                            } catch (Throwable t) {
                                itemNode = null;
                            }
                            if (itemNode == null) itemNode = new DefaultMutableTreeNode(filter);
                            dynListNode.add(itemNode);
                        }
                    }
                    modelNode.add(phaseNode);
                }
            }
        } else
            root.add(new DefaultMutableTreeNode("No correlation models defined"));
        return listWithoutRoot(root);
    }

    /**
     * Enabled dynamic filters, each from a cloned tree or the filter itself, or a No dynamic
     * filters defined entry when none are enabled.
     */
    public static String listWithoutRoot(DynamicDataFilterManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode itemNode;
        for (DynamicDataFilter filter : mngr.getEnabledFilters()) {
            try {
                if ((itemNode = filter.getMutableTreeNode()) != null) {
                    itemNode = cloneTreeNode(itemNode);
                }
            } catch (Throwable t) {
                itemNode = null;
            }
            if (itemNode == null) itemNode = new DefaultMutableTreeNode(filter);
            root.add(itemNode);
        }
        if (mngr.getEnabledFilters().isEmpty()) root.add(new DefaultMutableTreeNode("No dynamic filters defined"));
        return listWithoutRoot(root);
    }

    /**
     * Enabled static filters. Unlike the other lists, the filter's own tree node is attached
     * without cloning; DefaultMutableTreeNode.add first detaches a node from any earlier parent.
     */
    public static String listWithoutRoot(StaticDataFilterManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode itemNode;
        for (StaticDataFilter filter : mngr.getEnabledFilters()) {
            try {
                itemNode = filter.getMutableTreeNode();
            } catch (Throwable t) {
                itemNode = null;
            }
            if (itemNode == null) itemNode = new DefaultMutableTreeNode(filter);
            root.add(itemNode);
        }
        if (mngr.getEnabledFilters().isEmpty()) root.add(new DefaultMutableTreeNode("No static filters defined"));
        return listWithoutRoot(root);
    }

    /**
     * Enabled fault detectors with an alert-level child; the fallback node uses the detector's
     * name.
     */
    public static String listWithoutRoot(FaultDetectorManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode fDetNode;
        for (FaultDetector fd : mngr.getEnabledFaultDets()) {
            try {
                if ((fDetNode = fd.getMutableTreeNode()) != null) {
                    fDetNode = cloneTreeNode(fDetNode);
                }
            } catch (Throwable t) {
                fDetNode = null;
            }
            if (fDetNode == null) fDetNode = new DefaultMutableTreeNode(fd.getName());
            // Add level to the node
            if (fDetNode instanceof DefaultMutableTreeNode)
                ((DefaultMutableTreeNode)fDetNode).add(new DefaultMutableTreeNode("Alert Level - " + (fd.getLevel()==FaultDetector.Level.WARNING ? "WARNING" : "ALARM")));
            root.add(fDetNode);
        }
        if (mngr.getEnabledFaultDets().isEmpty()) root.add(new DefaultMutableTreeNode("No fault detectors defined"));
        return listWithoutRoot(root);
    }

    /**
     * Enabled RUL fault detectors, listed without the alert-level child.
     */
    public static String listWithoutRoot(RULFaultDetectorManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode fDetNode;
        for (FaultDetector fd : mngr.getEnabledFaultDets()) {
            try {
                if ((fDetNode = fd.getMutableTreeNode()) != null) {
                    fDetNode = cloneTreeNode(fDetNode);
                }
            } catch (Throwable t) {
                fDetNode = null;
            }
            if (fDetNode == null) fDetNode = new DefaultMutableTreeNode(fd);
            root.add(fDetNode);
        }
        if (mngr.getEnabledFaultDets().isEmpty()) root.add(new DefaultMutableTreeNode("No fault detectors defined"));
        return listWithoutRoot(root);
    }

    /**
     * Every predictive model the manager returns, each from a cloned tree or the model itself.
     */
    public static String listWithoutRoot(PredictiveModelManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode fDetNode;
        for (PredictiveModel fd : mngr.getElements()) {
            try {
                if ((fDetNode = fd.getMutableTreeNode()) != null) {
                    fDetNode = cloneTreeNode(fDetNode);
                }
            } catch (Throwable t) {
                fDetNode = null;
            }
            if (fDetNode == null) fDetNode = new DefaultMutableTreeNode(fd);
            root.add(fDetNode);
        }
        if (mngr.getElements().isEmpty()) root.add(new DefaultMutableTreeNode("No predictive models defined"));
        return listWithoutRoot(root);
    }



	/**
	 * Lists degradation signals sorted with NamableComparator and labelled per kind: elapsed-time
	 * signals show their unit in upper case and the formatted service start; composite signals
	 * show their smoothing window and each source with correlation model and phase; composite
	 * fault detector signals list their detectors, marked (Disabled) when off.
	 */
	public static String listWithoutRoot(DegradationSignalManager mngr)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(mngr);
		if(mngr.getElements().size()> 0)
		{
			EncodingFormatter eformatter = null;
			try
			{
				Project mdl = UserToolkit.getParent(Project.class, mngr);
				eformatter = EncodingFormatter.newInstance(mdl.getProjectSettings().getGMTDateFormatName());												
			}
			catch(Throwable t)
			{
				if(log.isLoggable(Level.WARNING))
					log.warning("Unable to load time formatter for the model");
			}

			if(eformatter == null)
			{
				try
				{
					eformatter = EncodingFormatter.newInstance("NUMBER");
				}
				catch(Throwable t)
				{
					if(log.isLoggable(Level.WARNING))
						log.warning("Unable to load number formatter");
				}
			}

			node = new DefaultMutableTreeNode(mngr);
			DefaultMutableTreeNode node2 = null;
			ArrayList<DegradationSignal> degSigs = mngr.getElements();
			Collections.sort(degSigs, new NamableComparator());
			for(DegradationSignal degSig : degSigs)
			{
				if(degSig instanceof ElapsedTimeSignal)
				{
					ElapsedTimeSignal esig = (ElapsedTimeSignal) degSig;
					String formattedTime = eformatter != null ? eformatter.format(esig.getServiceStartTime()) : 
						(esig.getServiceStartTime()+"");
					// E.g. unit "hours" gives "<name>[HOURS since <start>]"; without a formatter
					// the start is shown as the raw number.
					node2 = new DefaultMutableTreeNode(esig.getName()+"["+esig.getUnit().toUpperCase()+" since "+formattedTime+"]");
				}
				else if(degSig instanceof CompositeObservedSignal)
				{
					CompositeObservedSignal os = (CompositeObservedSignal) degSig;
					node2 = new DefaultMutableTreeNode(degSig.getName()+"[Smoothing Window - "+os.getSmoothingWindowSize()+"]");
					for(ObservedSignal obs : os.getSignals())
						node2.add(new DefaultMutableTreeNode("Correlation Model : "+UserToolkit.getParent(CorrelationModel.class, obs).getName()+", Observed Signal : "+obs.getName()));

				}
				else if(degSig instanceof CompositePredictedSignal)
				{
					CompositePredictedSignal os = (CompositePredictedSignal) degSig;
					node2 = new DefaultMutableTreeNode(degSig.getName()+"[Smoothing Window = "+os.getSmoothingWindowSize()+"]");
					for(PredictedSignal obs : ((CompositePredictedSignal) degSig).getSignals())
						node2.add(new DefaultMutableTreeNode("Correlation Model : "+UserToolkit.getParent(CorrelationModel.class, obs).getName()+", Phase : "+
								UserToolkit.getParent(Phase.class, obs).getName()+", Predicted Signal : "+obs.getName()));

				}
				else if(degSig instanceof CompositeResidualSignal)
				{
					CompositeResidualSignal os = (CompositeResidualSignal) degSig;
					node2 = new DefaultMutableTreeNode(degSig.getName()+"[Smoothing Window = "+os.getSmoothingWindowSize()+"]");
					for(ResidualSignal obs : ((CompositeResidualSignal) degSig).getSignals())
						node2.add(new DefaultMutableTreeNode("Correlation Model : "+UserToolkit.getParent(CorrelationModel.class, obs).getName()+", Phase : "+
								UserToolkit.getParent(Phase.class, obs).getName()+", Residual Signal : "+obs.getName()));

				}
				else if(degSig instanceof CompositeFaultDetector)
				{
					CompositeFaultDetector os = (CompositeFaultDetector) degSig;
					node2 = new DefaultMutableTreeNode(degSig.getName());
					for(FaultDetector obs : ((CompositeFaultDetector) degSig).getFaultDetectors())
						node2.add(new DefaultMutableTreeNode("Correlation Model : "+UserToolkit.getParent(CorrelationModel.class, obs).getName()+", Phase : "+
								UserToolkit.getParent(Phase.class, obs).getName()+", Fault Detector : "+obs.getName()+(obs.isEnabled() ? "" : "(Disabled)")));
				}

				if(node2 != null)
					node.add(node2);
			}

		}
		else
			node.add(new DefaultMutableTreeNode("No degradation signals defined"));

		return listWithoutRoot(node);
	}

	
	/**
	 * Lists prognostic models, each with its calibration data sets and failure usage plus unit,
	 * then one node holding the enabled detectors of the manager's fault detector manager.
	 */
	public static String listWithoutRoot(PrognosticModelManager mngr)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(mngr);
		MutableTreeNode node2;
		DefaultMutableTreeNode fdNode = new DefaultMutableTreeNode(mngr.getFaultDetManager());
		Project mdl = UserToolkit.getParent(Project.class, mngr);
		if (mngr.getElements().size() > 0) {
			node = new DefaultMutableTreeNode(mngr);
			for (PrognosticModel progModel : mngr.getElements()) {
				try {
					node2 = progModel.getMutableTreeNode();
					if (node2 != null)
						node2 = cloneTreeNode(node2);
				}
				catch (Throwable t) {
					node2 = null;
				}
				if (node2 == null)
					node2 = new DefaultMutableTreeNode(progModel + "[" + progModel.getAssociatedComponent() + "]");
				node.add(node2);
				// add nodes for calibration data sets
				if (progModel.getNumCalibrationPasses() > 0) {
					DefaultMutableTreeNode node3 = new DefaultMutableTreeNode("Calibration Data Sets");
					for (OfflineDataSet dset : mdl.getProgModelManager().getPrognosticCalibrationDataSets(progModel)) {
						Object failUsageObj = mdl.getProgModelManager().getFailureUsage(dset, progModel);
						String usageSigName = progModel.getUsageSignal();
						DegradationSignal degSig = mdl.getDegSignalManager().getElement(usageSigName);
						String usageUnit = degSig != null ? degSig.getUnit() : "";
						if (UserToolkit.isNullOrEmpty(usageUnit))
							usageUnit = "";
						else
							usageUnit = " " + usageUnit;
						// E.g. data set D with failure usage 500 and unit "cycles" gives "D -
						// usage at failure : 500 cycles"; with no failure usage only "D".
						node3.add(new DefaultMutableTreeNode(dset.getName() + (failUsageObj == null ? "" : " - usage at failure : " + failUsageObj.toString() + usageUnit)));
					}
					// The data-set node goes under the model's node when that is a
					// DefaultMutableTreeNode, else directly under the root.
					if (node2 instanceof DefaultMutableTreeNode)
						((DefaultMutableTreeNode) node2).add(node3);
					else
						node.add(node3);
				}
			}

			if(mngr.getFaultDetManager().getEnabledFaultDets().size() > 0)
			{                
				for(FaultDetector fd : mngr.getFaultDetManager().getEnabledFaultDets())
				{
					try {
						node2 = fd.getMutableTreeNode();
						if (node2 != null)
							node2 = cloneTreeNode(node2);
					}
					catch (Throwable t) {
						node2 = null;
					}
					if (node2 == null)
						node2 = new DefaultMutableTreeNode(fd);
					fdNode.add(node2);
				}
				node.add(fdNode);
			}

		}
		else
			node.add(new DefaultMutableTreeNode("No prognostic models defined"));

		return listWithoutRoot(node);
	} 

	
	/**
	 * The store's tree is wrapped under a throwaway root so listWithoutRoot renders the store's
	 * node itself; the fallback label is the store followed by its class name.
	 */
	private String listWithoutRoot(DataStore dStore) {
		MutableTreeNode node2;
		try {
			node2 = dStore.getMutableTreeNode();
			if (node2 != null)
				node2 = cloneTreeNode(node2);
		}
		catch (Throwable t) {
			node2 = null;
		}
		if (node2 == null)
			node2 = new DefaultMutableTreeNode(dStore + "[" + dStore.getClass().getSimpleName() + "]");
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(dStore);
		node.add(node2);
		return listWithoutRoot(node);
	}

	
	/**
	 * Lists the expert nodes of each decision expert, sorted with ToStringComparator. UCond nodes
	 * show their associated component and their system and signal confidences as percentages;
	 * every other node is cast to DecisionNode, shows its associated element and copies the
	 * children of its own tree.
	 */
	public static String listWithoutRoot(DecisionExpertManager mngr)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(mngr);
		if(mngr.getElements().size() > 0)
		{
			for(DecisionExpert expert : mngr.getElements())
			{
				ArrayList<ExpertNode> expNodes = new ArrayList<ExpertNode>();
				expNodes.addAll(expert.getExpertNodes());
				Collections.sort(expNodes, new ToStringComparator());
				for(ExpertNode enode : expNodes)
				{
					if(enode instanceof UCond)
					{
						DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(enode);
						node.add(node2);
						MComponent comp = ((UCond) enode).getAssocComponent();
						if(comp != null)
							node2.add(new DefaultMutableTreeNode("Associated Component: "+comp));
						// Confidences are narrowed to float before being formatted as percentages.
						node2.add(new DefaultMutableTreeNode("System Confidence: "+ProbabilityFormat.formatProbAsPercentage((float) ((UCond)enode).getSysConfidence())+", "+
								"Signal Confidence: "+ProbabilityFormat.formatProbAsPercentage((float) ((UCond)enode).getSigConfidence())));
					}
					else
					{
						MutableTreeNode node3;
						if(enode instanceof Treeable) 
							node3 = ((Treeable) enode).getMutableTreeNode();
						else
							node3 = null;
						DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(enode);
						node.add(node2);

						Object assocEl = ((DecisionNode) enode).getAssocElement();
						if(assocEl != null)
							node2.add(new DefaultMutableTreeNode("Associated Component: "+assocEl));

						if(node3 != null)
						{
							Enumeration<? extends TreeNode> children = node3.children();
							while(children.hasMoreElements())
								node2.add(cloneTreeNode(children.nextElement()));
						}
					}
				}
			}

		}
		else
			node.add(new DefaultMutableTreeNode("No diagnostic models defined"));

		return listWithoutRoot(node);
	}

	

	
	/**
	 * Renders a plot with no previously fetched parameters.
	 */
	private boolean plot(String fileName, int numPlots, Plot plot) throws Exception
	{
		return plot(fileName, numPlots, plot, null, null); 
	}

	
	/**
	 * Draws the plot into a white RGB image of PLOT_WIDTH by PLOT_HEIGHT and writes it as PNG to
	 * fileName. numPlots of zero or less, a failed draw or cancellation return false and write no
	 * file, since the stream is opened only after a successful draw.
	 */
	private boolean plot(String fileName, int numPlots, Plot plot, ArrayList<PlotParam> prevPlotParams, ArrayList<Integer> prevPlotParamIndices) throws Exception
	{
		if(numPlots > 0)
		{            
			Dimension d = new Dimension(PLOT_WIDTH, PLOT_HEIGHT);
			BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setBackground(Color.white);
			if(drawPlot(plot, model, g, d, prevPlotParams, prevPlotParamIndices))
			{
				g.dispose();
				if(log.isLoggable(Level.FINEST))
					log.finest("Encoding plot as image");
				FileOutputStream out = new FileOutputStream(fileName);
				PNGEncodeParam.RGB pngParam = new PNGEncodeParam.RGB();
				ImageEncoder enc = new PNGImageEncoder(out, pngParam);
				enc.encode(bi);
				out.close();
				if(log.isLoggable(Level.FINEST))
					log.finest("Encoded plot as image");
				return true;
			}
		}

		return false;
	}

	
    /**
     * Gives each correlation model and enabled phase an empty map in the active table, dropping
     * links from earlier runs; it is called before the fault summary and plots so both write into
     * fresh maps.
     */
    private void setUpPlotLinkTable() {
    	HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable;
    	if (plotLinkTableMonitor != null)
    		plotLinkTable = plotLinkTableMonitor; 
    	else if (plotLinkTableTest != null)
    		plotLinkTable = plotLinkTableTest;
    	else
    		plotLinkTable = plotLinkTableTrain;
        for(CorrelationModel corrModel : model.getCorrModelManager().getElements())
        {
            plotLinkTable.put(corrModel, new HashMap<Phase, HashMap<Object, String>>());
            for(Phase phase : corrModel.getPhaseManager().getEnabledPhases())
                plotLinkTable.get(corrModel).put(phase, new HashMap<Object, String>());
        }
    }

	
    /**
     * Fetches the data of several signals in one pass: one combined plot gets a trace per signal,
     * PlotGenerator loads it, and each signal's PlotParam is put into sigData by trace index.
     * These params are later passed to plot() as previously plotted params. Returns false on
     * cancellation or error, leaving sigData as it was.
     */
    private boolean setupAllSigsPlot(Phase p, CorrelationModel cm, Object dataSet, Map<Signal, PlotParam> sigData, Set<Signal> signals)
    {
    	Plot plot = new Plot(model);
        PlotInfo plotInfo = plot.getPlotInfo();
        int sigIndx = 0;
        for(Signal sig : signals)
        {
            plotInfo.addTraces(1);
            plotInfo.setTraceDataSet(dataSet, sigIndx);
            plotInfo.setTraceDataCorrModel(cm, sigIndx, Plot.INDEP);
            plotInfo.setTraceDataPhase(p, sigIndx, Plot.INDEP);
            plotInfo.setTraceDataParam("Time", sigIndx, Plot.INDEP);
            plotInfo.setTraceDataCorrModel(cm, sigIndx, Plot.DEP);
            plotInfo.setTraceDataPhase(p, sigIndx, Plot.DEP);
            plotInfo.setTraceDataParam(sig, sigIndx, Plot.DEP);
            plotInfo.setTraceAttribTraceColor(Color.BLUE, sigIndx);
            plotInfo.setParamAttribScaleAuto(true, sigIndx, Plot.INDEP); 
            plotInfo.setParamAttribScaleAuto(true, sigIndx, Plot.DEP); 
            plotInfo.setTraceAttribLabelAuto(true, sigIndx);
            plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, sigIndx);
            sigIndx++;
        }       
        plotInfo.setPlotAttribLabelAuto(true);
        plot.autoLabelPlot();
        plotInfo.setParamAttribCombined(true, Plot.INDEP);
        plotInfo.setParamAttribCombined(true, Plot.DEP);
        plot.setName("All signals plot for "+p+" phase");
        
        if(log.isLoggable(Level.FINEST))
            log.finest(plot.getName());

        PlotGenerator pgen = new PlotGenerator(-1, true, true, plot, model, null, null, this, false);            
        
        try
        {
            pgen.getPlotData();
            if(exitReporting()) return false;
            List<PlotParam> plotParams = pgen.getPlotParams();
            List<Integer> plotParamIndices = pgen.getPlotParamIndices();
            int indx = 0;
            int pindx = 0;
            // plotParamIndices maps result positions back to traces: e.g. signals [A, B, C] with
            // indices [0, 2] put params[0] under A and params[1] under C, and leave B unchanged.
            for(Signal sig : signals)
            {
                pindx = plotParamIndices.indexOf(indx);
                // Putting under existing keys is not a structural change of the LinkedHashMap, so
                // this works even when signals is sigData's own key set.
                if(pindx != -1)
                    sigData.put(sig, plotParams.get(pindx));
                indx++;
            }
            return true;
        }
        catch(Throwable t)
        {
            if(log.isLoggable(Level.FINE))
            {
                log.fine("Error generating all obs plot");
                log.fine(UserToolkit.getDetailedErrorMessage(t));
                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
        }
        return false;
    }

    
    private boolean generatePlots(DataSet<?> dSet) throws IOException {
    	return generatePlots(dSet, false);
    }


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
        // Renders report plots for dSet and records their links in the active table; with only the
        // training table set it runs in calibration mode on the last calibration data. Per
        // correlation model and enabled phase it draws observation, prediction and residual plots,
        // and with alarmPlots the alarm plots whose paths the fault summary registered.
        boolean plotted = false;
        boolean calibration = false;
        Object dSetType = (Object) dSet;

        if (log.isLoggable(Level.FINEST)) {
            log.finest(String.format(
                    "Generating plots for html report for data set %s",
                    (dSet != null ? dSet.getName() : "last calibration")));
        }

        HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable = null;
        if (plotLinkTableMonitor != null)
            plotLinkTable = plotLinkTableMonitor;
        else if (plotLinkTableTest != null)
            plotLinkTable = plotLinkTableTest;
        else {
            plotLinkTable = plotLinkTableTrain;
            calibration = true;
            dSetType = (Object) "Last Calibration";
        }

        // Returns false before any drawing when plots are excluded from reports; the table choice
        // above has no side effects.
        if (!model.getProjectSettings().isIncludePlotInReport()) {
            return false;
        }
        
        // Obtain a list of faulted signals for every correlation model and
        // phase
        HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>> fSigs = new HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>>();
        // In calibration mode fSigs stays empty, so with the only-alarm-plots setting every
        // correlation model is skipped and no plots are drawn.
        if (!calibration) {
            fSigs = this.getFaultedSignals();
        }

        // Create a list of phases with data
        HashMap<CorrelationModel, ArrayList<Phase>> corrModelPhasesWithData = new HashMap<CorrelationModel, ArrayList<Phase>>();
        boolean obsAvailable = true;
        // Collects the phases with data per model; cancellation during this scan returns false.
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

        for (CorrelationModel corrModel : this.model.getCorrModelManager()
                .getElements()) {
        	if (model.getProjectSettings().isIncludeOnlyAlarmPlotInReport()) {
                if (fSigs.get(corrModel) == null) {
                    continue;
                }
            }

            if (exitReporting()) {
                return plotted;
            }

            for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {

                // Does this phase have data?
                obsAvailable = true;

                // Reused per phase, so it holds only this phase's signals and their fetched
                // params.
                sigParamsWithData.clear();

                // Get the data associated with this phase
                if (!calibration) {
                    PhaseDataStorage pds = phase.newPhaseDataStorage(dSet);
                    // A phase without data storage for dSet is skipped; one with storage but no
                    // points still gets plots, and only the pairing of predictions with
                    // observations is turned off.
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
                        if (fSigs.get(corrModel).get(phase) == null
                                || fSigs.get(corrModel).get(phase)
                                        .indexOf(obsSig) == -1) {
                            continue;
                        }
                    }

                	// Discard non-numerical data types
                	if(!UserToolkit.isNumber(obsSig.getTag().getDataType()))
                		continue;
                	
                    // Values are filled by setupAllSigsPlot; a null value means nothing was
                    // fetched for that signal.
                    sigParamsWithData.put(obsSig, null);
                }

                if (exitReporting()) {
                    return false;
                }

                // One combined fetch for all collected observed signals of this phase.
                this.setupAllSigsPlot(phase, corrModel, dSetType,
                        sigParamsWithData, sigParamsWithData.keySet());

                for (Signal sig : sigParamsWithData.keySet()) {
                    // Create the plot object
                    Plot plot = new Plot(this.model);
                    PlotInfo plotInfo = plot.getPlotInfo();
                    plotInfo.addTraces(1);
                    plotInfo.setTraceDataSet(dSetType, 0);
                    // Assign the parameters to be plotted, and the source data
                    // and domain
                    plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.INDEP);
                    plotInfo.setTraceDataPhase(phase, 0, Plot.INDEP);
                    plotInfo.setTraceDataParam("Time", 0, Plot.INDEP);
                    plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.DEP);
                    plotInfo.setTraceDataPhase(phase, 0, Plot.DEP);
                    plotInfo.setTraceDataParam(sig, 0, Plot.DEP);
                    plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
                    // Automatic axis scaling
                    plotInfo.setParamAttribScaleAuto(true, 0, Plot.INDEP);
                    plotInfo.setParamAttribScaleAuto(true, 0, Plot.DEP);
                    // Automatic label computation
                    plotInfo.setTraceAttribLabelAuto(true, 0);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);

                    plotInfo.setPlotAttribLabelAuto(true);
                    plot.autoLabelPlot();
                    plotInfo.setParamAttribCombined(true, Plot.INDEP);
                    plotInfo.setParamAttribCombined(true, Plot.DEP);

                    // E.g. signal T1 in phase Run gives images/ObsPlot_T1_Run.png; a null path
                    // means images/ could not be created.
                    String fileName = String.format("ObsPlot_%s_%s%s",
                            sig.getName(), phase.toString(),
                            ".png");
                    fileName = getImageFilePath(fileName);
                    if (fileName == null) {
                        continue;
                    }

                    plot.setName(String
                            .format("Observation Plot for %s for %s phase",
                                    sig.toString(), phase.toString()));

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(plot.getName());
                    }

                    prevPlotParams.clear();
                    prevPlotParamIndices.clear();
                    // The fetched param is passed as the previously plotted param of trace 0.
                    prevPlotParams.add(sigParamsWithData.get(sig));
                    prevPlotParamIndices.add(new Integer(0));
                    try {
                        if (plot(fileName, 1, plot, prevPlotParams,
                                prevPlotParamIndices)) {
                            plotted = true;
                            // The link points at the wrapper page when it could be written,
                            // otherwise at the image itself.
                            String efileName = embedImageInHTML(fileName);
                            if (efileName != null) {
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
                // Numeric predicted signals, and only alarmed ones when so configured, are
                // collected with the first observed signal sharing their tag name, if the phase
                // has observations.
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

                // Fetches the predicted signals into the same map, which then holds both observed
                // and predicted params.
                this.setupAllSigsPlot(phase, corrModel, dSetType,
                        sigParamsWithData, predObsMap.keySet());

                for (Signal predSig : predObsMap.keySet()) {

                    if (exitReporting()) {
                        return plotted;
                    }

                    Plot plot = new Plot(this.model);
                    plot.setName(String.format("Prediction Plot for %s for %s",
                            predSig.toString(), phase.toString()));
                    PlotInfo plotInfo = plot.getPlotInfo();
                    // Trace 1 is the prediction and trace 0 the observation; without an
                    // observation trace 0 is removed below, leaving the prediction as the only
                    // trace.
                    plotInfo.addTraces(2);
                    plotInfo.setTraceAttribTraceColor(Color.RED, 1);
                    plotInfo.setTraceDataSet(dSetType, 1);
                    plotInfo.setTraceDataCorrModel(corrModel, 1, Plot.INDEP);
                    plotInfo.setTraceDataPhase(phase, 1, Plot.INDEP);
                    plotInfo.setTraceDataParam("Time", 1, Plot.INDEP);
                    plotInfo.setTraceDataCorrModel(corrModel, 1, Plot.DEP);
                    plotInfo.setTraceDataPhase(phase, 1, Plot.DEP);
                    plotInfo.setTraceDataParam(predSig, 1, Plot.DEP);
                    plotInfo.setParamAttribScaleAuto(true, 1, Plot.INDEP);
                    plotInfo.setParamAttribScaleAuto(true, 1, Plot.DEP);
                    plotInfo.setTraceAttribLabelAuto(true, 1);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 1);

                    Signal obsSig = predObsMap.get(predSig);
                    if (obsSig != null) {
                        plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
                        plotInfo.setTraceDataSet(dSetType, 0);
                        plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.INDEP);
                        plotInfo.setTraceDataPhase(phase, 0, Plot.INDEP);
                        plotInfo.setTraceDataParam("Time", 0, Plot.INDEP);
                        plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.DEP);
                        plotInfo.setTraceDataPhase(phase, 0, Plot.DEP);
                        plotInfo.setTraceDataParam(obsSig, 0, Plot.DEP);
                        plotInfo.setParamAttribScaleAuto(true, 0, Plot.INDEP);
                        plotInfo.setParamAttribScaleAuto(true, 0, Plot.DEP);
                        plotInfo.setTraceAttribLabelAuto(true, 0);
                        plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE,
                                0);
                    }

                    plotInfo.setPlotAttribLabelAuto(true);
                    plot.autoLabelPlot();
                    plotInfo.setParamAttribCombined(true, Plot.INDEP);
                    plotInfo.setParamAttribCombined(true, Plot.DEP);

                    String fileName;
                    // File names start with ObsEstPlot_ when an observation is paired, with
                    // PredPlot_ otherwise.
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
                    // Params are listed in trace order so each fetched param lines up with its
                    // trace index.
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
                    // Residual signals are filtered like predicted ones and get no observation
                    // pairing.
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
                    plotInfo.addTraces(1);
                    plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
                    plotInfo.setTraceDataSet(dSetType, 0);
                    // Assign the parameters to be plotted, and the source data
                    // and domain
                    plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.INDEP);
                    plotInfo.setTraceDataPhase(phase, 0, Plot.INDEP);
                    plotInfo.setTraceDataParam("Time", 0, Plot.INDEP);
                    plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.DEP);
                    plotInfo.setTraceDataPhase(phase, 0, Plot.DEP);
                    plotInfo.setTraceDataParam(resSig, 0, Plot.DEP);
                    // Automatic axis scaling
                    plotInfo.setParamAttribScaleAuto(true, 0, Plot.INDEP);
                    plotInfo.setParamAttribScaleAuto(true, 0, Plot.DEP);
                    // Automatic label computation
                    plotInfo.setTraceAttribLabelAuto(true, 0);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);
                    plotInfo.setPlotAttribLabelAuto(true);
                    plot.autoLabelPlot();
                    plotInfo.setParamAttribCombined(true, Plot.INDEP);
                    plotInfo.setParamAttribCombined(true, Plot.DEP);

                    // E.g. ResPlot_R1_Run.png for residual R1 in phase Run.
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

                // Without alarm plots the phase ends here.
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

                    // Only detectors whose alarm path the fault summary registered are drawn, to
                    // that same path, so the wrapper page already written shows the image.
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
                    plotInfo.addTraces(2);
                    plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
                    // Alarm traces read dSet itself rather than the "Last Calibration" placeholder
                    // used by the other plots.
                    plotInfo.setTraceDataSet(dSet, 0);
                    // Assign the parameters to be plotted, and the source data
                    // and domain
                    plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.INDEP);
                    plotInfo.setTraceDataPhase(phase, 0, Plot.INDEP);
                    plotInfo.setTraceDataParam("Time", 0, Plot.INDEP);
                    plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.DEP);
                    plotInfo.setTraceDataPhase(phase, 0, Plot.DEP);
                    plotInfo.setTraceDataParam(fd.getInputSignal(), 0, Plot.DEP);
                    // Automatic axis scaling
                    plotInfo.setParamAttribScaleAuto(true, 0, Plot.INDEP);
                    plotInfo.setParamAttribScaleAuto(true, 0, Plot.DEP);
                    // Automatic label computation
                    plotInfo.setTraceAttribLabelAuto(true, 0);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);

                    plotInfo.setTraceAttribTraceColor(Color.RED, 1);
                    plotInfo.setTraceDataSet(dSet, 1);
                    plotInfo.setTraceDataCorrModel(corrModel, 1, Plot.INDEP);
                    plotInfo.setTraceDataPhase(phase, 1, Plot.INDEP);
                    plotInfo.setTraceDataParam("Time", 1, Plot.INDEP);
                    plotInfo.setTraceDataCorrModel(corrModel, 1, Plot.DEP);
                    plotInfo.setTraceDataPhase(phase, 1, Plot.DEP);
                    plotInfo.setTraceDataParam(fd, 1, Plot.DEP);
                    plotInfo.setParamAttribScaleAuto(true, 1, Plot.INDEP);
                    plotInfo.setParamAttribScaleAuto(true, 1, Plot.DEP);
                    plotInfo.setTraceAttribLabelAuto(true, 1);
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 1);

                    plotInfo.setPlotAttribLabelAuto(true);
                    plot.autoLabelPlot();
                    plotInfo.setParamAttribCombined(true, Plot.INDEP);
                    plotInfo.setParamAttribCombined(false, Plot.DEP);

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(plot.getName());
                    }

                    prevPlotParams.clear();
                    prevPlotParamIndices.clear();
                    // The input signal's fetched param is reused when that signal was collected
                    // above; otherwise a null param is passed.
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


	/**
	 * Draws an alarm plot for every registered detector path. Outside calibration only detectors
	 * with at least one stored fault event for dSet are drawn, and detectors disabled themselves
	 * or in project settings are skipped. Each plot fetches its own data.
	 */
	private boolean generateAlarmPlots(DataSet<?> dSet) throws IOException {
		boolean plotted = false;
		boolean calibration = false;
		HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable = null;

		if (plotLinkTableMonitor != null) {
			plotLinkTable = plotLinkTableMonitor;
		} else if (plotLinkTableTest != null) {
			plotLinkTable = plotLinkTableTest;
		} else {
			plotLinkTable = plotLinkTableTrain;
			calibration = true;
		}

		if (!model.getProjectSettings().isIncludePlotInReport()) {
			return plotted;
		}

		for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {

			for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {

				FaultEventStorage fes = null;
				if (!calibration) {
					fes = phase.newFaultEventStorage(dSet);
				}
				for (FaultDetector fd : phase.getFaultDetManager().getEnabledFaultDets()) {
					if (exitReporting()) {
						return plotted;
					}
					if (!fd.isEnabled() || !model.getProjectSettings().isFaultDetEnabled(fd.getClass())) {
						continue;
					}
					if (!calibration) {
						if (fes == null) {
							continue;
						}
						try {
							if (log.isLoggable(Level.FINEST)) {
								log.finest(String.format("Checking event information for %s", fd.getName()));
							}
							// A storage query error skips the detector rather than ending the
							// method.
							if (fes.getNumEvents(fd.getName()) == 0) {
								continue;
							}
						} catch (Exception fesex) {
							continue;
						}
					}
					String fileName = plotLinkTable.get(corrModel).get(phase).get(fd.getName());
					if (fileName == null) {
						continue;
					}

					Plot plot = new Plot(model);
					plot.setName("Alarm Plot for " + fd + " for " + phase + " phase");
					PlotInfo plotInfo = plot.getPlotInfo();
					// First trace is observed/measured signal
					plotInfo.addTraces(2);
					plotInfo.setTraceAttribTraceColor(Color.BLUE, 0);
					plotInfo.setTraceDataSet(dSet, 0);
					plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.INDEP);
					plotInfo.setTraceDataPhase(phase, 0, Plot.INDEP);
					plotInfo.setTraceDataParam("Time", 0, Plot.INDEP);
					plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.DEP);
					plotInfo.setTraceDataPhase(phase, 0, Plot.DEP);
					plotInfo.setTraceDataParam(fd.getInputSignal(), 0, Plot.DEP);
					// Scales are automatically set
					plotInfo.setParamAttribScaleAuto(true, 0, Plot.INDEP);
					plotInfo.setParamAttribScaleAuto(true, 0, Plot.DEP);
					plotInfo.setTraceAttribLabelAuto(true, 0);
					plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);
					// Second trace is fd/alarm
					plotInfo.setTraceAttribTraceColor(Color.RED, 1);
					plotInfo.setTraceDataSet(dSet, 1);
					plotInfo.setTraceDataCorrModel(corrModel, 1, Plot.INDEP);
					plotInfo.setTraceDataPhase(phase, 1, Plot.INDEP);
					plotInfo.setTraceDataParam("Time", 1, Plot.INDEP);
					plotInfo.setTraceDataCorrModel(corrModel, 1, Plot.DEP);
					plotInfo.setTraceDataPhase(phase, 1, Plot.DEP);
					plotInfo.setTraceDataParam(fd, 1, Plot.DEP);
					// Scales are automatically set
					plotInfo.setParamAttribScaleAuto(true, 1, Plot.INDEP);
					plotInfo.setParamAttribScaleAuto(true, 1, Plot.DEP);
					plotInfo.setTraceAttribLabelAuto(true, 1);
					plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 1);
					plotInfo.setPlotAttribLabelAuto(true);
					plot.autoLabelPlot();
					plotInfo.setParamAttribCombined(true, Plot.INDEP);
					plotInfo.setParamAttribCombined(false, Plot.DEP);

					if (log.isLoggable(Level.FINEST)) {
						log.finest(plot.getName());
					}
					try {
						if (plot(fileName, 1, plot)) {
							plotted = true;
						}
					} catch (Throwable t) {
						if (log.isLoggable(Level.FINE)) {
							log.fine("Error generating plot in reporing module");
							log.fine(UserToolkit.getDetailedErrorMessage(t));
							log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}
			}
		}

		return plotted;
	}

	/**
	 * Place an image in an HTML file whose title is the image name.
	 *
	 * @param imgFilePath the full file path of the image to place in the HTML file
	 * @return the full file path of the HTML image, or null if it could not be written
	 */
	private String embedImageInHTML(String imgFilePath) {
		// Writes <reportDirPath><image name>.html holding the image, referenced as images/<name>
		// relative to that page; e.g. ObsPlot_T1_Run.png gives ObsPlot_T1_Run.html in
		// reportDirPath. The page links Report.css from its own folder.
		String imgFileName = new File(imgFilePath).getName();
		final String imageHTMLPath = reportDirPath + imgFileName.replace(".png", ".html");
		try {
			PrintWriter pwr = new PrintWriter(new FileOutputStream(imageHTMLPath));
			pwr.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\r\n<!-- saved from url=(0014)about:internet -->\r\n<html>\n<head>\n<meta charset=\"utf-8\"> <link REL=stylesheet  HREF=\"Report.css\" TYPE=\"text/css\">\n</head><Title>"
					+ imgFileName.replace(".png", "") + "</Title>");
			pwr.println("<Body>");
			pwr.println("<img src='images/" + imgFileName + "'/>");
			pwr.println("</Body></html>");
			pwr.flush();
			pwr.close();
		} catch (Exception e) {
			// Any write error returns null, and callers then link the image directly.
			return null;
		}
		return imageHTMLPath;
	}

	/**
	 * Get the full image file path for the image with the specified file name.
	 *
	 * @param imgFileName the image file name
	 * @return the image file name with the full file path
	 */
	private String getImageFilePath(String imgFileName) {
		// Returns reportDirPath + "images" + separator + name, creating the folder if needed; null
		// only when it is missing and mkdirs fails. The existence check uses the canonical folder,
		// while the returned path keeps reportDirPath as given.
		String imageDirPath = reportDirPath + "images" + File.separator;
		File file = UserToolkit.getCanonicalFile(imageDirPath);
		String imgFilePath = imageDirPath + imgFileName;
		if (!file.exists()) {
			if (!file.mkdirs()) {
				return null;
			}
		}
		return imgFilePath;
	}

	/**
	 * Same scheme for the main report page: the folder is created when missing, and null is
	 * returned if that fails.
	 */
	protected String getReportFilePath(String reportFileName1) {
		File file = UserToolkit.getCanonicalFile(reportDirPath);
		String reportFilePath = reportDirPath + reportFileName1;
		if (!file.exists()) {
			if (!file.mkdirs()) {
				return null;
			}
		}
		return reportFilePath;
	}

	/**
	 * Write the information in a CSV file to a (CSV) report file.
	 */
	private void getCSVAlarmDataReport(final String srcFileName, final String targetFileName, final FaultDetector fd, final Phase phase) throws Exception {

		// Prepend report data
		String header = "Fault Detector Alarm Data Report" + "\n" + "Model: " + model + "\n" + "Correlation Model: "
				+ UserToolkit.getParent(CorrelationModel.class, fd) + "\n" + "Fault Detector: " + fd + "\n" + "Phase: "
				+ phase + "\n";

		// Copy information in file to report
		PrintWriter pwr = new PrintWriter(new File(targetFileName));
		// The header lines come first, then every line of the source file unchanged.
		pwr.println(header);
		BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(srcFileName)));
		String line;
		while ((line = bfr.readLine()) != null) {
			pwr.println(line);
		}
		pwr.flush();
		pwr.close();
		bfr.close();
	}

	/**
	 * Copies a source file into an alarm data report: a .csv target gets a plain-text header,
	 * anything else an HTML page with headings, the source lines unchanged and a closing </html>.
	 */
	private void getAlarmDataReport(final String srcFileName, final String targetFileName, final FaultDetector fd, final Phase phase) throws Exception {

		// Do this method separately for CSV files
		if (targetFileName.endsWith(".csv")) {
			getCSVAlarmDataReport(srcFileName, targetFileName, fd, phase);
			return;
		}

		// Prepend report data
		String header = HTMLHelper.getHTML_OPEN_TAG_WITH_CSS() + "<Title>" + "Fault Detector Alarm Data Report" + "</Title>"
				+ HTMLHelper.getH1("Fault Detector Alarm Data Report") + HTMLHelper.getH2("Model: " + model)
				+ HTMLHelper.getH2("Correlation Model: " + UserToolkit.getParent(CorrelationModel.class, fd)) + HTMLHelper.getH2("Fault Detector: " + fd)
				+ HTMLHelper.getH2("Phase: " + phase) + "<BR/>";

		// Copy information in file to report
		PrintWriter pwr = new PrintWriter(new File(targetFileName));
		pwr.println(header);
		BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream(srcFileName)));
		String line;
		while ((line = bfr.readLine()) != null) {
			pwr.println(line);
		}
		pwr.println("</html>");
		pwr.flush();
		pwr.close();
		bfr.close();
	}

	/**
	 * CSS path relative to the report folder with forward slashes, or the path as given on
	 * failure.
	 */
	protected String getCSSRelativePath() {
		return getPathRelativeToReportPath(ApplicOptions.DEFAULT_CSS_FILE);
	}

	/**
	 * Same relative to reportPath, with platform separators left as they are.
	 */
	protected String getCSSRelativePath(String reportPath) {
		try {
			return UserToolkit.getRelativePath(ApplicOptions.DEFAULT_CSS_FILE, reportPath, "");
		} catch (Exception ex) {
			return ApplicOptions.DEFAULT_CSS_FILE;
		}
	}

	/**
	 * Relative path for links: separators become '/' for use in URLs; on failure the given path is
	 * used unchanged.
	 */
	private String getPathRelativeToReportPath(String path) {
		try {
			return UserToolkit.getRelativePath(path, reportDirPath, "").replace(File.separator, "/");
		} catch (Exception ex) {
			return path;
		}
	}

	/**
	 * Relative to any folder; separators are not converted.
	 */
	private String getRelativePath(String path, String reportPath) {
		try {
			return UserToolkit.getRelativePath(path, reportPath, "");
		} catch (Exception ex) {
			return path;
		}
	}

	/**
	 * E.g. a data set whose toString is "Run1" gives "Run1_Testing.html".
	 */
	protected String getTestingFileName(DataSet<?> dSet) {
		String title = dSet.toString();
		return title + "_" + "Testing.html";
	}

	/**
	 * Get the monitoring data set (selected or otherwise)
	 *
	 * @return the monitoring data set
	 */
	private OnlineDataSet getMonitoringDataSet() {
		// The selected online data set wins; otherwise the manager's monitoring data set is used,
		// which may also be null.
		OnlineDataSet dset = model.getOnlineDataSetManager().getSelectedDataSet();
		if (dset == null) {
			dset = model.getOnlineDataSetManager().getMonitoringDataSet();
		}
		return dset;
	}

	/**
	 * Get the HTML report file name for the monitor report
	 *
	 * @return the HTML report file name for the monitoring dataset
	 */
	private String getMonitoringFileName() {
		// E.g. "Site_Monitoring.html" for a data set whose toString is "Site".
		String title = getMonitoringDataSet().toString();
		return title + "_" + "Monitoring.html";
	}

	/**
	 * Get the HTML report file name for the off-line monitor report
	 *
	 * @return the HTML report file name for the monitoring dataset
	 */
	private String getOfflineMonitoringFileName(String dSetName) {
		// E.g. "Run1_Offline_Monitoring.html" for data set name "Run1".
		return dSetName + "_Offline_" + "Monitoring.html";
	}

	/**
	 * NaN shows UNDEF; other values go through the shared NUMBER formatter.
	 */
	private String format(double val) {
		if (Double.isNaN(val)) {
			return "UNDEF";
		} else {
			return NUM_FORMATTER.format(val);
		}
	}

	/**
	 * Integers are printed in full, without the number formatter.
	 */
	private String format(int val) {
		return val + "";
	}

	/**
	 * Get a list of signals used by fault detectors that have entered a non-normal state,
	 * together with their dependent observed signals.
	 */
	private HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>> getFaultedSignals() {
		// Builds, per correlation model and enabled phase, the signals of detectors that counted a
		// non-normal state; detectors disabled themselves or in project settings are skipped. Each
		// input is added once with its dependent observed signals, e.g. a residual detector on tag
		// T with 3 events in state A lists the residual and the observed signal of tag T. Every
		// model and phase gets an entry, possibly empty.
		HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>> faultedSigs = new HashMap<>();
		for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
			faultedSigs.put(corrModel, new HashMap<Phase, ArrayList<Signal>>());
			for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {
				faultedSigs.get(corrModel).put(phase, new ArrayList<Signal>());
				for (FaultDetector fd : phase.getFaultDetManager().getEnabledFaultDets()) {
					if (!fd.isEnabled() || !model.getProjectSettings().isFaultDetEnabled(fd.getClass())) {
						continue;
					}
					int freqs[] = phase.getFaultDetManager().getStateFreqs(fd);
					ArrayList<String> stateNames = fd.getStateNames();
					for (int i = 0; i < freqs.length; i++) {
						if (stateNames.get(i).equals(MState.State.NORMAL + "")) {
							continue;
						}
						if (freqs[i] > 0) {
							ArrayList<Signal> sigs = faultedSigs.get(corrModel).get(phase);
							if (sigs.indexOf(fd.getInputSignal()) == -1) {
								sigs.add(fd.getInputSignal());
								for (Signal depSig : getDepSigs(corrModel, phase, fd.getInputSignal())) {
									if (sigs.indexOf(depSig) == -1) {
										sigs.add(depSig);
									}
								}
								// Stop checking ALL states of THIS fd, since this signal has already been added
								break;
							}
						}
					}
				}
			}
		}
		return faultedSigs;
	}

	/**
	 * For predicted and residual signals, every observed signal of the model with the same tag
	 * name; other signals get an empty list.
	 */
	private ArrayList<Signal> getDepSigs(CorrelationModel corrModel, Phase ph, Signal sig) {
		ArrayList<Signal> depSigs = new ArrayList<>();
		if (sig instanceof ResidualSignal || sig instanceof PredictedSignal) {
			for (ObservedSignal obsSig : corrModel.getObsSignalManager().getElements()) {
				// The following condition can be met in more than one signal
				if (obsSig.getTag().getName().equals(sig.getTag().getName())) {
					depSigs.add(obsSig);
				}
			}
		}
		return depSigs;
	}

	/**
	 * Recomputes the predicted and residual statistics of phase p by replaying the last
	 * calibration data: observed values are read point by point, validated by the phase and fed
	 * through the correlation model into a fresh ReportDataStatistics. The data store is suspended
	 * and monitoring started during the replay. Returns null on any exception.
	 */
	private ReportDataStatistics computeCalibrationPredResStats(CorrelationModel cm, Phase p, CalibrationDataStorage cds) {
		ReportDataStatistics stat = new ReportDataStatistics();
		stat.init(cm);
		DataPoint pt = null;
		ArrayList<String> obsSigNames = new ArrayList<String>();
		for (ObservedSignal sig : cm.getObsSignalManager().getElements()) {
			obsSigNames.add(sig.getName());
		}

		boolean unsuspendDStore = false;
		boolean stopMonitoringReq = false;
		try {
			cds.startReadingLastCalibrationData(obsSigNames);

			model.getDataStore().setSuspending(true);
			// Each flag is set right after its step succeeds, so the finally block undoes only
			// what was actually started.
			unsuspendDStore = true;

			cm.monitoringStarted(true, false, false, true);
			stopMonitoringReq = true;

			while (!cds.isEndOfLastCalibrationData()) {
				pt = cds.getNextLastCalibrationDataPoint();
				p.validate(pt, null, false, false, true, false, false);
				cm.updateReportDataStatistics(pt, stat, p, true, false);
			}
			stat.doneReporting();
		} catch (DStoreException ex) {
			stat = null;
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Unable to computing stats for last calibration data");
				log.warning(UserToolkit.getDetailedErrorMessage(ex));
				log.warning(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		} catch (Exception ex) {
			stat = null;
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Unable to computing stats for last calibration data");
				log.warning(UserToolkit.getDetailedErrorMessage(ex));
				log.warning(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		} finally {
			// Reading is stopped even after a failure; errors while stopping are logged and do not
			// change the result.
			try {
				cds.stopReadingLastCalibrationData();
			} catch (DStoreException de) {
				if (log.isLoggable(Level.WARNING)) {
					log.warning("Unable to close last calibration data store in stat computing call");
					log.warning(UserToolkit.getDetailedErrorMessage(de));
					log.warning(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}
			if (unsuspendDStore) {
				model.getDataStore().setSuspending(false);
			}

			if (stopMonitoringReq) {
				try {
					cm.monitoringStopped();
				} catch (PHMException pe) {
					if (log.isLoggable(Level.WARNING)) {
						log.warning("Unable to stop monitoring in stat computing call");
						log.warning(UserToolkit.getDetailedErrorMessage(pe));
						log.warning(UserToolkit.getDetailedErrorMessage(pe, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
			}
		}

		return stat;
	}

	/**
	 * Creates a clone of a tree node
	 *
	 * @param node the tree node to clone
	 * @return the clone
	 */
	private static DefaultMutableTreeNode cloneTreeNode(TreeNode node) {
		// Deep copy whose nodes hold only each original node's toString, so the copy can be
		// extended and attached without touching the original tree or its user objects.
		DefaultMutableTreeNode clone = new DefaultMutableTreeNode(node.toString());
		if (!node.isLeaf()) {
			@SuppressWarnings("unchecked")
			Enumeration<? extends TreeNode> childEnumerator = node.children();
			while (childEnumerator.hasMoreElements()) {
				clone.add(cloneTreeNode(childEnumerator.nextElement()));
			}
		}
		return clone;
	}

	/**
	 * Draw a plot to a specified graphics context.
	 *
	 * @param p                    the plot to draw
	 * @param g                    the graphics context to use for drawing
	 * @param d                    the dimensions of the plot
	 * @param prevPlotParams       the list of previously plotted parameters
	 * @param prevPlotParamIndices the list of previously plotted parameter indices
	 * @return was the plot successfully drawn
	 */
	private boolean drawPlot(Plot p, Project model, Graphics g, Dimension d, ArrayList<PlotParam> prevPlotParams,
			ArrayList<Integer> prevPlotParamIndices) {

		// Draws plot p into g at size d through a fresh PlotPanel; returns false when data loading
		// throws or reporting is cancelled after loading.
		PlotPanel pp = new PlotPanel();
		pp.setSize(d);
		// Use the 'ready-to-go' plot generator
		// If first plot, autoformat
		PlotGenerator pgen = new PlotGenerator(-1, prevPlotParams == null, true, p, model, prevPlotParams, prevPlotParamIndices, this, false);

		try {
			pgen.getPlotData();
		} catch (Throwable t) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Error generating plot");
				log.fine(UserToolkit.getDetailedErrorMessage(t));
				log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			// Plot will not be drawn
			return false;
		}
		if (exitReporting()) {
			return false;
		}

		pgen.plotInfoChanged(pp, g);

		return true;
	}

}
