package com.solralia.project.model;

import com.solralia.core.DynamicDataFilter;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.FaultDetector;
import com.solralia.core.Parentable;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.UIConstants;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.utils.Schedule;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.config.Attributes;

/**
 *	Holds project-wide settings that can be changed by user. Some defaults
 *  are pre-fetched from application options.
 */

public class ProjectSettings implements Parentable {
	private static final Logger log = Logger.getLogger(ProjectSettings.class.getName());
	
	/**
	 * Lowest number of observations needed for threshold return and set.
	 */
	public static final int MIN_THRESHOLD_OBS				 = 10;
	
	/**
	 * Upper boundary of observations needed for threshold return and set.
	 */
	public static final int MAX_THRESHOLD_OBS                = 300000;
	
	/**
	 * Minimum quality index of dynamic retraining action.
	 */
	private double dynamicTrainingQualityIndex                 = 0.66;
	 
	/**
	 * <code>true</code> iff successful dynamic trainings should automatically
	 * update model calibration.
	 */
	private boolean autoModelCalibrationUpdate                 = false;
	
	/**
	 * When to schedule automatic model re-training requests.
	 */
	private Schedule dynamicTrainingSchedule                 =
	      new Schedule(System.currentTimeMillis(), Schedule.RECURRENCE_TYPE.DAILY);
	
	 /**
	  * Directory into which reports must be saved.
	  */
	private String reportDirPath                               = ApplicOptions.getDefaultReportDir();
	
	/**
	  * <code>true</code> iff plot must be included in report. 
	  */
	private boolean includePlotInReport						 = false;
	private boolean includeOnlyAlarmPlotInReport			 = false;

	private boolean createSignalReports						 = false;
	private boolean createOnlyAlarmSignalReports			 = false;
	
	/**
	 * <code>true</code> iff the reports in archived directory must be replaced by latest versions.
	 */
	private boolean archivedTestReport                       = false;
	
	/**
	 * Maximum number of observations that is monitored against anomalies
	 * at any time.
	 */
	private int maxMonitoringObs                             = 300000;

	/**
	 * Directory into which data must be archived.
	 */
	private String dataDirPath                               = ApplicOptions.getDefaultDataDir();
	
	/**
	 * Directory into which Images must be dumped when generating reports.
	 */
	private String imageDirPath                              = ApplicOptions.getDefaultImageDir();
	
	 /**
	  * Maximum number of points in a data block.
	  */
	private int maxNumDataBlockPoints                          = 10000;
	
	 /**
	  * Name of the format to use when parsing GMT time from columns.
	  */
	private String gmtDateFormatName                         = "GMT_DATE";
	
	/**
	 * Scale factor cached from invalidVal. Null means not yet computed, and NaN means no invalid
	 * value applies. The field is transient, so it is not serialized and is recomputed from
	 * invalidVal on first use.
	 */
	private transient Double invalidValMult                  = null;
	
	/**
	 * invalidVal scaled by invalidValMult and rounded. It is null whenever invalidValMult is NaN.
	 */
	private transient Long invalidValLong                    = null;
	
	/**
	 * <code>true</code> iff phase changes must be reported.
	 */
	private boolean reportPhaseChanges						 = true;
	
	/**
	 * <code>true</code> iff alarms must be reported.
	 */
	private boolean reportAlarms				             = true;
	
	/**
	 * <code>true</code> iff warnings must be reported.
	 */
	private boolean reportWarnings							 = true;
	
	/**
	 * <code>true</code> iff decisions must be reported.
	 */
	private boolean reportDecisions							 = true;
	
	/**
	 * <code>true</code> iff warning contours must be displayed in the plot.
	 */
	private boolean displayWarnings	                         = true;
	
	/**
	 * <code>true</code> iff alarm contours must be displayed in the plot.
	 */
	private boolean displayAlarms	                         = true;
	
	/**
	 * <code>true</code> iff decision metric must be displayed in the plot.
	 */
	private boolean displayDecisions                         = true;
	
	/**
	 * <code>true</code> iff uncertainty condition must be displayed in the plot.
	 */
	private boolean displayUCond     = true;
	
	/**
	 * The font to be used by the plot.
	 */
	private Font displayFont                                 = UIConstants.PREF_FONT;
	
	/**
	 * The foreground color to be used by the plot.
	 */
	private Color displayForeground                              = UIConstants.UserColor.BLACK.color;
	
	/**
	 * <code>true</code> iff the display is locked.
	 */
	private boolean displayLocked                            = false;
	
	/**
	 * Properties keyed by attribute.
	 */
	private Map<Attributes, String> properties               = new HashMap<Attributes, String>();
	
