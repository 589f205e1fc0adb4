/*
 * Starts the desktop application and chooses between an interactive design session and a batch
 * "unattended" monitoring run. It also passes project open, close and change events to the data
 * model and the UI. runGUI sets the look and feel, handles a version request, checks the license,
 * prepares the preferences and logs folders and loads stored options. It then hands the arguments
 * to startProg, which builds the registrars and calls runApp to dispatch on the run mode. The
 * project event handlers read the registrars directly, so they must only be called after startProg
 * has built them; closeProg ends in System.exit on each of its two normal paths.
 */
package com.solralia.model;

import com.solralia.core.FaultDetector;
import com.solralia.core.ProjectChangeEvent;
import com.solralia.core.ProjectChangeListener;
import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.EnvironmentWindow;
import com.solralia.gui.ErrorDialog;
import com.solralia.gui.HTMLHelp;
import com.solralia.gui.utils.DefaultUncaughtExceptionHandler;
import com.solralia.gui.utils.EditorPanelRegistrar;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.ProcessPanelRegistrar;
import com.solralia.gui.utils.WindowRegistrar;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseState;
import com.solralia.project.bnet.BNet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.RecentFilePaths;
import com.solralia.utils.ApplicationConstants;
import com.solralia.utils.FileLockUtil;
import com.solralia.utils.LoggingManager;
import com.solralia.utils.MessageBuffer;
import com.solralia.utils.SystemDiagnostics;
import com.solralia.utils.ThreadRegistrar;
import com.solralia.utils.UIThreadRegistrar;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class RunPHM implements ProjectAccessingListener {
  public static final boolean DEBUG_ENABLED = false;
  public static final Logger DEBUG_LOGGER = Logger.getAnonymousLogger();
  /**
   * Feature flags are set once by the static initializer, according to which plugin classes can be
   * loaded, and are read through the static is...Enabled getters.
   */
  private static boolean DIAG_ENABLED = false;
  private static boolean PROG_ENABLED = false;
  private static boolean DYN_TRAIN_ENABLED = false;
  private static boolean ADAPTIVE_FAULT_DET_ENABLED = false;
  private static boolean MSET_ENABLED = false;
  public static final boolean MODEL_ROLLBACK_ENABLED = true;
  public static final String ICON_DIR_PATH = "/com/solralia/images/";
  public static final String HELP_FILE_PATH = "RunPHM.hs";
  /**
   * Stays empty until getPrefsFolder first fills it; the empty value is what triggers that lazy
   * computation.
   */
  private static String PREFS_FOLDER = "";
  public static final String MODEL_EXTENSION = ".svm";
  public static final String MODEL_EXTENSION_DESCRIPTION = "Project Files";
  /**
   * Puts "_bak" in front of the project extension, giving "_bak.svm".
   */
  public static final String MODEL_BACKUP_EXTENSION = "_bak" + MODEL_EXTENSION;
  public static final String IMPORT_DNE_EXTENSION = ".dne";
  // Image icons used by application
  public final ImageIcon LOGO_IMAGE = new ImageIcon(getClass().getResource("/com/solralia/images/phm.gif"));
  public final Icon CLOSE_TAB_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/closeTab.gif"));
  // Icons for Design Tree
  public final Icon COMPONENT_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/componentButton.gif"));
  public final Icon OBS_TAG_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/paramButton.gif"));
  public final Icon OFFLINE_READER_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/offlineReaderButton.gif"));
  public final Icon ONLINE_READER_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/onlineReaderButton.gif"));
  public final Icon CORRELATION_MODEL_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/corrModelButton.gif"));
  public final Icon DATA_REDUCER_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/dataReducer.gif"));
  public final Icon STATIC_DATA_FILTER_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/staticDataFilter.gif"));
  public final Icon DYNAMIC_DATA_FILTER_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/dynamicDataFilter.gif"));
  public final Icon PREDICTIVE_MODEL_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/predmodelButton.gif"));
  public final Icon FAULT_DETECTOR_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/faultDetectorButton.gif"));
  public final Icon DIAGNOSIS_NODE_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/DiagnosisNodeButton.gif"));
  public final Icon DIAGNOSIS_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/diagnoseButton.gif"));
  public final Icon UCOND_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/unmodeledConditionButton.gif"));
  public final Icon PROGNOSE_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/prognoseButton.gif"));
  public final Icon DEGRADATION_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/DegradationSignal.gif"));
  public final Icon ADD_ICON = new ImageIcon(getClass().getResource("/com/solralia/images/addButton.gif"));

  /**
   * Run modes are selected by the first command-line argument; arg holds the exact token that
   * getRunMode and runGUI compare against.
   */
  public enum RunMode {
    VERSION("ver"), WORKSTATION("wstat"), NETWORK("net"), UNATTENDED("unrun"), COMMAND("cmd");

    public final String arg;

    private RunMode(String argIn) {
      this.arg = argIn;
    }
  }

  public static boolean isDiagEnabled() {
    return DIAG_ENABLED;
  }

  public static boolean isProgEnabled() {
    return PROG_ENABLED;
  }

  public static boolean isDynCalibrationEnabled() {
    return DYN_TRAIN_ENABLED;
  }

  public static boolean isAdaptiveFaultDetectionEnabled() {
    return ADAPTIVE_FAULT_DET_ENABLED;
  }

  public static boolean isMSETEnabled() {
    return MSET_ENABLED;
  }

  public WindowRegistrar getWinReg() {
    return winReg;
  }

  public ThreadRegistrar getThreadReg() {
    return threadReg;
  }

  public UIThreadRegistrar getUIThreadReg() {
    return uiThreadReg;
  }

  public ProcessPanelRegistrar getProcessPanelReg() {
    return processPanelReg;
  }

  public EditorPanelRegistrar getEditorPanelReg() {
    return editorPanelReg;
  }

  /**
   * Stored by startProg. getRunMode reads this field on every call, so the mode is derived each
   * time rather than cached.
   */
  private String[] args;
  /**
   * Opened in startProg, then closed and set to null in closeProg; print writes to it only while
   * it is non-null.
   */
  private MessageBuffer sesLog;
  /**
   * The registrars are created one by one in startProg and closed in closeProg; the project event
   * handlers use them without null checks.
   */
  private WindowRegistrar winReg;
  private ThreadRegistrar threadReg;
  private UIThreadRegistrar uiThreadReg;
  private ProcessPanelRegistrar processPanelReg;
  private EditorPanelRegistrar editorPanelReg;
  /**
   * Assigned by runGUI only after the license checks pass, and set back to null by closeProg just
   * before the JVM exits.
   */
  public static RunPHM runphm;

  static {
    // check for some key classes
    try {
      // Class.forName loads and initializes the named plugin class. If the class is absent, the
      // ClassNotFoundException leaves the matching flag false. Errors thrown while initializing a
      // plugin class are not caught here and would abort loading of this class.
      Class.forName("plugin.diagmodel.DiagModelDriver");
      DIAG_ENABLED = true;
    } catch (ClassNotFoundException cnfe) {
      DIAG_ENABLED = false;
    }
    try {
      Class.forName("plugin.progmodel.ProgModelDriver");
      PROG_ENABLED = true;
    } catch (ClassNotFoundException cnfe) {
      PROG_ENABLED = false;
    }
    try {
      Class.forName("plugin.dynfilter.DynFilterDriver");
      DYN_TRAIN_ENABLED = true;
    } catch (ClassNotFoundException cnfe) {
      DYN_TRAIN_ENABLED = false;
    }
    try {
      Class.forName("plugin.faultdet.adaptive_mean.ADAPTIVE_MEAN_FAULTDET");
      ADAPTIVE_FAULT_DET_ENABLED = true;
    } catch (ClassNotFoundException cnfe) {
      ADAPTIVE_FAULT_DET_ENABLED = false;
    }
    try {
      Class.forName("plugin.predmodel.mset.MSET");
      MSET_ENABLED = true;
    } catch (ClassNotFoundException cnfe) {
      MSET_ENABLED = false;
    }
  }

  /**
   * Delegates entirely to runGUI.
   */
  public static void main(String[] args) {
    runGUI(args);
  }

  public static void runGUI(String[] argsIn) {
    // The level is set first so the INFO messages from the license and folder checks below are
    // recorded.
    DEBUG_LOGGER.setLevel(Level.INFO);
    try {
      // The look and feel is set before any dialog is shown, so the version, license and error
      // dialogs below all use the platform appearance. A failure only shows a warning, and startup
      // continues.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Throwable t) {
      JOptionPane.showMessageDialog(null, "Unable to set preferred look and feel", "Look and Feel Warning",
          JOptionPane.WARNING_MESSAGE);
    }
    // The version token is handled here, before any license or folder check, and ends the JVM with
    // status 0. startProg is therefore never reached with this argument.
    if (argsIn != null && argsIn.length > 0 && argsIn[0].equals(RunPHM.RunMode.VERSION.arg)) {
      JOptionPane.showMessageDialog(null, "Follow The Evidence - Version 3.7.0", "Version",
          JOptionPane.INFORMATION_MESSAGE);
      System.exit(0);
    }
    // Two license outcomes stop startup with status 1. An installed license that fails validation
    // reports its validation status. A license that is not installed shows the manager's guidance
    // text instead.
    LicenseState lic = LicenseManager.getLicenseManager().getLicense();
    if (lic.isInstalled() && !lic.isValid()) {
      DEBUG_LOGGER.log(Level.INFO, "{0} Please contact {1}", new Object[] { lic.getValidationStatus(),
          "Example Software Company" });
      JOptionPane.showMessageDialog(null,
          String.format("%s \nPlease contact %s", lic.getValidationStatus(), "Example Software Company"),
          "License Error", JOptionPane.INFORMATION_MESSAGE);
      System.exit(1);
    }
    if (!lic.isInstalled()) {
      DEBUG_LOGGER.log(Level.INFO, "{0} Please contact {1}", new Object[] { lic.getValidationStatus(),
          "Example Software Company" });
      JOptionPane.showMessageDialog(null, LicenseManager.getLicenseManager().getMissingLicenseGuidance(),
          "License Required", JOptionPane.INFORMATION_MESSAGE);
      System.exit(1);
    }
    runphm = new RunPHM();
    // From this point on, exceptions that escape any thread without being caught go to
    // DefaultUncaughtExceptionHandler.
    Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());
    // Called for its side effect of filling PREFS_FOLDER, which the next line reads directly.
    getPrefsFolder();
    File pf = new File(PREFS_FOLDER);
    // A missing folder is created together with any missing parents. Startup ends with status 1 if
    // creation fails, or if the existing folder is not writable for the current user.
    if (!pf.isDirectory() || !pf.exists()) {
      if (!pf.mkdirs()) {
        final String errMsg = String.format(
            "Preferences folder not found: %s. Please contact technical support at %s.", PREFS_FOLDER,
            "support@vendor.example");
        DEBUG_LOGGER.info(errMsg);
        ErrorDialog.showErrorDialog(null, "Unable to launch application", errMsg);
        System.exit(1);
      }
    }
    if (!pf.canWrite()) {
      final String errMsg = String.format(
          "Preferences folder does not have write permissions defined for current user: %s", PREFS_FOLDER);
      DEBUG_LOGGER.info(errMsg);
      ErrorDialog.showErrorDialog(null, "Unable to launch application", errMsg);
      System.exit(1);
    }
    // Failing to load the options is fatal. Failing to load the recent file paths below only shows
    // a dialog, and startup goes on.
    try {
      ApplicOptions.initFromStore();
    } catch (Exception ex) {
      final String errMsg = String.format("Unable to load application options. Application is exiting. %s",
          UserToolkit.getDetailedErrorMessage(ex));
      DEBUG_LOGGER.info(errMsg);
      ErrorDialog.showErrorDialog(null, "Unable to launch application", errMsg);
      System.exit(1);
    }
    try {
      RecentFilePaths.initFromStore();
    } catch (Exception ex) {
      final String errMsg = "Unable to load recent file paths.";
      DEBUG_LOGGER.info(errMsg);
      ErrorDialog.showErrorDialog(null, "Unable to launch application", errMsg);
    }
    // Logging is set up only after the options are loaded, because initLogging takes the file log
    // level from ApplicOptions.getLogLevel.
    initLogging();
    DEBUG_LOGGER.info(SystemDiagnostics.systemInfo());
    // Hands control to the singleton; startProg stores the arguments and selects the run mode from
    // them.
    runphm.startProg(argsIn);
  }

  /**
   * Computes the path once and caches it in PREFS_FOLDER. The path is the user.home property, or
   * "." if that property is unset or cannot be read, followed by two fixed folder levels. Later
   * calls return the cached string even if user.home changes.
   */
  public static String getPrefsFolder() {
    if (UserToolkit.isNullOrEmpty(PREFS_FOLDER)) {
      String prefsFolder = null;
      try {
        prefsFolder = System.getProperty("user.home", ".");
      } catch (Exception ex) {
        prefsFolder = ".";
      }
      prefsFolder = prefsFolder + File.separator + "FTE 3.7" + File.separator + "configs";
      PREFS_FOLDER = prefsFolder;
    }
    return PREFS_FOLDER;
  }

  /**
   * Builds the path like getPrefsFolder but without caching, so each call reads user.home again.
   * The result is a "logs" folder beside the "configs" folder under the same parent.
   */
  public static String getLogsFolder() {
    String logsFolder = null;
    try {
      logsFolder = System.getProperty("user.home", ".");
    } catch (Exception ex) {
      logsFolder = ".";
    }
    logsFolder = logsFolder + File.separator + "FTE 3.7" + File.separator + "logs";
    return logsFolder;
  }

  /**
   * Makes sure the logs folder exists and is writable, then switches on file logging. Each failure
   * shows an error dialog and ends startup with status 1.
   */
  private static void initLogging() {
    new File(getPrefsFolder(), "logging.props");
    File logd = new File(getLogsFolder());
    // A logs folder that does not exist is created with its parents. A folder that exists but
    // cannot be written gets one attempt to be made writable.
    if (!logd.isDirectory() && !logd.exists()) {
      if (!logd.mkdirs()) {
        final String errMsg = String.format("logs folder not found: %s", logd.getPath());
        DEBUG_LOGGER.info(errMsg);
        ErrorDialog.showErrorDialog(null, "Unable to launch application", errMsg);
        System.exit(1);
      }
    }
    if (!logd.canWrite()) {
      if (!logd.setWritable(true)) {
        final String errMsg = String.format(
            "logs folder does not have write permissions defined for current user: %s", logd.getPath());
        DEBUG_LOGGER.info(errMsg);
        ErrorDialog.showErrorDialog(null, "Unable to launch application", errMsg);
        System.exit(1);
      }
    }
    // Writes log files into the logs folder, at the level stored in the application options.
    LoggingManager.enableFileLogging(ApplicOptions.getLogLevel(), getLogsFolder());
  }

  /**
   * Maps the arguments to a mode on every call. No arguments, or "wstat", give WORKSTATION, and
   * "ver" gives VERSION. "net", "unrun" and "cmd" each need at least one more argument: {"unrun"}
   * gives null, while {"unrun", "jobs.txt"} gives UNATTENDED. Any other first token also gives
   * null, which startProg treats as unknown arguments.
   */
  public RunMode getRunMode() {
    if (args == null || args.length < 1 || args[0].equals(RunPHM.RunMode.WORKSTATION.arg)) {
      return RunPHM.RunMode.WORKSTATION;
    }
    if (args[0].equals(RunPHM.RunMode.VERSION.arg)) {
      return RunPHM.RunMode.VERSION;
    }
    if (args[0].equals(RunPHM.RunMode.NETWORK.arg)) {
      return args.length > 1 ? RunPHM.RunMode.NETWORK : null;
    }
    if (args[0].equals(RunPHM.RunMode.UNATTENDED.arg)) {
      return args.length > 1 ? RunPHM.RunMode.UNATTENDED : null;
    }
    if (args[0].equals(RunPHM.RunMode.COMMAND.arg)) {
      return args.length > 1 ? RunPHM.RunMode.COMMAND : null;
    }
    return null;
  }

  /**
   * args must be stored first because getRunMode reads the field. An unknown mode shows an error
   * and calls closeProg, which ends the JVM when it completes normally.
   */
  private void startProg(String[] argsIn) {
    args = argsIn;
    if (getRunMode() == null) {
      String unknownMsg = "Unknown arguments for RunPHM";
      ErrorDialog.showErrorDialog(null, "Unknown Arguments", unknownMsg);
      // The session log does not exist yet at this point, so this message reaches only standard
      // output.
      println(unknownMsg);
      try {
        closeProg();
      } catch (Throwable t2) {
        ErrorDialog.showErrorDialog(null, "Critical Program Error", t2);
      }
    }
    // The path is built by plain string concatenation, so the default log directory string must
    // already end with a separator for session.log to land inside it.
    sesLog = new MessageBuffer(
        UserToolkit.getCanonicalFile(ApplicOptions.getDefaultLogDir() + "session.log"));
    sesLog.open();
    if (getRunMode() == RunPHM.RunMode.NETWORK) {
    }
    // Help is initialized only for interactive sessions. A failure is written to the session log,
    // and startup continues.
    if (getRunMode() == RunPHM.RunMode.WORKSTATION) {
      try {
        HTMLHelp.initialize();
      } catch (Throwable t) {
        if (sesLog != null) {
          sesLog.addMessage(t.getMessage());
          sesLog.addMessage(UserToolkit.getDetailedErrorMessage(t));
        }
      }
    }
    // Each registrar is created in turn. If one fails, the error is shown and printed, and
    // closeProg is called; closeProg shuts down whichever registrars already exist and ends the
    // JVM.
    try {
      winReg = new WindowRegistrar();
    } catch (Throwable t) {
      ErrorDialog.showErrorDialog(null, "Window Registrar Error", t);
      println("Window registrar error: " + UserToolkit.getDetailedErrorMessage(t));
      try {
        closeProg();
      } catch (Throwable t2) {
        ErrorDialog.showErrorDialog(null, "Critical Program Error", t2);
      }
    }
    try {
      threadReg = new ThreadRegistrar();
    } catch (Throwable t) {
      ErrorDialog.showErrorDialog(null, "Thread Registrar Error", t);
      println("Thread registrar error: " + UserToolkit.getDetailedErrorMessage(t));
      try {
        closeProg();
      } catch (Throwable t2) {
        ErrorDialog.showErrorDialog(null, "Critical Program Error", t2);
      }
    }
    try {
      uiThreadReg = new UIThreadRegistrar();
    } catch (Throwable t) {
      ErrorDialog.showErrorDialog(null, "UI Thread Registrar Error", t);
      println("UI Thread registrar error: " + UserToolkit.getDetailedErrorMessage(t));
      try {
        closeProg();
      } catch (Throwable t2) {
        ErrorDialog.showErrorDialog(null, "UI Critical Program Error", t2);
      }
    }
    try {
      processPanelReg = new ProcessPanelRegistrar();
    } catch (Throwable t) {
      ErrorDialog.showErrorDialog(null, "Process Panel Registrar Error", t);
      println("Process Panel registrar error: " + UserToolkit.getDetailedErrorMessage(t));
      try {
        closeProg();
      } catch (Throwable t2) {
        ErrorDialog.showErrorDialog(null, "Critical Program Error", t2);
      }
    }
    try {
      editorPanelReg = new EditorPanelRegistrar();
    } catch (Throwable t) {
      ErrorDialog.showErrorDialog(null, "Editor Panel Registrar Error", t);
      println("Editor Panel registrar error: " + UserToolkit.getDetailedErrorMessage(t));
      try {
        closeProg();
      } catch (Throwable t2) {
        ErrorDialog.showErrorDialog(null, "Critical Program Error", t2);
      }
    }
    // Once the registrars are built, runApp dispatches on the run mode.
    runApp();
  }

  /**
   * Public shutdown entry point: it calls closeProg and turns any failure into an error dialog
   * instead of an exception.
   */
  public void stopProg() {
    try {
      closeProg();
    } catch (Throwable t2) {
      ErrorDialog.showErrorDialog(null, "Critical Program Error", t2);
    }
  }

  /**
   * Shuts down in a fixed order: background threads, UI threads, every registered window, the
   * session log, and finally the stored options and recent paths. Each registrar is null-checked,
   * so this also works when startProg failed partway. Failing to save the options ends with status
   * 1. Failing to save the recent paths is only logged, and the normal exit with status 0 follows.
   */
  public void closeProg() throws Exception {
    if (threadReg != null) {
      threadReg.stopping(Thread.class);
    }
    if (uiThreadReg != null) {
      uiThreadReg.cancelAllUIThreads();
    }
    if (winReg != null) {
      winReg.hide(Window.class, true);
    }
    if (sesLog != null) {
      sesLog.close();
      sesLog = null;
    }
    try {
      ApplicOptions.updateStore();
    } catch (Exception ex) {
      DEBUG_LOGGER.log(Level.INFO, "Unable to save application options. {0}", UserToolkit.getDetailedErrorMessage(ex));
      System.exit(1);
    }
    try {
      RecentFilePaths.updateStore();
    } catch (Exception ex) {
      DEBUG_LOGGER.log(Level.INFO, "Unable to save recent file paths. {0}", UserToolkit.getDetailedErrorMessage(ex));
    }
    runphm = null;
    System.gc();
    System.exit(0);
  }

  /**
   * Echoes to standard output in every mode except COMMAND. It always appends to the session log
   * while one is open. println adds a newline and then calls this method.
   */
  public void print(String strg) {
    if (getRunMode() != RunPHM.RunMode.COMMAND) {
      System.out.print(strg);
    }
    if (sesLog != null) {
      sesLog.addMessage(strg);
    }
  }

  public void println(String strg) {
    print(strg + '\n');
  }

  /**
   * Treats a file as password protected unless its first token is "<?xml". Any failure to open or
   * read the file, including a missing file, yields false rather than an exception. The reader is
   * closed in every case, and a failure while closing it is ignored.
   */
  public boolean isPasswordProtected(File file) {
    BufferedReader bfr = null;
    try {
      bfr = new BufferedReader(new FileReader(file));
      StreamTokenizer stoken = new StreamTokenizer(bfr);
      UserToolkit.setUserStreamTokenizer(stoken);
      String token = UserToolkit.getNextUserToken(stoken);
      return ((token.equals("<?xml")) ? false : true);
    } catch (Throwable e) {
      return false;
    } finally {
      if (bfr != null) {
        try {
          bfr.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Derives the key from ApplicationConstants.PROJECT_PASSWORD_KEY in thirteen rounds. Each round
   * maps the character c at index i to 32 + ((3 + i) * c + 7 + i) mod 95, which keeps every result
   * within 32 to 126. For example, c = 65 at i = 0 gives 32 + (202 mod 95) = 44. The derivation
   * has no other input, so encrypt and decrypt obtain the same key.
   */
  private char[] getMasterKey() {
    char[] key = ApplicationConstants.PROJECT_PASSWORD_KEY.toCharArray();
    int numChanges = 13;
    int mult = 3;
    int shift = 7;
    int lo = 32;
    int hi = 126;
    int rng = hi - lo + 1;
    for (int j = 0; j < numChanges; j++) {
      for (int i = 0; i < key.length; i++) {
        key[i] = (char) (lo + ((mult + i) * key[i] + (shift + i)) % rng);
      }
    }
    return key;
  }

  /**
   * Each call derives a fresh key array and passes it to ProjectEncryptor, together with the
   * unchanged source and destination files.
   */
  public void encrypt(File src, File dst) throws Exception {
    ProjectEncryptor.encrypt(getMasterKey(), src, dst);
  }

  public void decrypt(File src, File dst) throws Exception {
    ProjectEncryptor.decrypt(getMasterKey(), src, dst);
  }

  /**
   * Notifies the opened project's own managers first. It walks each correlation model and, within
   * it, each phase's filters, predicted and residual signals, predictive model manager and fault
   * detectors. Only then come that model's phase and predicted-tag managers, followed by the BNet
   * node managers, the UCond and the ProgModelManager parts. The UI follows: only visible windows
   * that implement ProjectAccessingListener, but every matching process panel and editor panel. A
   * null project skips the model part and still notifies the UI. An exception from any listener
   * stops the remaining notifications and propagates.
   */
  @Override
  public void projectOpened(Project modelIn) throws Exception {
    Project model = modelIn;
    if (model != null) {
      model.getOfflineDataSetManager().projectOpened(model);
      model.getOnlineDataSetManager().projectOpened(model);

      model.getObsTagManager().projectOpened(model);

      for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
        corrModel.getObsSignalManager().projectOpened(model);
        for (Phase phase : corrModel.getPhaseManager().getElements()) {
          phase.getStaticDataFilterManager().projectOpened(model);
          phase.getDynamicDataFilterManager().projectOpened(model);
          PredictiveModelManager predModelMngr = phase.getPredModelManager();
          predModelMngr.getPredSignalManager().projectOpened(model);
          predModelMngr.getResSignalManager().projectOpened(model);
          predModelMngr.projectOpened(model);
          phase.getFaultDetManager().projectOpened(model);
        }
        corrModel.getPhaseManager().projectOpened(model);
        corrModel.getPredTagManager().projectOpened(model);
      }

      DecisionExpertManager dExpertMngr = model.getDecisionExpertManager();
      BNet bNet = dExpertMngr.getBNet();
      bNet.getFaultNodeManager().projectOpened(model);
      bNet.getDecisionNodeManager().projectOpened(model);
      UCond uCond = dExpertMngr.getUCond();
      uCond.projectOpened(model);

      model.getProgModelManager().getRULSigManager().projectOpened(model);
      model.getProgModelManager().getFaultDetManager().projectOpened(model);
      model.getProgModelManager().projectOpened(model);
    }

    ArrayList<Window> wins = winReg.getElements(Window.class);
    for (Window win : wins) {
      if (!win.isVisible()) {
        continue;
      }
      if (!(win instanceof ProjectAccessingListener)) {
        continue;
      }
      ProjectAccessingListener aListener = (ProjectAccessingListener) win;
      aListener.projectOpened(modelIn);
    }

    ArrayList<JPanel> panels = processPanelReg.getElements();
    for (JPanel panel : panels) {
      if (panel instanceof ProjectAccessingListener) {
        ProjectAccessingListener aListener = (ProjectAccessingListener) panel;
        aListener.projectOpened(modelIn);
      }
    }
    ArrayList<EditorPanel<?>> ePanels = editorPanelReg.getElements();
    for (EditorPanel<?> panel : ePanels) {
      if (panel instanceof ProjectAccessingListener) {
        ProjectAccessingListener aListener = (ProjectAccessingListener) panel;
        aListener.projectOpened(modelIn);
      }
    }
    if (DEBUG_LOGGER.isLoggable(Level.FINE)) {
      DEBUG_LOGGER.fine(SystemDiagnostics.projectInfo(modelIn));
    }
  }

  /**
   * Mirrors projectOpened in the same order. Before any manager is notified, it stops the dynamic
   * training schedule held in the project settings.
   */
  @Override
  public void projectClosed(Project modelIn) throws Exception {
    Project model = modelIn;
    if (model != null) {
      model.getProjectSettings().getDynamicTrainingSchedule().stopScheduler();
      model.getOfflineDataSetManager().projectClosed(model);
      model.getOnlineDataSetManager().projectClosed(model);

      model.getObsTagManager().projectClosed(model);

      for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
        corrModel.getObsSignalManager().projectClosed(model);
        for (Phase phase : corrModel.getPhaseManager().getElements()) {
          phase.getStaticDataFilterManager().projectClosed(model);
          phase.getDynamicDataFilterManager().projectClosed(model);
          PredictiveModelManager predModelMngr = phase.getPredModelManager();
          predModelMngr.getPredSignalManager().projectClosed(model);
          predModelMngr.getResSignalManager().projectClosed(model);
          predModelMngr.projectClosed(model);
          phase.getFaultDetManager().projectClosed(model);
        }
        corrModel.getPhaseManager().projectClosed(model);
        corrModel.getPredTagManager().projectClosed(model);
      }

      DecisionExpertManager dExpertMngr = model.getDecisionExpertManager();
      BNet bNet = dExpertMngr.getBNet();
      bNet.getFaultNodeManager().projectClosed(model);
      bNet.getDecisionNodeManager().projectClosed(model);
      UCond uCond = dExpertMngr.getUCond();
      uCond.projectClosed(model);

      model.getProgModelManager().getRULSigManager().projectClosed(model);
      model.getProgModelManager().getFaultDetManager().projectClosed(model);
      model.getProgModelManager().projectClosed(model);
    }

    ArrayList<Window> wins = winReg.getElements(Window.class);
    for (Window win : wins) {
      if (!win.isVisible()) {
        continue;
      }
      if (!(win instanceof ProjectAccessingListener)) {
        continue;
      }
      ProjectAccessingListener aListener = (ProjectAccessingListener) win;
      aListener.projectClosed(modelIn);
    }

    ArrayList<JPanel> panels = processPanelReg.getElements();
    for (JPanel panel : panels) {
      if (panel instanceof ProjectAccessingListener) {
        ProjectAccessingListener aListener = (ProjectAccessingListener) panel;
        aListener.projectClosed(modelIn);
      }
    }
    ArrayList<EditorPanel<?>> ePanels = editorPanelReg.getElements();
    for (EditorPanel<?> panel : ePanels) {
      if (panel instanceof ProjectAccessingListener) {
        ProjectAccessingListener aListener = (ProjectAccessingListener) panel;
        aListener.projectClosed(modelIn);
      }
    }
  }

  /**
   * Finds the project that owns source through UserToolkit.getParent. It then passes source, not
   * the project, to the same managers as projectOpened, plus getDegSignalManager. If no owning
   * project is found, only the windows and panels are told about the change.
   */
  @Override
  public void projectChanged(Object source) throws Exception {
    Project model = UserToolkit.getParent(Project.class, source);
    if (model != null) {
      model.getOfflineDataSetManager().projectChanged(source);
      model.getOnlineDataSetManager().projectChanged(source);
      model.getObsTagManager().projectChanged(source);

      for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
        corrModel.getObsSignalManager().projectChanged(source);
        for (Phase phase : corrModel.getPhaseManager().getElements()) {
          phase.getStaticDataFilterManager().projectChanged(source);
          phase.getDynamicDataFilterManager().projectChanged(source);
          PredictiveModelManager predModelMngr = phase.getPredModelManager();
          predModelMngr.getPredSignalManager().projectChanged(source);
          predModelMngr.getResSignalManager().projectChanged(source);
          predModelMngr.projectChanged(source);
          phase.getFaultDetManager().projectChanged(source);
        }
        corrModel.getPhaseManager().projectChanged(source);
        corrModel.getPredTagManager().projectChanged(source);
      }

      DecisionExpertManager dExpertMngr = model.getDecisionExpertManager();
      BNet bNet = dExpertMngr.getBNet();
      bNet.getFaultNodeManager().projectChanged(source);
      bNet.getDecisionNodeManager().projectChanged(source);
      UCond uCond = dExpertMngr.getUCond();
      uCond.projectChanged(source);
      model.getDegSignalManager().projectChanged(source);

      model.getProgModelManager().getRULSigManager().projectChanged(source);
      model.getProgModelManager().getFaultDetManager().projectChanged(source);
      model.getProgModelManager().projectChanged(source);
    }

    ArrayList<Window> wins = winReg.getElements(Window.class);
    for (Window win : wins) {
      if (!win.isVisible()) {
        continue;
      }
      if (!(win instanceof ProjectAccessingListener)) {
        continue;
      }
      ProjectAccessingListener aListener = (ProjectAccessingListener) win;
      aListener.projectChanged(source);
    }

    ArrayList<JPanel> panels = processPanelReg.getElements();
    for (JPanel panel : panels) {
      if (panel instanceof ProjectAccessingListener) {
        ProjectAccessingListener aListener = (ProjectAccessingListener) panel;
        aListener.projectChanged(source);
      }
    }
    ArrayList<EditorPanel<?>> ePanels = editorPanelReg.getElements();
    for (EditorPanel<?> panel : ePanels) {
      if (panel instanceof ProjectAccessingListener) {
        ProjectAccessingListener aListener = (ProjectAccessingListener) panel;
        aListener.projectChanged(source);
      }
    }
    // fire event for registered listeners
    if (model != null) {
      // Last, a ProjectChangeEvent goes to every listener in the project's change registrar. A
      // listener that is itself the event's source is skipped, so the object that reported the
      // change is not called back with its own event.
      ProjectChangeEvent e = new ProjectChangeEvent(source);
      for (ProjectChangeListener ml : model.getProjectChangeRegistrar().getElements()) {
        if (ml == e.getSource()) {
          continue;
        }
        ml.projectChanged(e);
      }
    }
  }

  /**
   * Marked unused because runApp reaches this private method only by reflection, through
   * EDTExecThread. It hides any EnvironmentWindow, shows a new DesignWindow and opens the project
   * named on the command line in it.
   */
  @SuppressWarnings("unused")
  private void initAppUI() {
    try {
      winReg.hide(EnvironmentWindow.class, true);
      File modelFile = null;
      // The project path is the first argument unless that argument is "wstat"; in that case the
      // second argument is used. For example, {"wstat", "plant.svm"} opens plant.svm. A path that
      // does not exist becomes null, and openModel is still called with that null.
      if (args != null && args.length > 0) {
        if (!args[0].equals(RunPHM.RunMode.WORKSTATION.arg)) {
          modelFile = UserToolkit.getCanonicalFile(args[0]);
        } else if (args.length > 1) {
          modelFile = UserToolkit.getCanonicalFile(args[1]);
        }
      }
      if (modelFile != null) {
        if (!modelFile.exists()) {
          modelFile = null;
        }
      }
      Throwable lastThrowable;
      DesignWindow designWindow = new DesignWindow();
      winReg.show(designWindow);
      // A successful open returns here. A failure falls through to the error dialog, two SEVERE
      // log entries (message, then stack trace) and exit status 1. The outer catch does the same
      // for failures while building or showing the window.
      try {
        designWindow.openModel(modelFile);
        return;
      } catch (Throwable throwable) {
        lastThrowable = throwable;
      }
      ErrorDialog.showErrorDialog(null, "Critical Program Error", lastThrowable);
      DEBUG_LOGGER.log(Level.SEVERE, "Critical program error: {0}", UserToolkit.getDetailedErrorMessage(lastThrowable));
      DEBUG_LOGGER.log(Level.SEVERE, "Critical program error: {0}",
          UserToolkit.getDetailedErrorMessage(lastThrowable, UserToolkit.ERROR_DETAILS.STACK_TRACE));
      System.exit(1);
    } catch (Throwable t2) {
      ErrorDialog.showErrorDialog(null, "Critical Program Error", t2);
      DEBUG_LOGGER.log(Level.SEVERE, "Critical program error: {0}", UserToolkit.getDetailedErrorMessage(t2));
      DEBUG_LOGGER.log(Level.SEVERE, "Critical program error: {0}",
          UserToolkit.getDetailedErrorMessage(t2, UserToolkit.ERROR_DETAILS.STACK_TRACE));
      System.exit(1);
    }
  }

  /**
   * Batch mode: reads the run file named by args[1] and tests each listed project against its
   * named offline data set. It writes a text log and an HTML summary that links each project's
   * report. Both output names take a suffix from the run file name without its last extension. For
   * example, "jobs/nightly.txt" gives "UnattendedLog_nightly.log" and
   * "UnattendedSummary_nightly.html", while a name without a dot gets no suffix.
   */
  private void runUnattended() {
    if (args != null && args.length > 0) {
      ArrayList<RunInfo> runInfo = processUnattendedRunArgs(args);
      String urfName = getUnattendedResourceFileName(args);
      String fsuffix = "";
      urfName = new File(urfName).getName();
      if (urfName.lastIndexOf(".") != -1) {
        fsuffix = "_" + urfName.substring(0, urfName.lastIndexOf("."));
      }
      String logFile = ApplicOptions.getDefaultLogDir() + "UnattendedLog" + fsuffix
          + ".log";
      // A separate anonymous logger writes the run log. Its formatter emits only the formatted
      // message text, with no level or time, which is why the messages below end with their own
      // newlines.
      Logger log = Logger.getAnonymousLogger();
      log.setLevel(Level.ALL);
      StringBuilder sb = new StringBuilder();
      sb.append("<Table class=NormalTable>").append("<tr>");
      // mkdir creates only the last folder level, so the parent of the report directory must
      // already exist. The links in the summary are relative to this directory.
      File summaryDir = new File(ApplicOptions.getDefaultReportDir());
      if (!summaryDir.exists()) {
        summaryDir.mkdir();
      }
      DEBUG_LOGGER.setLevel(Level.ALL);
      try {
        DEBUG_LOGGER.fine("Setting up unattended log file...");
        // Failing to create the log file ends the run with status 1 before any project is
        // processed.
        FileHandler h = new FileHandler(logFile);
        h.setFormatter(new SimpleFormatter() {
          @Override
          public String format(LogRecord r) {
            return formatMessage(r);
          }
        });
        log.setUseParentHandlers(false);
        h.setLevel(Level.ALL);
        log.addHandler(h);
        String link = UserToolkit.getRelativePath(new File(logFile).getCanonicalPath(), summaryDir.getCanonicalPath(),
            "");
        sb.append(HTMLHelper.getDarkCell(HTMLHelper.getHyperLink(link, HTMLHelper.getH1("Unattended Run Results"))))
            .append("</tr>");
        DEBUG_LOGGER.fine("Set up unattended log file");
      } catch (Exception e) {
        sb.append(HTMLHelper.getDarkCell(HTMLHelper.getH1("Unattended Run Results"))).append("</tr>");
        DEBUG_LOGGER.log(Level.WARNING, "Unable to set up log file {0}", UserToolkit.getDetailedErrorMessage(e));
        System.exit(1);
      }
      DEBUG_LOGGER.fine("Processing projects...");
      try {
        // A project whose path cannot be resolved, or does not exist, is logged and skipped
        // without affecting the other entries.
        for (RunInfo r : runInfo) {
          File unModelFile = null;
          DEBUG_LOGGER.log(Level.FINE, "Processing {0}", r.modelFileName);
          try {
            unModelFile = UserToolkit.getCanonicalFile(r.modelFileName);
            if (!unModelFile.exists()) {
              throw new Exception("Project file does not exist");
            }
          } catch (Exception e) {
            log.log(Level.SEVERE, "Unable to open project file {0}\n{1}\n",
                new Object[] { r.modelFileName, UserToolkit.getDetailedErrorMessage(e) });
            DEBUG_LOGGER.log(Level.FINE, "Unable to open project file {0}\n{1}\n",
                new Object[] { r.modelFileName, UserToolkit.getDetailedErrorMessage(e) });
          }
          if (unModelFile == null || !unModelFile.exists()) {
            continue;
          }
          String dSetName = r.dataSetName;
          char[] pwd = null;
          if (r.password != null) {
            pwd = r.password.toCharArray();
          }
          // A locked project is skipped before the try below, so the finally block that releases
          // locks never runs for it.
          if (FileLockUtil.isLocked(unModelFile.getAbsolutePath())) {
            DEBUG_LOGGER.severe(
                String.format("Project locked by another process. Skipping project %s", unModelFile.getAbsolutePath()));
            continue;
          }
          Project m = null;
          try {
            m = DesignWindow.openModel(unModelFile, pwd);
            // Only calibrated projects whose named offline data set exists are monitored. Either
            // failure, or a null summary from monitor, goes to the catch below: it is logged and
            // the loop moves on to the next entry.
            if (!m.isCalibrated()) {
              throw new Exception("Project not calibrated.");
            }
            if (m.getOfflineDataSetManager().getElement(dSetName) == null) {
              throw new Exception(String.format("Invalid data set name %s.", dSetName));
            }
            ArrayList<OfflineDataSet> dSets = new ArrayList<OfflineDataSet>();
            dSets.add(m.getOfflineDataSetManager().getElement(dSetName));
            UnattendedOfflineMonitoring exec = new UnattendedOfflineMonitoring();
            HTMLReporter.ModelRunSummary ms;
            if ((ms = exec.monitor(null, m, dSetName)) == null) {
              throw new Exception("Error testing project");
            }
            log.log(Level.INFO, "Successfully tested project {0}\n", m.getName());
            if (ms.reportFileName != null) {
              sb.append("<tr>").append("<td>");
              String link = UserToolkit.getRelativePath(new File(ms.reportFileName).getCanonicalPath(),
                  summaryDir.getCanonicalPath(), "");
              // Only a report file yields a summary row. WARNING and ALARM get their own heading
              // styles, while a null level or any other level uses the plain heading.
              if (ms.faultLevel == null) {
                // The link text is the project name followed by the data set list in its bracketed
                // ArrayList toString form.
                sb.append(HTMLHelper.getH3("Data Set : " + HTMLHelper.getHyperLink(link, m.getName() + dSets)));
              } else if (ms.faultLevel == FaultDetector.Level.WARNING) {
                sb.append(HTMLHelper.getWarnH3("Data Set : " + HTMLHelper.getHyperLink(link, m.getName() + dSets)));
              } else if (ms.faultLevel == FaultDetector.Level.ALARM) {
                sb.append(HTMLHelper.getAlarmH3("Data Set : " + HTMLHelper.getHyperLink(link, m.getName() + dSets)));
              } else {
                sb.append(HTMLHelper.getH3("Data Set : " + HTMLHelper.getHyperLink(link, m.getName() + dSets)));
              }
              sb.append("</td>").append("</tr>");
            }
          } catch (Exception e) {
            log.severe(String.format("Unable to test model  %s.", r.modelFileName));
            log.severe(UserToolkit.getDetailedErrorMessage(e));
            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
          } finally {
            // the opened project is cleaned up whether or not its run succeeded
            if (m != null) {
              try {
                // Cleanup failures are logged only as warnings and do not stop the remaining
                // projects.
                m.closeProjectHistory();
                // delete unnecessary data storages
                m.deleteUnnecessaryDataStorages();
                m.getDataStore().close();
                DesignWindow.deleteTmpFiles();
              } catch (Exception e) {
                log.log(Level.WARNING, "Unable to clean up temporary files  {0}\n{1}",
                    new Object[] { r.modelFileName, UserToolkit.getDetailedErrorMessage(e) });
              }
            }
            // The lock on the project path is released whether the open, the test or the cleanup
            // succeeded.
            FileLockUtil.releaseLock(unModelFile.getAbsolutePath());
          }
        }
      } finally {
        // Closing the FileHandler flushes the run log even when a Throwable that the inner catch
        // does not handle escapes the loop.
        for (Handler h : log.getHandlers()) {
          if (h instanceof FileHandler) {
            h.close();
          }
        }
      }
      // The summary is written even when no project succeeded, leaving a table that holds only the
      // heading row. A write failure is only logged.
      sb.append("</Table>");
      PrintWriter pwr;
      try {
        String summaryFileName = summaryDir.getCanonicalPath() + File.separator + "UnattendedSummary" + fsuffix
            + ".html";
        pwr = new PrintWriter(new FileOutputStream(summaryFileName));
        pwr.print(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
        pwr.print(sb.toString());
        pwr.print("</html>");
        pwr.close();
      } catch (IOException e) {
        DEBUG_LOGGER.log(Level.WARNING, "Unable to write unattended run summary {0}",
            UserToolkit.getDetailedErrorMessage(e));
      }
    }
  }

  /**
   * WORKSTATION passes the reflected initAppUI method to EDTExecThread.invokeOnEDT. UNATTENDED
   * refuses a trialware license with status 1 and otherwise runs the batch on the current thread.
   * Every other mode reaches the default and throws; the catch then queues an error dialog on the
   * Swing event thread and logs the failure.
   */
  private void runApp() {
    try {
      LicenseState lic = LicenseManager.getLicenseManager().getLicense();
      switch (getRunMode()) {
        case WORKSTATION:
          Method im = RunPHM.class.getDeclaredMethod("initAppUI");
          im.setAccessible(true);
          EDTExecThread.invokeOnEDT(this, im, new Object[0]);
          break;
        case UNATTENDED:
          if (lic.isTrialware()) {
            DEBUG_LOGGER.info("Unattended run not supported in trialware");
            System.exit(1);
          }
          runUnattended();
          break;
        default:
          throw new Exception("Unknown arguments for RunPHM");
      }
    } catch (final Throwable lastThrowable) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          ErrorDialog.showErrorDialog(null, "Critical Program Error", lastThrowable);
        }
      });
      DEBUG_LOGGER.log(Level.SEVERE, "Critical program error: {0}", UserToolkit.getDetailedErrorMessage(lastThrowable));
    }
  }

  /**
   * Returns the run file path, or an empty string when only the mode argument was given.
   */
  private String getUnattendedResourceFileName(String[] args) {
    if (args.length > 1) {
      return args[1];
    }
    return "";
  }

  private ArrayList<RunInfo> processUnattendedRunArgs(String[] args) {
    ArrayList<RunInfo> r = new ArrayList<RunInfo>();
    if (args.length > 1) {
      String fName = args[1];
      FileReader src = null;
      BufferedReader buff = null;
      try {
        src = new FileReader(fName);
        buff = new BufferedReader(src);
        StreamTokenizer stoken = new StreamTokenizer(buff);
        // After the reset, digits, slashes, dots and brackets are word characters, so "[MONITOR]"
        // and file paths each stay one token. Control characters, spaces, commas and codes 127 to
        // 255 separate tokens, and single or double quotes allow names that contain spaces.
        stoken.resetSyntax();
        stoken.whitespaceChars(0, ' ');
        stoken.wordChars('!', '!');
        stoken.quoteChar('\"');
        stoken.wordChars('#', '&');
        stoken.quoteChar('\'');
        stoken.wordChars('(', '+');
        stoken.whitespaceChars(',', ',');
        stoken.wordChars('-', '~');
        stoken.whitespaceChars(127, 255);
        stoken.slashSlashComments(true);
        // End-of-line tokens are produced, but getNextUserToken skips them, so one entry may span
        // several lines.
        stoken.eolIsSignificant(true);
        String kword = getNextUserToken(stoken);
        // An empty token means end of file and ends the outer loop.
        while (kword != null && !kword.equals("")) {
          if (kword.equals(RunInfo.KEYWORDS.MONITOR.toString())) {
            RunInfo runInfo = new RunInfo();
            kword = null;
            while (true) {
              String projFileName;
              if (kword == null) {
                kword = getNextUserToken(stoken);
              }
              // Inside a block, an empty token or the next "[MONITOR]" closes the block so it can
              // be added.
              if (kword.equals("") || kword.equals(RunInfo.KEYWORDS.MONITOR.toString())) {
                break;
              } else {
                projFileName = kword;
              }
              if (projFileName.equals("")) {
                throw new Exception("Invalid project");
              }
              runInfo.modelFileName = projFileName;
              String dataSetName = getNextUserToken(stoken);
              if (dataSetName.equals("")) {
                throw new Exception("Invalid data set");
              }
              runInfo.dataSetName = dataSetName;
              kword = null;
              // The token after the data set name becomes the password unless it is the next
              // "[MONITOR]". That keyword is kept in kword, so the loop top closes this block and
              // the outer loop starts a new one. At end of file the password becomes "" rather
              // than staying null.
              String pwd = getNextUserToken(stoken);
              if (!pwd.equals(RunInfo.KEYWORDS.MONITOR.toString())) {
                runInfo.password = pwd;
                continue;
              }
              kword = pwd;
            }
            r.add(runInfo);
          }
          // skip tokens up to the next keyword
          if ((kword != null) && !kword.equals("") && !kword.equals(RunInfo.KEYWORDS.MONITOR.toString())) {
            // Reached for tokens before the first "[MONITOR]"; they are discarded up to the next
            // keyword or the end of the file.
            do {
              kword = getNextUserToken(stoken);
            } while (!kword.equals("") && !kword.equals(RunInfo.KEYWORDS.MONITOR.toString()));
          }
        }
      } catch (Throwable e) {
        DEBUG_LOGGER.log(Level.WARNING, "Unable to read unattended run file {0}: {1}",
            new Object[] { fName, UserToolkit.getDetailedErrorMessage(e) });
      } finally {
        // Closing the BufferedReader also closes the FileReader inside it, so src is closed
        // directly only when the wrapping never happened.
        try {
          if (buff != null) {
            buff.close();
          } else if (src != null) {
            src.close();
          }
        } catch (IOException e) {
        }
      }
    }
    return r;
  }

  /**
   * Returns the next word, or the contents of a quoted string without its quotes. Other token
   * types, including end-of-line tokens, are skipped. At end of file it returns "", and the parser
   * checks for "" rather than null to detect the end.
   */
  private String getNextUserToken(StreamTokenizer stoken) throws Exception {
    String nextUserToken = "";
    while (stoken.nextToken() != StreamTokenizer.TT_EOF) {
      if (((stoken.ttype == StreamTokenizer.TT_WORD) || (stoken.ttype == '"') || (stoken.ttype == '\''))
          && (stoken.ttype != StreamTokenizer.TT_EOL)) {
        nextUserToken = stoken.sval;
        break;
      }
    }
    return nextUserToken;
  }

  /**
   * One parsed entry of the run file; password stays null unless a token followed the data set
   * name.
   */
  static class RunInfo {
    public String modelFileName;
    public String dataSetName;
    public String password;

    /**
     * toString returns the bracketed text exactly as written in the run file, so the parser
     * compares tokens with toString() and never with the constant's name.
     */
    public enum KEYWORDS {
      MONITOR("[MONITOR]");

      String name;

      private KEYWORDS(String s1) {
        this.name = s1;
      }

      @Override
      public String toString() {
        return this.name;
      }
    }
  }
}
