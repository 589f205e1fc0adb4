package com.solralia.project.model;

import com.solralia.core.UserToolkit;
import com.solralia.model.RunPHM;
import com.solralia.utils.ApplicationConstants;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application preferences and options.
 *
 */
public class ApplicOptions {

    /**
     * Options are static, so one set is shared by the whole application.
     */
    private static final Logger log = Logger.getLogger(ApplicOptions.class.getName());

    private static final String PROJECT_DIR_KEY = "PROJECT_DIR";
    private static final String REFRESH_INT_KEY = "REFRESH_INT";
    private static final String MAX_PLOT_PTS_KEY = "MAX_PLOT_PTS";
    private static final String HIST_READ_TIMEOUT_KEY = "HISTORY_READ_TIMEOUT";
    private static final String LOG_LEVEL = "LOG_LEVEL";

    /**
     * These stay empty until setProjectInfoDirectory runs, and until then their getters return
     * just File.separator.
     */
    private static String PROJECT_DIR_PATH = "";
    private static String LOG_DIR_PATH = "";
    private static String TMP_DIR_PATH = "";
    private static String IMAGE_DIR_PATH = "";
    private static String DEFAULT_REPORT_DIR = "";
    private static String DEFAULT_DATA_DIR = "";
    public static final String DEFAULT_CSS_FILE = "css" + File.separator + "Report.css";

    /**
     * Application preferences
     */
    private static Properties APP_PREFS = null;

    /**
     * Application parameters
     */
    private static String projectInfoPath = "";
    /**
     * These defaults match the fallbacks used in initFromStore when a stored value is missing or
     * unparsable.
     */
    private static double refreshInterval = 1.0;  // seconds
    private static int maxNumPlotPoints = 20000;
    private static long historyReadTimeout = 10 * 1000; // milliseconds
    private static Level logLevel = Level.OFF; // Log level

    /**
     * Retrieves the project info path
     * @return the project info path
     */
    public static String getProjectInfoDirPath() {
        // A trailing separator is added so callers can append file names directly, e.g.
        // "/home/u/phm" becomes "/home/u/phm/".
        return (projectInfoPath.endsWith(File.separator) ? projectInfoPath : projectInfoPath + File.separator);
    }

    /**
     * Retrieves the default project directory path
     * @return the default project directory path
     */
    public static String getProjectDirPath() {
        return (PROJECT_DIR_PATH.endsWith(File.separator) ? PROJECT_DIR_PATH : PROJECT_DIR_PATH + File.separator);
    }

    /**
     * Gets the default data directory
     * @return the default data directory
     */
    public static String getDefaultDataDir() {
        return (DEFAULT_DATA_DIR.endsWith(File.separator) ? DEFAULT_DATA_DIR : DEFAULT_DATA_DIR + File.separator);
    }

    /**
     * Gets the default log directory
     * @return the default log directory
     */
    public static String getDefaultLogDir() {
        return (LOG_DIR_PATH.endsWith(File.separator) ? LOG_DIR_PATH : LOG_DIR_PATH + File.separator);
    }

    /**
     * Gets the default image directory
     * @return the default image directory
     */
    public static String getDefaultImageDir() {
        return (IMAGE_DIR_PATH.endsWith(File.separator) ? IMAGE_DIR_PATH : IMAGE_DIR_PATH + File.separator);
    }

    /**
     * Sets the default temporary directory
     * @param tmpDir the temporary directory
     */
    public static void setDefaultTmpDir(String tmpDir) {
        TMP_DIR_PATH = tmpDir;
    }

    /**
     * Gets the default temporary directory
     * @return the default temporary directory
     */
    public static String getDefaultTmpDir() {
        return (TMP_DIR_PATH.endsWith(File.separator) ? TMP_DIR_PATH : TMP_DIR_PATH + File.separator);
    }

    /**
     * Retrieves the default report directory
     * @return the default report directory
     */
    public static String getDefaultReportDir(){
        return (DEFAULT_REPORT_DIR.endsWith(File.separator) ? DEFAULT_REPORT_DIR : DEFAULT_REPORT_DIR + File.separator);
    }