	Object parent;
	
	/**
	 * A null list means every type of that kind is enabled. Entries are compared against type
	 * names with the plugin suffix stripped.
	 */
	private ArrayList<String> disabledStaticDataFilterTypeNames;
	private ArrayList<String> disabledFaultDetTypeNames;
	private ArrayList<String> disabledDynamicDataFilterTypeNames;
	private String invalidVal;
	
	/**
	 * Parent and the disabled lists start null, so every plugin type starts enabled.
	 */
	public ProjectSettings() {
		super();
	}
	
	/**
	 * @param parentIn parent
	 */
	public ProjectSettings(Object parentIn) {
		super();
		this.parent = parentIn;
	}
	
	@Override
	public void setParent(Object parentIn) {
		this.parent = parentIn;
	}
	
	@Override
	public Object getParent() {
		return this.parent;
	}
	
	/**
	 * The list is stored as given, not copied, so later changes by the caller take effect here.
	 */
	public void setDisabledStaticDataFilterTypeNames(ArrayList<String> disabledStaticDataFilterTypeNamesIn) {
		disabledStaticDataFilterTypeNames = disabledStaticDataFilterTypeNamesIn;
	}
	
	public ArrayList<String> getDisabledStaticDataFilterTypeNames() {
		return disabledStaticDataFilterTypeNames;
	}
	
	public void setDisabledFaultDetTypeNames(ArrayList<String> disabledFaultDetTypeNamesIn) {
		disabledFaultDetTypeNames = disabledFaultDetTypeNamesIn;
	}
	
	public ArrayList<String> getDisabledFaultDetTypeNames() {
		return disabledFaultDetTypeNames;
	}
	
	public void setDisabledDynamicDataFilterTypeNames(ArrayList<String> disabledDynamicDataFilterTypeNamesIn) {
		disabledDynamicDataFilterTypeNames = disabledDynamicDataFilterTypeNamesIn;
	}
	
	public ArrayList<String> getDisabledDynamicDataFilterTypeNames() {
		return disabledDynamicDataFilterTypeNames;
	}
	
	/**
	 * @param dynamicTrainingQualityIndexIn  dynamicTrainingQualityIndex
	 */
	public void setDynamicTrainingQualityIndex(double dynamicTrainingQualityIndexIn) {
		dynamicTrainingQualityIndex = dynamicTrainingQualityIndexIn;
	}

	/**
	 * @return dynamicTrainingQualityIndex
	 */
	public double getDynamicTrainingQualityIndex() {
		return dynamicTrainingQualityIndex;
	}

	/**
	 * @param autoModelCalibrationUpdateIn  autoModelCalibrationUpdate
	 */
	public void setAutoModelCalibrationUpdate(boolean autoModelCalibrationUpdateIn) {
		autoModelCalibrationUpdate = autoModelCalibrationUpdateIn;
	}

	/**
	 * @return autoModelCalibrationUpdate
	 */
	public boolean isAutoModelCalibrationUpdate() {
		return autoModelCalibrationUpdate;
	}

	/**
	 * @param dynamicTrainingScheduleIn  dynamicTrainingSchedule
	 */
	public void setDynamicTrainingSchedule(Schedule dynamicTrainingScheduleIn) {
		dynamicTrainingSchedule = dynamicTrainingScheduleIn;
	}

	/**
	 * @return dynamicTrainingSchedule
	 */
	public Schedule getDynamicTrainingSchedule() {
		return dynamicTrainingSchedule;
	}

	/**
	 * @param val Directory into which reports must be saved.
	 */
	public void setReportDirPath(String val) {
		// File.separator is appended unless already present, so "reports" becomes "reports/" on
		// Unix. A null path throws NullPointerException.
		reportDirPath = val + (val.endsWith(File.separator+"")?"":File.separator+"");
	}

	/**
	 * @return reportDirPath Directory into which reports must be saved. 
	 */
	public String getReportDirPath() {
		return reportDirPath;
	}

	/**
	  * Currently ignored.
	  */
	public void setArchiveAlarmData(boolean b) {
	}
	
	/**
	 * @param b  <code>true</code> iff plot must be included in report.  
	 */
	public void setIncludePlotInReport(boolean b) {
		includePlotInReport = b;
	}

	/**
	 * @return <code>true</code> iff plot must be included in report.   
	 */
	public boolean isIncludePlotInReport() {
		return includePlotInReport;
	}

	/**
	 * @param b  <code>true</code> iff only alarm plots must be included in report.  
	 */
	public void setIncludeOnlyAlarmPlotInReport(boolean b) {
		includeOnlyAlarmPlotInReport = b;
	}

