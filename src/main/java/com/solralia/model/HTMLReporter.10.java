package com.solralia.model;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.gui.PlotGenerator;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.plot.PlotPanel;
import com.solralia.plot.PlotParam;
import com.solralia.plot.PlotSpec;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.PlotInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import plugin.eformat.number.NUMBER;

public class HTMLReporter implements PlotPanelWithStatusBar {

	private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());

	public static final NUMBER NUM_FORMATTER = new NUMBER();

	protected transient Project model;

	protected transient String reportDirPath;

	protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTrain;

	protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTest;

	protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableMonitor;

	private boolean generateAlarmPlots(DataSet<?> dSet) throws IOException {
		boolean plotted = false;
		boolean calibration = false;
		HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable = null;

		// Monitoring links win over testing links, which win over training links. Only the
		// training fallback counts as calibration, so alarm plots are then made without checking
		// for fault events.
		if (plotLinkTableMonitor != null) {
			plotLinkTable = plotLinkTableMonitor;
		} else if (plotLinkTableTest != null) {
			plotLinkTable = plotLinkTableTest;
		} else {
			plotLinkTable = plotLinkTableTrain;
			calibration = true;
		}

		// When plots are excluded from the report, nothing is plotted and false is returned.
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
					// Checked before each detector, so cancelling returns whatever has been
					// plotted so far.
					if (exitReporting()) {
						return plotted;
					}
					if (!fd.isEnabled() || !model.getProjectSettings().isFaultDetEnabled(fd.getClass())) {
						continue;
					}
					if (!calibration) {
						// Without an event storage, every detector in this phase is skipped in
						// non-calibration runs.
						if (fes == null) {
							continue;
						}
						try {
							if (log.isLoggable(Level.FINEST)) {
								log.finest(String.format("Checking event information for %s", fd.getName()));
							}
							// Detectors with no recorded events get no alarm plot, and any error
							// while reading the event count also skips the detector.
							if (fes.getNumEvents(fd.getName()) == 0) {
								continue;
							}
						} catch (Exception fesex) {
							continue;
						}
					}
					// The chained lookups need an entry for every correlation model and enabled
					// phase; only a missing detector entry is skipped, and the detector is keyed
					// by its name.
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
					plotInfo.setTraceDataCorrModel(corrModel, 0, 0);
					plotInfo.setTraceDataPhase(phase, 0, 0);
					plotInfo.setTraceDataParam("Time", 0, 0);
					plotInfo.setTraceDataCorrModel(corrModel, 0, 1);
					plotInfo.setTraceDataPhase(phase, 0, 1);
					plotInfo.setTraceDataParam(fd.getInputSignal(), 0, 1);
					// Scales are automatically set
					plotInfo.setParamAttribScaleAuto(true, 0, 0);
					plotInfo.setParamAttribScaleAuto(true, 0, 1);
					plotInfo.setTraceAttribLabelAuto(true, 0);
					plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);
					// Second trace is fd/alarm
					plotInfo.setTraceAttribTraceColor(Color.RED, 1);
					plotInfo.setTraceDataSet(dSet, 1);
					plotInfo.setTraceDataCorrModel(corrModel, 1, 0);
					plotInfo.setTraceDataPhase(phase, 1, 0);
					plotInfo.setTraceDataParam("Time", 1, 0);
					plotInfo.setTraceDataCorrModel(corrModel, 1, 1);
					plotInfo.setTraceDataPhase(phase, 1, 1);
					plotInfo.setTraceDataParam(fd, 1, 1);
					// Scales are automatically set
					plotInfo.setParamAttribScaleAuto(true, 1, 0);
					plotInfo.setParamAttribScaleAuto(true, 1, 1);
					plotInfo.setTraceAttribLabelAuto(true, 1);
					plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 1);
					plotInfo.setPlotAttribLabelAuto(true);
					plot.autoLabelPlot();
					// After auto labelling, Time (index 0) is marked combined and the value
					// parameter (index 1) is not.
					plotInfo.setParamAttribCombined(true, 0);
					plotInfo.setParamAttribCombined(false, 1);

					if (log.isLoggable(Level.FINEST)) {
						log.finest(plot.getName());
					}
					try {
						// plotted becomes true if at least one alarm plot succeeds.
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
		String imgFileName = new File(imgFilePath).getName();
		// reportDirPath is concatenated without a separator, so it must end with one. replace()
		// changes every ".png", so "a.png" becomes "a.html".
		final String imageHTMLPath = reportDirPath + imgFileName.replace(".png", ".html");
		try {
			PrintWriter pwr = new PrintWriter(new FileOutputStream(imageHTMLPath));
			pwr.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\r\n<!-- saved from url=(0014)about:internet -->\r\n<html>\n<head>\n<meta charset=\"utf-8\"> <link REL=stylesheet  HREF=\"Report.css\" TYPE=\"text/css\">\n</head><Title>"
					+ imgFileName.replace(".png", "") + "</Title>");
			pwr.println("<Body>");
			// This relative path matches the "images" folder that getImageFilePath creates under
			// reportDirPath.
			pwr.println("<img src='images/" + imgFileName + "'/>");
			pwr.println("</Body></html>");
			pwr.flush();
			pwr.close();
		} catch (Exception e) {
			// Any failure while writing yields null instead of a path.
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
		String imageDirPath = reportDirPath + "images" + File.separator;
		File file = UserToolkit.getCanonicalFile(imageDirPath);
		String imgFilePath = imageDirPath + imgFileName;
		if (!file.exists()) {
			// Returns null only when the folder is missing and cannot be created. The returned
			// path is built from the uncanonical string.
			if (!file.mkdirs()) {
				return null;
			}
		}
		return imgFilePath;
	}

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
		// header already ends with "\n", so println leaves a blank line before the copied data.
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
		// The copied source is emitted as-is between the header and this closing tag, so it should
		// be an HTML body fragment.
		pwr.println("</html>");
		pwr.flush();
		pwr.close();
		bfr.close();
	}

	protected String getCSSRelativePath() {
		return getPathRelativeToReportPath(ApplicOptions.DEFAULT_CSS_FILE);
	}

	protected String getCSSRelativePath(String reportPath) {
		try {
			// Unlike getPathRelativeToReportPath, separators are not converted here.
			return UserToolkit.getRelativePath(ApplicOptions.DEFAULT_CSS_FILE, reportPath, "");
		} catch (Exception ex) {
			return ApplicOptions.DEFAULT_CSS_FILE;
		}
	}

	private String getPathRelativeToReportPath(String path) {
		try {
			// Separators are turned into "/" for use in HTML links. If the relative path cannot be
			// computed, the input path is returned unchanged.
			return UserToolkit.getRelativePath(path, reportDirPath, "").replace(File.separator, "/");
		} catch (Exception ex) {
			return path;
		}
	}

	private String getRelativePath(String path, String reportPath) {
		try {
			return UserToolkit.getRelativePath(path, reportPath, "");
		} catch (Exception ex) {
			return path;
		}
	}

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
		OnlineDataSet dset = model.getOnlineDataSetManager().getSelectedDataSet();
		// The selected data set is preferred. If neither exists, dset is null and
		// getMonitoringFileName would fail on toString().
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
		String title = getMonitoringDataSet().toString();
		return title + "_" + "Monitoring.html";
	}

	/**
	 * Get the HTML report file name for the off-line monitor report
	 *
	 * @return the HTML report file name for the monitoring dataset
	 */
	private String getOfflineMonitoringFileName(String dSetName) {
		return dSetName + "_Offline_" + "Monitoring.html";
	}

	private String format(double val) {
		// NaN prints as "UNDEF". Infinities are passed to the formatter.
		if (Double.isNaN(val)) {
			return "UNDEF";
		} else {
			return NUM_FORMATTER.format(val);
		}
	}

	private String format(int val) {
		return val + "";
	}

	/**
	 * Get a list of signals used by fault detectors that have entered a non-normal state,
	 * together with their dependent observed signals.
	 */
	private HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>> getFaultedSignals() {
		HashMap<CorrelationModel, HashMap<Phase, ArrayList<Signal>>> faultedSigs = new HashMap<>();
		for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
			// Every model and enabled phase gets a list, even an empty one, so callers can look up
			// any of them without a null check.
			faultedSigs.put(corrModel, new HashMap<Phase, ArrayList<Signal>>());
			for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {
				faultedSigs.get(corrModel).put(phase, new ArrayList<Signal>());
				for (FaultDetector fd : phase.getFaultDetManager().getEnabledFaultDets()) {
					if (!fd.isEnabled() || !model.getProjectSettings().isFaultDetEnabled(fd.getClass())) {
						continue;
					}
					int freqs[] = phase.getFaultDetManager().getStateFreqs(fd);
					ArrayList<String> stateNames = fd.getStateNames();
					// freqs and stateNames are indexed in parallel, so stateNames must have at
					// least freqs.length entries. The NORMAL state is matched by its name.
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

	private ArrayList<Signal> getDepSigs(CorrelationModel corrModel, Phase ph, Signal sig) {
		ArrayList<Signal> depSigs = new ArrayList<>();
		// Only residual and predicted signals have dependents: the observed signals whose tag name
		// matches. Any other signal yields an empty list.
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
			unsuspendDStore = true;

			cm.monitoringStarted(true, false, false, true);
			stopMonitoringReq = true;

			// Flags are set only after each step succeeds, so the finally block undoes exactly the
			// steps that were taken: it resumes the data store and stops monitoring. Stop reading
			// is always attempted, even when start reading failed.
			while (!cds.isEndOfLastCalibrationData()) {
				pt = cds.getNextLastCalibrationDataPoint();
				p.validate(pt, null, false, false, true, false, false);
				cm.updateReportDataStatistics(pt, stat, p, true, false);
			}
			stat.doneReporting();
		} catch (DStoreException ex) {
			// A failure returns null rather than partial statistics.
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
	 * Model run summary info: report file name and fault level
	 */
	public static class ModelRunSummary {
		/**
		 * Defaults are an empty file name and no fault level.
		 */
		public String reportFileName = "";
		public FaultDetector.Level faultLevel = null;
	}

	/**
	 * Creates a clone of a tree node
	 *
	 * @param node the tree node to clone
	 * @return the clone
	 */
	private static DefaultMutableTreeNode cloneTreeNode(TreeNode node) {
		// The clone holds node.toString() as its user object, not the original user object.
		// Recursion depth equals the tree depth.
		DefaultMutableTreeNode clone = new DefaultMutableTreeNode(node.toString());
		if (!node.isLeaf()) {
			@SuppressWarnings("unchecked")
			Enumeration<TreeNode> childEnumerator = node.children();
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
		// Cancellation is checked after loading data and before drawing, so a cancelled report
		// draws nothing.
		if (exitReporting()) {
			return false;
		}

		pgen.plotInfoChanged(pp, g);

		return true;
	}

}