    /**
     * Sets the dashboard refresh interval
     * @param refreshIntervalIn the refresh interval
     */
    public static void setRefreshInterval(double refreshIntervalIn){
        refreshInterval = refreshIntervalIn;
        // This only updates the in-memory store; nothing reaches disk until updateStore is called.
        if (APP_PREFS != null) APP_PREFS.put(REFRESH_INT_KEY, refreshInterval + "");
    }

    /**
     * Retrieves the dashboard refresh interval
     * @return the dashboard refresh interval
     */
    public static double getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Sets the maximum number of points to include in plots
     * @param maxNumPlotPointsIn the maximum number of points to include in plots
     */
    public static void setMaxNumPlotPoints(int maxNumPlotPointsIn){
        maxNumPlotPoints = maxNumPlotPointsIn;
        if (APP_PREFS != null) APP_PREFS.put(MAX_PLOT_PTS_KEY, maxNumPlotPoints + "");
    }

    /**
     * Retrieves the maximum number of points to include in plots
     * @return the maximum number of points to include in plots
     */
    public static int getMaxNumPlotPoints(){
        return  maxNumPlotPoints;
    }

    /**
     * Sets the logging level for the application
     * @param levelIn the logging level
     */
    public static void setLogLevel(Level levelIn) {
        // A null level is ignored and the previous level is kept.
        if (levelIn != null) {
            logLevel = levelIn;
            if (APP_PREFS != null) APP_PREFS.put(LOG_LEVEL, logLevel.toString());
        }
    }

    /**
     * Retrieves the application logging level
     * @return the application logging level
     */
    public static Level getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the history read timeout
     * @param historyReadTimeoutIn the history read timeout
     */
    public static void setHistoryReadTimeout(int historyReadTimeoutIn){
        // The int is widened to the long field, but the stored text is read back as an int in
        // initFromStore.
        historyReadTimeout = historyReadTimeoutIn;
        if (APP_PREFS != null) APP_PREFS.put(HIST_READ_TIMEOUT_KEY, historyReadTimeout + "");
    }

    /**
     * Retrieves the history read timeout
     * @return the history read timeout
     */
    public static long getHistoryReadTimeout(){
        return  historyReadTimeout;
    }

    /**
     * Sets the project info root directory
     * @param pInfoDir the project root directory
     */
    public static void setProjectInfoDirectory(File pInfoDir){
        // Creates the root and six subfolders, throwing at the first one that cannot be made.
        // Paths set before the failure keep their new values.
        File f;

        // dirStatus changes only when a folder is missing. A plain file with a subfolder's name
        // counts as existing, and its path is still used.
        boolean dirStatus = true;
        if (!pInfoDir.exists()) dirStatus = pInfoDir.mkdirs();

        if (!dirStatus) throw new RuntimeException("Unable to set up project folders");
        projectInfoPath = UserToolkit.getCanonicalPath(pInfoDir.getPath());

        f = new File(pInfoDir, "Projects");
        if (!f.exists())  dirStatus = f.mkdirs();
        if (!dirStatus) throw new RuntimeException("Unable to set up project folder");
        PROJECT_DIR_PATH = UserToolkit.getCanonicalPath(f.getPath());

        f = new File(pInfoDir, "tmp");
        if (!f.exists())  dirStatus = f.mkdirs();
        if (!dirStatus) throw new RuntimeException("Unable to set up project tmp folder");
        TMP_DIR_PATH = UserToolkit.getCanonicalPath(f.getPath());

        f = new File(pInfoDir, "logs");
        if (!f.exists())  dirStatus = f.mkdirs();
        if (!dirStatus) throw new RuntimeException("Unable to set up project logs folder");
        LOG_DIR_PATH = UserToolkit.getCanonicalPath(f.getPath());

        f = new File(pInfoDir, "Data");
        if (!f.exists()) dirStatus = f.mkdirs();
        if (!dirStatus) throw new RuntimeException("Unable to set up project data folder");
        DEFAULT_DATA_DIR = UserToolkit.getCanonicalPath(f.getPath());

        f = new File(pInfoDir, "Images");
        if (!f.exists()) dirStatus =  f.mkdirs();
        if (!dirStatus) throw new RuntimeException("Unable to set up project images folder");
        IMAGE_DIR_PATH = UserToolkit.getCanonicalPath(f.getPath());

        f = new File(pInfoDir, "Reports");
        if (!f.exists()) dirStatus = f.mkdirs();
        if (!dirStatus) throw new RuntimeException("Unable to set up project report folder");
        DEFAULT_REPORT_DIR = UserToolkit.getCanonicalPath(f.getPath());

        // Only the root is persisted; the subfolders are rebuilt from it on the next start.
        if(APP_PREFS != null) APP_PREFS.put(PROJECT_DIR_KEY,projectInfoPath);
    }