	/**
	 * @return <code>true</code> iff only alarm plots must be included in report.  
	 */
	public boolean isIncludeOnlyAlarmPlotInReport() {
		return includeOnlyAlarmPlotInReport;
	}

	/**
	 * @param b  <code>true</code> iff signal reports must be created.  
	 */
	public void setCreateSignalReports(boolean b) {
		createSignalReports = b;
	}

	/**
	 * @return <code>true</code> iff signal reports must be created.  
	 */
	public boolean isCreateSignalReports() {
		return createSignalReports;
	}

	/**
	 * @param b  <code>true</code> iff only alarm signal reports must be created.  
	 */
	public void setCreateOnlyAlarmSignalReports(boolean b) {
		createOnlyAlarmSignalReports = b;
	}

	/**
	 * @return <code>true</code> iff only alarm signal reports must be created.  
	 */
	public boolean isCreateOnlyAlarmSignalReports() {
		return createOnlyAlarmSignalReports;
	}

	/**
	 * @param b  <code>true</code> iff the reports in archived directory must be replaced by latest versions.
	 */
	public void setArchivedTestReport(boolean b) {
		archivedTestReport = b;
	}
	
	/**
	 * @return <code>true</code> iff the reports in archived directory must be replaced by latest versions.
	 */
	public boolean isArchivedTestReport() {
		return archivedTestReport;
	}

	/**
	 * Maximum number of observations that is monitored against anomalies at any time.
	 * @param mObs  Maximum number of observations that is monitored against anomalies.
	 */
	public void setMaxMonitoringObs(int mObs) {
		// Stored without any range check against MIN_THRESHOLD_OBS or MAX_THRESHOLD_OBS.
		maxMonitoringObs = mObs;
	}
	
	/**
	 * @return Maximum number of observations that is monitored against anomalies.
	 */
	public int getMaxMonitoringObs() {
		return maxMonitoringObs;
	}
	
	/**
	  * @param val Directory into which data must be archived.
	  */
	public void setDataDirPath(String val) {
		// Uses the same trailing-separator rule as setReportDirPath.
		dataDirPath = val + (val.endsWith(File.separator+"")?"":File.separator+"");
	}
	
	/**
	 * @return Directory into which data must be archived.
	 */
	public String getDataDirPath() {
		return dataDirPath;
	}
	
	/**
	  * @param val Images for reports must be dumped into this dir.
	  */
	public void setImageDirPath(String val) {
		// Uses the same trailing-separator rule as setReportDirPath.
		imageDirPath = val + (val.endsWith(File.separator+"")?"":File.separator+"");
	}
	
	/**
	 * @return Images for reports must be dumped into this dir.
	 */
	public String getImageDirPath() {
		return imageDirPath;
	}
	
	/**
	  * @param maxNumDataBlockPointsIn Max # points in a data block
	  */
	public void setMaxNumDataBlockPoints(int maxNumDataBlockPointsIn) {
		maxNumDataBlockPoints = maxNumDataBlockPointsIn;
	}

	/**
	  * @return  maxNumDataBlockPoints Max # points in a data block
	  */
	public int getMaxNumDataBlockPoints() {
		return maxNumDataBlockPoints;
	}
	
	/**
	  * @param gmtDateFormatNameIn Name of the format to use when parsing GMT time from columns.
	  */
	public void setGMTDateFormatName(String gmtDateFormatNameIn) {
		this.gmtDateFormatName = gmtDateFormatNameIn;
	}

	/**
	  * @return  Name of the format to use when parsing GMT time from columns.
	  */
	public String getGMTDateFormatName() {
		return gmtDateFormatName;
	}
	
	public void setProperties(Map<Attributes, String> propertiesIn) {
		// A null map replaces the default empty map.
		this.properties = propertiesIn;
	}

	public Map<Attributes, String> getProperties() {
		return properties;
	}

	/** 
	 * @return formatter named by the GMT date format name, or <code>null</code> if it cannot be loaded.
	 */
	public EncodingFormatter getGMTDataFormatter() {
		// Any exception yields null and is logged only at FINE, so callers must handle a null
		// formatter.
		try {
			return EncodingFormatter.newInstance(getGMTDateFormatName());
		}
		catch (Exception e) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Unable to load time formatter");
				log.fine(UserToolkit.getDetailedErrorMessage(e));
				log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		}
		return null;
	}
	
	/**
	 * Convert exact string value into normalized double values for fast comparisons.
	 * @param invalidValIn Exact string representation of invalid value but not a regex.
	 */
	public void setInvalidVal(String invalidValIn) {
		this.invalidVal = invalidValIn;
		// Clearing the multiplier makes initInvalidValVars recompute the cached pair on next use.
		this.invalidValMult = null;
	}

	/**
	 * @return Exact string representation of invalid value but not a regex.
	 */
	public String getInvalidVal() {
		return this.invalidVal;
	}

	public void setReportPhaseChanges(boolean b) {
		reportPhaseChanges = b;
	}

	public boolean isReportPhaseChanges() {
		return reportPhaseChanges;
	}

	public void setReportAlarms(boolean b) {
		reportAlarms = b;
	}

	public boolean isReportAlarms() {
		return reportAlarms;
	}

	public void setReportWarnings(boolean b) {
		reportWarnings = b;
	}

	public boolean isReportWarnings() {
		return reportWarnings;
	}

	public void setReportDecisions(boolean b) {
		reportDecisions = b;
	}

	public boolean isReportDecisions() {
		return reportDecisions;
	}

	public void setDisplayWarnings(boolean b) {
		this.displayWarnings = b;
	}

	public boolean isDisplayWarnings() {
		return displayWarnings;
	}

	public void setDisplayAlarms(boolean b) {
		this.displayAlarms = b;
	}

	public boolean isDisplayAlarms() {
		return displayAlarms;
	}

	public void setDisplayDecisions(boolean b) {
		this.displayDecisions = b;
	}

	public boolean isDisplayDecisions() {
		return displayDecisions;
	}

	public void setDisplayUCond(boolean b) {
		this.displayUCond = b;
	}

	public boolean isDisplayUCond() {
		return displayUCond;
	}

	public void setDisplayFont(Font f) {
		this.displayFont = f;
	}

	public Font getDisplayFont() {
		return displayFont;
	}

	public void setDisplayForeground(Color c) {
		this.displayForeground = c;
	}

	public Color getDisplayForeground() {
		return displayForeground;
	}

	public void setDisplayLocked(boolean b) {
		this.displayLocked = b;
	}

	public boolean isDisplayLocked() {
		return displayLocked;
	}
	
	/**
	 * @param typeName Static data filter class name
	 * @return <code>true</code> iff static data filter is enabled
	 */
	public boolean isStaticDataFilterEnabled(String typeName) {
		// A null name counts as disabled.
		if (typeName == null) return false;
		// The suffix is "_" plus the text after the last dot, upper-cased: "_STATFILTER". A name
		// such as "Mean_STATFILTER" is cut back to "Mean" before the lookup. The cut is made at
		// the first occurrence of the suffix.
		String suffix = "_" + StaticDataFilter.PACKAGE.substring(
			StaticDataFilter.PACKAGE.lastIndexOf(".")+1,
			StaticDataFilter.PACKAGE.length());
		suffix = suffix.toUpperCase();
		if (typeName.endsWith(suffix)) {
			typeName = typeName.substring(0, typeName.indexOf(suffix));
		}
		return (disabledStaticDataFilterTypeNames == null ||
			disabledStaticDataFilterTypeNames.indexOf(typeName) == -1);
	}
	
	public boolean isStaticDataFilterEnabled(Class<? extends StaticDataFilter> type) {
		// Lookup uses the simple class name, so same-named classes in different packages share one
		// switch.
		return this.isStaticDataFilterEnabled(type.getSimpleName());
	}
	
	public ArrayList<String> getEnabledStaticFilterTypeNames() {
		ArrayList<String> typeNames = StaticDataFilterManager.getTypeNames();
		ArrayList<String> enabledTypeNames = new ArrayList<String>();
		for (String typeName : typeNames) {
			if (this.isStaticDataFilterEnabled(typeName))
				enabledTypeNames.add(typeName);
		}
		return enabledTypeNames;
	}
	
	/**
	 * @param typeName Fault Detection class name
	 * @return <code>true</code> iff Fault Detection is enabled
	 */
	public boolean isFaultDetEnabled(String typeName) {
		if (typeName == null) return false;
		// Follows the same rule as isStaticDataFilterEnabled, with the suffix "_FAULTDET".
		String suffix = "_" + FaultDetector.PACKAGE.substring(
			FaultDetector.PACKAGE.lastIndexOf(".")+1,
			FaultDetector.PACKAGE.length());
		suffix = suffix.toUpperCase();
		if (typeName.endsWith(suffix)) {
			typeName = typeName.substring(0, typeName.indexOf(suffix));
		}
		return (disabledFaultDetTypeNames == null ||
			disabledFaultDetTypeNames.indexOf(typeName) == -1);
	}
	
	public boolean isFaultDetEnabled(Class<? extends FaultDetector> type) {
		return this.isFaultDetEnabled(type.getSimpleName());
	}
	
	public ArrayList<String> getEnabledFaultDetTypeNames() {
		ArrayList<String> typeNames = FaultDetectorManager.getTypeNames();
		ArrayList<String> enabledTypeNames = new ArrayList<String>();
		for (String typeName : typeNames) {
			if (this.isFaultDetEnabled(typeName))
				enabledTypeNames.add(typeName);
		}
		return enabledTypeNames;
	}
	
	/**
	 * @param typeName Dynamic data filter class name
	 * @return <code>true</code> iff dynamic data filter is enabled
	 */
	public boolean isDynamicDataFilterEnabled(String typeName) {
		if (typeName == null) return false;
		// Follows the same rule as isStaticDataFilterEnabled, with the suffix "_DYNFILTER".
		String suffix = "_" + DynamicDataFilter.PACKAGE.substring(
			DynamicDataFilter.PACKAGE.lastIndexOf(".")+1,
			DynamicDataFilter.PACKAGE.length());
		suffix = suffix.toUpperCase();
		if (typeName.endsWith(suffix)) {
			typeName = typeName.substring(0, typeName.indexOf(suffix));
		}
		return (disabledDynamicDataFilterTypeNames == null ||
			disabledDynamicDataFilterTypeNames.indexOf(typeName) == -1);
	}

	public boolean isDynamicDataFilterEnabled(Class<? extends DynamicDataFilter> type) {
		return this.isDynamicDataFilterEnabled(type.getSimpleName());
	}
	
	public ArrayList<String> getEnabledDynamicFilterTypeNames() {
		ArrayList<String> typeNames = DynamicDataFilterManager.getTypeNames();
		ArrayList<String> enabledTypeNames = new ArrayList<String>();
		for (String typeName : typeNames) {
			if (this.isDynamicDataFilterEnabled(typeName))
				enabledTypeNames.add(typeName);
		}
		return enabledTypeNames;
	}

	/**
	 * @return <code>true</code> iff no values within this are invalid.
	 */
	public boolean isValueValid(Object[] vals) {
		this.initInvalidValVars();
		// NaN means no invalid value is set or it does not parse as a number. In that case every
		// value is valid and the scan is skipped.
		if (Double.isNaN(this.invalidValMult)) return true;

		for (Object val : vals) {
			if (!this.isValueValid(val)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replace all invalid values with Double.NaN or Float.NaN as applicable.
	 */
	public void setInvalidValuesToNaN(Object[] vals) {
		this.initInvalidValVars();
		if (Double.isNaN(this.invalidValMult)) return;

		for (int i=0; i<vals.length; i++) {
			if (!this.isValueValid(vals[i])) {
				// Only Double and Float entries are replaced. Other Number types that match stay
				// as they are.
				if (vals[i] instanceof Double) {
					vals[i] = Double.NaN;
				}
				else if (vals[i] instanceof Float) {
					vals[i] = Float.NaN;
				}
			}
		}
	}
	
	private boolean isValueValid(Object val) {
		if (val instanceof java.lang.Number) {
			final double tstVal = ((Number) val).doubleValue();
			// Values get the same scaling and rounding as invalidVal, so anything within half a
			// unit of its last decimal place matches. Anything that is not a Number is always
			// valid.
			return Math.round(tstVal * this.invalidValMult) != this.invalidValLong;
		}
		else {
			return true;
		}
	}

	private void initInvalidValVars() {
		// Computes the pair once per invalidVal; setInvalidVal clears the cache.
		if (this.invalidValMult != null) return;

		if (this.invalidVal == null) {
			this.invalidValMult = Double.NaN;
			this.invalidValLong = null;
			return;
		}

		double valDouble = 0.0;
		try {
			valDouble = Double.parseDouble(this.invalidVal);
		}
		catch (java.lang.NumberFormatException t) {
			// An unparsable invalid value turns the check off instead of failing.
			this.invalidValMult = Double.NaN;
			this.invalidValLong = null;
			return;
		}

		// scale by the number of decimal places so values compare as rounded longs
		final int pIndx = this.invalidVal.indexOf('.');
		// "-999.25" has two decimals, so the multiplier is 100 and the key is -99925. Then
		// -999.2549 also rounds to -99925 and counts as invalid, while -999.26 does not. "-9999"
		// gives multiplier 1 and key -9999.
		this.invalidValMult = (pIndx == -1)
								? Math.pow(10.0, 0)
								: Math.pow(10.0, this.invalidVal.length()-pIndx-1);
		this.invalidValLong = Math.round(valDouble * this.invalidValMult);
	}
}