    /**
     * Updates the applic options prefs store
     */
    public static void updateStore() {
        // initFromStore must run first; APP_PREFS is dereferenced without a null check.
        File prefsFile = new File(RunPHM.getPrefsFolder(), "applicOptions.prp");
        FileWriter fw = null;
        try {
            fw = new FileWriter(prefsFile);
            APP_PREFS.store(fw, "Application Options");
        } catch (IOException e) {
            // A write failure is only logged, so the options survive in memory but not across
            // restarts.
            log.log(Level.WARNING, "Unable to save application preferences {0}", UserToolkit.getDetailedErrorMessage(e));
        } finally {
            try {
                if (fw != null) fw.close();
            } catch (IOException e) {}
        }

    }

    /**
     * Initialises the applic options from the prefs store
     */
    public static void initFromStore() {
        // A fresh store replaces any earlier one, dropping values put into it before this call.
        APP_PREFS = new Properties();

        // Load old prefs
        File prefsFile = new File(RunPHM.getPrefsFolder(), "applicOptions.prp");
        // With no prefs file, every option takes its default below.
        if (prefsFile.exists()) {
            FileReader fr = null;
            try {
                fr = new FileReader(prefsFile);
                APP_PREFS.load(fr);
            } catch (IOException e) {
                log.log(Level.WARNING, "Unable to read application preferences {0}", UserToolkit.getDetailedErrorMessage(e));
            } finally {
                try {
                    if (fr != null) fr.close();
                } catch (IOException e) {}
            }
        }

        String pdir = APP_PREFS.getProperty(PROJECT_DIR_KEY, "");
        File pf = new File(pdir);
        // A stored root that is missing or not a directory falls back to the default docs
        // directory.
        if (UserToolkit.isNullOrEmpty(pdir) || !pf.isDirectory() || !pf.exists())
            pf = ApplicationConstants.getDefaultDocsDir();
        // This also writes the chosen root back into APP_PREFS, so a fallback replaces the stale
        // stored path.
        setProjectInfoDirectory(pf);

        // Refresh interval
        try {
            // Any parse failure resets to the default. There is no range check, so zero or
            // negative values are kept.
            refreshInterval = Double.valueOf(APP_PREFS.getProperty(REFRESH_INT_KEY, "1.0"));
        } catch (Exception ex) {
            refreshInterval = 1.0;
        }

        // Max number of points for plots
        try {
            maxNumPlotPoints = Integer.valueOf(APP_PREFS.getProperty(MAX_PLOT_PTS_KEY, "20000"));
        } catch (Exception ex) {
            maxNumPlotPoints = 20000;
        }

        try {
            // Level.parse accepts names such as "INFO" as well as integer values.
            logLevel = Level.parse(APP_PREFS.getProperty(LOG_LEVEL, Level.OFF.toString()));
        } catch (Exception ex) {
            logLevel = Level.OFF;
        }

        try {
            // Parsed as an int, so a stored value beyond int range falls back to 10000 even though
            // the field is long.
            historyReadTimeout = Integer.valueOf(APP_PREFS.getProperty(HIST_READ_TIMEOUT_KEY, "10000"));
        } catch (Exception ex) {
            historyReadTimeout = 10 * 1000;
        }

    }
}
