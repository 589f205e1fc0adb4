package com.solralia.gui;
import com.solralia.core.Alias;
import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.BoundParamStaticDataFilter;
import com.solralia.core.DataFilter;
import com.solralia.core.DataReducer;
import com.solralia.core.DefaultTable;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.FileField;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.GUIToolkit.RegexFormatter;
import com.solralia.core.HybridParamPredictiveModel;
import com.solralia.core.Namable;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.Parentable;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.TextFieldFocusListener;
import com.solralia.core.Treeable;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.core.Wizard;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.ProjectHistory;
import com.solralia.daccess.FilesDataSetsCreator;
import com.solralia.daccess.ImportDneFile;
import com.solralia.daccess.ObservedTagImporter;
import com.solralia.datastore.ProjectHistoryReader;
import com.solralia.gui.utils.CreatingNameDialog;
import com.solralia.gui.utils.ListSelectorDialog;
import com.solralia.gui.utils.UIConstants;
import com.solralia.gui.utils.UserFileChooser;
import com.solralia.gui.utils.UserOptionPane;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseState;
import com.solralia.model.AppException;
import com.solralia.model.DataFilterManager;
import com.solralia.model.DataSetManager;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.HTMLReporter;
import com.solralia.model.Histogram;
import com.solralia.model.HistogramInfo;
import com.solralia.model.Plot;
import com.solralia.model.PlotUtil;
import com.solralia.model.PrognosticModelTrainExec;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.ProjectRollBackEvent;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.RULSignalManager;
import com.solralia.model.RunPHM;
import com.solralia.model.SignalManager;
import com.solralia.model.StaticCalibrationExecThread;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.model.UCond;
import com.solralia.plot.PlotSpec;
import com.solralia.plot.histogram.HistogramSpec;
import com.solralia.project.ProjectLibrary;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.BNode;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.bnet.FaultNodeManager;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.ExcludedDataPoints;
import com.solralia.project.daccess.ExcludedDataWindow;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.gui.ComponentDisplay;
import com.solralia.project.gui.LabelDisplay;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.MLabel;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.LabelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.project.utils.AliasManager;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.Manager;
import com.solralia.project.utils.PlotInfo;
import com.solralia.project.utils.RecentFilePaths;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.Decidable;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.ExtensionFileFilter;
import com.solralia.utils.FileLockUtil;
import com.solralia.utils.ToStringComparator;
import com.solralia.wizard.correlationtool.controller.CorrelationToolController;
import com.solralia.wizard.correlationtool.gui.CorrelationWizardPanel;
import com.solralia.wizard.elapsedtimesig.controller.ElapsedTimeSigController;
import com.solralia.wizard.faultdegsig.controller.FaultDegSigController;
import com.solralia.wizard.gui.WizardListener;
import com.solralia.wizard.modeltest.controller.ModelTestingWizardController;
import com.solralia.wizard.modeltest.gui.ModelTestingWizardPanel;
import com.solralia.wizard.obsdegsig.controller.ObsDegSigController;
import com.solralia.wizard.olm.controller.MonitoringWizardController;
import com.solralia.wizard.olm.gui.MonitoringWizardPanel;
import com.solralia.wizard.preddegsig.controller.PredDegSigController;
import com.solralia.wizard.progtrain.controller.PrognosticModelTrainingWizardController;
import com.solralia.wizard.progtrain.gui.PrognosticModelTrainingWizardPanel;
import com.solralia.wizard.projecttrain.controller.ProjectTrainingWizardController;
import com.solralia.wizard.projecttrain.gui.ProjectTrainingWizardPanel;
import com.solralia.wizard.resdegsig.controller.ResDegSigController;
import com.solralia.wizard.statictrain.controller.StaticTrainingWizardController;
import com.solralia.wizard.statictrain.gui.StaticTrainingWizardPanel;
import com.solralia.wizard.stattool.controller.StatisticsToolController;
import com.solralia.wizard.stattool.gui.StatisticsWizardPanel;
import com.solralia.wizard.ua.controller.UAWizardController;
import com.solralia.wizard.ua.gui.UAWizardPanel;
import com.solralia.wizard.updatetrain.controller.UpdateTrainingWizardController;
import com.solralia.wizard.updatetrain.gui.UpdateTrainingWizardPanel;
import com.solralia.wizard.util.Constants;
import com.solralia.wizard.util.PropertyUpdate;
import norvavel.netica.Environ;
import norvavel.netica.Net;
import norvavel.netica.NeticaException;
import norvavel.netica.Streamer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatterFactory;

public class DesignWindow extends EnvironmentWindow<Project>
        implements ProjectAccessingListener, EditorPanel.EditorPanelHandler {

    private static final Logger log = Logger.getLogger(DesignWindow.class.getName());

    /** stores the schema for reading/writing xml files */
    public static final File XML_SCHEMA_FILE;
    static {
        // Resolved once when the class loads and shared by every window.
        XML_SCHEMA_FILE = UserToolkit.getCanonicalFile("DDXMLSchema.xsd");
    }

    /** hashmap linking property panels to object editor panels */
    private HashMap<Class<?>, JComponent> propertyPanels = new HashMap<>();

    /** the color theme to display */
    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.DEFAULT;

    /** the current file associated with the window */
    private File currFile;

    /** flag to determine if a write password is required */
    private boolean writePwdRequired;

    /** flag to determine if the file is open by another process */
    private boolean currFileLockedByAnotherProcess;

    /** flag to determine if the model has been saved */
    private boolean saved;

    /** flag to determine if the user is prompted to commit changes */
    private boolean promptCommitChanges = false;

    /** menu items for opening the project's plot templates */
    private List<JMenuItem> openTemplateMenuItems = new ArrayList<>();

    private transient long backupIdentifier = Long.MIN_VALUE;

    /** resizes the right split pane when a process tab is added */
    private class ProcessPaneContainerListener extends ContainerAdapter {
        public void componentAdded(ContainerEvent e){
            // resetToPreferredSizes places the divider from the preferred sizes of both panes,
            // giving a newly added process tab room in the right split pane.
            rightPane.resetToPreferredSizes();
        }
    }

    /**
     * an inner class for handling the common input data structure keywords
     */
    public enum XMLKeyword {

        /**
         * Each label is the exact, case-sensitive XML name, and constant names do not always match
         * it: FAULT_DET_SIG is "Input", OBS_TAGS is "Inputs" and TRAIN_DATA_SET is
         * "CalibrationDataSet". Read key instead of deriving names from the constants.
         */
        AUTH ("Authentication"),
        AUTHS ("Authentications"),
        CORR_MODEL ("CorrelationModel"),
        CORR_MODEL_NAME ("CorrelationModelName"),
        CORR_MODELS ("CorrelationModels"),
        DATA_STREAM ("Stream"),
        DATA_STREAMS ("Streams"),
        FAULT_DET ("FaultDetector"),
        FAULT_DET_NAME ("FaultDetectorName"),
        FAULT_DET_SIG ("Input"),
        FAULT_DET_TYPE ("FaultDetectorType"),
        FAULT_DETS ("FaultDetectors"),
        MODEL ("Model"),
        MODEL_NAME ("ModelName"),
        MONITOR_DATA_SET ("MonitoringDataSet"),
        MONITOR_DATA_SET_NAME ("MonitoringDataSetName"),
        MONITOR_DATA_SETS ("MonitoringDataSets"),
        MULTI_VAL ("MulitpleChoice"),
        MULTI_VALS ("MultipleChoices"),
        NAME ("Name"),
        OBS_TAGS ("Inputs"),
        PARAM ("Parameter"),
        PARAMS ("Parameters"),
        PHASE ("CorrelationModelPhase"),
        PHASE_DET ("CorrelationModelPhaseDeterminer"),
        PHASE_DET_TYPE ("CorrelationModelPhaseType"),
        PHASE_NAME ("CorrelationModelPhaseName"),
        PHASES ("CorrelationModelPhases"),
        PRED_MODEL ("PredictiveModel"),
        PRED_MODEL_NAME ("PredictiveModelName"),
        PRED_MODEL_TYPE ("PredictiveModelType"),
        PRED_MODELS ("PredictiveModels"),
        READER ("Reader"),
        READERS ("Readers"),
        TAG ("Tag"),
        TRAIN_DATA_SET ("CalibrationDataSet"),
        TRAIN_DATA_SET_NAME ("CalibrationDataSetName"),
        TRAIN_DATA_SETS ("CalibrationDataSets"),
        TYPE ("Type"),
        USER_NAME ("username"),
        USER_PWD ("password"),
        VAL ("Value"),
        VAL_TYPE ("DataType"),
        VALS ("Values");

        /** the XML keyword label */
        public final String key;

        /**
         * constructor
         *
         * @param keyIn the XML keyword label
         */
        XMLKeyword(String keyIn){
            this.key = keyIn;
        }
    }

    /** the menus of the design window */
    private JMenu fileMenu;
    private JMenu viewMenu;
    private JMenu modelMenu;
    private JMenu runMenu;
    private JMenu toolsMenu;
    private JMenu reportMenu;
    private JMenu helpMenu;
    private JMenu plotMenu;

    /** the file menu items */
    private JMenuItem createMenuItem;
    private JMenuItem openMenuItem;
    private JMenuItem saveMenuItem;
    private JMenuItem saveAsMenuItem;
    private JMenuItem printMenuItem;
    private JMenuItem printDesignMenuItem;
    private JMenuItem exitMenuItem;

    /** the view menu items */
    private JCheckBoxMenuItem toolBarMenuItem;
    private JCheckBoxMenuItem explorerPaneMenuItem;
    private JCheckBoxMenuItem displayerPaneMenuItem;
    private JCheckBoxMenuItem propertiesPaneMenuItem;

    /** the project and run menu items */
    private JMenuItem configStoreMenuItem;
    private JMenuItem projHistoryMenuItem;
    private JMenuItem modelSettingMenuItem;
    private JMenuItem wizardMenuItem;
    private JMenuItem verifyMenuItem;
    private JMenuItem corrTrainMenuItem;
    private JMenuItem progTrainMenuItem;
    private JMenuItem projectTrainMenuItem;
    private JMenuItem testMenuItem;
    private JMenuItem monitorMenuItem;
    private JMenuItem updateMenuItem;

    /** the tools menu items */
    private JMenuItem plotMenuItem;
    private JMenuItem histogramMenuItem;
    private JMenuItem statMenuItem;
    private JMenuItem corrMenuItem;
    private JMenuItem uaMenuItem;
    private JMenuItem applicOptionMenuItem;

    /** the reporting menu items */
    private JMenuItem lastTestReportMenuItem;
    private JMenuItem testArchiveReportMenuItem;
    private JMenuItem trainReportMenuItem;
    private JMenuItem progTrainReportMenuItem;
    private JMenuItem monitorReportMenuItem;
    private JMenuItem configReportMenuItem;

    /** the help menu items */
    private JMenuItem helpTopicMenuItem;
    private JMenuItem aboutApplicMenuItem;

    /** list of recent project menu items */
    private ArrayList<JMenuItem> recentFilePathMenuItems;

    /** the design toolbar */
    private JToolBar toolBar;
    private JButton createButton;
    private JButton openButton;
    private JButton saveButton;
    private JButton wizardButton;
    private JButton verifyButton;
    private JButton trainButton;
    private JButton trainProgModelButton;
    private JButton testButton;
    private JButton monitorButton;
    private JButton helpTopicButton;

    /** centerPane is divided into leftPane and rightPane */
    private JSplitPane centerPane;

    private JSplitPane rightPane;

    /** leftPane consists of explorerPane and properties */
    private JSplitPane leftPane;

    /** rightTopPane holds the design tab */
    private JTabbedPane rightTopPane;

    private DisplayerPane displayerPane;

    /** explorerPane shows the model tree */
    private ExplorerPane explorerPane;

    /** processPane holds the process tabs */
    private JTabbedPane processPane;

    private JPanel propertiesPane;

    private JComponent currPropertiesPane;

    private Dimension prefPropertiesPaneSize;

    private ActionHandler actionHandler;

    private JLabel trialStatusLabel;

    public void setCurrFile(File currFileIn) {
        this.currFile = currFileIn;
    }

    public File getCurrFile() {
        return currFile;
    }

    public DisplayerPane getDisplayerPane() {
        return displayerPane;
    }

    public ExplorerPane getExplorerPane() {
        return explorerPane;
    }

    //
    //  <----------- constructor ---------->
    //

    /**
     * constructor generates a frame to edit and view the System Design
     *
     */
    public DesignWindow() {

        // setup the image and size the window to the screen
        super();
        setVisible(false);
        setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());
        // Closing the window does nothing by itself; any close behaviour comes from actionHandler,
        // which is registered as a window listener near the end of the constructor.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // delete temporary files and old backups
        deleteTmpFiles();
        // Startup housekeeping runs before any project is opened or any component is built.
        cleanupModelBackups();

        // set model file field parameters
        actionHandler = new ActionHandler();
        saved = true;
        promptCommitChanges = false;

        // build the gui components
        setJMenuBar(new JMenuBar());
        // actionHandler must already exist here, because menu items and most toolbar buttons are
        // handed it as their listener when they are created.
        buildMenus();
        buildToolBar();

        // add components to the default pane
        add(toolBar, BorderLayout.NORTH);
        // toolBarMenuItem is created in buildMenus, so its state can only be set after the menus
        // are built.
        toolBarMenuItem.setSelected(true);

        explorerPane = new ExplorerPane(this);
        explorerPane.setMinimumSize(new Dimension(200, 200));

        // set up the top right and bottom right panes
        rightTopPane = new JTabbedPane();
        rightTopPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        rightTopPane.setBackground(theme.panelBackGround);
        rightTopPane.setForeground(theme.panelForeGround);

        displayerPane = new DisplayerPane(this);
        rightTopPane.addTab("Design", displayerPane);

        processPane = new JTabbedPane();
        processPane.setVisible(false);
        processPane.setBackground(theme.panelBackGround);
        processPane.setForeground(theme.panelForeGround);

        // set up the properties pane
        propertiesPane = new JPanel();
        propertiesPane.setLayout(new GridBagLayout());
        propertiesPane.setVisible(false);
        propertiesPane.setBackground(theme.panelBackGround);
        propertiesPane.setForeground(theme.panelForeGround);

        // set up the subpanes
        leftPane = GUIToolkit.getPrefSplitPane(JSplitPane.TOP, explorerPane, propertiesPane);
        // A resize weight of 1.0 gives all extra height to the explorer; the properties pane keeps
        // its size.
        leftPane.setResizeWeight(1.0);
        leftPane.setOneTouchExpandable(false);

        rightPane = GUIToolkit.getPrefSplitPane(JSplitPane.TOP, rightTopPane, processPane);
        // On the right side, extra height likewise goes to the design tabs, not to the process
        // pane.
        rightPane.setResizeWeight(1.0);

        centerPane = GUIToolkit.getPrefSplitPane(JSplitPane.LEFT, leftPane, rightPane);
        // A weight of 0.0 gives all extra width to the right pane, so the explorer column keeps
        // its width when the window grows.
        centerPane.setResizeWeight(0.0);
        centerPane.setOneTouchExpandable(false);

        // add the content to the content pane
        add(centerPane, BorderLayout.CENTER);

        // set the check-boxes
        explorerPaneMenuItem.setSelected(true);
        propertiesPaneMenuItem.setSelected(true);
        displayerPaneMenuItem.setSelected(true);

        // if we're running the trialware version, add a label regarding session status and timeout
        LicenseState lic = LicenseManager.getLicenseManager().getLicense();

        // All three timer tasks share one java.util.Timer, so they run one after another on a
        // single background thread, not on the Swing event thread, and a slow task delays the
        // others.
        if(lic.isTrialware()){

            // The placeholder contains no format specifiers, so String.format returns it
            // unchanged. trialStatusLabel is only created on this branch and stays null otherwise.
            String trialwareText = "You are running a trialware version. " +
                    "Session will timeout in HH:MM:SS";

            // add the status label to the bottom of the design window
            trialStatusLabel = new JLabel(String.format(trialwareText));

            add(trialStatusLabel, BorderLayout.SOUTH);

            // get a timer object
            Timer trialwareTimer = new Timer();

            // set a warning 5 minutes before system shutdown
            long warningTime = lic.getSessionTimeRemainingMS() - 5 * 60 * 1000;

            if(warningTime > 0) {
                trialwareTimer.schedule(new TimerTask() {
                    public void run(){
                        JOptionPane.showMessageDialog(DesignWindow.this,
                                "Session will terminate in 5 minutes. Please save open projects right away.",
                                "Session timeout warning",
                                JOptionPane.WARNING_MESSAGE);
                    }

                }, warningTime);
            }

            // set the system shutdown
            trialwareTimer.schedule(new TimerTask() {
                public void run(){
                    try {
                        // A failing closeModel is only logged, so System.exit(0) still runs and
                        // the session always ends once the remaining time has elapsed.
                        closeModel();
                    } catch (Exception ex) {
                        log.warning(String.format("Error terminating trialware session. %s",
                                UserToolkit.getDetailedErrorMessage(ex)));
                    }
                    log.info("Terminating session due to trialware restriction");
                    System.exit(0);
                }

            }, lic.getSessionTimeRemainingMS());

            // schedule the refresh of the trialware displayer
            TimerTask sessionTimeoutRefresh = new TimerTask(){
                public void run(){
                    // The label is changed through invokeLater because Swing components must be
                    // updated on the event dispatch thread, not on the timer thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // update the session time label
                            long sec = LicenseManager.getLicenseManager().getLicense().getSessionTimeRemainingMS()
                                    / 1000L;
                            // The remaining time is split into hours, minutes and seconds. For
                            // example, 3,725,000 ms gives 3725 s, then 1 h with 125 s left, then 2
                            // min and 5 s, shown as 01:02:05. Integer division drops partial
                            // seconds.
                            long hour = sec / 3600L;
                            sec -= hour * 3600L;
                            long min = sec / 60L;
                            sec -= min * 60L;
                            trialStatusLabel.setText(String.format(
                                    "You are running a trialware version. " +
                                            "Session will timeout in %02d:%02d:%02d.",
                                    hour, min, sec));
                        }
                    });

                }
            };

            // Passing the current Date runs the first refresh immediately and then every second,
            // replacing the HH:MM:SS placeholder.
            trialwareTimer.schedule(sessionTimeoutRefresh, new Date(), 1000L);

            // style the status label
            trialStatusLabel.setBackground(Color.black);
            trialStatusLabel.setForeground(Color.black);
            trialStatusLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        }

        pack();

        // set the panel size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is sized to two thirds of the screen in each direction after pack(); a 1920 x
        // 1080 screen gives 1280 x 720. Centering follows, so it uses this final size.
        setSize((int) (screenSize.width * 0.6666666666666666), (int) (screenSize.height * 0.6666666666666666));

        // center the window
        GUIToolkit.centerOnScreen(this);
        this.addWindowListener(actionHandler);

        // processPane starts hidden; this listener recalculates the right divider whenever a
        // process tab is added.
        processPane.addContainerListener(new ProcessPaneContainerListener());
    }

    /**
     * Synchronized so two calls cannot interleave the clearing and refilling of
     * openTemplateMenuItems.
     */
    public synchronized void refreshPlotTemplateMenuItems() {
        // The list is cleared before the null check, so with no project open the list ends up
        // empty while plotMenu keeps its current entries.
        openTemplateMenuItems.clear();
        Project proj = getElement();
        if (proj == null) {
            return;
        }

        for (String name : proj.getPlotTemplateNames()) {
            openTemplateMenuItems.add(GUIToolkit.getPrefMenuItem(name, actionHandler));
        }

        // The Plot menu is rebuilt from scratch: the New item first, then one item per template
        // name in the order the project returns them.
        plotMenu.removeAll();
        plotMenu.add(plotMenuItem);
        for (JMenuItem mi : openTemplateMenuItems) {
            plotMenu.add(mi);
        }
    }

    //
    //  <-------- build the menus --------->
    //

    /**
     * buildMenus builds the menu bar of the window
     */
    private void buildMenus() {
        //
        // -------------------------Add the File menus -----------------------------
        //
        // add the file menu
        fileMenu = new JMenu("File");
        fileMenu.add(createMenuItem = GUIToolkit.getPrefMenuItem("New", actionHandler));
        fileMenu.add(openMenuItem = GUIToolkit.getPrefMenuItem("Open...", actionHandler));
        fileMenu.addSeparator();
        fileMenu.add(saveMenuItem = GUIToolkit.getPrefMenuItem("Save", actionHandler));
        fileMenu.add(saveAsMenuItem = GUIToolkit.getPrefMenuItem("Save As...", actionHandler));
        fileMenu.addSeparator();

        JMenu printMenu = new JMenu("Print");
        fileMenu.add(printMenu);
        printMenu.add(printMenuItem = GUIToolkit.getPrefMenuItem("Application Window", actionHandler));
        printMenu.add(printDesignMenuItem = GUIToolkit.getPrefMenuItem("Design Window", actionHandler));
        // This separator sits at index 7 and marks the start of the recent file list;
        // refillRecentFilePaths finds the list by it.
        fileMenu.addSeparator();

        recentFilePathMenuItems = new ArrayList<JMenuItem>();
        ArrayList<String> abbrevs = RecentFilePaths.getAbbrevs();
        for(int i = 0; i < abbrevs.size(); i++)
            recentFilePathMenuItems.add(fileMenu.add(GUIToolkit.getPrefMenuItem(abbrevs.get(i), actionHandler)));
        // This separator closes the recent file list; refillRecentFilePaths removes everything
        // between it and the separator above.
        fileMenu.addSeparator();

        fileMenu.add(exitMenuItem = GUIToolkit.getPrefMenuItem("Exit", actionHandler));

        getJMenuBar().add(fileMenu);
        //
        // ------------------------- Add the View menu -----------------------------
        //
        viewMenu = new JMenu("View");
        viewMenu.add(toolBarMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Toolbar", actionHandler));
        viewMenu.add(explorerPaneMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Explorer", actionHandler));
        viewMenu.add(propertiesPaneMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Properties", actionHandler));
        viewMenu.add(displayerPaneMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("System", actionHandler));

        getJMenuBar().add(viewMenu);
        //
        // ------------------------- Add the Project menu -----------------------------
        //
        modelMenu = new JMenu("Project");
        JMenu dStoreMenu = new JMenu("Data Store");
        dStoreMenu.add(configStoreMenuItem = GUIToolkit.getPrefMenuItem("Configure...", actionHandler));
        dStoreMenu.add(projHistoryMenuItem = GUIToolkit.getPrefMenuItem("History...", actionHandler));
        modelMenu.add(dStoreMenu);

        modelMenu.addSeparator();
        modelMenu.add(modelSettingMenuItem = GUIToolkit.getPrefMenuItem("Settings...", actionHandler));
        modelMenu.add(verifyMenuItem = GUIToolkit.getPrefMenuItem("Verify", actionHandler));

        getJMenuBar().add(modelMenu);
        //
        // ------------------------- Add the Run Menu --------------------------------
        //
        runMenu = new JMenu("Run");
        
        JMenu calibrateMenu = new JMenu("Calibrate");
        calibrateMenu.add(corrTrainMenuItem = GUIToolkit.getPrefMenuItem("Correlation Models", actionHandler));
        // The prognostic items are only created when prognostics are enabled. Otherwise
        // progTrainMenuItem and projectTrainMenuItem stay null, so code comparing against them
        // must allow for null.
        if(RunPHM.isProgEnabled()) {
            calibrateMenu.add(progTrainMenuItem = GUIToolkit.getPrefMenuItem("Prognostic Models", actionHandler));
            calibrateMenu.add(projectTrainMenuItem = GUIToolkit.getPrefMenuItem("Project", actionHandler));
        }
        runMenu.add(calibrateMenu);
        
        runMenu.add(testMenuItem = GUIToolkit.getPrefMenuItem("Test", actionHandler));
        runMenu.add(monitorMenuItem = GUIToolkit.getPrefMenuItem("Monitor", actionHandler));
        
        // updateMenuItem is always created, so the field is never null, but it only appears in the
        // Run menu when dynamic calibration is enabled.
        updateMenuItem = GUIToolkit.getPrefMenuItem("Update", actionHandler); 
        if (RunPHM.isDynCalibrationEnabled())
            runMenu.add(updateMenuItem);

        getJMenuBar().add(runMenu);
        //
        // ------------------------- Add the Tools menu -----------------------------
        //
        toolsMenu = new JMenu("Tools");
        toolsMenu.add(plotMenu = new JMenu("Plot"));
        toolsMenu.add(histogramMenuItem = GUIToolkit.getPrefMenuItem("Histogram", actionHandler));
        toolsMenu.add(statMenuItem = GUIToolkit.getPrefMenuItem("Statistics", actionHandler));
        toolsMenu.add(corrMenuItem = GUIToolkit.getPrefMenuItem("Correlation", actionHandler));
        toolsMenu.add(uaMenuItem = GUIToolkit.getPrefMenuItem("Uncertainty Analysis", actionHandler));
        toolsMenu.addSeparator();
        toolsMenu.add(applicOptionMenuItem = GUIToolkit.getPrefMenuItem("Options...", actionHandler));

        getJMenuBar().add(toolsMenu);

        // plotMenuItem must exist before refreshPlotTemplateMenuItems runs, since that method puts
        // it back as the first entry of the Plot menu.
        plotMenuItem = GUIToolkit.getPrefMenuItem("New", actionHandler);
        refreshPlotTemplateMenuItems();

        //
        // ------------------------- Add the Report Menu --------------------------------
        //
        reportMenu = new JMenu("Report");

        reportMenu.add(configReportMenuItem = GUIToolkit.getPrefMenuItem("Project Configuration", actionHandler));
        
        JMenu calibrateReportMenu = new JMenu("Calibration");
        calibrateReportMenu.add(trainReportMenuItem = GUIToolkit.getPrefMenuItem("Correlation Models", actionHandler));
        calibrateReportMenu.add(progTrainReportMenuItem = GUIToolkit.getPrefMenuItem("Prognostic Models", actionHandler));
        reportMenu.add(calibrateReportMenu);
        
        JMenu testMenu = new JMenu("Testing");
        reportMenu.add(testMenu);
        testMenu.add(lastTestReportMenuItem = GUIToolkit.getPrefMenuItem("Last Test", actionHandler));
        testMenu.add(testArchiveReportMenuItem = GUIToolkit.getPrefMenuItem("Archives", actionHandler));
        
        reportMenu.add(monitorReportMenuItem = GUIToolkit.getPrefMenuItem("Monitoring", actionHandler));

        getJMenuBar().add(reportMenu);

        //
        // ---------------------------- Add the Help Menu ---------------------------
        //
        helpMenu = new JMenu("Help");

        // Help Topics is not wired to actionHandler. Its only listener is the help listener, added
        // only when help is available, and the item is disabled otherwise.
        helpMenu.add(helpTopicMenuItem = new JMenuItem("Help Topics"));
        helpTopicMenuItem.setEnabled(HTMLHelp.isHelpAvailable());
        if(HTMLHelp.isHelpAvailable())
            helpTopicMenuItem.addActionListener(HTMLHelp.getMainHelpListener());

        helpMenu.add(aboutApplicMenuItem = GUIToolkit.getPrefMenuItem("About Follow The Evidence...", actionHandler));
        getJMenuBar().add(helpMenu);
    }

    /**
     * buildToolBar generates the toolbar for the menu actions
     */
    private void buildToolBar() {
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(createButton = GUIToolkit.getPrefButton(
                new ImageIcon(this.getClass().getResource("/com/solralia/images/newButton.gif")),
                "Create a new model", actionHandler));
        toolBar.add(openButton = GUIToolkit.getPrefButton(
                new ImageIcon(this.getClass().getResource("/com/solralia/images/openButton.gif")),
                "Open a previous model", actionHandler));
        toolBar.add(saveButton = GUIToolkit.getPrefButton(
                new ImageIcon(this.getClass().getResource("/com/solralia/images/saveButton.gif")),
                "Save the current model", actionHandler));
        toolBar.addSeparator();
        toolBar.add(trainButton = GUIToolkit.getPrefButton(
                new ImageIcon(this.getClass().getResource("/com/solralia/images/trainButton.gif")),
                "Calibrate Correlation Models", actionHandler));
        // trainProgModelButton likewise stays null when prognostics are disabled.
        if(RunPHM.isProgEnabled())
            toolBar.add(trainProgModelButton = GUIToolkit.getPrefButton(
                    new ImageIcon(this.getClass().getResource("/com/solralia/images/progTrainButton.gif")),
                    "Calibrate Prognostic Models", actionHandler));
        toolBar.add(testButton = GUIToolkit.getPrefButton(
                new ImageIcon(this.getClass().getResource("/com/solralia/images/testButton.gif")),
                "Test the model", actionHandler));
        toolBar.add(monitorButton = GUIToolkit.getPrefButton(
                new ImageIcon(this.getClass().getResource("/com/solralia/images/monitorButton.gif")),
                "Monitor the model", actionHandler));
        toolBar.addSeparator();

        // helpTopicButton is likewise built without actionHandler and has no listener when help is
        // unavailable.
        toolBar.add(helpTopicButton = GUIToolkit.getPrefButton(
                new ImageIcon(this.getClass().getResource("/com/solralia/images/helpButton.gif")),
                "Get online help"));
        if(HTMLHelp.isHelpAvailable())
            helpTopicButton.addActionListener(HTMLHelp.getMainHelpListener());

        toolBar.addSeparator();
    }

    /**
     * refillRecentFilePaths rewrites all of the elements of the recent file path list
     */
    public void refillRecentFilePaths() {
        // Index 7 is the separator that follows the Print submenu in the order buildMenus adds
        // them: New, Open, separator, Save, Save As, separator, Print, separator. Recent paths
        // start at index 8, so anything added above the recent list shifts this index and must be
        // counted here.
        int firstIndx = 7;
        // lastIndx - firstIndx - 1 items are removed, always at index 8, because the rest shift up
        // after each removal. With three recent paths at 8, 9 and 10 and the closing separator at
        // 11, that is 11 - 7 - 1 = 3 removals. With an empty list the two separators sit at 7 and
        // 8, so nothing is removed.
        int lastIndx = -1;

        // get the current separated indices
        for (int i = 0; i < fileMenu.getMenuComponentCount(); i++)
            if (fileMenu.getMenuComponent(i) instanceof JSeparator && i > firstIndx) {
                // The first separator after index 7 closes the recent list. If none is found,
                // lastIndx stays -1, the removal count is negative and nothing is removed.
                lastIndx = i;
                break;
            }

        // remove the recent path elements
        for (int i = 0; i < (lastIndx - 1) - (firstIndx + 1) + 1; i++)
            fileMenu.remove(firstIndx + 1);

        // add the recent file paths again
        recentFilePathMenuItems = new ArrayList<JMenuItem>();
        // New items go in at 8 + i, in the order getAbbrevs returns them and before the closing
        // separator, which the next refill relies on again. recentFilePathMenuItems becomes a new
        // list, so holders of the old one keep the old items.
        ArrayList<String> abbrevs = RecentFilePaths.getAbbrevs();
        for (int i = 0; i < abbrevs.size(); i++)
            recentFilePathMenuItems.add(
                    fileMenu.insert(GUIToolkit.getPrefMenuItem(abbrevs.get(i), actionHandler), firstIndx + 1 + i));
    }

    /**
     * Static, so it can run before any project is loaded. Only entries accepted by the .tmp filter
     * are removed. listFiles returns null when the directory is missing or unreadable, and then
     * nothing happens. Failed deletions are ignored.
     */
    public static void deleteTmpFiles() {
        File tmpFile = UserToolkit.getCanonicalFile(ApplicOptions.getDefaultTmpDir());
        File[] tmpFiles = tmpFile.listFiles(new ExtensionFileFilter(".tmp", "Temporary data")); // only delete tmp files
        if (tmpFiles != null) {
            for (int i = 0; i < tmpFiles.length; i++) {
                tmpFiles[i].delete();
            }
        }
    }

    /**
     * Removes the current project's directory tree only when its .svm file does not exist, and
     * does nothing with no project. The path joins the project directory path directly with the
     * project's string form and adds no separator, so getProjectDirPath must end with one. The
     * second delete removes the directory itself if it is still there; File.delete just returns
     * false when it is already gone.
     */
    private void deleteEmptyModelDirs() {
        Project currModel = getElement();
        if (currModel != null) {
            File modelFileDir = new File(ApplicOptions.getProjectDirPath() + currModel);
            File modelFile = new File(modelFileDir, currModel + ".svm");
            if (!modelFile.exists()) {
                UserToolkit.delDirectoryTree(modelFileDir);
                modelFileDir.delete();
            }
        }
    }

    public void hideWindow() throws Exception {
        closeModel();
        deleteEmptyModelDirs();
        deleteTmpFiles();
        cleanupModelBackups();

        RunPHM.runphm.getWinReg().hide(Window.class, true);
        if (RunPHM.isProgEnabled()) {
            ObsDegSigController.closeWizard();
            PredDegSigController.closeWizard();
            ResDegSigController.closeWizard();
            FaultDegSigController.closeWizard();
        }
    }

    public boolean createModel() {
        if (!currFileLockedByAnotherProcess && (!saved || promptCommitChanges)) {
            int option = JOptionPane.showConfirmDialog(this, "Save current project first?",
                    "Creating New Project", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
                saveModel();
                if (!saved) {
                    return false;
                }
            } else if (option == JOptionPane.NO_OPTION) {
                // if user selected no option then restore the original model
                if (promptCommitChanges && currFile != null) {
                    try {
                        restoreModelFromTmpFolder();
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Unable to restore project for {0} : {1}",
                                new Object[]{currFile.getPath(), UserToolkit.getDetailedErrorMessage(ex)});
                    }
                }
            } else {
                return false;
            }
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            openModel(null);
        } catch (Throwable t) {
            if ("".equals(t.getMessage())) {
                return false;
            }
            ErrorDialog.showErrorDialog(this, "Error creating new project", t);
            return false;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        return true;
    }

    public void openModel() {
        if (!currFileLockedByAnotherProcess && (!saved || promptCommitChanges)) {
            int option = JOptionPane.showConfirmDialog(this, "Save current project first?",
                    "Save Project?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
                saveModel();
                if (!saved) {
                    return;
                }
            } else if (option == JOptionPane.NO_OPTION) {
// if user selected no option then restore the original model
                if (promptCommitChanges && currFile != null) {
                    try {
                        restoreModelFromTmpFolder();
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Unable to restore project for {0} : {1}",
                                new Object[]{currFile.getPath(), UserToolkit.getDetailedErrorMessage(ex)});
                    }
                }
            } else {
                return;
            }
        }

        UserFileChooser fileSelectionDialog = GUIToolkit.getPrefUserFileChooser(
                "Open File",
                ".svm",
                "Project Files");
        File selectedFile;
        if ((selectedFile = fileSelectionDialog.openFile(this, ApplicOptions.getProjectDirPath(), currFile)) != null) {
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                openModel(selectedFile);
            } catch (Throwable t) {
                ErrorDialog.showErrorDialog(this,
                        "Unable to open file", t);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    public Project openModel(File file) throws Exception {
        return openModel(file, null, true);
    }

    public Project openModel(File file, char[] pwd, boolean askPwd) throws Exception {
        deleteEmptyModelDirs();
        writePwdRequired = false;

        Project project;
        if (file != null) {
            File xmlFile = null;
            boolean encrypted = false;
            try {
                encrypted = RunPHM.runphm.isPasswordProtected(file);
                if (encrypted) {
                    xmlFile = new File(file.getPath() + ".tmp");
                    RunPHM.runphm.decrypt(file, xmlFile);
                } else {
                    xmlFile = file;
                }

                Object obj = UserToolkit.decodeXMLDoc(xmlFile);
                if (obj instanceof ProjectLibrary) {
                    project = ((ProjectLibrary) obj).getModels().get(0);
                } else {
                    project = (Project) obj;
                }

                if (project.getDataStore() == null) {
                    try {
                        project.setDataStore(Project.newDataStoreInstance("FILESTORE"));
                        project.getDataStore().setParent(project);
                    } catch (Throwable t) {
                        RunPHM.DEBUG_LOGGER.severe(" Default store type : FILESTORE not installed");
                        RunPHM.DEBUG_LOGGER.severe(UserToolkit.getDetailedErrorMessage(t));
                        RunPHM.DEBUG_LOGGER.severe(UserToolkit.
                                getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }

                if (RunPHM.runphm.isPasswordProtected(file)) {
                    if (askPwd) {
                        pwd = UserOptionPane.showPasswordPane(this,
                                "Enter password:",
                                "Open Password");
                    }
                    if ((pwd != null) && !Arrays.equals(pwd, "".toCharArray())) {
                        if (!Arrays.equals(pwd, project.getWritePassword()) &&
                                !Arrays.equals(pwd, project.getReadPassword())) {
                            throw new Exception(
                                    "Invalid password");
                        }
                        if (Arrays.equals(pwd, project.getReadPassword()) &&
                                !Arrays.equals(project.getReadPassword(), project.getWritePassword())) {
                            writePwdRequired = true;
                        }
                    } else {
                        if (project.getReadPassword() != null &&
                                !Arrays.equals(project.getReadPassword(), "".toCharArray())) {
                            throw new Exception("");
                        }
                        writePwdRequired = true;
                    }
                }

            } finally {
                if (encrypted && xmlFile != null) {
                    xmlFile.delete();
                }
            }
        } else {
            project = new Project();
            project.setName(generateName(
                    "Project"));
            File modelFileDir = new File(ApplicOptions.getProjectDirPath() + project.getName());
            if (!modelFileDir.exists()) {
                modelFileDir.mkdir();
            }
        }

        if (isShowing()) {
            closeModel(askPwd);
        }
        currFile = file;
        saved = true;
        setElement(project);

        if (currFile != null) {
            String name = currFile.getName();
            int indx;
            if ((indx = name.lastIndexOf(".svm")) != -1) {
                name = name.substring(0, indx);
            }
            if (project.getName() == null || !project.getName().equals(name)) {
                project.setName(name);
            }

            RecentFilePaths.add(currFile.getCanonicalPath());
            refillRecentFilePaths();
        }

        File tmpFile =
                UserToolkit.getCanonicalFile(project.getProjectSettings().getReportDirPath());
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }

        tmpFile = UserToolkit.getCanonicalFile(project.getProjectSettings().getDataDirPath());
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }

        updateProjectFileDir();

        //synchronize with folder data 
        File dataDir = new File(project.getProjectSettings().getDataDirPath());
        if (dataDir.exists()) {
            project.dataFolderChanged(dataDir);

        }
        File imgDir = new File(project.getProjectSettings().getImageDirPath());
        if (imgDir.exists()) {
            project.imageFolderChanged(imgDir);
        }

        // backup the model file in tmp folder
        // but only when file is not null i.e. not a fresh model
        if (currFile != null) {
            backupModelToTmpFolder();
        }
        if (currFile != null) {
            currFileLockedByAnotherProcess = FileLockUtil.isLocked(currFile.getAbsolutePath());
            if (!currFileLockedByAnotherProcess) {
                FileLockUtil.tryLock(currFile.getAbsolutePath());
            }
        } else {
            currFileLockedByAnotherProcess = false;
        }
        project.setLocked(currFileLockedByAnotherProcess);
        project.setIdentifier(project.getLatestIdentifier());
        RunPHM.runphm.projectOpened(project);
        promptCommitChanges = false;

        return project;
    }

    public static Project openModel(File file, char[] pwd) throws Exception {
        boolean encrypted = false;
        if (file == null) {
            throw new IllegalArgumentException("Project file cannot be null");
        }
        File xmlFile = null;
        Project project;
        try {
            encrypted = RunPHM.runphm.isPasswordProtected(file);
            if (encrypted) {
                xmlFile = new File(file.getPath() + ".tmp");
                RunPHM.runphm.decrypt(file, xmlFile);
            } else {
                xmlFile = file;
            }

            Object obj = UserToolkit.decodeXMLDoc(xmlFile);
            if (obj instanceof ProjectLibrary) {
                project = ((ProjectLibrary) obj).getModels().get(0);
            } else {
                project = (Project) obj;
            }


            if (RunPHM.runphm.isPasswordProtected(file)) {
                if ((pwd != null) && !Arrays.equals(pwd, "".toCharArray())) {
                    if (!Arrays.equals(pwd, project.getWritePassword()) &&
                            !Arrays.equals(pwd, project.getReadPassword())) {
                        throw new Exception(
                                "Invalid project password");
                    }
                } else {

                    if (project.getReadPassword() != null &&
                            !Arrays.equals(project.getReadPassword(), "".toCharArray())) {

                        throw new Exception(
                                "Invalid project password");

                    }
                }
            }
        } finally {
            if (encrypted && xmlFile != null) {
                xmlFile.delete();
            }
        }

        File tmpFile =
                UserToolkit.getCanonicalFile(project.getProjectSettings().getReportDirPath());
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }

        tmpFile = UserToolkit.getCanonicalFile(project.getProjectSettings().getDataDirPath());
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }
        updateProjectFileDir(project, file);

        //synchronize with folder data 
        File dataDir = new File(project.getProjectSettings().getDataDirPath());
        if (dataDir.exists()) {
            project.dataFolderChanged(dataDir);

        }
        File imgDir = new File(project.getProjectSettings().getImageDirPath());
        if (imgDir.exists()) {
            project.imageFolderChanged(imgDir);
        }

        project.setIdentifier(project.getLatestIdentifier());
        RunPHM.runphm.projectOpened(project);
        FileLockUtil.tryLock(file.getAbsolutePath());
        return project;
    }

    
    /** 
     * Create model from wizard
     */ 
    public synchronized void createModelFromWizard(File docFile) {
        // The window is shown even when no document is given. Because the method is synchronized,
        // concurrent wizard imports into this window run one after another.
        if (!isShowing()) {
            setVisible(true);
        }
        if (docFile == null) {
            return;
        }
        if (!docFile.exists()) {
            ErrorDialog.showErrorDialog(this, "Wizard Model Error", "XML document file is unavailable");
            return;
        }
        if (XML_SCHEMA_FILE == null || !XML_SCHEMA_FILE.exists()) {
            ErrorDialog.showErrorDialog(this, "Wizard Model Error", "XML schema file is unavailable");
            return;
        }
        
        // The import proceeds only if createModel() reports success. Everything below fills the
        // project returned by getElement().
        if (!createModel()) {
            return;
        }
        
        try {
            Document doc = UserToolkit.getDocNode(docFile, XML_SCHEMA_FILE);
            NodeList modelList = doc.getElementsByTagName(XMLKeyword.MODEL.key);
            // Only the first model element is used; any further ones are ignored.
            if (modelList.getLength() < 1) {
                throw new Exception("No project found");
            }
            Node modelNode = modelList.item(0);
            
            //Calibration data sets
            Node trainDSetListNode = UserToolkit.getChildNode(modelNode, XMLKeyword.TRAIN_DATA_SETS.key);
            ArrayList<Node> trainDSetNodes;
            // A missing list element means no calibration data sets, not an error. The same holds
            // for monitoring data sets and correlation models.
            if (trainDSetListNode != null) {
                trainDSetNodes = UserToolkit.getChildElements(trainDSetListNode);
            } else {
                trainDSetNodes = new ArrayList<Node>();
            }
            OfflineDataSetManager offDSetMngr = getElement().getOfflineDataSetManager();
            for (Node trainDSetNode : trainDSetNodes) {
                Node trainDSetNameNode = UserToolkit.getTextNode(trainDSetNode, XMLKeyword.TRAIN_DATA_SET_NAME.key);
                String offDSetName = "";
                // The name is trimmed inside the condition. A missing node or a name that is blank
                // after trimming aborts the whole import.
                if ((trainDSetNameNode == null) || ((offDSetName = trainDSetNameNode.getNodeValue().trim()).length() < 1)) {
                    throw new Exception("Missing calibration data set name");
                }
                OfflineDataSet offDSet = new OfflineDataSet();
                // The stored name comes from generateName, so it can differ from the name in the
                // document.
                offDSet.setName(offDSetMngr.generateName(offDSetName));
                Node offReaderListNode = UserToolkit.getChildNode(trainDSetNode, XMLKeyword.READERS.key);
                // The readers element is required but may be empty, which yields a data set with
                // no readers.
                if (offReaderListNode == null) {
                    throw new Exception("Missing calibration data set readers");
                }
                // The data set is added and announced before its readers are read. A failing
                // reader therefore aborts with the set already in the manager.
                offDSetMngr.addElement(offDSet);
                RunPHM.runphm.projectChanged(offDSet);
                ArrayList<Node> offReaderNodes = UserToolkit.getChildElements(offReaderListNode);
                for (Node offReaderNode : offReaderNodes) {
                    Node offReaderTypeNameNode = UserToolkit.getTextNode(offReaderNode, XMLKeyword.TYPE.key);
                    String offReaderTypeName = "";
                    if ((offReaderTypeNameNode == null) || ((offReaderTypeName = offReaderTypeNameNode.getNodeValue().trim()).length() < 1)) {
                        throw new Exception("Missing offline reader type");
                    }
                    OfflineDataReader offReader = OfflineDataSet.newInstance(offReaderTypeName);
                    // Readers are named from their type name, not from any name in the document.
                    offReader.setName(offDSet.generateName(offReaderTypeName));
                    offDSet.addElement(offReader);
                    updateProjectFileDir(offReader);
                    RunPHM.runphm.projectChanged(offReader);
                    // Parameters and stream bindings are applied only after the reader is in its
                    // data set and has been announced.
                    setParameters(offReader, offReaderNode);
                    setStreamBindings(offDSet, offReader, offReaderNode);
                }
            }

            //Monitoring data sets
            Node monitorDSetListNode = UserToolkit.getChildNode(modelNode, XMLKeyword.MONITOR_DATA_SETS.key);
            ArrayList<Node> monitorDSetNodes;
            if (monitorDSetListNode != null) {
                monitorDSetNodes = UserToolkit.getChildElements(monitorDSetListNode);
            } else {
                monitorDSetNodes = new ArrayList<Node>();
            }
            OnlineDataSetManager onDSetMngr = getElement().getOnlineDataSetManager();
            for (Node monitorDSetNode : monitorDSetNodes) {
                Node monitorDSetNameNode = UserToolkit.getTextNode(monitorDSetNode, XMLKeyword.MONITOR_DATA_SET_NAME.key);
                String onDSetName = "";
                if ((monitorDSetNameNode == null) || ((onDSetName = monitorDSetNameNode.getNodeValue().trim()).length() < 1)) {
                    throw new Exception("Missing monitoring data set name");
                }
                OnlineDataSet onDSet = new OnlineDataSet();
                onDSet.setName(onDSetMngr.generateName(onDSetName));
                Node onReaderListNode = UserToolkit.getChildNode(monitorDSetNode, XMLKeyword.READERS.key);
                if (onReaderListNode == null) {
                    throw new Exception("Missing monitoring data set readers");
                }
                // The monitoring side follows the same order as calibration: add and announce the
                // set, then build its readers.
                onDSetMngr.addElement(onDSet);
                RunPHM.runphm.projectChanged(onDSet);
                ArrayList<Node> onReaderNodes = UserToolkit.getChildElements(onReaderListNode);
                for (Node onReaderNode : onReaderNodes) {
                    Node onReaderTypeNameNode = UserToolkit.getTextNode(onReaderNode, XMLKeyword.TYPE.key);
                    String onReaderTypeName = "";
                    if ((onReaderTypeNameNode == null) || ((onReaderTypeName = onReaderTypeNameNode.getNodeValue().trim()).length() < 1)) {
                        throw new Exception("Missing online reader type");
                    }
                    OnlineDataReader onReader = OnlineDataSet.newInstance(onReaderTypeName);
                    onReader.setName(onDSet.generateName(onReaderTypeName));
                    onDSet.addElement(onReader);
                    updateProjectFileDir(onReader);
                    RunPHM.runphm.projectChanged(onReader);
                    setParameters(onReader, onReaderNode);
                    setStreamBindings(onDSet, onReader, onReaderNode);
                }
            }

            //Correlation models
            Node corrModelListNode = UserToolkit.getChildNode(modelNode, XMLKeyword.CORR_MODELS.key);
            ArrayList<Node> corrModelNodes;
            if (corrModelListNode != null) {
                corrModelNodes = UserToolkit.getChildElements(corrModelListNode);
            } else {
                corrModelNodes = new ArrayList<Node>();
            }
            CorrelationModelManager corrModelMngr = getElement().getCorrModelManager();
            for (Node corrModelNode : corrModelNodes) {
                Node corrModelNameNode = UserToolkit.getTextNode(corrModelNode, XMLKeyword.CORR_MODEL_NAME.key);
                String corrModelName = "";
                if ((corrModelNameNode == null) || ((corrModelName = corrModelNameNode.getNodeValue().trim()).length() < 1)) {
                    throw new Exception("Missing correlation model name");
                }
                Node phaseDetNode = UserToolkit.getChildNode(corrModelNode, XMLKeyword.PHASE_DET.key);
                if (phaseDetNode == null) {
                    throw new Exception("Missing phase determiner");
                }
                Node phaseDetTypeNameNode = UserToolkit.getTextNode(phaseDetNode, XMLKeyword.PHASE_DET_TYPE.key);
                String phaseDetTypeName = "";
                if ((phaseDetTypeNameNode == null) || ((phaseDetTypeName = phaseDetTypeNameNode.getNodeValue().trim()).length() < 1)) {
                    throw new Exception("Missing phase determiner type");
                }
                // The correlation model is built from the phase determiner type, and its phases
                // are then read from getPhaseManager().
                CorrelationModel corrModel = new CorrelationModel(phaseDetTypeName);
                corrModel.setName(corrModelMngr.generateName(corrModelName));
                corrModelMngr.addElement(corrModel);
                RunPHM.runphm.projectChanged(corrModel);
                // Tags are resolved against the project-wide tag manager, while the signals
                // created from them belong to this correlation model.
                ObservedTagManager obsTagMngr = getElement().getObsTagManager();
                ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
                Node obsTagListNode = UserToolkit.getChildNode(corrModelNode, XMLKeyword.OBS_TAGS.key);
                if (obsTagListNode == null) {
                    throw new Exception("Missing correlation model input signals");
                }
                ArrayList<Node> obsTagNodes = UserToolkit.getChildElements(obsTagListNode);
                for (Node obsTagNode : obsTagNodes) {
                    Node obsTagNameNode = UserToolkit.getTextNode(obsTagNode, XMLKeyword.TAG.key);
                    String obsTagName = "";
                    if ((obsTagNameNode == null) || ((obsTagName = obsTagNameNode.getNodeValue().trim()).length() < 1)) {
                        throw new Exception("Missing observed tag");
                    }
                    ObservedTag obsTag = obsTagMngr.getElement(obsTagName);
                    if (obsTag == null) {
                        // An unknown tag name aborts the whole import.
                        throw new Exception("Missing observed tag " + obsTagName);
                    }
                    ObservedSignal obsSig = obsSigMngr.createObservedSignal(obsTag);
                    obsSigMngr.addElement(obsSig);
                }
                // A single change notification covers all observed signals added above.
                RunPHM.runphm.projectChanged(obsSigMngr);
                PhaseDeterminer phaseDet = corrModel.getPhaseManager().getPhaseDet();
                // Parameters are set before the input signals are assigned.
                setParameters(phaseDet, phaseDetNode);
                Node phaseDetObsTagListNode = UserToolkit.getChildNode(phaseDetNode, XMLKeyword.OBS_TAGS.key);
                // Phase determiner inputs are optional; without the element, setInputSignals is
                // not called.
                if (phaseDetObsTagListNode != null) {
                    ArrayList<Node> phaseDetObsTagNodes = UserToolkit.getChildElements(phaseDetObsTagListNode);
                    ArrayList<Signal> phaseDetObsSigs = new ArrayList<Signal>();
                    for (Node phaseDetObsTagNode : phaseDetObsTagNodes) {
                        Node phaseDetObsTagNameNode = UserToolkit.getTextNode(phaseDetObsTagNode, XMLKeyword.TAG.key);
                        String phaseDetObsTagName = "";
                        if ((phaseDetObsTagNameNode == null) || ((phaseDetObsTagName = phaseDetObsTagNameNode.getNodeValue().trim()).length() < 1)) {
                            throw new Exception("Missing phase determiner tag name");
                        }
                        ObservedTag phaseDetObsTag = obsTagMngr.getElement(phaseDetObsTagName);
                        if (phaseDetObsTag == null) {
                            throw new Exception("Missing phase determiner tag " + phaseDetObsTagName);
                        }
                        // A tag known to the project but not among this correlation model's
                        // observed signals matches nothing here. It is skipped without error and
                        // adds no input.
                        for (ObservedSignal obsSig : obsSigMngr.getElements()) {
                            if (!obsSig.getTag().equals(phaseDetObsTag)) {
                                continue;
                            }
                            ArrayList<String> inParamNames = phaseDet.getInputParamNames();
                            // The type check is positional: the n-th collected signal is checked
                            // against the n-th input parameter name. Signals beyond the parameter
                            // count are added unchecked.
                            if (((phaseDetObsSigs.size() < inParamNames.size())) && 
                                    (!phaseDet.isCompatibleInputType(obsSig.getTag().getDataType(), inParamNames.get(phaseDetObsSigs.size())))) {
                                throw new Exception("Incompatible data type for phase determiner tag " + phaseDetObsTag.getName());
                            }
                            // Input order follows the order of tags in the document.
                            phaseDetObsSigs.add(obsSig);
                            break;
                        }
                    }
                    phaseDet.setInputSignals(phaseDetObsSigs);
                }
                
                Node phaseListNode = UserToolkit.getChildNode(corrModelNode, XMLKeyword.PHASES.key);
                if (phaseListNode == null) {
                    throw new Exception("Missing phases");
                }
                // Starts as every phase of the correlation model. Each phase named in the document
                // is removed, and the rest are disabled at the end of the loop. Named phases are
                // not explicitly enabled.
                ArrayList<Phase> disabledPhases = corrModel.getPhaseManager().getElements();
                ArrayList<Node> phaseNodes = UserToolkit.getChildElements(phaseListNode);
                for (Node phaseNode : phaseNodes) {
                    Node phaseNameNode = UserToolkit.getTextNode(phaseNode, XMLKeyword.PHASE_NAME.key);
                    String phaseName = "";
                    if ((phaseNameNode == null) || ((phaseName = phaseNameNode.getNodeValue().trim()).length() < 1)) {
                        throw new Exception("Missing phase name");
                    }
                    Phase phase = corrModel.getPhaseManager().getElement(phaseName);
                    if (disabledPhases.contains(phase)) {
                        disabledPhases.remove(phase);
                    }
                    PredictiveModelManager predModelMngr = phase.getPredModelManager();
                    
                    //Predictive models
                    Node predModelListNode = UserToolkit.getChildNode(phaseNode, XMLKeyword.PRED_MODELS.key);
                    if (predModelListNode != null) {
                        ArrayList<Node> predModelNodes = UserToolkit.getChildElements(predModelListNode);
                        for (Node predModelNode : predModelNodes) {
                            Node predModelNameNode = UserToolkit.getTextNode(predModelNode, XMLKeyword.PRED_MODEL_NAME.key);
                            String predModelName = "";
                            if ((predModelNameNode == null) || ((predModelName = predModelNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing predictive model name");
                            }
                            Node predModelTypeNameNode = UserToolkit.getTextNode(predModelNode, XMLKeyword.PRED_MODEL_TYPE.key);
                            String predModelTypeName = "";
                            if ((predModelTypeNameNode == null) || ((predModelTypeName = predModelTypeNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing predictive model type");
                            }
                            // The instance is created from the type name. Its parameters are set
                            // before its inputs, and it is added to the manager only after the
                            // inputs are set.
                            PredictiveModel predModel = PredictiveModelManager.newInstance(predModelTypeName);
                            predModel.setName(predModelMngr.generateName(predModelName));
                            setParameters(predModel, predModelNode);
                            Node predModelObsTagListNode = UserToolkit.getChildNode(predModelNode, XMLKeyword.OBS_TAGS.key);
                            if (predModelObsTagListNode != null) {
                                ArrayList<Node> predModelObsTagNodes = UserToolkit.getChildElements(predModelObsTagListNode);
                                ArrayList<Signal> predModelObsSigs = new ArrayList<Signal>();
                                BoundParamPredictiveModel bPredModel = null;
                                UnboundParamPredictiveModel uPredModel = null;
                                HybridParamPredictiveModel hPredModel = null;
                                // Only these three kinds receive input signals. For any other
                                // predictive model type the tags are still looked up and
                                // collected, but never assigned.
                                if (predModel instanceof BoundParamPredictiveModel) {
                                    bPredModel = (BoundParamPredictiveModel) predModel;
                                } else if (predModel instanceof UnboundParamPredictiveModel) {
                                    uPredModel = (UnboundParamPredictiveModel) predModel;
                                } else if (predModel instanceof HybridParamPredictiveModel) {
                                    hPredModel = (HybridParamPredictiveModel) predModel;
                                }
                                for (Node predModelObsTagNode : predModelObsTagNodes) {
                                    Node predModelObsTagNameNode = UserToolkit.getTextNode(predModelObsTagNode, XMLKeyword.TAG.key);
                                    String predModelObsTagName = "";
                                    if ((predModelObsTagNameNode == null) || ((predModelObsTagName = predModelObsTagNameNode.getNodeValue().trim()).length() < 1)) {
                                        throw new Exception("Missing predictive model tag name");
                                    }
                                    ObservedTag predModelObsTag = obsTagMngr.getElement(predModelObsTagName);
                                    if (predModelObsTag == null) {
                                        throw new Exception("Missing predictive model tag " + predModelObsTagName);
                                    }
                                    for (ObservedSignal obsSig : obsSigMngr.getElements()) {
                                        if (!obsSig.getTag().equals(predModelObsTag)) {
                                            continue;
                                        }
                                        if (bPredModel != null) {
                                            ArrayList<String> inParamNames = bPredModel.getInputParamNames();
                                            if (((predModelObsSigs.size() < inParamNames.size())) && 
                                                    (!bPredModel.isCompatibleInputType(obsSig.getTag().getDataType(), inParamNames.get(predModelObsSigs.size())))) {
                                                throw new Exception("Incompatible data type for predictive model tag " + predModelObsTag.getName());
                                            }
                                        } else if (uPredModel != null) {
                                            // Unbound models accept any number of inputs, each
                                            // checked against a single type rule with no parameter
                                            // name.
                                            if (!uPredModel.isCompatibleInputType(obsSig.getTag().getDataType())) {
                                                throw new Exception("Incompatible data type for predictive model tag " + predModelObsTag.getName());
                                            }
                                        } else if (hPredModel != null) {
                                            // Hybrid models split the tags by position. With 2
                                            // bound parameter names and 5 tags, tags 1 and 2 are
                                            // checked against the bound parameter of the same
                                            // index, and tags 3 to 5 are each checked as unbound
                                            // input.
                                            ArrayList<String> bInParamNames = hPredModel.getBoundInputParamNames();
                                            if (predModelObsSigs.size() < bInParamNames.size()) {
                                                if (!hPredModel.isCompatibleBoundInputType(obsSig.getTag().getDataType(), bInParamNames.get(predModelObsSigs.size()))) {
                                                    throw new Exception("Incompatible data type for predictive model tag " + predModelObsTag.getName());
                                                }
                                            } else  if (!hPredModel.isCompatibleUnboundInputType(obsSig.getTag().getDataType())) {
                                                throw new Exception("Incompatible data type for predictive model tag " + predModelObsTag.getName());
                                            }
                                        }
                                        predModelObsSigs.add(obsSig);
                                        break;
                                    }
                                }
                                if (bPredModel != null) {
                                    bPredModel.setInputSignals(predModelObsSigs);
                                } else if (uPredModel != null) {
                                    uPredModel.setInputSignals(predModelObsSigs);
                                } else if (hPredModel != null) {
                                    ArrayList<Signal> bInSigs = new ArrayList<Signal>();
                                    int boundInSigSize = hPredModel.getBoundInputParamNames().size();
                                    // predModelObsSigs must hold at least boundInSigSize signals.
                                    // Otherwise get(j) throws, and the catch at the end of the
                                    // method reports the failure.
                                    for (int j = 0; j < boundInSigSize; j ++) {
                                        bInSigs.add(predModelObsSigs.get(j));
                                    }
                                    hPredModel.setBoundInputSignals(bInSigs);
                                    ArrayList<Signal> uInSigs = new ArrayList<Signal>();
                                    for (int j = boundInSigSize; j < predModelObsSigs.size(); j ++) {
                                        uInSigs.add(predModelObsSigs.get(j));
                                    }
                                    hPredModel.setUnboundInputSignals(uInSigs);
                                }
                            }
                            // The model is added only after its inputs are set.
                            predModelMngr.addElement(predModel);
                            updateProjectFileDir(predModel);
                            RunPHM.runphm.projectChanged(predModel);
                        }
                    }
                    
                    //Fault detectors
                    Node faultDetListNode = UserToolkit.getChildNode(phaseNode, XMLKeyword.FAULT_DETS.key);
                    // Fault detectors are read after every predictive model of this phase has been
                    // added. This lets them name predicted or residual signals of those models.
                    // Only this phase's managers are searched.
                    if (faultDetListNode != null) {
                        FaultDetectorManager faultDetMngr = phase.getFaultDetManager();
                        ArrayList<Node> faultDetNodes = UserToolkit.getChildElements(faultDetListNode);
                        for (Node faultDetNode : faultDetNodes) {
                            Node faultDetNameNode = UserToolkit.getTextNode(faultDetNode, XMLKeyword.FAULT_DET_NAME.key);
                            String faultDetName = "";
                            if ((faultDetNameNode == null) || ((faultDetName = faultDetNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing fault detector name");
                            }
                            Node faultDetTypeNameNode = UserToolkit.getTextNode(faultDetNode, XMLKeyword.FAULT_DET_TYPE.key);
                            String faultDetTypeName = "";
                            if ((faultDetTypeNameNode == null) || ((faultDetTypeName = faultDetTypeNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing fault detector type");
                            }
                            FaultDetector faultDet = FaultDetectorManager.newInstance(faultDetTypeName);
                            faultDet.setName(faultDetMngr.generateName(faultDetName));
                            setParameters(faultDet, faultDetNode);
                            // The signal is required, and its name is matched exactly without
                            // trimming on the signal side.
                            Node faultDetSigNameNode = UserToolkit.getTextNode(faultDetNode, XMLKeyword.FAULT_DET_SIG.key);
                            String faultDetSigName = "";
                            if ((faultDetSigNameNode == null) || ((faultDetSigName = faultDetSigNameNode.getNodeValue().trim()).length() < 1)) {
                                throw new Exception("Missing fault detector signal name");
                            }
                            //Look the signal up among observed, then predicted, then residual signals
                            Signal faultDetSig = null;
                            for (ObservedSignal obsSig : obsSigMngr.getElements()) {
                                // Observed signals are matched by the text of their tag.
                                if (faultDetSigName.equals(obsSig.getTag().toString())) {
                                    faultDetSig = obsSig;
                                    break;
                                }
                            }
                            if (faultDetSig == null) {
                                for (PredictedSignal predSig : predModelMngr.getPredSignalManager().getElements()) {
                                    // Predicted signals are matched as "<model>.<tag>" and
                                    // residuals as "<model>.<tag>_R". For model "M1" and tag "T3"
                                    // these are "M1.T3" and "M1.T3_R". Observed signals are tried
                                    // first, so a name matching both resolves to the observed one.
                                    if (faultDetSigName.equals(predSig.getPredictiveModel().toString() + "." + predSig.getTag())) {
                                        faultDetSig = predSig;
                                        break;
                                    }
                                }
                            }
                            if (faultDetSig == null) {
                                for (ResidualSignal resSig : predModelMngr.getResSignalManager().getElements()) {
                                    if (faultDetSigName.equals(resSig.getPredictiveModel().toString() + "." + resSig.getTag() + "_R")) {
                                        faultDetSig = resSig;
                                        break;
                                    }
                                }
                            }
                            if (faultDetSig == null) {
                                throw new Exception("Missing fault detector signal " + faultDetSigName);
                            }
                            faultDet.setInputSignal(faultDetSig);
                            faultDetMngr.addElement(faultDet);
                            updateProjectFileDir(faultDet);
                            RunPHM.runphm.projectChanged(faultDet);
                        }
                    }
                }
                // Phases left out of the document are disabled, with one notification each.
                for (Phase phase : disabledPhases) {
                    phase.setEnabled(false);
                    RunPHM.runphm.projectChanged(phase);
                }
            }
            
            //Save project
            Node modelNameNode = UserToolkit.getTextNode(modelNode, XMLKeyword.MODEL_NAME.key);
            // Unlike the other names, the model name is not trimmed.
            String modelName = modelNameNode.getNodeValue();
            File projectDir = new File(ApplicOptions.getProjectDirPath(), "");
            File modelFileDir = new File(ApplicOptions.getProjectDirPath(), modelName);
            File modelFile = new File(modelFileDir, modelName + ".svm");
            // Both the folder and the .svm file must resolve inside the project directory. A name
            // such as "../other" resolves outside it and is rejected before anything is created on
            // disk.
            if (!isInsideDir(projectDir, modelFileDir) || !isInsideDir(projectDir, modelFile)) {
                throw new Exception("Invalid model name " + modelName);
            }
            if (!modelFileDir.exists()) {
                // mkdir creates only the last folder, so the project directory must already exist.
                // Its result is not checked before saving.
                modelFileDir.mkdir();
            }
            saveModel(modelFile, null, null);
        } catch (Throwable th) {
            // Any Throwable, including runtime errors from malformed content, leads to
            // createModel() being called again before the message is shown. This is the same call
            // that prepared the model before parsing.
            createModel();
            ErrorDialog.showErrorDialog(this, "Unable to create wizard model", th);
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix test. The
     * separator is appended so that a base of "/proj" accepts "/proj/a" but not "/projX/a". An
     * IOException from canonicalisation propagates to the caller's catch.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

  // Applies single-value, authentication and multi-value parameters read from the
  // XML node to the object through its setter methods.
  private void setParameters(Object obj, Node node) throws Exception
  {
    Class<?> clazz = obj.getClass();

    Node singListNode = UserToolkit.getChildNode(node, XMLKeyword.PARAMS.key);
    if (singListNode != null)
    {
      ArrayList<Node> singNodes = UserToolkit.getChildElements(singListNode);
      for (Node singNode : singNodes)
      {
        Node paramNameNode = UserToolkit.getTextNode(singNode, XMLKeyword.NAME.key);
        String paramName = "";
        if (paramNameNode != null
            && (paramName = paramNameNode.getNodeValue().trim()).length() >= 1)
        {
          Node paramTypeNameNode = UserToolkit.getTextNode(singNode, XMLKeyword.VAL_TYPE.key);
          String paramTypeName = "";
          if (paramTypeNameNode != null
              && (paramTypeName = paramTypeNameNode.getNodeValue().trim()).length() >= 1)
          {
            // Primitive type names are resolved first; anything else has to be a class name
            // Class.forName can load.
            Class<?> paramType = UserToolkit.getPrimitiveClass(paramTypeName);
            if (paramType == null)
            {
              paramType = Class.forName(paramTypeName);
            }

            Node paramValNode = UserToolkit.getTextNode(singNode, XMLKeyword.VAL.key);
            String paramVal = "";
            if (paramValNode != null
                && (paramVal = paramValNode.getNodeValue().trim()).length() >= 1)
            {
              // The setter is tried first with the upper-cased first letter and then with the
              // lower-cased one. If neither exists with exactly this parameter type, the entry is
              // skipped and only logged at FINE.
              String methodName = "set" + Character.toUpperCase(paramName.charAt(0))
                  + paramName.substring(1);
              Method paramMethod;
              try
              {
                paramMethod = clazz.getMethod(methodName, new Class<?>[]{paramType});
              }
              catch (NoSuchMethodException e)
              {
                methodName = "set" + Character.toLowerCase(paramName.charAt(0))
                    + paramName.substring(1);
                try
                {
                  paramMethod = clazz.getMethod(methodName, new Class<?>[]{paramType});
                }
                catch (NoSuchMethodException ee)
                {
                  if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Missing method {0}", methodName);
                  continue;
                }
              }

              paramMethod.invoke(obj, UserToolkit.parseAs(paramVal, paramType));
            }
            else
              throw new Exception("Missing parameter value");
          }
          else
            throw new Exception("Missing parameter type");
        }
        else
          throw new Exception("Missing parameter name");
      }
    }

    Node authListNode = UserToolkit.getChildNode(node, XMLKeyword.AUTHS.key);
    if (authListNode != null)
    {
      ArrayList<Node> authNodes = UserToolkit.getChildElements(authListNode);
      for (Node authNode : authNodes)
      {
        Node paramNameNode = UserToolkit.getTextNode(authNode, XMLKeyword.NAME.key);
        String paramName = "";
        if (paramNameNode != null
            && (paramName = paramNameNode.getNodeValue().trim()).length() >= 1)
        {
          Node paramUserNameNode = UserToolkit.getTextNode(authNode, XMLKeyword.USER_NAME.key);
          String paramUserName = "";
          if (paramUserNameNode != null
              && (paramUserName = paramUserNameNode.getNodeValue().trim()).length() >= 1)
          {
            Node passwordNode = UserToolkit.getTextNode(authNode, XMLKeyword.USER_PWD.key);
            String password = "";
            if (passwordNode != null
                && (password = passwordNode.getNodeValue().trim()).length() >= 1)
            {
              String methodName = "set" + Character.toUpperCase(paramName.charAt(0))
                  + paramName.substring(1);
              Method paramMethod;
              try
              {
                paramMethod = clazz.getMethod(methodName,
                    new Class<?>[]{PasswordAuthentication.class});
              }
              catch (NoSuchMethodException e)
              {
                methodName = "set" + Character.toLowerCase(paramName.charAt(0))
                    + paramName.substring(1);
                try
                {
                  paramMethod = clazz.getMethod(methodName,
                      new Class<?>[]{PasswordAuthentication.class});
                }
                catch (NoSuchMethodException ee)
                {
                  if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Missing method {0}", methodName);
                  continue;
                }
              }

              // User name and password are trimmed, then joined with a comma into one string for
              // parseAs.
              paramMethod.invoke(obj, UserToolkit.parseAs(
                  paramUserName + "," + password,
                  PasswordAuthentication.class));
            }
            else
              throw new Exception("Missing authentication password");
          }
          else
            throw new Exception("Missing authentication user name");
        }
        else
          throw new Exception("Missing authentication parameter name");
      }
    }

    Node multListNode = UserToolkit.getChildNode(node, XMLKeyword.MULTI_VALS.key);
    if (multListNode != null)
    {
      ArrayList<Node> multNodes = UserToolkit.getChildElements(multListNode);

      for (Node multNode : multNodes)
      {
        Node paramNameNode = UserToolkit.getTextNode(multNode, XMLKeyword.NAME.key);
        String paramName = "";
        if (paramNameNode != null
            && (paramName = paramNameNode.getNodeValue().trim()).length() >= 1)
        {
          Node paramTypeNameNode = UserToolkit.getTextNode(multNode, XMLKeyword.VAL_TYPE.key);
          String paramTypeName = "";
          if (paramTypeNameNode != null
              && (paramTypeName = paramTypeNameNode.getNodeValue().trim()).length() >= 1)
          {
            // Only Class.forName is used here, so the type has to be a loadable class name.
            Class<?> paramType = Class.forName(paramTypeName);

            Node paramValListNode = UserToolkit.getChildNode(multNode, XMLKeyword.VALS.key);
            // An entry without a value list is skipped; no setter is called.
            if (paramValListNode != null)
            {
              ArrayList<Object> paramVals = new ArrayList<>();

              ArrayList<Node> paramValNodes = UserToolkit.getChildElements(paramValListNode);
              for (Node paramValNode : paramValNodes)
              {
                Node paramValTxtNode = UserToolkit.getTextNode(paramValNode, XMLKeyword.VAL.key);
                paramVals.add(UserToolkit.parseAs(paramValTxtNode.getNodeValue(), paramType));
              }

              String methodName = "set" + Character.toUpperCase(paramName.charAt(0))
                  + paramName.substring(1);
              Method paramMethod;
              try
              {
                // getMethod matches exactly, so the setter has to be declared with an ArrayList
                // parameter.
                paramMethod = clazz.getMethod(methodName, new Class<?>[]{ArrayList.class});
              }
              catch (NoSuchMethodException e)
              {
                methodName = "set" + Character.toLowerCase(paramName.charAt(0))
                    + paramName.substring(1);
                try
                {
                  paramMethod = clazz.getMethod(methodName, new Class<?>[]{ArrayList.class});
                }
                catch (NoSuchMethodException ee)
                {
                  if (log.isLoggable(Level.FINE))
                    log.log(Level.FINE, "Missing method {0}", methodName);
                  continue;
                }
              }

              paramMethod.invoke(obj, paramVals);
            }
          }
          else
            throw new Exception("Missing multi-value parameter type");
        }
        else
          throw new Exception("Missing multi-value parameter name");
      }
    }
  }

  /**
   * Binds each named stream of the reader to an observed tag. A stream name the reader does not
   * offer, or a missing name or tag, throws.
   */
  private <T extends DataReader> void setStreamBindings(DataSet<T> dSet, T reader, Node node)
      throws Exception
  {
    ObservedTagManager obsTagMngr = getElement().getObsTagManager();

    ArrayList<DataStream> readerDStreams = reader.getDataStreams();

    Node dStreamListNode = UserToolkit.getChildNode(node, XMLKeyword.DATA_STREAMS.key);
    if (dStreamListNode != null)
    {
      ArrayList<Node> dStreamNodes = UserToolkit.getChildElements(dStreamListNode);

      ArrayList<StreamBinding> streamBindings = new ArrayList<>();
      for (Node dStreamNode : dStreamNodes)
      {
        Node dStreamNameNode = UserToolkit.getTextNode(dStreamNode, XMLKeyword.NAME.key);
        String dStreamName = "";
        if (dStreamNameNode != null
            && (dStreamName = dStreamNameNode.getNodeValue().trim()).length() >= 1)
        {
          DataStream selDStream = null;
          for (DataStream dStream : readerDStreams)
          {
            if (dStream.getName().equals(dStreamName))
            {
              selDStream = dStream;
              break;
            }
          }
          if (selDStream == null)
            throw new Exception("Missing selected data stream " + dStreamName);

          Node tagNameNode = UserToolkit.getTextNode(dStreamNode, XMLKeyword.TAG.key);
          String tagName = "";
          if (tagNameNode != null
              && (tagName = tagNameNode.getNodeValue().trim()).length() >= 1)
          {
            ObservedTag obsTag = obsTagMngr.getElement(tagName);

            // A tag missing from the manager, or one without a name, is created from the stream's
            // description, unit, data type and encoding. It is registered at once, so it stays
            // registered even if a later check throws.
            if (obsTag == null || obsTag.getName() == null)
            {
              obsTag = new ObservedTag();
              obsTag.setName(tagName);
              obsTag.setDescription(selDStream.getDescription());
              obsTag.setUnit(selDStream.getUnit());
              obsTag.setDataType(selDStream.getDataType());
              obsTag.setEncoding(selDStream.getEncoding());
              obsTagMngr.addElement(obsTag);
            }

            streamBindings.add(new StreamBinding(selDStream, obsTag));
          }
          else
          {
            throw new Exception("Missing data stream tag name");
          }
        }
        else
        {
          throw new Exception("Missing data stream name");
        }
      }

      // An observed tag may be bound only once within this reader's bindings.
      for (int i = 0; i < streamBindings.size(); i++)
      {
        StreamBinding sb1 = streamBindings.get(i);
        for (int j = i + 1; j < streamBindings.size(); j++)
        {
          StreamBinding sb2 = streamBindings.get(j);
          if (sb1.getObservedTag().equals(sb2.getObservedTag()))
            throw new Exception("Non-unique observed tag " + sb1.getObservedTag());
        }
      }

      // The same tag may also not be bound by any other reader in the set; the reader itself is
      // skipped because its old bindings are being replaced.
      for (T dReader : dSet.getElements())
      {
        if (dReader == reader)
          continue;

        ArrayList<StreamBinding> otherStreamBindings = dSet.getStreamBindings(dReader);
        if (otherStreamBindings == null)
          continue;

        for (StreamBinding sb1 : streamBindings)
        {
          for (StreamBinding sb2 : otherStreamBindings)
          {
            if (sb1.getObservedTag().equals(sb2.getObservedTag()))
              throw new Exception("Non-unique observed tag " + sb1.getObservedTag());
          }
        }
      }

      // Bindings are stored only after every check has passed. A node with no data-stream list
      // leaves the reader's bindings unchanged.
      dSet.setStreamBindings(streamBindings, reader);
      RunPHM.runphm.projectChanged(obsTagMngr);
      RunPHM.runphm.projectChanged(dSet);
    }
  }

  public boolean saveModel()
  {
    boolean saveSuccess = false;
    // With no file yet the save dialog is shown; success is judged by currFile having been set
    // afterwards.
    if (currFile == null)
    {
      saveNewModel();
      saveSuccess = currFile != null;
    }
    else
    {
      try
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        saveExistingModel();
        JOptionPane.showMessageDialog(this,
            currFile.getName() + " saved successfully",
            "Save Successful",
            JOptionPane.INFORMATION_MESSAGE);
        saveSuccess = true;
      }
      catch (Throwable t)
      {
        ErrorDialog.showErrorDialog(this, "Error saving project file", t);
      }
      finally
      {
        setCursor(Cursor.getDefaultCursor());
      }
    }

    return saveSuccess;
  }

  public boolean saveModelBeforeRun()
  {
    if (currFile != null)
    {
      try
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Writes only when the project is not already marked saved.
        saveExistingModelIfChanged();
      }
      catch (Throwable t)
      {
        ArrayList<String> fixes = new ArrayList<>();
        fixes.add("It seems that the project has been changed. Try saving the project as new project");
        fixes.add("OR Try reopening the same project by using File->Open menu");
        fixes.trimToSize();
        ErrorDialog.showErrorDialog(this,
            "Unable to Update Project Before Run",
            new FixableException("Error saving project file", t, this, fixes));
        return false;
      }
      finally
      {
        setCursor(Cursor.getDefaultCursor());
      }
    }
    else
    {
      saveNewModel();
    }

    // False when the new-file dialog left no file chosen.
    return currFile != null;
  }

  public boolean projectSaveRequired() throws Exception
  {
    // True when the project differs from its file; false without a file or project.
    if (currFile != null && getElement() != null)
    {
      return getElement().compareToProjectFile(currFile,
          new File(ApplicOptions.getDefaultTmpDir()),
          RunPHM.runphm.isPasswordProtected(currFile));
    }
    else
    {
      return false;
    }
  }

  private void saveModel(File file, char[] newWritePwd, char[] newReadPwd)
      throws Exception
  {
    // Saving to the same file only replaces a password that actually differs. A different file
    // takes both new passwords and clears writePwdRequired, because that lock belonged to the old
    // file.
    if (currFile != null && currFile.getCanonicalPath().equals(file.getCanonicalPath()))
    {
      if (!Arrays.equals(newWritePwd, getElement().getWritePassword()))
        getElement().setWritePassword(newWritePwd);
      if (!Arrays.equals(newReadPwd, getElement().getReadPassword()))
        getElement().setReadPassword(newReadPwd);
    }
    else
    {
      getElement().setWritePassword(newWritePwd);
      getElement().setReadPassword(newReadPwd);

      writePwdRequired = false;
    }

    // currFile is switched to the target before the save check, so projectSaveRequired compares
    // the project against the file being written, not the one previously open.
    currFile = file;

    boolean saveRequired = projectSaveRequired();
    // A new history version is forced when changed content is saved on an uncalibrated project, or
    // when the identifier is still Long.MIN_VALUE; a rename below also forces one.
    boolean newVersionRequired = saveRequired && !getElement().isCalibrated();
    newVersionRequired = newVersionRequired || getElement().getIdentifier() == Long.MIN_VALUE;

    // Nothing differs from the file on disk, so it is marked saved without any write, and the
    // write-protection checks below are not reached.
    if (!saveRequired)
    {
      saved = true;
      promptCommitChanges = false;
      return;
    }

    if (file.exists() && !file.canWrite())
      throw new Exception("The file is write-protected");

    if (writePwdRequired)
      throw new Exception("The file is write-protected by a password");

    // The backup sits beside the file: "pump.svm" gives project name "pump" and backup
    // "pump_bak.svm". lastIndexOf matches ".svm" anywhere, so "a.svm.old" gives name "a". Without
    // ".svm" no backup is made and the name is the whole file name.
    String name = currFile.getName();
    String bPath = null;
    int indx;
    if ((indx = name.lastIndexOf(".svm")) != -1)
    {
      name = name.substring(0, indx);
      bPath = currFile.getParent() + File.separator + name + "_bak.svm";
    }

    if (currFile.exists() && bPath != null)
      UserToolkit.copyFile(currFile.getPath(), bPath);

    boolean changed = false;
    // The project name always follows the file name, so saving under a new name counts as a change
    // and starts a new version.
    if (getElement().getName() == null
        || !getElement().getName().equals(name))
    {
      changed = true;
      newVersionRequired = true;
    }

    getElement().setName(name);
    updateProjectFileDir();

    try
    {
      if (getElement().getWritePassword() != null)
      {
        File xmlFile = new File(currFile.getPath() + ".tmp");
        try
        {
          UserToolkit.encodeXMLDoc(new ProjectLibrary(
              getElement(), "3.7.0"), xmlFile);
          RunPHM.runphm.encrypt(xmlFile, currFile);
        }
        finally
        {
          xmlFile.delete();
        }
      }
      else
      {
        UserToolkit.encodeXMLDoc(new ProjectLibrary(
            getElement(), "3.7.0"), currFile);
      }
    }
    catch (Throwable t)
    {
      // On any write failure the file is restored from the backup when one was taken; with no
      // ".svm" in the name there is nothing to restore.
      if (currFile.exists() && bPath != null)
        UserToolkit.copyFile(bPath, currFile.getPath());
      throw new Exception(t);
    }

    RecentFilePaths.add(currFile.getCanonicalPath());
    refillRecentFilePaths();

    try
    {
      // setTitle is private and takes no arguments, so it is looked up reflectively to be run on
      // the event dispatch thread.
      Method m = DesignWindow.class.getDeclaredMethod("setTitle");
      m.setAccessible(true);
      EDTExecThread.invokeOnEDT(this, m, new Object[0]);
    }
    catch (NoSuchMethodException e)
    {
    }

    if (changed)
    {
      try
      {
        RunPHM.runphm.projectChanged(getElement());
      }
      catch (Throwable tt)
      {
        ErrorDialog.showErrorDialog(this, "Unable to update Project", tt);
      }
    }

    try
    {
      backupModelToTmpFolder();
    }
    catch (Throwable tt)
    {
      ErrorDialog.showErrorDialog(this, "Error saving project", tt);
    }

    saved = true;
    DataStore dStore = getElement().getDataStore();
    // History is written only when the data store has storages. The open history is closed first,
    // then either a new version is made or the current one is updated.
    if (dStore.existsStorages())
    {
      try
      {
        getElement().closeProjectHistory();

        if (newVersionRequired)
          getElement().makeHistory(currFile);
        else
          getElement().updateHistory(currFile);
      }
      catch (Throwable t)
      {
        ErrorDialog.showErrorDialog(
            this,
            "Error saving project information to data store",
            t);
      }
    }
  }

  public void saveExistingModel() throws Exception
  {
    saveModel(currFile,
        getElement().getWritePassword(), getElement().getReadPassword());
  }

  public void saveExistingModelIfChanged() throws Exception
  {
    if (!saved)
      saveExistingModel();
  }

  public void saveNewModel()
  {
    new ModelSaveDialog().setVisible(true);
  }

  private void closeModel()
      throws Exception
  {
    closeModel(true);
  }

  /**
   * diffModel true also tears down the UI for this project: its threads, windows, process and
   * editor panels. The data store is closed before the file lock is released.
   */
  private void closeModel(boolean diffModel)
      throws Exception
  {
    if (getElement() != null)
    {
      getElement().deleteUnnecessaryDataStorages();
      getElement().closeProjectHistory();
      getElement().getDataStore().close();
    }

    if (currFile != null)
      FileLockUtil.releaseLock(currFile.getAbsolutePath());
    deleteTmpFiles();

    if (diffModel)
    {
      RunPHM.runphm.projectClosed(getElement());
      RunPHM.runphm.getUIThreadReg().cancelAllUIThreads();
      RunPHM.runphm.getWinReg().hide(Window.class, DesignWindow.class, true);

      processPane.removeAll();
      rightPane.resetToPreferredSizes();
      RunPHM.runphm.getProcessPanelReg().unregisterAll();

      for (JPanel panel : RunPHM.runphm.getEditorPanelReg().getElements())
      {
        rightTopPane.remove(panel);
      }
      RunPHM.runphm.getEditorPanelReg().unregisterAll();
      hideProperties();
    }
  }

  /**
   * Returns the prefix, or "prefix 2", "prefix 3" and so on: the first name whose folder is absent
   * or lacks "<name>.svm". The project dir path is joined to the name with no separator added.
   */
  private String generateName(String prefix)
  {
    File dir, file;
    int i = 2;
    String gName = prefix;
    while (true)
    {
      dir = new File(ApplicOptions.getProjectDirPath() + gName);
      if (!dir.exists())
        break;
      else
      {
        file = new File(dir, gName + ".svm");
        if (!file.exists())
          break;
        else
        {
          gName = prefix + " " + (i++);
        }
      }
    }

    return gName;
  }

  private void setTitle()
  {
    String path;
    if (currFile != null)
    {
      try
      {
        // Shown relative to the working directory; any failure falls back to the absolute path.
        path = UserToolkit.getRelativePath(currFile.getAbsolutePath(), System.getProperties().getProperty("user.dir"), ".");
      }
      catch (Throwable t)
      {
        path = currFile.getAbsolutePath();
      }
    }
    else
    {
      // An unsaved project shows the path it would get in the project directory.
      path = ApplicOptions.getProjectDirPath() + getElement().getName()
          + File.separator + getElement().getName() + ".svm";
    }

    // "[Read Only]" appears when a write password is still required or the file cannot be written.
    setTitle("Follow The Evidence - " + path
        + (!writePwdRequired && (currFile == null || currFile.canWrite()) ? "" : " [Read Only]"));

    repaint();
  }

  public void setAutoTimeRange(OfflineDataSet dSet, boolean autoRng)
  {
    // Only a real change is applied. If elementChanged throws, the data set is left untouched.
    if (dSet.isAutoTimeRange() != autoRng)
    {
      try
      {
        EditorPanel.elementChanged();
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(this,
            "Cannot update Data Set",
            ex);
        return;
      }

      dSet.setAutoTimeRange(autoRng, true);

      try
      {
        RunPHM.runphm.projectChanged(dSet);
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(this,
            "Error Updating Data Set",
            ex);
      }
    }
  }

  public void setSyncSource(DataSet<?> dSet)
  {
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception ex)
    {
      ErrorDialog.showErrorDialog(this,
          "Cannot update Data Set",
          ex);
      return;
    }

    // A negative index means no change was chosen.
    int p = getSyncSource(dSet);
    if (p >= 0)
    {
      dSet.setSyncSourceIndx(p);
      try
      {
        RunPHM.runphm.projectChanged(dSet);
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(this,
            "Error Updating Data Set",
            ex);
      }
    }
  }

  private int getSyncSource(DataSet<?> dSet)
  {
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception e)
    {
      ErrorDialog.showErrorDialog(this,
          "Cannot edit sampling period ",
          e.getMessage());
      return -1;
    }

    DataReader syncReader = dSet.getSyncSource();
    // Readers are offered in sorted order, but the returned index is looked up in the unsorted
    // getElements list, which is the order setSyncSourceIndx receives.
    ArrayList<? extends DataReader> dReaders = (ArrayList<? extends DataReader>) dSet.getElements();
    ArrayList<DataReader> sortedReaders = new ArrayList<>();
    sortedReaders.addAll(dReaders);
    Collections.sort(sortedReaders);

    DataReader newSyncReader = (DataReader) JOptionPane.showInputDialog(
        this,
        "Select Sync Source",
        "Data Set Sync Source",
        JOptionPane.PLAIN_MESSAGE,
        /* icon */ null,
        sortedReaders.toArray(),
        syncReader);
    // Cancel returns null; choosing a reader with the current sync source's name is treated as no
    // change. Both give -1.
    if (newSyncReader == null)
      return -1;
    else if (newSyncReader.getName().equals(syncReader.getName()))
      return -1;
    else
      return dReaders.indexOf(newSyncReader);
  }

  public void setSamplingPeriod(DataSet<?> dSet)
  {
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception ex)
    {
      ErrorDialog.showErrorDialog(this,
          "Cannot update Data Set",
          ex);
      return;
    }

    int p = getSamplingPeriod(dSet);
    // Only a period of at least 1 is applied.
    if (p > 0)
    {
      dSet.setSamplePeriod(p);
      try
      {
        RunPHM.runphm.projectChanged(dSet);
      }
      catch (Exception ex)
      {
        ErrorDialog.showErrorDialog(this,
            "Error Updating Data Set",
            ex);
      }
    }
  }

  private int getSamplingPeriod(DataSet<?> dSet)
  {
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception e)
    {
      ErrorDialog.showErrorDialog(this,
          "Cannot edit sampling period ",
          e.getMessage());
      return -1;
    }

    String newPeriod = (String) JOptionPane.showInputDialog(
        this,
        "Sampling Period (# Data Points)",
        "Data Sampling for " + dSet.getName(),
        JOptionPane.QUESTION_MESSAGE,
        /* icon */ null,
        null,
        Integer.valueOf(dSet.getSamplePeriod()));
    if (newPeriod != null)
    {
      try
      {
        // Non-numeric input and values below 1 both show the error and return -1.
        int p = Integer.parseInt(newPeriod);
        if (p < 1)
          throw new Exception("Invalid sampling period");

        return p;
      }
      catch (Exception nfe)
      {
        ErrorDialog.showErrorDialog(this,
            "Data Sampling Invalid Input",
            "Please specify a valid number for sampling period");
      }
    }

    return -1;
  }

    private class TabMouseListener extends MouseAdapter {

        EditorPanel<?> editorPanel;

        public TabMouseListener(EditorPanel<?> editor) {
            this.editorPanel = editor;
        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // Any answer other than Yes, including Cancel or closing the dialog, keeps the tab
            // open.
            if (JOptionPane.showConfirmDialog(DesignWindow.this, "Do you really want to close the " + editorPanel.getName() + " ?") != JOptionPane.YES_OPTION) {
                return;
            }
            editorPanel.closeEditor();
        }
    }

    /**
     * Returns false only when the new name is already taken, which lets callers tell a clash from
     * a cancel. Every other outcome returns true, whether the element was renamed or left alone.
     */
    private <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> boolean rename(K elmt, Manager<K> mngr, String title, Manager<?>... otherMngrs) {
        try {
            // Pending changes in an open editor are committed first. If that throws, the rename
            // stops here.
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot rename " + title, e.getMessage());
            return true;
        }
        // The element may already have been removed from the manager, in which case there is
        // nothing to rename.
        if (mngr.getElement(elmt.getName()) == null)
            return true;
        String newName = (String) JOptionPane.showInputDialog(this, "Enter new name for " + elmt.getName() + "?", "Renaming " + title, JOptionPane.QUESTION_MESSAGE, null, null, elmt.getName());
        if (newName == null)
            return true;
        newName = newName.trim();
        if (newName.equals("") || newName.equals(elmt.getName()))
            return true;
        // A change of letter case only skips the in-use check, so "Pump" can become "pump" even if
        // the manager matches names without regard to case.
        if (!newName.equalsIgnoreCase(elmt.getName())) {
            K newElmt;
            // The other managers are searched only when this one has no match, so newElmt stays
            // null whenever another manager holds the name.
            boolean used = (newElmt = mngr.getElement(newName)) != null;
            if (!used)
                for (Manager<?> otherMngr : otherMngrs)
                    if (used = otherMngr.getElement(newName) != null)
                        break;
            if (used) {
                // The manager's lookup returned this same element, so the new name is not taken by
                // anything else and nothing is changed.
                if (newElmt == elmt)
                    return true;
                ErrorDialog.showErrorDialog(this, title + " Renaming Error", newName + " is already used");
                return false;
            }
        }
        elmt.setName(newName);
        try {
            RunPHM.runphm.projectChanged(elmt);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
        }
        return true;
    }

    private <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> void delete(K elmt, Manager<K> mngr, String title) {
        delete(elmt, mngr, title, true);
    }

    private <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> void delete(K elmt, Manager<K> mngr, String title, boolean confirmDelete) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot delete " + title, e.getMessage());
            return;
        }
        if (mngr.getElement(elmt.getName()) == null)
            return;
        if (confirmDelete) {
            int option = JOptionPane.showConfirmDialog(this, "Delete " + elmt.getName() + "?", title + " Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
            // Only the OK choice goes ahead; any other result stops the deletion.
            if (option != JOptionPane.OK_OPTION)
                return;
        }
        // The element has left the project, so listeners are told about the manager rather than
        // the element.
        mngr.removeElement(elmt);
        try {
            RunPHM.runphm.projectChanged(mngr);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
        }
    }

    public <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> void delete(List<K> elmtList, Manager<K> mngr, String title) {
        delete(elmtList, mngr, title, true);
    }

    public void mask(PredictiveModel predModel, boolean enable) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot edit predictive model", e.getMessage());
            return;
        }
        PredictiveModelManager mngr = UserToolkit.getParent(PredictiveModelManager.class, predModel);
        if (mngr != null) {
            if (enable)
                mngr.enableFaultMasking(predModel);
            else
                mngr.disableFaultMasking(predModel);
        }
        try {
            RunPHM.runphm.projectChanged(mngr);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update project", tt);
        }
    }

    public <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> void delete(List<K> elmtList, Manager<K> mngr, String title, boolean confirmDelete) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot delete " + title, e.getMessage());
            return;
        }
        if (confirmDelete) {
            int option = JOptionPane.showConfirmDialog(this, "Delete selected items?", title + " Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
            if (option != JOptionPane.OK_OPTION)
                return;
        }
        // Elements no longer found in the manager by name are skipped, so stale entries in the
        // list do no harm.
        for (K elmt : elmtList)
            if (mngr.getElement(elmt.getName()) != null)
                mngr.removeElement(elmt);
        try {
            RunPHM.runphm.projectChanged(mngr);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update project", tt);
        }
    }

    public void updateProjectFileDir(Object elmt) throws Exception {
        updateProjectFileDir(elmt, getElement(), currFile);
    }

    public void updateProjectFileDir() throws Exception {
        updateProjectFileDir(getElement(), currFile);
    }

    public static void updateProjectFileDir(Object elmt, Project model, File modelFile) throws Exception {
        // Objects that are not ProjectFileCreatable, null included, are passed over without error.
        if (elmt instanceof ProjectFileCreatable) {
            ProjectFileCreatable modelFileCreatable = (ProjectFileCreatable) elmt;
            // Files live next to the project file. When no file is known, they go under the
            // options' project directory in a folder named after the project, for example "/p" and
            // "Alpha" give "/p/Alpha".
            File modelFileDir = modelFile != null ? modelFile.getParentFile() : new File(ApplicOptions.getProjectDirPath() + File.separator + model.getName());
            modelFileCreatable.setProjectFileDirectory(modelFileDir);
        }
    }

    /**
     * Walks every part of the project that may keep files of its own, so each one points at the
     * same directory.
     */
    public static void updateProjectFileDir(Project model, File modelFile) throws Exception {
        for (OfflineDataSet dSet : model.getOfflineDataSetManager().getElements())
            for (DataReader dReader : dSet.getElements())
                updateProjectFileDir(dReader, model, modelFile);
        for (OnlineDataSet dSet : model.getOnlineDataSetManager().getElements())
            for (DataReader dReader : dSet.getElements())
                if (dReader instanceof ProjectFileCreatable)
                    updateProjectFileDir(dReader, model, modelFile);
        for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
            for (Phase phase : corrModel.getPhaseManager().getElements()) {
                updateProjectFileDir(phase.getTrainingDataReducer(), model, modelFile);
                for (DataFilter staticDFilter : phase.getStaticDataFilterManager().getElements())
                    updateProjectFileDir(staticDFilter, model, modelFile);
                for (PredictiveModel predModel : phase.getPredModelManager().getElements())
                    updateProjectFileDir(predModel, model, modelFile);
                for (FaultDetector faultDet : phase.getFaultDetManager().getElements())
                    updateProjectFileDir(faultDet, model, modelFile);
                for (DataFilter dynamicDFilter : phase.getDynamicDataFilterManager().getElements())
                    updateProjectFileDir(dynamicDFilter, model, modelFile);
                updateProjectFileDir(phase.getCalibrationDataStorage(), model, modelFile);
                updateProjectFileDir(phase.getFaultDetManager().getFaultEventStorage(), model, modelFile);
            }
            updateProjectFileDir(corrModel.getPhaseManager().getPhaseDet(), model, modelFile);
            updateProjectFileDir(corrModel.getPhaseManager().getPhaseEventStorage(), model, modelFile);
        }
        updateProjectFileDir(model.getProjectHistory(), model, modelFile);
        updateProjectFileDir(model.getDataStore(), model, modelFile);
    }

    public MLabel createLabel() {
        return createLabel(0, 0);
    }

    public MLabel createLabel(int x, int y) {
        LabelManager labelMngr = getElement().getLabelManager();
        String txt = (String) JOptionPane.showInputDialog(this, "Enter new label?", "Create Label", JOptionPane.QUESTION_MESSAGE, null, null, "Text");
        // A cancelled input yields null and creates nothing. Empty text is accepted.
        if (txt == null)
            return null;
        MLabel label = new MLabel();
        label.setName(labelMngr.generateName("Label"));
        LabelDisplay labelDisplay = new LabelDisplay();
        // The zero width and height come from the click point only; the label display is left to
        // size itself.
        labelDisplay.setLabelBounds(new Rectangle(x, y, 0, 0));
        labelDisplay.setText(txt);
        label.setLabelDisplay(labelDisplay, true);
        labelMngr.addElement(label);
        try {
            RunPHM.runphm.projectChanged(label);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
        }
        return label;
    }

    public void rename(MLabel label) {
        rename(label, getElement().getLabelManager(), "Label");
    }

    public void edit(MLabel label) {
        LabelDialog dialog = new LabelDialog(this, label);
        dialog.setVisible(true);
    }

    public void delete(MLabel label) {
        delete(label, getElement().getLabelManager(), "Label");
    }

    private String generateName(String prefix, Manager<?>... mngrs) {
        // With no managers there is nothing to check against, so null is returned.
        if (mngrs.length < 1)
            return null;
        String newName = prefix;
        int indx = 2;
        boolean used;
        // Tries prefix, then "prefix 2", "prefix 3" and so on until every manager accepts the name
        // unchanged. With "Component" and "Component 2" taken, the result is "Component 3".
        do {
            used = false;
            for (Manager<?> mngr : mngrs)
                if (!mngr.generateName(newName).equals(newName)) {
                    used = true;
                    newName = prefix + " " + indx;
                    indx++;
                    break;
                }
        } while (used);
        return newName;
    }

    private String createDataSet(String title, OfflineDataSetManager mngr) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot create new " + title, e.getMessage());
            return null;
        }
        Object[] readers = OfflineDataSet.getTypeNames().toArray();
        Object initialSel = readers.length > 0 ? readers[0] : null;
        String type = (String) JOptionPane.showInputDialog(this, "Please select a data reader", "Create " + title, JOptionPane.QUESTION_MESSAGE, null, readers, initialSel);

        if (type == null)
            return null;
        return type;
    }

    private String generateName(String prefix, String title, Manager<?>... mngrs) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot create new " + title, e.getMessage());
            return null;
        }
        String newName = generateName(prefix, mngrs);
        String entName = (String) JOptionPane.showInputDialog(this, "Enter new " + title.toLowerCase() + " name", "Create " + title, JOptionPane.QUESTION_MESSAGE, null, null, newName);
        if ((entName == null) || ((entName = entName.trim()).equals("")))
            return null;
        // The entered name is run through the same search; a different result means some manager
        // already holds it.
        if (!(newName = generateName(entName, mngrs)).equals(entName)) {
            ErrorDialog.showErrorDialog(this, title + " Creation Error", entName + " is already used.");
            return null;
        }
        return newName;
    }

    private ArrayList<String> generateName(ArrayList<String> prefixes, ArrayList<String> descs, String title, String descTitle, Manager<?>... mngrs) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot create new " + title, e.getMessage());
            return null;
        }
        ArrayList<String> newNames = new ArrayList<String>();
        for (String prefix : prefixes)
            newNames.add(generateName(prefix, mngrs));
        CreatingNameDialog nameDialog = new CreatingNameDialog(this, newNames, descs, title, descTitle);
        ArrayList<String> entNames;
        for (;;) {
            nameDialog.setVisible(true);
            entNames = nameDialog.getAcceptedNames();
            // A null result or a changed count means the dialog was dismissed, and nothing is
            // created.
            if ((entNames == null) || (entNames.size() != newNames.size()))
                return null;
            for (int i = 0; i < entNames.size(); i++)
                entNames.set(i, entNames.get(i) != null ? entNames.get(i).trim() : "");
            boolean repeated = false;
            // Names must differ from one another before they are checked against the managers. Yes
            // shows the dialog again; No returns null.
            for (int i = 0; i < entNames.size(); i++) {
                for (int j = i + 1; j < entNames.size(); j++)
                    if (entNames.get(i).equals(entNames.get(j))) {
                        int option = JOptionPane.showConfirmDialog(this, entNames.get(i) + " is not unique.  Do you want to continue?", title + " Creation Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                        if (option != JOptionPane.YES_OPTION)
                            return null;
                        repeated = true;
                        break;
                    }
                if (repeated)
                    break;
            }
            if (repeated) {
                nameDialog.resetAcceptedNames();
                continue;
            }
            boolean used = false;
            // Any name already held by a manager leads to the same choice: Yes asks again, No
            // gives up.
            for (String entName : entNames)
                if (!generateName(entName, mngrs).equals(entName)) {
                    int option = JOptionPane.showConfirmDialog(this, entName + " is already used.  Do you want to continue?", title + " Creation Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    if (option != JOptionPane.YES_OPTION)
                        return null;
                    used = true;
                    break;
                }
            if (!used)
                break;
            nameDialog.resetAcceptedNames();
        }
        return entNames;
    }

    public MComponent createComp() {
        return createComp(0, 0);
    }

    public MComponent createComp(int x, int y) {
        ComponentManager compMngr = getElement().getCompManager();
        String newName = generateName("Component", "Component", compMngr);
        if (newName == null)
            return null;
        // The component is not added to compMngr here; that manager is passed to the editor
        // through setNewCompManager.
        MComponent comp = new MComponent();
        comp.setName(newName);
        ComponentDisplay compDisplay = new ComponentDisplay();
        compDisplay.setImageBounds(new Rectangle(x, y, 0, 0));
        comp.setCompDisplay(compDisplay, true);
        File imageFile = ComponentEditorPanel.browseComponentImageFile(this);
        if (imageFile != null)
            try {
                compDisplay.setImageData(imageFile.toURI().toURL());
            } catch (MalformedURLException exp) {
            }
        edit(comp, compMngr);
        return comp;
    }

    public void rename(MComponent comp) {
        String origName = comp.getName();
        // Prognostic models are looked up by component name, so they have to be collected before
        // the rename or they could no longer be found.
        ArrayList<PrognosticModel> progModels = getElement().getProgModelManager().getPrognosticModels(origName);
        rename(comp, getElement().getCompManager(), "Component");
        // An unchanged name means the rename was cancelled, failed or refused, so the linked
        // models are left as they are.
        if (origName.equals(comp.getName()))
            return;
        for (PrognosticModel progModel : progModels) {
            progModel.setAssociatedComponent(comp.getName());
            try {
                RunPHM.runphm.projectChanged(progModel);
            } catch (Throwable tt) {
                ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
            }
        }
    }

    public void edit(MComponent comp) {
        edit(comp, null);
    }

    public void edit(MComponent comp, ComponentManager mngr) {
        ArrayList<EditorPanel<?>> compEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(ComponentEditorPanel.class);

        // A single component editor is shared. The first registered one is reused, and it is
        // reloaded only when it shows a different component, so edits on the current one are kept.
        showSystemWindow();
        if (compEditorPanels.size() > 0) {
            ComponentEditorPanel compEditor = (ComponentEditorPanel) compEditorPanels.get(0);
            rightTopPane.setSelectedComponent(compEditor);
            if (comp != compEditor.getElement())
                try {
                    compEditor.setNewCompManager(mngr);
                    compEditor.setElement(comp);
                } catch (Exception e) {
                    ErrorDialog.showErrorDialog(this, "Unable to edit component", e);
                }
        } else {
            // No editor exists yet, so one is created, given a closable tab and registered so
            // later calls find and reuse it.
            ComponentEditorPanel compEditor;
            try {
                compEditor = new ComponentEditorPanel(this);
                compEditor.setNewCompManager(mngr);
                compEditor.setElement(comp);
            } catch (Throwable t) {
                ErrorDialog.showErrorDialog(this, "Unable to edit component", t);
                return;
            }
            compEditor.setName("Component Editor");
            rightTopPane.add(compEditor);
            int tabIndx = rightTopPane.indexOfComponent(compEditor);
            rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Component Editor", RunPHM.runphm.COMPONENT_ICON, new TabMouseListener(compEditor)));
            RunPHM.runphm.getEditorPanelReg().register(compEditor);
            rightTopPane.setSelectedComponent(compEditor);
        }
    }

    public void delete(List<MComponent> comps) {
        // A component counts as in use if prognostic models name it, if it is the associated
        // component of the UCond, or if any decision node refers to it.
        boolean dependency = false;
        for (MComponent comp : comps)
            if (getElement().getProgModelManager().getPrognosticModels(comp.getName()).size() > 0) {
                dependency = true;
                break;
            }
        if (!dependency) {
            MComponent comp = getElement().getDecisionExpertManager().getUCond().getAssocComponent();
            if (comp != null)
                dependency = comps.contains(comp);
        }
        if (!dependency) {
            Iterator iterator = getElement().getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements().iterator();
            while (iterator.hasNext()) {
                DecisionNode node = (DecisionNode) iterator.next();
                if (comps.contains(node.getAssocElement())) {
                    dependency = true;
                    break;
                }
            }
        }
        if (dependency)
            if (JOptionPane.showConfirmDialog(this, "Deleting selected components will delete the associated diagnostic and prognostic models. Do you want to continue?") != JOptionPane.OK_OPTION)
                return;
        // Once the dependency prompt has been shown, confirmDelete is false so the user is not
        // asked a second time.
        delete(comps, getElement().getCompManager(), "Components", !dependency);
    }

    public void delete(MComponent comp) {
        boolean dependency = false;
        if (getElement().getProgModelManager().getPrognosticModels(comp.getName()).size() > 0)
            dependency = true;
        if (!dependency)
            dependency = comp == getElement().getDecisionExpertManager().getUCond().getAssocComponent();
        if (!dependency) {
            Iterator iterator = getElement().getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements().iterator();
            while (iterator.hasNext()) {
                DecisionNode node = (DecisionNode) iterator.next();
                if (comp == node.getAssocElement()) {
                    dependency = true;
                    break;
                }
            }
        }
        if (dependency)
            if (JOptionPane.showConfirmDialog(this, "Deleting this component will delete the associated diagnostic and prognostic models. Do you want to continue?") != JOptionPane.OK_OPTION)
                return;
        delete(comp, getElement().getCompManager(), "Component", !dependency);
        // The component is looked up again because the inner delete may have stopped early; linked
        // models are removed only if it is really gone.
        if (getElement().getCompManager().getElement(comp.getName()) == null) {
            boolean changed = false;
            // All models tied to the deleted name are removed first, then listeners get a single
            // projectChanged call for the manager.
            for (PrognosticModel progModel : getElement().getProgModelManager().getPrognosticModels(comp.getName())) {
                getElement().getProgModelManager().removeElement(progModel);
                changed = true;
            }

            if (changed)
                try {
                    RunPHM.runphm.projectChanged(getElement().getProgModelManager());
                } catch (Throwable tt) {
                    ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
                }
        }
    }

    public void report(MComponent comp) {
    }

    public DegradationSignal createDegradationSignal(DegradationSignalManager degSigMngr, String typeName) {
        ArrayList<DegradationSignal> newSig = UpdateDegSig(null, typeName);
        // Only the first signal is used; an empty list gives null.
        if (newSig.size() > 0)
            return newSig.get(0);
        else
            return null;
    }

    public void rename(DegradationSignal degSig) {
        rename(degSig, (DegradationSignalManager) degSig.getParent(), "Degradation Signal");
    }

    public void edit(DegradationSignal degSig) {
        edit(degSig, null);
    }

    public void edit(DegradationSignal degSig, DegradationSignalManager mngr) {
        UpdateDegSig(degSig, degSig instanceof CompositeObservedSignal ? DegradationSignal.DEG_SIG_TYPE.OBSERVED.toString() :
                degSig instanceof CompositePredictedSignal ? DegradationSignal.DEG_SIG_TYPE.PREDICTED.toString() :
                        degSig instanceof CompositeResidualSignal ? DegradationSignal.DEG_SIG_TYPE.RESIDUAL.toString() :
                                degSig instanceof CompositeFaultDetector ? DegradationSignal.DEG_SIG_TYPE.FAULT.toString() :
                                        degSig instanceof ElapsedTimeSignal ? DegradationSignal.DEG_SIG_TYPE.ELAPSED_TIME.toString() : "");
    }

	/**
	 * Starts the wizard that matches typeName and returns the list that its callback fills.
	 * typeName is matched case-insensitively against the DEG_SIG_TYPE names. degSig must be the
	 * class cast in that branch, or a ClassCastException is thrown. An unknown type starts no
	 * wizard and returns an empty list.
	 */
	private ArrayList<DegradationSignal> UpdateDegSig(final DegradationSignal degSig, final String typeName)
	{
		// Final so the anonymous callbacks can add to it. Each wizard reports its result under its
		// own property key, and other keys are ignored.
		final ArrayList<DegradationSignal> newSig = new ArrayList<DegradationSignal>();
		if(DegradationSignal.DEG_SIG_TYPE.OBSERVED.toString().equalsIgnoreCase(typeName))
		{
			ObsDegSigController.startWizard(getElement(), getExplorerPane(), (CompositeObservedSignal)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("ObsDegSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		else if(DegradationSignal.DEG_SIG_TYPE.PREDICTED.toString().equalsIgnoreCase(typeName))
		{
			PredDegSigController.startWizard(getElement(), getExplorerPane(), (CompositePredictedSignal)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("PredDegSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		else if(DegradationSignal.DEG_SIG_TYPE.RESIDUAL.toString().equalsIgnoreCase(typeName))
		{
			ResDegSigController.startWizard(getElement(), getExplorerPane(), (CompositeResidualSignal)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("ResDegSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		else if(DegradationSignal.DEG_SIG_TYPE.FAULT.toString().equalsIgnoreCase(typeName))
		{
			FaultDegSigController.startWizard(getElement(), getExplorerPane(), (CompositeFaultDetector)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("FaultDegSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		else if(DegradationSignal.DEG_SIG_TYPE.ELAPSED_TIME.toString().equalsIgnoreCase(typeName))
		{
			ElapsedTimeSigController.startWizard(getElement(), getExplorerPane(), (ElapsedTimeSignal)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("ElapsedTimeSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		return newSig;
	}

	/**
	 * The signal's parent must be a DegradationSignalManager, or the cast fails.
	 */
	public void delete(DegradationSignal degSig)
	{
		delete(degSig, (DegradationSignalManager)degSig.getParent(), "Degradation Signal");
	}

	/**
	 * Returns null if the naming or component prompt is cancelled. Any failure, including the
	 * no-component case, is shown in an error dialog and also returns null.
	 */
	public PrognosticModel createPrognosticModel(PrognosticModelManager progModelMngr, String typeName) {
		// Creating basic prognostic Model according to selection
		try {
			// instantiating Prognostic Model
			PrognosticModel progModel = PrognosticModelManager.newInstance(typeName);
			String shortName = progModel.getName();
			// Falls back to the type name when the model has no usable default name.
			shortName = (shortName == null || shortName.trim().equals("")) ? typeName
					: shortName;
			String newName = generateName(shortName, "Prognostic Model",
					this.getElement().getProgModelManager());
			if (newName == null)
				return null;
			progModel.setName(newName);

			// Selecting Associated Component
			Object[] comps = this.getElement().getCompManager().getElements().toArray();
			// A model cannot be created without a component. The FixableException is caught below
			// and reported, not propagated.
			if (comps == null || comps.length == 0) {
				ArrayList<String> fixes = new ArrayList<String>();
				fixes.add("Please define a component for the model");
				fixes.trimToSize();
				throw new FixableException("No components defined in the model", this, fixes);
			}

			MComponent selComp = (MComponent)JOptionPane.showInputDialog(this, "Select component associated with the prognostic model",
						"Select a component", JOptionPane.PLAIN_MESSAGE, RunPHM.runphm.COMPONENT_ICON, comps, comps[0]);
			// Cancelling the component choice discards the new model.
			if (selComp == null) return null;
			progModel.setAssociatedComponent(selComp.getName());

			// Editing prognostic model
			edit(progModel, this.getElement().getProgModelManager());

			return progModel;
		}
		catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Error in creating Prognostic Model", t);
			return null;
		}
	}


	public void rename(PrognosticModel progModel) {
		rename(progModel, (PrognosticModelManager) progModel.getParent(), "Prognostic Model");
	}


	/**
	 * A null manager is passed for a model that is being edited rather than created.
	 */
	public void edit(PrognosticModel pm) {
		edit(pm, null);
	}

	/**
	 * Only one prognostic model editor is used. The first registered one is reused and retargeted,
	 * and a new one is built only if none exists.
	 */
	public void edit(PrognosticModel progModel, PrognosticModelManager mngr) {
		ArrayList<EditorPanel<?>> progEditorPanels = RunPHM.runphm
				.getEditorPanelReg().getElements(PrognosticModelEditor.class);

		PrognosticModelEditor progEditor;
		showSystemWindow();
		if (progEditorPanels.size() > 0) {
			progEditor = (PrognosticModelEditor) progEditorPanels.get(0);
			rightTopPane.setSelectedComponent(progEditor);
			// Reselecting the model already shown keeps the editor's current state.
			if (progModel != progEditor.getElement())
			{
				try
				{
					// The manager is set before the element, both here and for a new editor.
					progEditor.setNewProgModelManager(mngr);
					progEditor.setElement(progModel);
				}
				catch (Exception e)
				{
					ErrorDialog.showErrorDialog(this, "Unable to edit prognostic model",e);
				}
			}
		} else {
			try {
				progEditor = new PrognosticModelEditor(this, progModel);
				progEditor.setNewProgModelManager(mngr);
				progEditor.setElement(progModel);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit prognostic model", t);
				// A failed construction adds no tab and registers nothing.
				return;
			}
			progEditor.setName("Prognostic Model Editor");
			rightTopPane.add(progEditor);
			int tabIndx = rightTopPane.indexOfComponent(progEditor);
			rightTopPane.setTabComponentAt(tabIndx,
					getEditorTabTitleComponent("Prognostic Model Editor",
							RunPHM.runphm.PROGNOSE_ICON,
							new TabMouseListener(progEditor)));

			// Registered only after the tab exists, so a later edit finds and reuses this editor.
			RunPHM.runphm.getEditorPanelReg().register(progEditor);
			rightTopPane.setSelectedComponent(progEditor);
		}
	}


	public void delete(PrognosticModel progModel) {
		delete(progModel, (PrognosticModelManager) progModel.getParent(), "Prognostic Model");
	}

	/**
	 * Create a new data set in an offline project by reading from various files.
	 * The reading is done through a swing worker
	 */
	public void createOfflineDataSet() {
		OfflineDataSetCreator t = new OfflineDataSetCreator();
		// The worker is registered before it starts.
		RunPHM.runphm.getUIThreadReg().register(t);
		t.execute();
	}


	public void rename (OfflineDataSet dSet) {
		rename(dSet, this.getElement().getOfflineDataSetManager(), "Offline Data Set");
	}

	public void excludePoints(OfflineDataSet dSet) {
		// If EditorPanel.elementChanged() throws, the action stops before any data set change. The
		// same gate guards the other filter, binding and exclusion actions.
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot change Data Set " + dSet, e.getMessage());
			return;
		}

		try {
			PointExclusionDialog dialog = new PointExclusionDialog(this, dSet);
			dialog.setVisible(true);
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Data Exclusion Initialization Error ", e);
		}
	}


	/**
	 * Removes only the excluded windows made from the plot. Excluded times are kept.
	 */
	public void clearPlotFilter(OfflineDataSet dSet) {
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Unable to reset plot filters for " + dSet, e.getMessage());
			return;
		}

		int option = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to reset filters applied from plot window for this data set?",
				"Reset Filters", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (option == JOptionPane.YES_OPTION) {
			try {
				dSet.getExcludedPoints().deleteAllWindows();
				this.projectChanged(dSet);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, "Unable to reset plot filters for " + dSet, e);
			}
		}

	}

	public void clearAllFilters(OfflineDataSet dSet) {
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Unable to reset filters for " + dSet, e.getMessage());
			return;
		}

		int option = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to reset all filters for this data set?",
				"Reset Filters", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (option == JOptionPane.YES_OPTION) {
			try {
				// Unlike clearPlotFilter, this also clears the excluded times.
				dSet.getExcludedTimes().clear();
				dSet.getExcludedPoints().deleteAllWindows();
				this.projectChanged(dSet);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, "Unable to reset filters for " + dSet, e);
			}
		}
	}


	public void delete(OfflineDataSet dSet) {
		delete(dSet, this.getElement().getOfflineDataSetManager(), "Offline Data Set");
	}

	public OnlineDataSet createOnlineDataSet() {
		OnlineDataSetManager dSetMngr = this.getElement().getOnlineDataSetManager();
		// A null name means the prompt was cancelled, so nothing is created.
		String newName = generateName("DataSet", "Data Set", dSetMngr);
		if(newName == null)
			return null;

		OnlineDataSet dSet = new OnlineDataSet();
		dSet.setName(newName);
		// The set is added before notification. A notification failure is reported but does not
		// remove it.
		dSetMngr.addElement(dSet);
		try
		{
			RunPHM.runphm.projectChanged(dSet);
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(this, "Unable to update project",tt);
		}

		return dSet;
	}

	public void resolveBinding(DataSet<?> dSet)
	{
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot change data set binding", e.getMessage());
			return;
		}
		// A null data set skips binding, but projectChanged is still called with null.
		if(dSet != null)
			dSet.autoBindTags(this.getElement().getObsTagManager().getElements());
		try
		{
			RunPHM.runphm.projectChanged(dSet);
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(this, "Unable to update project",tt);
		}
	}

	public void rename (OnlineDataSet dSet) {
		rename(dSet, this.getElement().getOnlineDataSetManager(), "Online Data Set");
	}

	public void delete(OnlineDataSet dSet) {
		delete(dSet, this.getElement().getOnlineDataSetManager(), "Online Data Set");
	}

	public OfflineDataReader createOfflineDataReader(OfflineDataSet dSet, String typeName) {

		// Creating basic data reader according to selection
		try {
			// instantiated data reader
			OfflineDataReader dReader = OfflineDataSet.newInstance(typeName);
			String shortName = dReader.getName();
			shortName = (shortName == null || shortName.trim().equals("")) ? typeName
					: shortName;
			// The new name is checked against the readers of dSet. A null result cancels creation.
			String newName = generateName(shortName, "Reader", dSet);
			if (newName == null)
				return null;
			dReader.setName(newName);

			ArrayList<Class<?>> configTypes = dReader.getConfigTypes();
			// The file prompt appears only for readers whose single configuration type is File.
			// Other readers go straight to the editor unconfigured.
			if(configTypes != null && configTypes.size() == 1 && configTypes.get(0).equals(File.class)) {
				// Get file location
				UserFileChooser usf = (typeName.equalsIgnoreCase("CSV")
						|| typeName.equalsIgnoreCase("SDF")
						|| typeName.equalsIgnoreCase("TXT"))?
								GUIToolkit.getPrefUserFileChooser("Select File",
										typeName, "Data Files (*."+typeName.toUpperCase()+")"):
											GUIToolkit.getPrefUserFileChooser("Select File");
										// The chooser offers an extension filter only for CSV, SDF
										// and TXT, and starts in the project's data directory.
										usf.setCurrentDirectory(new File(getElement().getProjectSettings().getDataDirPath()));
										File selectedFile = usf.showOpenDialog(DesignWindow.this) == UserFileChooser.APPROVE_OPTION
												? usf.getSelectedFile() : null;

										// Cancelling the file choice returns null, and the named
										// reader is dropped.
										if(selectedFile == null) return null;

										ArrayList<Object> configs = new ArrayList<Object>();
										String path;
										try{
											// The path is stored relative to the working directory
											// when possible. If that conversion throws, the
											// absolute path is kept.
											path = UserToolkit.getRelativePath(selectedFile.getAbsolutePath(),
													System.getProperty("user.dir"), ".");
										}
										catch(Throwable t){
											path = selectedFile.getAbsolutePath();
										}
										configs.add(new File(path));

										dReader.setConfigs(configs);
			}

			edit(dReader, dSet);
			return dReader;
		}
		catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Offline Data Reader Creation Error", t);
			return null;
		}
	}


	public void rename (OfflineDataReader dReader) {
		rename(dReader, (OfflineDataSet) dReader.getParent(), "Offline Data Reader");
	}

	public void edit(OfflineDataReader dReader) {
		edit(dReader, null);
	}

	/**
	 * Same reuse rule as the prognostic model editor. The data set is set before the reader.
	 */
	public void edit(OfflineDataReader dReader, OfflineDataSet dSet) {
		ArrayList<EditorPanel<?>> offlineReaderEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(OfflineDataReaderEditorPanel.class);

		OfflineDataReaderEditorPanel offlineReaderEditor;
		showSystemWindow();
		if (offlineReaderEditorPanels.size() > 0)
		{
			offlineReaderEditor = (OfflineDataReaderEditorPanel)offlineReaderEditorPanels.get(0);
			// Only this editor path forces the pane visible and revalidates before selecting the
			// tab.
			rightTopPane.setVisible(true);
			validate();
			rightTopPane.setSelectedComponent(offlineReaderEditor);
			if (dReader!= offlineReaderEditor.getElement())
			{
				try
				{
					offlineReaderEditor.setNewReaderDataSet(dSet);
					offlineReaderEditor.setElement(dReader);
				}
				catch (Exception e)
				{
					ErrorDialog.showErrorDialog(this, "Data Reader Editor Error",e);
				}
			}
		}
		else{
			try{
				offlineReaderEditor = new OfflineDataReaderEditorPanel(this);
				offlineReaderEditor.setNewReaderDataSet(dSet);
				offlineReaderEditor.setElement(dReader);
			}
			catch(Throwable t){
				ErrorDialog.showErrorDialog(this, "Unable to edit data reader", t);
				return;
			}
			offlineReaderEditor.setName("Offline Data Reader Editor");
			rightTopPane.add(offlineReaderEditor);
			int tabIndx = rightTopPane.indexOfComponent(offlineReaderEditor);
			rightTopPane.setTabComponentAt(tabIndx,
					getEditorTabTitleComponent("Offline Data Reader Editor",
							RunPHM.runphm.OFFLINE_READER_ICON, new TabMouseListener(offlineReaderEditor)));

			RunPHM.runphm.getEditorPanelReg().register(offlineReaderEditor);
			rightTopPane.setSelectedComponent(offlineReaderEditor);
		}

	}

	public void delete(OfflineDataReader dReader) {
		delete(dReader, (OfflineDataSet) dReader.getParent(), "Offline Data Reader");
	}

	public void delete(ExcludedDataPoints pts)
	{
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot delete Excluded Data Windows", e.getMessage());
			return;
		}

		String prefix = "";
		Project model = this.getElement();
		// The calibration warning is added only for a calibrated project whose static training
		// sets include this data set. The delete proceeds on OK either way.
		if(model.isCalibrated() &&
				(model.getOfflineDataSetManager()).getStaticTrainingDataSets().contains(pts.getDSet()))
		{
			prefix = "This will invalidate the project calibration. \n";
		}
		int option = JOptionPane.showConfirmDialog(this, prefix + "Delete Excluded Data Points for Data Set " + pts.getDSet()+"?",
				"Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
		if(option != JOptionPane.OK_OPTION) return;

		// The windows are removed before notification. A notification failure does not restore
		// them.
		pts.deleteAllWindows();
		try
		{
			RunPHM.runphm.projectChanged(pts.getDSet());
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(this, "Unable to update model",tt);
		}
	}

	public void delete(ExcludedDataWindow win) {

		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot delete Excluded Data Window", e.getMessage());
			return;
		}

		// The window's parent must be ExcludedDataPoints.
		ExcludedDataPoints pts = (ExcludedDataPoints)win.getParent();

		String prefix = "";
		Project model = this.getElement();
		if(	model.isCalibrated() &&
				(model.getOfflineDataSetManager()).getStaticTrainingDataSets().contains(pts.getDSet()))
		{
			prefix = "This will invalidate the project calibration. \n";
		}
		int option = JOptionPane.showConfirmDialog(this, prefix + "Delete Excluded Data Window from Data Set " + pts.getDSet()+"?",
				"Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
		// Only OK deletes; Cancel or closing the dialog keeps the window.
		if(option != JOptionPane.OK_OPTION) return;

		pts.deleteWindow(win);
        try
        {
        	RunPHM.runphm.projectChanged(pts.getDSet());
        }
        catch (Throwable tt)
        {
        	ErrorDialog.showErrorDialog(this, "Unable to update model",tt);
        }
	}

	public OnlineDataReader createOnlineDataReader(OnlineDataSet dSet, String typeName) {
		// Creating basic data reader according to selection
		try {
			// instantiated data reader
			OnlineDataReader dReader = OnlineDataSet.newInstance(typeName);
			String shortName = dReader.getName();
			shortName = (shortName == null || shortName.trim().equals("")) ? typeName
					: shortName;
			String newName = generateName(shortName, "Reader", dSet);
			if (newName == null)
				return null;
			dReader.setName(newName);

			edit(dReader, dSet);
			return dReader;
		}
		catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Online Data Reader Creation Error", t);
			return null;
		}
	}

	public void rename (OnlineDataReader dReader) {
		rename(dReader, (OnlineDataSet) dReader.getParent(), "Online Data Reader");
	}

	public void edit(OnlineDataReader dReader) {
		edit(dReader, null);
	}

	/**
	 * Same reuse rule as the offline reader editor, but without the visibility and validate step.
	 */
	public void edit(OnlineDataReader dReader, OnlineDataSet dSet) {
		ArrayList<EditorPanel<?>> onlineReaderEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(OnlineDataReaderEditorPanel.class);

		OnlineDataReaderEditorPanel onlineReaderEditor;
		showSystemWindow();
		if (onlineReaderEditorPanels.size() > 0)
		{
			onlineReaderEditor = (OnlineDataReaderEditorPanel)onlineReaderEditorPanels.get(0);
			rightTopPane.setSelectedComponent(onlineReaderEditor);
			if (dReader != onlineReaderEditor.getElement())
			{
				try
				{
					onlineReaderEditor.setNewReaderDataSet(dSet);
					onlineReaderEditor.setElement(dReader);
				}
				catch (Exception e)
				{
					ErrorDialog.showErrorDialog(this, "Unable to edit data reader",e);
				}
			}
		}
		else{
			try{
				onlineReaderEditor = new OnlineDataReaderEditorPanel(this);
				onlineReaderEditor.setNewReaderDataSet(dSet);
				onlineReaderEditor.setElement(dReader);
			}
			catch(Throwable t){
				ErrorDialog.showErrorDialog(this, "Unable to edit data reader", t);
				return;
			}
			onlineReaderEditor.setName("Online Data Reader Editor");
			rightTopPane.add(onlineReaderEditor);
			int tabIndx = rightTopPane.indexOfComponent(onlineReaderEditor);
			rightTopPane.setTabComponentAt(tabIndx,
					getEditorTabTitleComponent("Online Data Reader Editor",
							RunPHM.runphm.ONLINE_READER_ICON, new TabMouseListener(onlineReaderEditor)));

			RunPHM.runphm.getEditorPanelReg().register(onlineReaderEditor);
			rightTopPane.setSelectedComponent(onlineReaderEditor);
		}

	}

	public void delete(OnlineDataReader dReader) {
		delete(dReader, (OnlineDataSet) dReader.getParent(), "Online Data Reader");
	}

	public void delete(ObservedTag obsTag) {
		delete(obsTag, (ObservedTagManager) obsTag.getParent(), "Observed Tag");
	}

	/**
	 * The alias is added to the manager before notification, and stays if notification fails.
	 */
	public Alias createAlias(AliasManager aliasMngr)
	{
		// Creating basic alias
		String newName = generateName("Alias", "Alias", aliasMngr);
		if(newName == null)
			return null;

		Alias alias = new Alias();
		alias.setName(newName);
		aliasMngr.addElement(alias);
		try
		{
			RunPHM.runphm.projectChanged(alias);
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(this, "Unable to update model",tt);
		}

		return alias;
	}

	/**
	 * The rename prompt repeats until rename reports success.
	 */
	public void rename(Alias alias) {
		while(!rename(alias, (AliasManager) alias.getParent(), "Alias"));
	}

	/**
	 * The prompt repeats until success, and only then is the display refreshed.
	 */
	public void rename(ObservedTag tag) {
		while(!rename(tag, (ObservedTagManager) tag.getParent(), "Observed Tag"));

		try {
			// Failures while refreshing the project or display are ignored. Tree state is restored
			// in either case.
			projectChanged(this.getElement());
			displayerPane.displayChanged();
		} catch (Throwable t) {
		}
		this.explorerPane.restoreTreeState();
	}
	public void importTags(){
		JPanel ffPanel = new JPanel();
		ffPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,10,20), 0, 0);
		FileField ff = new FileField("csv", "Tag Import File", "Select file to import tags"); 
		ffPanel.add(ff, gc);
		// showOptionDialog returns the index of the chosen entry in the options array, so 0 is
		// "OK" and 1 is "CANCEL".
		Object option = JOptionPane.showOptionDialog(this, ffPanel, "Select file to import tags", 
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{"OK", "CANCEL"}, "OK");

		// Any value other than 1 continues with the import, including a dialog closed without
		// choosing.
		if (((Integer)option).intValue() == 1)
			return;
		File f = ff.getFile();
			
		// Any failure while reading or adding tags is shown to the user and ends the method before
		// the change notification below.
		try{
			ObservedTagImporter importer = new ObservedTagImporter(f.getCanonicalPath());
			ArrayList<ObservedTag> obsTags = importer.getObservedTags();
			importer.addTagsToModel(obsTags, getElement());
		}catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Unable to import tags", e);
			return;
		}
		// Listeners are told of a change only after the tags were added without an exception.
		projectChanged(getElement().getOfflineDataSetManager());
	}
	public void importDne() {
		JPanel ffPanel = new JPanel();
		ffPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,10,20), 0, 0);
		FileField ff = new FileField(".dne", "Select Dne File", "Select dne file to import"); 
		ffPanel.add(ff, gc);
		Object option = JOptionPane.showOptionDialog(this, ffPanel, "Select dne file to import", 
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{"OK", "CANCEL"}, "OK");

		if (((Integer)option).intValue() == 1)
			return;
		File f = ff.getFile();
		ImportDneFile importFile;
		// Import and notification share one try block, so a failed import skips the decision node
		// notification.
		try{
			importFile = new ImportDneFile(f.getCanonicalPath());
			importFile.importDNE(getElement());
			// The change is announced for the decision node manager of the project's Bayesian net,
			// through the application-wide instance rather than this window.
			RunPHM.runphm.projectChanged(getElement().getDecisionExpertManager().getBNet().getDecisionNodeManager());
		}catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Error occured while importing DNE File", e);
			e.printStackTrace();
		}
	}
	public void delete(Alias alias){
		// The alias's parent is cast to AliasManager, so an alias whose parent is of another type
		// throws ClassCastException here.
		delete(alias, (AliasManager)alias.getParent(), "Alias");
	}

	public CorrelationModel createCorrModel(String typeName){
		CorrelationModelManager corrModelMngr = getElement().getCorrModelManager();
		// A null name means no name was chosen; nothing is created and null is returned.
		String newName = generateName(typeName, "Correlation Model", corrModelMngr);
		if(newName==null) return null;
		try {
			CorrelationModel corrModel= new CorrelationModel(typeName);
			corrModel.setName(newName);
			// The new model is opened in the editor together with its manager.
			edit(corrModel, corrModelMngr);
			return corrModel;
		}catch(Throwable t){
			ErrorDialog.showErrorDialog(this, "Correlation Model Creation Error", t);
			return null;
		}
	}
	public void rename(CorrelationModel corrModel){  rename(corrModel, getElement().getCorrModelManager(), "Correlation Model");  }
	/**
	 * Opens the model with a null manager.
	 */
	public void edit(CorrelationModel corrModel){ edit(corrModel, null); };
	public void edit(CorrelationModel corrModel, CorrelationModelManager corrModelMngr){
		ArrayList<EditorPanel<?>> corrModelEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(CorrelationModelEditorPanel.class);
		showSystemWindow();
		// Only one correlation model editor is kept open; if any is registered, the first one is
		// reused instead of opening another tab.
		if(corrModelEditorPanels.size()>0){// An editor panel is already open
			CorrelationModelEditorPanel corrModelEditor = (CorrelationModelEditorPanel) corrModelEditorPanels.get(0);
			rightTopPane.setSelectedComponent(corrModelEditor);
			// The editor is reloaded only when it holds a different model, so selecting the
			// already open model just brings its tab to the front.
			if(corrModel!=corrModelEditor.getElement()){
				try{
					// The manager is set before the element in both branches.
					corrModelEditor.setNewCorrModelManager(corrModelMngr);
					corrModelEditor.setElement(corrModel);
				}catch(Exception e){ ErrorDialog.showErrorDialog(this, "Unable to edit correlation model", e); };
			}
		}else{
			CorrelationModelEditorPanel corrModelEditor;
			try {
				// If building or loading the editor fails, it is neither added as a tab nor
				// registered, so nothing is left half open.
				corrModelEditor = new CorrelationModelEditorPanel(this);// create correlation model editor panel
				corrModelEditor.setNewCorrModelManager(corrModelMngr);
				corrModelEditor.setElement(corrModel);
			}catch(Throwable t){ ErrorDialog.showErrorDialog(this, "Unable to edit correlation model", t); return; }
			corrModelEditor.setName("Correlation Model Editor");
			rightTopPane.add(corrModelEditor);// add the editor as a tab of the right top pane
			// The tab index only exists after the add above, so the custom title component must be
			// set after it.
			int tabIndx = rightTopPane.indexOfComponent(corrModelEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Correlation Model Editor", RunPHM.runphm.CORRELATION_MODEL_ICON, new TabMouseListener(corrModelEditor)));
			// Registration is what lets later calls to edit find and reuse this editor instead of
			// creating a second one.
			RunPHM.runphm.getEditorPanelReg().register(corrModelEditor);
			rightTopPane.setSelectedComponent(corrModelEditor);
		}
	}

	/**
	 * True only when the properties menu item is both enabled and selected.
	 */
	public boolean isPropertyPanelShown(){  return propertiesPaneMenuItem.isEnabled()&&propertiesPaneMenuItem.isSelected();  }
	/**
	 * Picks a cached panel by the manager's runtime type; the first matching instanceof wins, so a
	 * type that matches more than one branch gets the earlier panel.
	 */
	public void displayProperties(Manager<?> mngr){
		preparePropertyPane();
		JComponent cmp = null;
		// Each branch fetches its panel from the cache, creates and caches it on first use, then
		// loads the manager into it.
		if		(mngr instanceof CorrelationModelManager){cmp = propertyPanels.get(CorrModelManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new CorrModelManagerPropertiesPanel(theme); propertyPanels.put(CorrModelManagerPropertiesPanel.class, cmp); }
										((CorrModelManagerPropertiesPanel) cmp).setElement((CorrelationModelManager)mngr);
		}else if(mngr instanceof DataSetManager){cmp = propertyPanels.get(DataSetManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new DataSetManagerPropertiesPanel(theme); propertyPanels.put(DataSetManagerPropertiesPanel.class, cmp); }
										((DataSetManagerPropertiesPanel) cmp).setElement((DataSetManager)mngr);
		}else if(mngr instanceof PredictiveModelManager){cmp = propertyPanels.get(PredModelManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new PredModelManagerPropertiesPanel(theme); propertyPanels.put(PredModelManagerPropertiesPanel.class, cmp); }
										((PredModelManagerPropertiesPanel) cmp).setElement((PredictiveModelManager)mngr);
		}else if(mngr instanceof FaultDetectorManager){cmp = propertyPanels.get(FaultDetManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new FaultDetManagerPropertiesPanel(theme); propertyPanels.put(FaultDetManagerPropertiesPanel.class, cmp); }
										((FaultDetManagerPropertiesPanel) cmp).setElement((FaultDetectorManager)mngr);
		}else if(mngr instanceof RULFaultDetectorManager){cmp = propertyPanels.get(RULFaultDetManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new RULFaultDetManagerPropertiesPanel(theme); propertyPanels.put(RULFaultDetManagerPropertiesPanel.class, cmp); }
										((RULFaultDetManagerPropertiesPanel) cmp).setElement((RULFaultDetectorManager)mngr);
		}else if(mngr instanceof DataFilterManager){cmp = propertyPanels.get(DataFilterManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new DataFilterManagerPropertiesPanel(theme); propertyPanels.put(DataFilterManagerPropertiesPanel.class, cmp); }
										((DataFilterManagerPropertiesPanel) cmp).setElement((DataFilterManager)mngr);
		}else if(mngr instanceof DataSet){cmp = propertyPanels.get(DataSetPropertiesPanel.class);
										if(cmp==null){ cmp = new DataSetPropertiesPanel(theme); propertyPanels.put(DataSetPropertiesPanel.class, cmp); }
										((DataSetPropertiesPanel) cmp).setElement((DataSet)mngr);
		}else if(mngr instanceof DecisionExpertManager){cmp = propertyPanels.get(DiagnosticModelManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new DiagnosticModelManagerPropertiesPanel(theme); propertyPanels.put(DiagnosticModelManagerPropertiesPanel.class, cmp); }
										((DiagnosticModelManagerPropertiesPanel) cmp).setElement((DecisionExpertManager)mngr);
		}else if(mngr instanceof PrognosticModelManager){cmp = propertyPanels.get(PrognosticModelManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new PrognosticModelManagerPropertiesPanel(theme); propertyPanels.put(PrognosticModelManagerPropertiesPanel.class, cmp); }
										((PrognosticModelManagerPropertiesPanel) cmp).setElement((PrognosticModelManager)mngr);
		}else if(mngr instanceof ObservedTagManager){cmp = propertyPanels.get(ObsTagManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new ObsTagManagerPropertiesPanel(theme); propertyPanels.put(ObsTagManagerPropertiesPanel.class, cmp); }
										((ObsTagManagerPropertiesPanel) cmp).setElement((ObservedTagManager)mngr);
		}else if(mngr instanceof ComponentManager){cmp = propertyPanels.get(ComponentManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new ComponentManagerPropertiesPanel(theme); propertyPanels.put(ComponentManagerPropertiesPanel.class, cmp); }
										((ComponentManagerPropertiesPanel) cmp).setElement((ComponentManager)mngr);
		}else if(mngr instanceof DegradationSignalManager){cmp = propertyPanels.get(DegSigManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new DegSigManagerPropertiesPanel(theme); propertyPanels.put(DegSigManagerPropertiesPanel.class, cmp); }
										((DegSigManagerPropertiesPanel) cmp).setElement((DegradationSignalManager)mngr);
		}
		// A manager of any type not listed above hides the properties pane instead of showing a
		// stale panel.
		if(cmp!=null){ currPropertiesPane = cmp; finalizePropertyPane(); }
		else hideProperties();
	}
	/**
	 * Displays the properties of the plug in that was passed in. The plug in type is determined from 
	 * the instance of the Plugin. Based on this an appropriate property panel is
	 * cached and reused.
	 */
	public void displayProperties(Pluggable plugin){
		// The pane is prepared before the panel is chosen and finalized only after
		// currPropertiesPane points at the new panel.
		preparePropertyPane();
		JComponent cmp = null;
		if		(plugin instanceof PredictiveModel){cmp = propertyPanels.get(PredictiveModelPropertiesPanel.class);
										if(cmp==null){ cmp = new PredictiveModelPropertiesPanel(theme); propertyPanels.put(PredictiveModelPropertiesPanel.class, cmp); }
										((PredictiveModelPropertiesPanel) cmp).setElement((PredictiveModel)plugin);
		}else if(plugin instanceof FaultDetector){cmp = propertyPanels.get(FaultDetectorPropertiesPanel.class);
										if(cmp==null){ cmp = new FaultDetectorPropertiesPanel(theme); propertyPanels.put(FaultDetectorPropertiesPanel.class, cmp); }
										((FaultDetectorPropertiesPanel) cmp).setElement((FaultDetector)plugin);
		}else if(plugin instanceof DataFilter){cmp = propertyPanels.get(DataFilterPropertiesPanel.class);
										if(cmp==null){ cmp = new DataFilterPropertiesPanel(theme); propertyPanels.put(DataFilterPropertiesPanel.class, cmp); }
										((DataFilterPropertiesPanel) cmp).setElement((DataFilter)plugin);
		}else if(plugin instanceof DataReader){cmp = propertyPanels.get(DataReaderPropertiesPanel.class);
										if(cmp==null){ cmp = new DataReaderPropertiesPanel(theme); propertyPanels.put(DataReaderPropertiesPanel.class, cmp); }
										((DataReaderPropertiesPanel) cmp).setElement((DataReader)plugin);
		}else if(plugin instanceof PrognosticModel){cmp = propertyPanels.get(ProgModelPropertiesPanel.class);
										if(cmp==null){ cmp = new ProgModelPropertiesPanel(theme); propertyPanels.put(ProgModelPropertiesPanel.class, cmp); }
										((ProgModelPropertiesPanel) cmp).setElement((PrognosticModel)plugin);
		}
		// A plugin of an unlisted type hides the properties pane.
		if(cmp!=null){ currPropertiesPane = cmp; finalizePropertyPane(); }
		else hideProperties();
	}
	/**
	 * The overloads below each have one fixed panel type, so they never hide the pane; they only
	 * swap in and reload the cached panel.
	 */
	public void displayProperties(CorrelationModel cm){
		preparePropertyPane();
		CorrelationModelPropertiesPanel cmp = (CorrelationModelPropertiesPanel) propertyPanels.get(CorrelationModelPropertiesPanel.class);
		if(cmp==null){ cmp = new CorrelationModelPropertiesPanel(theme); propertyPanels.put(CorrelationModelPropertiesPanel.class, cmp); }
		cmp.setElement(cm);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(Phase phase){
		preparePropertyPane();
		PhasePropertiesPanel cmp = (PhasePropertiesPanel) propertyPanels.get(PhasePropertiesPanel.class);
		if(cmp==null){ cmp = new PhasePropertiesPanel(theme); propertyPanels.put(PhasePropertiesPanel.class, cmp); }
		cmp.setElement(phase);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CalibrationDataReducer dr){
		preparePropertyPane();
		DataReducerPropertiesPanel cmp = (DataReducerPropertiesPanel) propertyPanels.get(DataReducerPropertiesPanel.class);
		if(cmp==null){ cmp = new DataReducerPropertiesPanel(theme); propertyPanels.put(DataReducerPropertiesPanel.class, cmp); }
		cmp.setElement(dr);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(BNode<?> node){
		preparePropertyPane();
		BNodePropertiesPanel cmp = (BNodePropertiesPanel) propertyPanels.get(BNodePropertiesPanel.class);
		if(cmp==null){ cmp = new BNodePropertiesPanel(theme); propertyPanels.put(BNodePropertiesPanel.class, cmp); }
		cmp.setElement(node);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(UCond node){
		preparePropertyPane();
		UCondPropertiesPanel cmp = (UCondPropertiesPanel) propertyPanels.get(UCondPropertiesPanel.class);
		if(cmp==null){ cmp = new UCondPropertiesPanel(theme); propertyPanels.put(UCondPropertiesPanel.class, cmp); }
		cmp.setElement(node);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(ObservedTag tag){
		preparePropertyPane();
		ObservedTagPropertiesPanel cmp = (ObservedTagPropertiesPanel) propertyPanels.get(ObservedTagPropertiesPanel.class);
		if(cmp==null){ cmp = new ObservedTagPropertiesPanel(theme); propertyPanels.put(ObservedTagPropertiesPanel.class, cmp); }
		cmp.setElement(tag);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(MComponent comp){
		preparePropertyPane();
		ComponentPropertiesPanel cmp = (ComponentPropertiesPanel) propertyPanels.get(ComponentPropertiesPanel.class);
		// This panel type alone is also given this window when it is created.
		if(cmp==null){ cmp = new ComponentPropertiesPanel(theme, this); propertyPanels.put(ComponentPropertiesPanel.class, cmp); }
		cmp.setElement(comp);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(ElapsedTimeSignal es){
		preparePropertyPane();
		ElapsedTimePropertiesPanel cmp = (ElapsedTimePropertiesPanel) propertyPanels.get(ElapsedTimePropertiesPanel.class);
		if(cmp==null){ cmp = new ElapsedTimePropertiesPanel(theme); propertyPanels.put(ElapsedTimePropertiesPanel.class, cmp); }
		cmp.setElement(es);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CompositeObservedSignal os){
		preparePropertyPane();
		ObsDegSigPropertiesPanel cmp = (ObsDegSigPropertiesPanel) propertyPanels.get(ObsDegSigPropertiesPanel.class);
		if(cmp==null){ cmp = new ObsDegSigPropertiesPanel(theme); propertyPanels.put(ObsDegSigPropertiesPanel.class, cmp); }
		cmp.setElement(os);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CompositePredictedSignal ps){
		preparePropertyPane();
		PredDegSigPropertiesPanel cmp = (PredDegSigPropertiesPanel) propertyPanels.get(PredDegSigPropertiesPanel.class);
		if(cmp==null){ cmp = new PredDegSigPropertiesPanel(theme); propertyPanels.put(PredDegSigPropertiesPanel.class, cmp); }
		cmp.setElement(ps);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CompositeResidualSignal rs){
		preparePropertyPane();
		ResDegSigPropertiesPanel cmp = (ResDegSigPropertiesPanel) propertyPanels.get(ResDegSigPropertiesPanel.class);
		if(cmp==null){ cmp = new ResDegSigPropertiesPanel(theme); propertyPanels.put(ResDegSigPropertiesPanel.class, cmp); }
		cmp.setElement(rs);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CompositeFaultDetector fd){
		preparePropertyPane();
		FaultDegSigPropertiesPanel cmp = (FaultDegSigPropertiesPanel) propertyPanels.get(FaultDegSigPropertiesPanel.class);
		if(cmp==null){ cmp = new FaultDegSigPropertiesPanel(theme); propertyPanels.put(FaultDegSigPropertiesPanel.class, cmp); }
		cmp.setElement(fd);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}

    /**
     * Shows the panel for the summary node type of the tag, reusing the cached panel of that
     * class. preparePropertyPane must run first, because it detaches the previous panel and clears
     * currPropertiesPane, which each case then sets again.
     */
    public void displayProperties(ObservedTag tag, ObservedTagManager.SUMMARY_NODES type)
    {
        preparePropertyPane();
        switch (type)
        {
            case STATIC_FILTERS:
                TagStaticFiltersPanel scmp = (TagStaticFiltersPanel) propertyPanels.get(TagStaticFiltersPanel.class);
                if (scmp == null)
                {
                    scmp = new TagStaticFiltersPanel(theme, this);
                    propertyPanels.put(TagStaticFiltersPanel.class, scmp);
                }
                scmp.setElement(tag);
                currPropertiesPane = scmp;
                break;
            case DYNAMIC_FILTERS:
                TagDynamicFiltersPanel dcmp = (TagDynamicFiltersPanel) propertyPanels.get(TagDynamicFiltersPanel.class);
                if (dcmp == null)
                {
                    dcmp = new TagDynamicFiltersPanel(theme, this);
                    propertyPanels.put(TagDynamicFiltersPanel.class, dcmp);
                }
                dcmp.setElement(tag);
                currPropertiesPane = dcmp;
                break;
            case FAULT_DETECTORS:
                TagFaultDetectorsPanel fdcmp = (TagFaultDetectorsPanel) propertyPanels.get(TagFaultDetectorsPanel.class);
                if (fdcmp == null)
                {
                    fdcmp = new TagFaultDetectorsPanel(theme, this);
                    propertyPanels.put(TagFaultDetectorsPanel.class, fdcmp);
                }
                fdcmp.setElement(tag);
                currPropertiesPane = fdcmp;
                break;
            case PREDICTIVE_MODELS:
                TagPredModelsPanel pmcmp = (TagPredModelsPanel) propertyPanels.get(TagPredModelsPanel.class);
                if (pmcmp == null)
                {
                    pmcmp = new TagPredModelsPanel(theme, this);
                    propertyPanels.put(TagPredModelsPanel.class, pmcmp);
                }
                pmcmp.setElement(tag);
                currPropertiesPane = pmcmp;
                break;
            case DEGRADATION_SIGNALS:
                TagDegSignalsPanel dscmp = (TagDegSignalsPanel) propertyPanels.get(TagDegSignalsPanel.class);
                if (dscmp == null)
                {
                    dscmp = new TagDegSignalsPanel(theme, this);
                    propertyPanels.put(TagDegSignalsPanel.class, dscmp);
                }
                dscmp.setElement(tag);
                currPropertiesPane = dscmp;
                break;
            default:
                hideProperties();
                break;
        }
        finalizePropertyPane();
    }

    private void preparePropertyPane()
    {
        // When the pane is hidden (first use or after hideProperties), the split divider is reset
        // so the pane gets room when it reappears.
        if (!propertiesPane.isVisible())
        {
            leftPane.resetToPreferredSizes();
        }
        propertiesPane.setVisible(true);

        if (currPropertiesPane != null)
        {
            // the property pane has already been set
            prefPropertiesPaneSize = propertiesPane.getSize();
            propertiesPane.remove(currPropertiesPane);
        }
        currPropertiesPane = null;
    }

    private void finalizePropertyPane()
    {
        // Single grid cell with weights 1 and BOTH fill, so the panel takes up the whole
        // properties pane.
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);
        propertiesPane.add(currPropertiesPane, gc);
        // Null until a panel has been replaced once, so the first panel keeps its own preferred
        // size. Otherwise each dimension is the larger of the remembered size and the new panel's
        // minimum. For example, remembered 300x200 and minimum 250x260 give 300x260.
        if (prefPropertiesPaneSize != null)
        {
            Dimension minSize = currPropertiesPane.getMinimumSize();
            int h = Math.max(prefPropertiesPaneSize.height, minSize != null ? minSize.height : 0);
            int w = Math.max(prefPropertiesPaneSize.width, minSize != null ? minSize.width : 0);
            propertiesPane.setPreferredSize(new Dimension(w, h));
        }
        // Lets the divider follow the preferred size just set.
        leftPane.resetToPreferredSizes();

        validate();
    }

    /**
     * Clears the pane and marks it hidden, so the next preparePropertyPane resets the divider.
     * prefPropertiesPaneSize is kept, so the remembered size survives hiding.
     */
    public void hideProperties()
    {
        propertiesPane.removeAll();
        propertiesPane.setVisible(false);
        currPropertiesPane = null;
        leftPane.resetToPreferredSizes();
    }

    public void delete(CorrelationModel corrModel)
    {
        delete(corrModel, getElement().getCorrModelManager(), "Correlation Model");
    }

    /**
     * Creates a reducer of the given type, names it after its class and opens it in the
     * calibration reducer editor. Any failure is shown in an error dialog and null is returned.
     */
    public DataReducer createDataReducer(CalibrationDataReducer trainingDReducer, String typeName)
    {
        try
        {
            DataReducer dReducer = CalibrationDataReducer.newInstance(typeName);
            dReducer.setName(UserToolkit.getClassName(dReducer));
            edit(trainingDReducer, dReducer);
            return dReducer;
        }
        catch (Throwable t)
        {
            ErrorDialog.showErrorDialog(this, "Data Reducer Error", t);
            return null;
        }
    }

    public void edit(CalibrationDataReducer trainDReducer)
    {
        edit(trainDReducer, null);
    }

    /**
     * Only one calibration data reducer editor tab exists. If one is registered it is brought to
     * front and reloaded, otherwise a new tab is built and registered.
     */
    public void edit(CalibrationDataReducer trainDReducer, DataReducer newDataReducer)
    {
        ArrayList<EditorPanel<?>> trainDataReducerEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(TrainingDataReducerEditorPanel.class);
        // The system window is shown before any tab is selected.
        showSystemWindow();

        if (trainDataReducerEditorPanels.size() > 0)
        {
            TrainingDataReducerEditorPanel trainDataReducerEditor = (TrainingDataReducerEditorPanel) trainDataReducerEditorPanels.get(0);
            rightTopPane.setSelectedComponent(trainDataReducerEditor);
            // If the editor already holds this reducer, nothing is reloaded, so newDataReducer is
            // then not passed on.
            if (trainDReducer != trainDataReducerEditor.getElement())
            {
                try
                {
                    // The new reducer is handed to the editor before setElement, in both branches.
                    trainDataReducerEditor.setNewDataReducer(newDataReducer);
                    trainDataReducerEditor.setElement(trainDReducer);
                }
                catch (Exception e)
                {
                    ErrorDialog.showErrorDialog(this, "Unable to edit calibration data reducer", e);
                }
            }
        }
        else
        {
            TrainingDataReducerEditorPanel trainDataReducerEditor;
            // If building or loading the editor fails, the panel is neither added as a tab nor
            // registered.
            try
            {
                trainDataReducerEditor = new TrainingDataReducerEditorPanel(this);
                trainDataReducerEditor.setNewDataReducer(newDataReducer);
                trainDataReducerEditor.setElement(trainDReducer);
            }
            catch (Throwable t)
            {
                ErrorDialog.showErrorDialog(this, "Unable to edit calibration data reducer", t);
                return;
            }
            trainDataReducerEditor.setName("Calibration Data Reducer Editor");
            rightTopPane.add(trainDataReducerEditor);
            int tabIndx = rightTopPane.indexOfComponent(trainDataReducerEditor);
            rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Calibration Data Reducer Editor",
                    RunPHM.runphm.DATA_REDUCER_ICON, new TabMouseListener(trainDataReducerEditor)));
            // Registration lets later calls find and reuse this tab instead of opening a second
            // one.
            RunPHM.runphm.getEditorPanelReg().register(trainDataReducerEditor);
            rightTopPane.setSelectedComponent(trainDataReducerEditor);
        }
    }

    /**
     * Creates one or more static filters of the given type and opens the first in the editor. It
     * returns the created filters, or null when the user cancels a dialog, no signal is left, or
     * an error occurs.
     */
    public ArrayList<? extends StaticDataFilter> createStaticDFilter(StaticDataFilterManager dFilterMngr, String typeName)
    {
        try
        {
            StaticDataFilter dFilter = StaticDataFilterManager.newInstance(typeName);
            ArrayList<Signal> usedSigs = new ArrayList<>();
            // Only enabled filters of exactly the same class count, not subclasses. Their input
            // signals are later excluded, so each signal gets at most one filter of this type.
            for (StaticDataFilter filter : dFilterMngr.getEnabledFilters())
                if (filter.getClass().equals(dFilter.getClass()))
                {
                    usedSigs.addAll(filter.getInputSignals());
                }

            String newName;
            String shortName = dFilter.getName();
            // static data filters that are bounded to an input parameter and have
            // only one input parameter can be created (one data filter per signal)
            if (dFilter instanceof BoundParamStaticDataFilter)
            {
                BoundParamStaticDataFilter boundDFilter = (BoundParamStaticDataFilter) dFilter;
                ArrayList<String> paramNames = boundDFilter.getInputParamNames();
                // if not exactly one input parameter then create only one instance
                if (paramNames.size() != 1)
                {
                    // Falls back to the type name when the filter has no name or only whitespace.
                    // A null from generateName means the user cancelled.
                    newName = generateName(shortName != null && !shortName.trim().equals("") ? shortName : typeName, "Static Data Filter",
                            dFilterMngr);
                    if (newName == null)
                        return null;
                    dFilter.setName(newName);
                    edit(dFilter, new ArrayList<>(), dFilterMngr);
                    ArrayList<StaticDataFilter> dFilters = new ArrayList<>();
                    dFilters.add(dFilter);
                    return dFilters;
                }
                else
                {
                    // get all the compatible signals for this filter
                    ArrayList<Object> selections = new ArrayList<>();
                    // Assumes the manager sits under a CorrelationModel. Only its observed signals
                    // are offered.
                    CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, dFilterMngr);
                    ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
                    for (ObservedSignal sig : obsSigMngr.getElements())
                    {
                        if (boundDFilter.isCompatibleInputType(sig.getTag().getDataType(), paramNames.get(0)) && !usedSigs.contains(sig))
                            selections.add(sig);
                    }
                    // sort the list
                    Collections.sort(selections, new ToStringComparator());
                    // inform the user if no signal is available as an input
                    if (selections.isEmpty())
                    {
                        JOptionPane.showMessageDialog(this,
                                "A static calibration filter of type '" + typeName + "' exists for all observed signals.", "Information",
                                JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }
                    // adding a new calibration filter will invalidate project calibration
                    if (getElement().isCalibrated()
                            && JOptionPane.showConfirmDialog(this,
                                    "Adding new static calibration filters will invalidate project calibration. Do you want to continue?") != JOptionPane.OK_OPTION)
                        return null;

                    // get signals selected by user
                    ListSelectorDialog dialog = new ListSelectorDialog(this, selections, "Signal Selector Dialog");
                    dialog.setVisible(true);
                    ArrayList<Object> selVals = dialog.getSelectedValues();
                    // Null means the selector dialog was cancelled.
                    if (selVals == null)
                        return null;

                    ArrayList<Signal> sigs = new ArrayList<>();
                    ArrayList<String> prefixes = new ArrayList<>();
                    ArrayList<String> descs = new ArrayList<>();
                    for (Object val : selVals)
                    {
                        // Entries that are not signals are skipped, so sigs, prefixes and descs
                        // stay index-aligned.
                        if (!((val instanceof Signal)))
                            continue;
                        Signal sig = (Signal) val;
                        sigs.add(sig);
                        // Prefix is the signal text, a space, then the short name, or the type
                        // name if it is empty, made unique by the manager. For example, signal
                        // Temp1 and short name Clip give Temp1 Clip.
                        prefixes.add(dFilterMngr.generateName(String.format("%s %s", sig.toString(),
                                UserToolkit.isNullOrEmpty(shortName) ? typeName : shortName)));
                        descs.add(sig.toString());
                    }
                    ArrayList<String> newNames = new ArrayList<>();
                    // One signal gets a single-name prompt; several get a list prompt with one
                    // description per signal. Either returns null on cancel.
                    if (prefixes.size() == 1)
                    {
                        newName = generateName(prefixes.get(0), "Static Data Filter", dFilterMngr);
                        if (newName == null)
                            return null;
                        newNames.add(newName);
                    }
                    else
                    {
                        newNames = generateName(prefixes, descs, "Static Data Filter", "Signal", dFilterMngr);
                        if (newNames == null)
                            return null;
                    }
                    // create filter instances
                    ArrayList<BoundParamStaticDataFilter> boundDFilters = new ArrayList<>();
                    // The first iteration reuses the instance created above; clearing boundDFilter
                    // at the end forces a fresh instance for each later signal. Three signals give
                    // the original plus two new filters, each bound to one signal.
                    for (int i = 0; i < sigs.size(); i++)
                    {
                        if (boundDFilter == null)
                        {
                            boundDFilter = (BoundParamStaticDataFilter) StaticDataFilterManager.newInstance(typeName);
                        }
                        boundDFilter.setName(newNames.get(i));
                        ArrayList<Signal> inSigs = new ArrayList<>();
                        inSigs.add(sigs.get(i));
                        boundDFilter.setInputSignals(inSigs);
                        boundDFilters.add(boundDFilter);
                        boundDFilter = null;
                    }
                    // edit the first boundDFilter
                    boundDFilter = boundDFilters.size() > 0 ? boundDFilters.get(0) : null;
                    ArrayList<BoundParamStaticDataFilter> otherBoundDFilters = new ArrayList<>(boundDFilters);
                    otherBoundDFilters.remove(boundDFilter);
                    edit(boundDFilter, otherBoundDFilters, dFilterMngr);

                    return boundDFilters;
                }
            }
            else
            {
                newName = generateName(shortName != null && !shortName.trim().equals("") ? shortName : typeName, "Static Data Filter",
                        dFilterMngr);
                if (newName == null)
                    return null;
                dFilter.setName(newName);
                edit(dFilter, new ArrayList<>(), dFilterMngr);
                ArrayList<StaticDataFilter> dFilters = new ArrayList<>();
                dFilters.add(dFilter);
                return dFilters;
            }
        }
        catch (Throwable t)
        {
            ErrorDialog.showErrorDialog(this, "Static Data Filter Creation Error", t);
            return null;
        }
    }

    /**
     * Dynamic counterpart of createStaticDFilter. Signals already used by filters of the same type
     * are not excluded, and there is no calibration prompt. The selector offers observed, then
     * predicted, then residual signals.
     */
    public ArrayList<? extends DynamicDataFilter> createDynamicDFilter(DynamicDataFilterManager dFilterMngr, String typeName)
    {
        try
        {
            DynamicDataFilter dFilter = DynamicDataFilterManager.newInstance(typeName);

            String newName;
            String shortName = dFilter.getName();
            // dynamic data filters that are bounded to an input parameter and have
            // only one input parameter can be created (one data filter per signal)
            if (dFilter instanceof BoundParamDynamicDataFilter)
            {
                BoundParamDynamicDataFilter boundDFilter = (BoundParamDynamicDataFilter) dFilter;
                ArrayList<String> paramNames = boundDFilter.getInputParamNames();
                // if not exactly one input parameter then create only one instance
                if (paramNames.size() != 1)
                {
                    newName = generateName(shortName != null && !shortName.trim().equals("") ? shortName : typeName, "Dynamic Data Filter",
                            dFilterMngr);
                    if (newName == null)
                        return null;
                    dFilter.setName(newName);
                    edit(dFilter, new ArrayList<>(), dFilterMngr);
                    ArrayList<DynamicDataFilter> dFilters = new ArrayList<>();
                    dFilters.add(dFilter);
                    return dFilters;
                }
                else
                {
                    ArrayList<Object> selections;

                    // get all the compatible signals for this filter
                    selections = new ArrayList<>();
                    // Assumes the manager has both a CorrelationModel and a Phase ancestor.
                    CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, dFilterMngr);
                    ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
                    ArrayList<Object> newSelections = new ArrayList<>();
                    for (ObservedSignal sig : obsSigMngr.getElements())
                    {
                        if (boundDFilter.isCompatibleInputType(sig.getTag().getDataType(), paramNames.get(0)))
                            newSelections.add(sig);
                    }
                    // Each group is sorted on its own by toString, so the group order is kept.
                    Collections.sort(newSelections, new Comparator<Object>()
                    {

                        @Override
                        public int compare(Object ds1, Object ds2)
                        {
                            return ds1.toString().compareTo(ds2.toString());
                        }
                    });
                    selections.addAll(newSelections);
                    Phase phase = UserToolkit.getParent(Phase.class, dFilterMngr);
                    PredictiveModelManager predModelMngr = phase.getPredModelManager();
                    newSelections.clear();
                    for (PredictedSignal sig : predModelMngr.getPredSignalManager().getElements())
                    {
                        if (boundDFilter.isCompatibleInputType(sig.getTag().getDataType(), paramNames.get(0)))
                            newSelections.add(sig);
                    }
                    // A red separator goes between the observed and predicted groups, only when
                    // both have entries.
                    if (selections.size() > 0 && newSelections.size() > 0)
                    {
                        JSeparator separator = new JSeparator();
                        separator.setForeground(Color.red);
                        selections.add(separator);
                    }
                    Collections.sort(newSelections, new Comparator<Object>()
                    {

                        @Override
                        public int compare(Object ds1, Object ds2)
                        {
                            return ds1.toString().compareTo(ds2.toString());
                        }
                    });
                    selections.addAll(newSelections);
                    newSelections.clear();
                    for (ResidualSignal sig : predModelMngr.getResSignalManager().getElements())
                    {
                        if (boundDFilter.isCompatibleInputType(sig.getTag().getDataType(), paramNames.get(0)))
                            newSelections.add(sig);
                    }
                    // An orange separator goes before the residual group when it has entries and
                    // any earlier group is non-empty, even if only the observed group is.
                    if (selections.size() > 0 && newSelections.size() > 0)
                    {
                        JSeparator separator = new JSeparator();
                        separator.setForeground(UIConstants.UserColor.ORANGE.color);
                        selections.add(separator);
                    }
                    Collections.sort(newSelections, new Comparator<Object>()
                    {

                        @Override
                        public int compare(Object ds1, Object ds2)
                        {
                            return ds1.toString().compareTo(ds2.toString());
                        }
                    });
                    selections.addAll(newSelections);
                    // get signals selected by user
                    ListSelectorDialog selectorDialog = new ListSelectorDialog(this, selections, "Signal Selector Dialog");
                    selectorDialog.setVisible(true);
                    ArrayList<Object> selVals = selectorDialog.getSelectedValues();
                    if (selVals == null)
                        return null;

                    ArrayList<Signal> sigs = new ArrayList<>();
                    ArrayList<String> prefixes = new ArrayList<>();
                    ArrayList<String> descs = new ArrayList<>();
                    for (Object val : selVals)
                    {
                        // Separators come back as non-signal entries and are skipped here.
                        if (!((val instanceof Signal)))
                            continue;
                        Signal sig = (Signal) val;
                        sigs.add(sig);
                        prefixes.add(dFilterMngr.generateName(String.format("%s %s", sig.toString(),
                                UserToolkit.isNullOrEmpty(shortName) ? typeName : shortName)));
                        descs.add(sig.toString());
                    }
                    ArrayList<String> newNames = new ArrayList<>();
                    if (prefixes.size() == 1)
                    {
                        newName = generateName(prefixes.get(0), "Dynamic Data Filter", dFilterMngr);
                        if (newName == null)
                            return null;
                        newNames.add(newName);
                    }
                    else
                    {
                        newNames = generateName(prefixes, descs, "Dynamic Data Filter", "Signal", dFilterMngr);
                        if (newNames == null)
                            return null;
                    }
                    // create filter instances
                    ArrayList<BoundParamDynamicDataFilter> boundDFilters = new ArrayList<>();
                    // Same instance reuse as in the static case: the first signal gets the
                    // original filter, later ones new instances.
                    for (int i = 0; i < sigs.size(); i++)
                    {
                        if (boundDFilter == null)
                        {
                            boundDFilter = (BoundParamDynamicDataFilter) DynamicDataFilterManager.newInstance(typeName);
                        }
                        boundDFilter.setName(newNames.get(i));
                        ArrayList<Signal> inSigs = new ArrayList<>();
                        inSigs.add(sigs.get(i));
                        boundDFilter.setInputSignals(inSigs);
                        boundDFilters.add(boundDFilter);
                        boundDFilter = null;
                    }
                    // edit the first boundDFilter
                    boundDFilter = boundDFilters.size() > 0 ? boundDFilters.get(0) : null;
                    ArrayList<BoundParamDynamicDataFilter> otherBoundDFilters = new ArrayList<>(boundDFilters);
                    otherBoundDFilters.remove(boundDFilter);
                    edit(boundDFilter, otherBoundDFilters, dFilterMngr);

                    return boundDFilters;
                }
            }
            else
            {
                newName = generateName(shortName != null && !shortName.trim().equals("") ? shortName : typeName, "Dynamic Data Filter",
                        dFilterMngr);
                if (newName == null)
                    return null;
                dFilter.setName(newName);
                edit(dFilter, new ArrayList<>(), dFilterMngr);
                ArrayList<DynamicDataFilter> dFilters = new ArrayList<>();
                dFilters.add(dFilter);
                return dFilters;
            }
        }
        catch (Throwable t)
        {
            ErrorDialog.showErrorDialog(this, "Dynamic Data Filter Creation Error", t);
            return null;
        }
    }

    /**
     * Renames within the filter's parent manager, which holds the names generated for it.
     */
    public void rename(StaticDataFilter dFilter)
    {
        rename(dFilter, UserToolkit.getParent(StaticDataFilterManager.class, dFilter), "Data Filter");
    }

    public void rename(DynamicDataFilter dFilter)
    {
        rename(dFilter, UserToolkit.getParent(DynamicDataFilterManager.class, dFilter), "Data Filter");
    }

    public <E extends StaticDataFilter> void edit(E dFilter)
    {
        edit(dFilter, null, null);
    }

    /**
     * Only one static filter editor tab exists; it is reused and reloaded, or else created and
     * registered. A null manager and null list come from the one-argument overload, which edits an
     * existing filter.
     */
    public <E extends StaticDataFilter> void edit(E dFilter, ArrayList<E> otherDFilters, StaticDataFilterManager dFilterMngr)
    {
        ArrayList<EditorPanel<?>> staticDataFilterEditorPanels = RunPHM.runphm.getEditorPanelReg()
                .getElements(StaticDataFilterEditorPanel.class);
        showSystemWindow();

        if (staticDataFilterEditorPanels.size() > 0)
        {
            StaticDataFilterEditorPanel staticDataFilterEditor = (StaticDataFilterEditorPanel) staticDataFilterEditorPanels.get(0);
            rightTopPane.setSelectedComponent(staticDataFilterEditor);
            // If the editor already shows this filter, its manager and companion filters are left
            // unchanged.
            if (dFilter != staticDataFilterEditor.getElement())
            {
                try
                {
                    staticDataFilterEditor.setNewFilterManager(dFilterMngr);
                    // The editor gets its own copy of the companion list, so later changes to the
                    // caller's list do not reach it.
                    staticDataFilterEditor.setNewOtherFilters(otherDFilters != null ? new ArrayList<>(otherDFilters) : null);
                    staticDataFilterEditor.setElement(dFilter);
                }
                catch (Exception e)
                {
                    ErrorDialog.showErrorDialog(this, "Unable to edit static data filter", e);
                }
            }
        }
        else
        {
            StaticDataFilterEditorPanel staticDataFilterEditor;
            try
            {
                staticDataFilterEditor = new StaticDataFilterEditorPanel(this);
                staticDataFilterEditor.setNewFilterManager(dFilterMngr);
                staticDataFilterEditor.setNewOtherFilters(otherDFilters != null ? new ArrayList<>(otherDFilters) : null);
                staticDataFilterEditor.setElement(dFilter);
            }
            catch (Throwable t)
            {
                ErrorDialog.showErrorDialog(this, "Unable to edit static data filter", t);
                return;
            }
            staticDataFilterEditor.setName("Static Data Filter Editor");
            rightTopPane.add(staticDataFilterEditor);
            int tabIndx = rightTopPane.indexOfComponent(staticDataFilterEditor);
            rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Static Data Filter Editor",
                    RunPHM.runphm.STATIC_DATA_FILTER_ICON, new TabMouseListener(staticDataFilterEditor)));
            RunPHM.runphm.getEditorPanelReg().register(staticDataFilterEditor);
            rightTopPane.setSelectedComponent(staticDataFilterEditor);
        }
    }

    /**
     * Opens an existing dynamic filter with no manager and no companion filters.
     */
    public <E extends DynamicDataFilter> void edit(E dFilter)
    {
        edit(dFilter, null, null);
    }
	
	public <E extends DynamicDataFilter> void edit(E dFilter, ArrayList<E> otherDFilters, 
			DynamicDataFilterManager dFilterMngr) {
		DynamicDataFilterEditorPanel dynamicDataFilterEditor;
		ArrayList<EditorPanel<?>> dynamicDataFilterEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(
				DynamicDataFilterEditorPanel.class);
		
		showSystemWindow(); 
		// One panel per editor class is reused, and only the first registered one is taken.
		if(dynamicDataFilterEditorPanels.size() > 0) {
			dynamicDataFilterEditor = (DynamicDataFilterEditorPanel) dynamicDataFilterEditorPanels.get(0);
			rightTopPane.setSelectedComponent(dynamicDataFilterEditor);
			// Setters run only for a different element, so reselecting the filter already shown
			// keeps the editor's current state.
			if(dFilter != dynamicDataFilterEditor.getElement()) {
				try {
					dynamicDataFilterEditor.setNewFilterManager(dFilterMngr);
					// The editor gets its own copy of the list, so later changes by the caller do
					// not reach it. Null stays null.
					dynamicDataFilterEditor.setNewOtherFilters(otherDFilters!=null? new ArrayList<>(
							otherDFilters) : null);
					dynamicDataFilterEditor.setElement(dFilter);
				} catch(Exception e) {
					ErrorDialog.showErrorDialog(this, "Unable to edit dynamic data filter", e);
				}
			} 
		} else {
			// The panel is fully configured before it is added. On failure, the method returns
			// before any tab or registry entry exists.
			try {
				dynamicDataFilterEditor = new DynamicDataFilterEditorPanel(this);
				dynamicDataFilterEditor.setNewFilterManager(dFilterMngr);
				dynamicDataFilterEditor.setNewOtherFilters(otherDFilters!=null? new ArrayList<>(
						otherDFilters) : null);
				dynamicDataFilterEditor.setElement(dFilter);
			} catch(Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit dynamic data filter", t);
				return;
			}
			dynamicDataFilterEditor.setName("Dynamic Data Filter Editor");
			rightTopPane.add(dynamicDataFilterEditor);
			// The component must be added before its index can be looked up and its tab title set.
			// It is registered only after the tab is complete.
			int tabIndx = rightTopPane.indexOfComponent(dynamicDataFilterEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Dynamic Data Filter Editor", 
					RunPHM.runphm.DYNAMIC_DATA_FILTER_ICON, new TabMouseListener(dynamicDataFilterEditor)));
			RunPHM.runphm.getEditorPanelReg().register(dynamicDataFilterEditor);
			rightTopPane.setSelectedComponent(dynamicDataFilterEditor);
		}
	}
				
	public void delete(StaticDataFilter dFilter) {
		delete(dFilter, UserToolkit.getParent(StaticDataFilterManager.class, dFilter), "Data Filter");
	}
	
	public void delete(DynamicDataFilter dFilter) {
		delete(dFilter, UserToolkit.getParent(DynamicDataFilterManager.class, dFilter), "Data Filter");
	}
		
	public PredictiveModel createPredModel(PredictiveModelManager predModelMngr, String typeName) {
		try {
			PredictiveModel predModel = PredictiveModelManager.newInstance(typeName);
			String shortName = predModel.getName();
			// A null or blank default name falls back to the type name. A null result means naming
			// was canceled, and nothing is edited.
			String newName = generateName(shortName!=null&&!shortName.trim().equals("")? shortName : typeName, 
					"Predictive Model", predModelMngr);
			if(newName == null) {
				return null;
			}
				
			predModel.setName(newName);
			edit(predModel, predModelMngr);
			
			return predModel;
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Predictive Model Creation Error", t); 
			return null;
		}
	}
		
	public void rename(PredictiveModel predModel) {
		rename(predModel, (PredictiveModelManager) predModel.getParent(), "Predictive Model");
	}
	
	public void edit(PredictiveModel predModel) {
		edit(predModel, null);
	}
	
	public void edit(PredictiveModel predModel, PredictiveModelManager predModelMngr) {
		PredictiveModelEditorPanel predModelEditor;
		ArrayList<EditorPanel<?>> predModelEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(
				PredictiveModelEditorPanel.class);
		
		showSystemWindow(); 
		if(predModelEditorPanels.size() > 0) {
			predModelEditor = (PredictiveModelEditorPanel) predModelEditorPanels.get(0);
			rightTopPane.setSelectedComponent(predModelEditor);
			if(predModel != predModelEditor.getElement()) {
				try {
					predModelEditor.setNewPredModelManager(predModelMngr);
					predModelEditor.setElement(predModel);
				} catch(Exception e) {
					ErrorDialog.showErrorDialog(this, "Unable to edit predictive model", e);
				}
			}
		} else {
			try {
				predModelEditor = new PredictiveModelEditorPanel(this);
				predModelEditor.setNewPredModelManager(predModelMngr);
				predModelEditor.setElement(predModel);
			} catch(Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit predictive model", t);
				return;
			}
			predModelEditor.setName("Predictive Model Editor");
			rightTopPane.add(predModelEditor);
			int tabIndx = rightTopPane.indexOfComponent(predModelEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Predictive Model Editor", 
					RunPHM.runphm.PREDICTIVE_MODEL_ICON, new TabMouseListener(predModelEditor)));
			RunPHM.runphm.getEditorPanelReg().register(predModelEditor);
			rightTopPane.setSelectedComponent(predModelEditor);
		}
	}

	public void delete(PredictiveModel predModel) {
		delete(predModel, (PredictiveModelManager) predModel.getParent(), "Predictive Model");
	}
		
	/**
	 * Creates one RUL fault detector per selected RUL signal. Returns null on cancel or error.
	 */
	public ArrayList<FaultDetector> createFaultDet(RULFaultDetectorManager faultDetMngr, String typeName) {
		try {
			FaultDetector faultDet = FaultDetectorManager.newInstance(typeName);
			String shortName = faultDet.getName();
			
			ArrayList<Object> selections = new ArrayList<Object>();
			
			PrognosticModelManager progModelMngr = UserToolkit.getParent(PrognosticModelManager.class, faultDetMngr);
			RULSignalManager rulSigMngr = progModelMngr.getRULSigManager();
			// Only RUL signals of the enclosing prognostic model are offered, sorted by their
			// string form.
			selections.addAll(rulSigMngr.getElements());
			Collections.sort(selections, new ToStringComparator());
			
			// Open the signal selector dialog
			ListSelectorDialog selectorDialog = new ListSelectorDialog(this, selections, "RUL Signal Selector Dialog");
			selectorDialog.setVisible(true);
			
			ArrayList<Object> selVals = selectorDialog.getSelectedValues();
			// Null means the dialog was canceled. Values that are not signals are ignored below.
			if(selVals == null) {
				// Canceled
				return null;
			}
			
			ArrayList<Signal> sigs = new ArrayList<Signal>();
			ArrayList<String> prefixes = new ArrayList<String>();
			ArrayList<String> descs = new ArrayList<String>();
			for(Object val : selVals) {
				if(val instanceof Signal) {
					Signal sig = (Signal) val;
					sigs.add(sig);
					prefixes.add(faultDetMngr.generateName(sig.toString()+(shortName!=null&&
							!shortName.trim().equals("")? shortName : typeName)));
					descs.add(sig.toString());
				}
			}
			
			// newNames.get(i) pairs with sigs.get(i) because prefixes and sigs are filled in the
			// same loop, in the same order.
			ArrayList<String> newNames = new ArrayList<String>();
			// One signal asks for a single name; several use the list dialog, with each prefix
			// shown beside its signal.
			if(prefixes.size() == 1) {
				// Only one fault detector to be created
				String newName = generateName(prefixes.get(0), "Fault Detector", faultDetMngr);
				if(newName == null) {
					// Canceled
					return null;
				}
				newNames.add(newName);
				
			} else {
				// There are multiple fault detectors to be created
				newNames = generateName(prefixes, descs, "Fault Detector", "RUL Signal", faultDetMngr);
				if(newNames == null) {
					// Canceled
					return null;
				}
			}
			
			ArrayList<FaultDetector> faultDets = new ArrayList<FaultDetector>();
			String newName;
			Signal sig;
			for (int i = 0; i < sigs.size(); i++) {
				// The instance made before the dialog, only to read its default name, becomes the
				// first detector. With 3 signals selected, 2 more instances are created here.
				if(faultDet == null) {
					faultDet = FaultDetectorManager.newInstance(typeName);
				}
				newName = newNames.get(i);
				sig = sigs.get(i);
				faultDet.setName(newName);
				faultDet.setInputSignal(sig);
				faultDets.add(faultDet);
				faultDet = null;
			}
			
			// The first detector opens in the editor and the rest are passed as its siblings. With
			// no signals selected, null is edited.
			faultDet = faultDets.size()>0 ? faultDets.get(0) : null;
			ArrayList<FaultDetector> otherFaultDets = new ArrayList<FaultDetector>(faultDets);
			otherFaultDets.remove(faultDet);
			edit(faultDet, otherFaultDets, faultDetMngr);
			
			return faultDets;
			
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Fault Detector Creation Error", t); 
			return null;
		}
	}
	
	/**
	 * Offers three groups, each filtered by the detector's compatible input type and sorted by
	 * toString: observed signals of the enclosing correlation model, then predicted signals and
	 * residual signals of the phase.
	 */
	public ArrayList<FaultDetector> createFaultDet(FaultDetectorManager faultDetMngr, String typeName) {
		try {
			FaultDetector faultDet = FaultDetectorManager.newInstance(typeName);
			String shortName = faultDet.getName();
			
			ArrayList<Object> selections = new ArrayList<Object>();
			ArrayList<Object> newSelections;
			
			CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, faultDetMngr);
			ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
			newSelections = new ArrayList<Object>();
			for(ObservedSignal sig : obsSigMngr.getElements()) {
				if(faultDet.isCompatibleInputType(sig.getTag().getDataType())) {
					newSelections.add(sig);
				}
			}
			Collections.sort(newSelections, new Comparator<Object>() {
				public int compare(Object ds1, Object ds2) {
					return ds1.toString().compareTo(ds2.toString());
				}});
			selections.addAll(newSelections);
			
			Phase phase = UserToolkit.getParent(Phase.class, faultDetMngr);
			PredictiveModelManager predModelMngr = phase.getPredModelManager();
			// Reusing newSelections is fine because addAll already copied the observed signals
			// into selections.
			newSelections.clear();
			for(PredictedSignal sig : predModelMngr.getPredSignalManager().getElements()) {
				if(faultDet.isCompatibleInputType(sig.getTag().getDataType())) {
					newSelections.add(sig);
				}
			}
			// A separator goes in only between two non-empty groups, so no leading or doubled
			// separator appears. Red marks the start of predicted signals; orange marks the start
			// of residual signals.
			if(selections.size()>0&&newSelections.size()>0) { 
				JSeparator separator = new JSeparator();
				separator.setForeground(Color.red);
				selections.add(separator);
			}
			Collections.sort(newSelections, new Comparator<Object>() {
				public int compare(Object ds1, Object ds2) {
					return ds1.toString().compareTo(ds2.toString());
				}});
			selections.addAll(newSelections);
			
			newSelections.clear();
			for(ResidualSignal sig : predModelMngr.getResSignalManager().getElements()) {
				if(faultDet.isCompatibleInputType(sig.getTag().getDataType())) {
					newSelections.add(sig);
				}
			}
			if(selections.size()>0&&newSelections.size()>0) { 
				JSeparator separator = new JSeparator();
				separator.setForeground(UIConstants.UserColor.ORANGE.color);
				selections.add(separator);
			}
			Collections.sort(newSelections, new Comparator<Object>() {
				public int compare(Object ds1, Object ds2) {
					return ds1.toString().compareTo(ds2.toString());
				}});
			selections.addAll(newSelections);
						
			// Open the signal selector dialog
			ListSelectorDialog selectorDialog = new ListSelectorDialog(this, selections, "Signal Selector Dialog");
			selectorDialog.setVisible(true);
			
			ArrayList<Object> selVals = selectorDialog.getSelectedValues();
			if(selVals == null) {
				// Canceled
				return null;
			}
			
			ArrayList<Signal> sigs = new ArrayList<Signal>();
			ArrayList<String> prefixes = new ArrayList<String>();
			ArrayList<String> descs = new ArrayList<String>();
			for(Object val : selVals) {
				// Separators are JSeparator, not Signal, so choosing one creates no detector.
				if(val instanceof Signal) {
					Signal sig = (Signal) val;
					sigs.add(sig);
					// Signal "S1" with short name "Det" gives "S1 Det", which is passed to the
					// manager's generateName. A null or empty short name falls back to the type
					// name.
					prefixes.add(faultDetMngr.generateName(String.format("%s %s", sig.toString(), 
							UserToolkit.isNullOrEmpty(shortName)? typeName : shortName)));
					descs.add(sig.toString());
				} 
			}
			
			ArrayList<String> newNames = new ArrayList<String>();
			if(prefixes.size() == 1) {
				// Only one fault detector to be created
				String newName = generateName(prefixes.get(0), 
						"Fault Detector", faultDetMngr);
				if(newName == null) {
					// Canceled
					return null;
				}
				newNames.add(newName);
				
			} else {
				// There are multiple fault detectors to be created
				newNames = generateName(prefixes, descs, "Fault Detector", "Signal", faultDetMngr);
				if(newNames == null) {
					// Canceled
					return null;
				}
			}
			
			ArrayList<FaultDetector> faultDets = new ArrayList<FaultDetector>();
			String newName;
			Signal sig;
			// As in the RUL overload, the probe instance is reused as the first detector, and a
			// new one is made for each further signal.
			for (int i = 0; i < sigs.size(); i++) {
				if(faultDet == null) {
					faultDet = FaultDetectorManager.newInstance(typeName);
				}
				newName = newNames.get(i);
				sig = sigs.get(i);
				faultDet.setName(newName);
				faultDet.setInputSignal(sig);
				faultDets.add(faultDet);
				faultDet = null;
			}
			
			faultDet = faultDets.size()>0 ? faultDets.get(0) : null;
			ArrayList<FaultDetector> otherFaultDets = new ArrayList<FaultDetector>(faultDets);
			otherFaultDets.remove(faultDet);
			edit(faultDet, otherFaultDets, faultDetMngr);
			
			return faultDets;
			
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Fault Detector Creation Error", t); 
			return null;
		}
	}
	
	public void rename(FaultDetector faultDet) {
		rename(faultDet, (FaultDetectorManager) faultDet.getParent(), "Fault Detector");
	}
	
	/**
	 * The kind of input signal picks the editor: RUL signals go to the RUL editor, all others to
	 * the plain one.
	 */
	public void edit(FaultDetector faultDet) {
		if(faultDet.getInputSignal() instanceof RULSignal) {
			// The null is cast so the call binds to the RUL or the plain overload; an uncast null
			// would match both and not compile.
			edit(faultDet, null, (RULFaultDetectorManager) null);
		} else {
			edit(faultDet, null, (FaultDetectorManager) null);
		}
	}
	
	public void edit(FaultDetector faultDet, ArrayList<FaultDetector> otherFaultDets, FaultDetectorManager faultDetMngr) {
		FaultDetectorEditorPanel faultDetectorEditor;
		ArrayList<EditorPanel<?>> faultDetectorEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(
				FaultDetectorEditorPanel.class);
		
		showSystemWindow(); 
		if(faultDetectorEditorPanels.size() > 0) {
			faultDetectorEditor = (FaultDetectorEditorPanel) faultDetectorEditorPanels.get(0);
			rightTopPane.setSelectedComponent(faultDetectorEditor);
			if(faultDet != faultDetectorEditor.getElement()) {
				try {
					faultDetectorEditor.setNewFaultDetManager(faultDetMngr);
					faultDetectorEditor.setNewOtherFaultDets(otherFaultDets);
					faultDetectorEditor.setElement(faultDet);
				} catch(Exception e) {
					ErrorDialog.showErrorDialog(this, "Unable to edit fault detector", e);
				}
			} 
		} else {
			try {
				faultDetectorEditor = new FaultDetectorEditorPanel(this);
				faultDetectorEditor.setNewFaultDetManager(faultDetMngr);
				faultDetectorEditor.setNewOtherFaultDets(otherFaultDets);
				faultDetectorEditor.setElement(faultDet);
			} catch(Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit fault detector", t);
				return;
			}
			faultDetectorEditor.setName("Fault Detector Editor");
			rightTopPane.add(faultDetectorEditor);
			int tabIndx = rightTopPane.indexOfComponent(faultDetectorEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Fault Detector Editor", 
					RunPHM.runphm.FAULT_DETECTOR_ICON, new TabMouseListener(faultDetectorEditor)));
			RunPHM.runphm.getEditorPanelReg().register(faultDetectorEditor);
			rightTopPane.setSelectedComponent(faultDetectorEditor);
		}
	}
	
	public void edit(FaultDetector faultDet, ArrayList<FaultDetector> otherFaultDets, 
			RULFaultDetectorManager faultDetMngr) {
		RULFaultDetectorEditorPanel faultDetectorEditor;
		ArrayList<EditorPanel<?>> faultDetectorEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(
				RULFaultDetectorEditorPanel.class);
		
		showSystemWindow(); 
		if(faultDetectorEditorPanels.size() > 0) {
			faultDetectorEditor = (RULFaultDetectorEditorPanel) faultDetectorEditorPanels.get(0);
			rightTopPane.setSelectedComponent(faultDetectorEditor);
			if(faultDet != faultDetectorEditor.getElement()) {
				try {
					faultDetectorEditor.setNewFaultDetManager(faultDetMngr);
					faultDetectorEditor.setNewOtherFaultDets(otherFaultDets);
					faultDetectorEditor.setElement(faultDet);
				} catch(Exception e) {
					ErrorDialog.showErrorDialog(this, "Unable to edit fault detector", e);
				}
			} 
		} else {
			try {
				faultDetectorEditor = new RULFaultDetectorEditorPanel(this);
				faultDetectorEditor.setNewFaultDetManager(faultDetMngr);
				faultDetectorEditor.setNewOtherFaultDets(otherFaultDets);
				faultDetectorEditor.setElement(faultDet);
			} catch(Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit fault detector", t);
				return;
			}
			faultDetectorEditor.setName("RUL Fault Detector Editor");
			rightTopPane.add(faultDetectorEditor);
			int tabIndx = rightTopPane.indexOfComponent(faultDetectorEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("RUL Fault Detector Editor", 
					RunPHM.runphm.FAULT_DETECTOR_ICON, new TabMouseListener(faultDetectorEditor)));
			RunPHM.runphm.getEditorPanelReg().register(faultDetectorEditor);
			rightTopPane.setSelectedComponent(faultDetectorEditor);
		}
	}
	
	public void delete(FaultDetector faultDet) {
		int option;
		
		// Deleting a RUL-based detector asks for no extra confirmation here. Others warn first,
		// since diagnostic or prognostic models may depend on them.
		if(faultDet.getInputSignal() instanceof RULSignal) {
			delete(faultDet, (RULFaultDetectorManager) faultDet.getParent(), "Fault Detector");
		} else {
			option = JOptionPane.showConfirmDialog(this, "Delete "+faultDet.getName()+"? This change "
				+ "might affect diagnostic or prognostic models.", 
				"Fault Detector Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
			if(option != JOptionPane.OK_OPTION) {
				return;
			}
			delete(faultDet, (FaultDetectorManager) faultDet.getParent(), "Fault Detector", false);
		}
	}
	
	public void delete(ArrayList<FaultDetector> faultDets) {
		int option;
		
		// The first detector decides the signal kind and the parent for the whole list. The list
		// must be non-empty, or get(0) throws.
		if(faultDets.get(0).getInputSignal() instanceof RULSignal) {
			delete(faultDets, (RULFaultDetectorManager) faultDets.get(0).getParent(), "Fault Detector");
		} else {
			option = JOptionPane.showConfirmDialog(this, "This change might affect diagnostic or "
				+ "prognostic models.", "Fault Detector Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
			if(option != JOptionPane.OK_OPTION) {
				return;
			}
			delete(faultDets, (FaultDetectorManager) faultDets.get(0).getParent(), "Fault Detector", false);
		}
	}
	
	public DecisionNode createCompDNode(DecisionNodeManager dNodeMngr, String compName) {
		FaultNodeManager fNodeMngr = getElement().getDecisionExpertManager().getBNet().getFaultNodeManager();
		
		// The fault node manager is passed as well, as rename(DecisionNode) also does. Component
		// "Pump" gives the base "Pump DecisionNode".
		String newName = generateName(compName+" DecisionNode", "Decision Node", dNodeMngr, fNodeMngr);
		if(newName == null) {
			// Canceled
			return null;
		}
		
		// Naming happens before the try, so a cancel returns null without an error dialog.
		try {
			DecisionNode dNode = new DecisionNode();
			dNode.setAssocElement(getElement().getCompManager().getElement(compName));
			dNode.setName(newName);
			edit(dNode, dNodeMngr);
			
			return dNode;
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Decision Node Creation Error", t); 
			return null;
		}	
	}
	
	public DecisionNode createSigDNode(DecisionNodeManager dNodeMngr, String obsSigName) {
		FaultNodeManager fNodeMngr = getElement().getDecisionExpertManager().getBNet().getFaultNodeManager();
		
		// Observed signal "T1" gives the base name "T1 Diagnosis".
		String newName = generateName(obsSigName+" Diagnosis", "Diagnosis Node", dNodeMngr, fNodeMngr);
		if(newName == null) {
			// Canceled
			return null;
		}
		
		try {
			DecisionNode dNode = new DecisionNode();
			ObservedSignal obsSig = null;
			ObservedSignalManager obsSigMngr;
			// Correlation models are searched in order and the first match wins. With no match,
			// the node's associated element is null.
			for(CorrelationModel corrModel : getElement().getCorrModelManager().getElements()) {
				obsSigMngr = corrModel.getObsSignalManager();
				obsSig = obsSigMngr.getElement(obsSigName);
				if(obsSig != null) {
					break;
				}
			}
			dNode.setAssocElement(obsSig);
			dNode.setName(newName);
			edit(dNode, dNodeMngr);
			
			return dNode;
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Decision Node Creation Error", t); 
			return null;
		}	
	}
		
	public void rename(DecisionNode dNode) {
		rename(dNode, (DecisionNodeManager) dNode.getParent(), "Decision Node",
				getElement().getDecisionExpertManager().getBNet().getFaultNodeManager());
	}
	
	public void edit(FaultNode node) {
		edit(node, null);
	}
	
	public void edit(FaultNode node, FaultNodeManager mngr) {

		// Only the first registered fault node editor is reused; a second one is never created
		// while one is registered.
		ArrayList<EditorPanel<?>> faultNodeEditorPanels = RunPHM.runphm
			.getEditorPanelReg().getElements(FaultNodeEditorPanel.class);

		showSystemWindow();
		if (faultNodeEditorPanels.size() > 0) {

			FaultNodeEditorPanel faultNodeEditor = 
				(FaultNodeEditorPanel) faultNodeEditorPanels.get(0); 
			// Activate the existing panel
			rightTopPane.setSelectedComponent(faultNodeEditor);

			//show the node
			if (node == faultNodeEditor.getElement())
				// No change
				return;
			
			try {
				faultNodeEditor.setNewNodeManager(mngr);
				faultNodeEditor.setElement(node);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, "Unable to edit fault node", e);
			}
		} else {
			FaultNodeEditorPanel faultNodeEditor;
			
			try {
				faultNodeEditor = new FaultNodeEditorPanel(this);
				faultNodeEditor.setNewNodeManager(mngr);
				faultNodeEditor.setElement(node);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit fault node", t);
				return;
			}
			faultNodeEditor.setName("Fault Node Editor");		
			
			rightTopPane.add(faultNodeEditor);
			int tabIndx = rightTopPane.indexOfComponent(faultNodeEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent(
				"Fault Node Editor", RunPHM.runphm.FAULT_DETECTOR_ICON,
			    new TabMouseListener(faultNodeEditor)
			));
			// Registering makes the next edit call reuse this panel instead of opening another
			// tab.
			RunPHM.runphm.getEditorPanelReg().register(faultNodeEditor);
			rightTopPane.setSelectedComponent(faultNodeEditor);
		}		
	}
	
	public void edit(DecisionNode node) {
		edit(node, null, null);
	}


	public void edit(DecisionNode node, DecisionNodeManager mngr) {
		edit(node, mngr, null);
	}
	
	public void edit(DecisionNode node, Decidable newAssocElmt) {
		edit(node, null, newAssocElmt);
	}
	
	/**
	 * Called by decision node tree to edit DecisionNode object.
	 * If the Decision node is NOT yet in the tree, then mngr = the nodemanager
	 * for the Decision Node. If the Decision node is already in the tree then
	 * mngr = null. If you're creating a BNet DecisionNodes, then either mode 
	 * should be set, though its best to add node to the DecisionNodeManager to 
	 * the tree first then set mngr to null.  
	 * @param node DecisionNode object to be edited/created
	 * @param mngr Reference to DecisionNodeManager object where DecisionNode object 
	 * is to be added.
	 */
	public void edit(DecisionNode node, DecisionNodeManager mngr, Decidable newAssocElmt) {
		ArrayList<EditorPanel<?>> decisionNodeEditorPanels =
			RunPHM.runphm.getEditorPanelReg().getElements(DecisionNodeEditorPanel.class);

		showSystemWindow();
		if (decisionNodeEditorPanels.size() > 0) {

			DecisionNodeEditorPanel decisionNodeEditor = 
				(DecisionNodeEditorPanel) decisionNodeEditorPanels.get(0); 
			// Activate the existing panel
			rightTopPane.setSelectedComponent(decisionNodeEditor);

			//show the decision node
			if (node == decisionNodeEditor.getElement()) 
				return;
			
			try {
				decisionNodeEditor.setNewNodeManager(mngr);
				decisionNodeEditor.setNewAssocElmt(newAssocElmt);
				decisionNodeEditor.setElement(node);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, "Unable to edit decision node", e);
			}
		} else {
			DecisionNodeEditorPanel decisionNodeEditor;
			
			try {
				decisionNodeEditor = new DecisionNodeEditorPanel(this);
				decisionNodeEditor.setNewNodeManager(mngr);
				decisionNodeEditor.setNewAssocElmt(newAssocElmt);
				decisionNodeEditor.setElement(node);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit decision node", t);
				return;
			}
			decisionNodeEditor.setName("Decision Node Editor");		
			
			rightTopPane.add(decisionNodeEditor);
			int tabIndx = rightTopPane.indexOfComponent(decisionNodeEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent(
				"Decision Node Editor", RunPHM.runphm.DIAGNOSIS_NODE_ICON,
			    new TabMouseListener(decisionNodeEditor)
			));
			RunPHM.runphm.getEditorPanelReg().register(decisionNodeEditor);
			rightTopPane.setSelectedComponent(decisionNodeEditor);
		}
	}
	
	public void delete(DecisionNode dNode) {
		// Throws ClassCastException if the node's parent is not a DecisionNodeManager.
		delete(dNode, (DecisionNodeManager) dNode.getParent(), "Decision Node");
	}
	
	public void delete(DecisionNodeManager dNodeMngr) {
		
		try {
			// If this throws, deletion is refused before the user is asked.
			EditorPanel.elementChanged();
		}  catch (Exception e) {
			ErrorDialog.showErrorDialog(this,"Cannot delete  decision nodes in diagnostic model ", e.getMessage());
			return;
		}
		int option = JOptionPane.showConfirmDialog(this, 
			"Delete all decision nodes in diagnostic model", 
			" Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
		if (option != JOptionPane.OK_OPTION)
			return;
		
		// Elements are removed before projectChanged; if that call fails they stay removed.
		dNodeMngr.removeAllElements();
		
		try {
			RunPHM.runphm.projectChanged(dNodeMngr);
		} catch (Throwable tt) {
			ErrorDialog.showErrorDialog(this, "Unable to delete all decision nodes", tt);
		}
	}
	
	/**
	 * Returns dNode even when edit reports its own error; null only when the component lookup
	 * throws.
	 */
	public DecisionNode createDNodeComp(DecisionNode dNode, String compName) {
		try {
			MComponent comp = this.getElement().getCompManager()
				.getElement(compName);
			edit(dNode, comp);
			return dNode;
		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "Decison Node Error", t);
			return null;
		}
	}	
	
	public PrognosticModel createProgModelComp(PrognosticModel progModel, MComponent comp) {
		try {
			// A null comp throws here, which is reported and returns null.
			progModel.setAssociatedComponent(comp.getName());
			edit(progModel);
			return progModel;
		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "PrognosticModel Error", t);
			return null;
		}
	}
	
	public DecisionNode createDNodeSig(DecisionNode dNode, String obsSigName) {
		try {
			ObservedSignal obsSig = null;
			// The first correlation model holding the name wins. If none holds it, a null
			// associated element is passed to edit.
			for (CorrelationModel corrModel : this.getElement().getCorrModelManager().getElements()) {			
				
				ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
				obsSig = obsSigMngr.getElement(obsSigName);
				if (obsSig != null)
					break;
			}
			edit(dNode, obsSig);
			return dNode;
		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "Decison Node Error", t);
			return null;
		}
	}	

	public UCond createUCond(UCond uCond, String compName) {
		try {
			MComponent comp = this.getElement().getCompManager().getElement(compName);
			edit(uCond, comp);
			return uCond;
		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "Unmodeled Condition Error", t);
			return null;
		}

	}
	
	public void edit(UCond uCond) {
		edit (uCond, null);
	}
	
	public void edit(UCond uCond, MComponent comp) {
		ArrayList<EditorPanel<?>> ucondEditorPanels = RunPHM.runphm
			.getEditorPanelReg().getElements(UCondEditorPanel.class);
			
		showSystemWindow();
		if (ucondEditorPanels.size() > 0) {
			
			UCondEditorPanel ucondEditor = 
				(UCondEditorPanel) ucondEditorPanels.get(0); 
			// Activate the existing panel
			rightTopPane.setSelectedComponent(ucondEditor);
			
			// Unlike the node editors, the panel is always reset, even for the unmodeled condition
			// already shown.
			try {
				ucondEditor.setNewAssocComp(comp);
				ucondEditor.setElement(uCond);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, 
					"Unable to edit unmodeled condition decision node", e);
			}			
		} else {
			UCondEditorPanel ucondEditor;
			
			try {
				ucondEditor = new UCondEditorPanel(this);
				ucondEditor.setNewAssocComp(comp);
				ucondEditor.setElement(uCond);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(this, 
					"Unable to edit unmodeled condition decision node", t);
				return;
			}
			ucondEditor.setName("Unmodeled Condition Editor");			
			
			rightTopPane.add(ucondEditor);
			int tabIndx = rightTopPane.indexOfComponent(ucondEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent(
				"Unmodeled Condition Editor", RunPHM.runphm.UCOND_ICON,
			    new TabMouseListener(ucondEditor)));
			RunPHM.runphm.getEditorPanelReg().register(ucondEditor);
			rightTopPane.setSelectedComponent(ucondEditor);
		}	
	}	
		
	/**
	 * Used to plot data and model items. Calls PlotWindow
	 * @param plotParams List of objects to plot (supplied by manager panels)
	 * @param phase The phase of element. The data used is the data in this phase only
	 */
	public void plot(ArrayList<Object> plotParams, Object phase) {
		try {
			Plot plot = new Plot(getElement());
			PlotInfo plotInfo = plot.getPlotInfo();
			if (plotParams.isEmpty())
				return;
			
			// NOTE: if plotting an element, all the elements in paramlist are
			// children of this element.
			Object corrModelObj;
			// The owning model is picked from the first param only, so all params must share that
			// owner.
			if (plotParams.get(0) instanceof RULSignal)
				corrModelObj = ((RULSignal) plotParams.get(0)).getPrognosticModel();
			else if (plotParams.get(0) instanceof  DegradationSignal)
				corrModelObj = getElement().getDegSignalManager();
			else if (plotParams.get(0) instanceof ExpertNode) {	
				corrModelObj = getElement().getDecisionExpertManager();
			}
			else
				corrModelObj = UserToolkit.getParent(CorrelationModel.class,
					plotParams.get(0));

			ArrayList<Object> dSetObjs = Plot.getTraceDataSets(getElement());
			
			// Work on a copy so removing UNDEF and the filtered data sets leaves the list returned
			// by getTraceDataSets unchanged.
			ArrayList<Object> tmpDSetObjs = new ArrayList<Object>(dSetObjs);
			// Remove the UNDEF entry
			int indx;
			if ( (indx = tmpDSetObjs.indexOf("UNDEF")) != -1)
				tmpDSetObjs.remove(indx);
			if (tmpDSetObjs.size() < 1) 
				throw new Exception("No data set defined");

			ArrayList<Phase> phases = new ArrayList<Phase>(); 
			boolean allPhases = false;
			int numPhases = 1;
			// "All Phases" is honoured only for correlation models; for RUL, degradation and
			// expert params the phase object is passed through unchanged. With no enabled phases,
			// numPhases is 0, every data set is filtered out and the plot fails.
			if (corrModelObj instanceof CorrelationModel &&
				"All Phases".equals(phase)) {
					allPhases = true;
					phases.addAll(((CorrelationModel) corrModelObj).
					getPhaseManager().getEnabledPhases());
					numPhases = phases.size(); 
			}
			
			// Determine if each dataset contains all inputs params
			Iterator<Object> dSetIter = tmpDSetObjs.iterator(); 
			while (dSetIter.hasNext()) {
				// In all-phases mode a data set survives if at least one enabled phase holds every
				// requested param; otherwise the single phase must hold them all.
				if (allPhases) {
					Object dset = dSetIter.next();
					boolean found = false;
					for (Phase p : phases)
						if (Plot.getTraceDataParams(getElement(), dset, 
							corrModelObj, p).containsAll(plotParams)) {
							found = true;
							break;
						}
					if (!found)
						dSetIter.remove();
				} else {
					if (!Plot.getTraceDataParams(getElement(), dSetIter.next(), corrModelObj, phase).
						containsAll(plotParams))
							dSetIter.remove();
				}
			}
			
			Object dSetObj;
			// No dialog when only one data set fits. If filtering removed them all, get(0) below
			// throws and the catch reports it as a Plot Error.
			if (tmpDSetObjs.size() == 1)
				dSetObj = tmpDSetObjs.get(0);
			else {
				dSetObj = JOptionPane.showInputDialog(this, 
					"Select data set for plotting?", "Plot Data Set",
					JOptionPane.QUESTION_MESSAGE, null, tmpDSetObjs.toArray(), 
					tmpDSetObjs.get(0));
				// The user cancelled the selection, so nothing is plotted.
				if (dSetObj == null)
					return;
			}
			
			boolean depCombined = true;
			int numPrefPlots = plotParams.size();
			int numPlots = 0, phIndx;
			UIConstants.UserColor.colors();
			int cIndx = 0;
			ArrayList<String> reasons = new ArrayList<String>();
			
			for (int i = 0; i < numPrefPlots; i++) {
				Object plotParam = plotParams.get(i);
				plotInfo.addTraces(allPhases ? numPhases : 1);
				
				if (allPhases) {
					phIndx = 0;
					// Traces are laid out param-major: param i in phase p is trace i * numPhases +
					// p. For example, with 2 params and 3 enabled phases, traces 0-2 hold param 0
					// and trace 4 holds param 1 in the second phase.
					for (int a = i * numPhases; a < (i + 1) * numPhases; a++) {
						
						plotInfo.setTraceDataSet(dSetObj, a);
						plotInfo.setTraceDataCorrModel(corrModelObj, a, Plot.INDEP);
						plotInfo.setTraceDataPhase(phases.get(phIndx), a, Plot.INDEP);
						// Slot 0 of each trace is the Time axis and slot 1 the plotted param;
						// setParamAttribCombined below relies on this order.
						plotInfo.setTraceDataParam("Time", a, Plot.INDEP);

						plotInfo.setTraceDataCorrModel(corrModelObj, a, Plot.DEP);
						plotInfo.setTraceDataPhase(phases.get(phIndx), a, Plot.DEP);
						plotInfo.setTraceDataParam(plotParam, a, Plot.DEP);

						phIndx++;
						// && binds tighter than ||, so any fault detector or RUL param clears the
						// flag, and a residual clears it too. Once false it stays false for the
						// rest of the loop.
						if (depCombined && plotParam instanceof ResidualSignal ||
							plotParam instanceof FaultDetector ||
							plotParam instanceof RULSignal)
								depCombined = false;
						
						plotInfo.setParamAttribScaleAuto(true, a, Plot.INDEP);
						plotInfo.setParamAttribScaleAuto(true, a, Plot.DEP);

						plotInfo.setTraceAttribLabelAuto(true, a);
						plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, a);

						numPlots++;
						}

				} 
				else {
				plotInfo.setTraceDataSet(dSetObj, i);
					plotInfo.setTraceDataCorrModel(corrModelObj, i, Plot.INDEP);
						plotInfo.setTraceDataPhase(phase, i, Plot.INDEP);
						plotInfo.setTraceDataParam("Time", i, Plot.INDEP);

						plotInfo.setTraceDataCorrModel(corrModelObj, i, Plot.DEP);
						plotInfo.setTraceDataPhase(phase, i, Plot.DEP);
						plotInfo.setTraceDataParam(plotParam, i, Plot.DEP);

						if (depCombined && plotParam instanceof ResidualSignal ||
							plotParam instanceof FaultDetector ||
							plotParam instanceof RULSignal)
								depCombined = false;
						
						plotInfo.setParamAttribScaleAuto(true, i, Plot.INDEP);
						plotInfo.setParamAttribScaleAuto(true, i, Plot.DEP);

						plotInfo.setTraceAttribLabelAuto(true, i);
						plotInfo.setTraceAttribTraceStyle(
							PlotSpec.Style.LINE, i);
                        
						numPlots++;
				}
			}
				
			// plotParams is known to be non-empty here, so this is reached when no trace was
			// added, e.g. when there are zero enabled phases.
			if (numPlots < 1) {
				if (reasons.size() > 0) {
					StringBuilder cause = new StringBuilder();
					for (String reason : reasons)
						cause.append('\n').append(reason);
					// Pass the string along as the cause
					Exception causeExc = new Exception(cause.toString());	
					throw new Exception("No plot can be defined for the signal in the current model",
					causeExc);
				}
				
				throw new Exception("No plot can be defined for the signal in the current model");
			}
			
			if (reasons.size() > 0) {
				StringBuilder cause = new StringBuilder();
				
				for (String reason : reasons)
					cause.append('\n').append(reason);
				
				JOptionPane.showMessageDialog(this, cause.toString(), 
					"All params not plotted", JOptionPane.INFORMATION_MESSAGE);
			}
			
			plotInfo.setPlotAttribLabelAuto(true);
			plot.autoLabelPlot();

			// The first out param (i.e., series grouped) should always
			// be combined
			// The 2nd out param (i.e., series grouped) should be combined
			// only if no mixing of different dependents plots (e.g., 
			// probability with param values)
			plotInfo.setParamAttribCombined(true, Plot.INDEP);
			// Slot 0 (time) is always combined; the dependent slot is combined only if no
			// residual, fault detector or RUL param was plotted.
			plotInfo.setParamAttribCombined(depCombined, Plot.DEP);

			PlotWindow plotWin = new PlotWindow(this);
			plot.setName("New Plot");
			plotWin.setElement(plot);
			GUIToolkit.centerOnComponent(plotWin, this);
			RunPHM.runphm.getWinReg().show(plotWin);

		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "Plot Error", t);
		}
	}

	/**
	 * @param plotParams ArrayList of Parameters (Object) to plot with the
	 * time as independent variable. The correlation model is taken from the
	 * first parameter.
	 * @param phase Phase Phase to be plotted
	 */
	public void addToPlot(ArrayList<Object> plotParams, Phase phase) {

		// Any Throwable, including the deliberate "Invalid Plot Params" and "No data set defined"
		// exceptions, ends in the Plot Error dialog.
		try
		{
			if(plotParams.isEmpty())
				return;

			// The last PlotWindow in the registry list is reused only if it is visible; otherwise
			// a new Plot is built for the current project.
			ArrayList<Window> wins = RunPHM.runphm.getWinReg().getElements(PlotWindow.class);
			final PlotWindow pWin = wins.isEmpty()? null: (PlotWindow) wins.get(wins.size()-1);
			final Plot plot;
			final PlotInfo info;
			final int prefNumPlots;

			if((pWin != null) && pWin.isVisible())
			{
				plot = pWin.getElement();
				info = plot.getPlotInfo();

				// get number of traces already in use

				int numT = 0;
				// Counts the leading slots that already have a data set. Counting stops at the
				// first unassigned slot, even if later slots are assigned.
				for(; numT < info.getMaxNumTraces() &&
						info.getTraceDataSet(numT) != null &&
						info.getTraceDataSet(numT) != "UNDEF"; numT++);

				// drop the parameters that are already plotted
				int undefNumTraces = info.getMaxNumTraces() - numT;

				for(int i = 0; i < info.getMaxNumTraces(); i++)
				{
					for(int j = 0; j < info.getMaxNumParams(); j++)
					{
						// This removes entries from the caller's list, so callers see plotParams
						// shrink to only the params that were not yet plotted.
						if(plotParams.contains(info.getTraceDataParam(i,j)))
							plotParams.remove(info.getTraceDataParam(i, j));
						// If every requested param is already plotted, return quietly with nothing
						// changed.
						if(plotParams.isEmpty())
							return;
					}
					if(plotParams.isEmpty())
						return;
				}

				// This check comes after the duplicates are removed, so asking again for params
				// already shown returns silently even while a plot is running.
				if(pWin.IsPlotActive())
					throw (new Exception("Plot in progress. "
							+ "Please wait to add new signal to the plot"));

				// Grows the trace table by the number of params that do not fit in the free slots.
				// With 4 slots, 3 in use and 3 new params, 1 slot is free, so 2 traces are added.
				info.addTraces(plotParams.size() - undefNumTraces);
				// After growing, the new params go into the highest-numbered slots, ending at this
				// count.
				prefNumPlots = info.getMaxNumTraces();
			}
			else
			{
				plot = new Plot(getElement());
				info = plot.getPlotInfo();

				// A new Plot starts with its default trace count; traces are added only when there
				// are more params than that.
				int xtraTraces = plotParams.size() - info.getMaxNumTraces();

				if(xtraTraces > 0)
					info.addTraces(xtraTraces);

				prefNumPlots = plotParams.size();
			}

			// Every trace gets the model of the first param. A RULSignal with no correlation-model
			// parent uses its prognostic model instead.
			CorrelationModel corrModel = 
				UserToolkit.getParent(CorrelationModel.class, plotParams.get(0));

			PrognosticModel progModel = null;
			if((corrModel == null) && (plotParams.get(0) instanceof RULSignal))
			{
				progModel = ((RULSignal) plotParams.get(0)).getPrognosticModel();
			}

			Object corrModelObj = (corrModel != null)? corrModel: progModel;

			if(corrModelObj == null)
				throw (new Exception("Invalid Plot Params"));

			ArrayList<Object> dSetObjs = Plot.getTraceDataSets(getElement());
			ArrayList<Object> tmpDSetObjs = new ArrayList<Object>(dSetObjs);

			int indx = 0;
			if((indx = tmpDSetObjs.indexOf("UNDEF")) != -1)
				tmpDSetObjs.remove(indx);

			if(tmpDSetObjs.size() < 1)
				throw (new Exception("No data set defined"));

			// Keeps only the data sets that offer every requested param for this model and phase.
			Iterator<Object> dSetIter = tmpDSetObjs.iterator();
			while(dSetIter.hasNext())
			{
				ArrayList<Object> params =
					Plot.getTraceDataParams(getElement(), dSetIter.next(), 
								corrModelObj, phase);
				if(!(params.containsAll(plotParams)))
					dSetIter.remove();
			}

			Object dSetObj = null;
			// With a single candidate data set, it is used without asking the user.
			if(tmpDSetObjs.size() == 1)
				dSetObj  = tmpDSetObjs.get(0);
			else
			{
				dSetObj  = JOptionPane.showInputDialog(
						this,
						"Select data set for plotting?",
						"Plot Data Set",
						JOptionPane.QUESTION_MESSAGE,
						null,
						tmpDSetObjs.toArray(),
						tmpDSetObjs.get(0)
				);

				// Cancelling the chooser abandons the plot before any slot is written.
				if (dSetObj == null)
					return;
			}

			boolean depCombined = true;
			int numPlots = 0;
			Color[] colors = UIConstants.UserColor.colors();
			int cIndx = 0;

			ArrayList<String> reasons = new ArrayList<String>();

			// Requested params fill the last plotParams.size() slots in reverse order. With
			// prefNumPlots 5 and two params, slot 3 gets param 1 and slot 4 gets param 0. For a
			// new plot, slot 0 gets the last param.
			for(int i = prefNumPlots - plotParams.size(); i < prefNumPlots; i++)
			{
				Object plotParam = plotParams.get(prefNumPlots - i - 1);
				info.setTraceDataSet(dSetObj, i);
				info.setTraceDataCorrModel(corrModelObj, i, Plot.INDEP);
				info.setTraceDataPhase(phase, i, Plot.INDEP);
				info.setTraceDataParam("Time", i, Plot.INDEP);

				info.setTraceDataCorrModel(corrModelObj, i, Plot.DEP);
				info.setTraceDataPhase(phase, i, Plot.DEP);
				info.setTraceDataParam(plotParam, i, Plot.DEP);

				// Once a residual, fault detector or RUL signal is added, the dependent axis is no
				// longer combined.
				if(((depCombined) && (plotParam instanceof ResidualSignal)) ||
						plotParam instanceof FaultDetector || 
						plotParam instanceof RULSignal)
					depCombined = false;

				info.setParamAttribScaleAuto(true, i, Plot.INDEP); // time axis
				info.setParamAttribScaleAuto(true, i, Plot.DEP); // dep axis

				info.setTraceAttribLabelAuto(true, i);

				info.setTraceAttribTraceStyle(PlotSpec.Style.LINE, i);

				// Advances past colors used by earlier traces, in a single pass over traces 0 to
				// i-1.
				for(int j = 0; j < i; j++)
					if(info.getTraceAttribTraceColor(j).equals(colors[cIndx]))
						cIndx = (cIndx + 1)%colors.length;

				info.setTraceAttribTraceColor(colors[cIndx], i);
				numPlots++;
			}

			if(numPlots < 1)
			{
				if(reasons.size() > 0)
				{
					StringBuilder cause = new StringBuilder();
					for(String reason : reasons)
						cause.append('\n').append(reason);
					Exception causeExc = new Exception(cause.toString());

					throw (new Exception(
							"Unable to update current plot", causeExc));
				}
				else
					throw (new Exception("Unable to update current plot"));
			}

			if(reasons.size() > 0)
			{
				StringBuilder cause = new StringBuilder();
				for(String reason : reasons)
					cause.append('\n').append(reason);
				JOptionPane.showMessageDialog(this, cause.toString(),
						"All params not plotted", JOptionPane.INFORMATION_MESSAGE);
			}
			// Plot-wide labels and axis combining are set only when every slot holds a new param.
			// Otherwise the existing window keeps its axis settings.
			if(plotParams.size() == prefNumPlots)
			{
				info.setPlotAttribLabelAuto(true);
				info.setParamAttribCombined(true, Plot.INDEP); // time axis combined
				info.setParamAttribCombined(depCombined, Plot.DEP); // dep axis combined
			}

			plot.autoLabelPlot();
			if(pWin == null)
			{
				PlotWindow plotWin = new PlotWindow(this);
				plot.setName("New Plot");
				plotWin.setElement(plot);
				GUIToolkit.centerOnComponent(plotWin, DesignWindow.this);
				RunPHM.runphm.getWinReg().show(plotWin);
			}
			else
			{
				// A single added trace refreshes only its slot, which is the last one; several
				// added traces refresh the whole plot.
				if(numPlots == 1)
					pWin.plotInfoChanged(prefNumPlots-1, true, true);
				else
					pWin.plotInfoChanged(true, true);

				pWin.toFront();
			}
		}
		catch(Throwable t)
		{
			ErrorDialog.showErrorDialog(DesignWindow.this,
					"Plot Error",t);
		}
	}

	/**
	 * Always opens a new HistogramWindow; histograms are never merged into an open window.
	 */
	public void histogram(ArrayList<Object> plotParams, Object phase)
	{
		try
		{
			Histogram histogram = new Histogram(getElement());
			HistogramInfo histogramInfo = histogram.getHistogramInfo();

			if(plotParams.isEmpty())
				return;

			Object dSetObj = null;
			ArrayList<Object> dSetObjs = Histogram.getTraceDataSets(getElement());
			ArrayList<Object> tmpDSetObjs = new ArrayList<Object>(dSetObjs);

			int indx = 0;
			if((indx = tmpDSetObjs.indexOf("UNDEF")) != -1)
				tmpDSetObjs.remove(indx);

			if(tmpDSetObjs.size() < 1)
				throw (new Exception("No data set defined"));

			if(tmpDSetObjs.size() == 1)
				dSetObj  = tmpDSetObjs.get(0);
			else
			{
				dSetObj  = JOptionPane.showInputDialog(
						this,
						"Select data set for Histogram?",
						"Histogram Data Set",
						JOptionPane.QUESTION_MESSAGE,
						null,
						tmpDSetObjs.toArray(),
						tmpDSetObjs.get(0)
				);

				if (dSetObj == null)
					return;
			}

			CorrelationModel corrModel = 
				UserToolkit.getParent(CorrelationModel.class, plotParams.get(0));

			// Params beyond the histogram's parameter limit are ignored without any message.
			int numPrefPlots = Math.min(plotParams.size(), histogramInfo.getMaxNumParams());
			int numPlots = 0;
			Color[] colors = UIConstants.UserColor.colors();
			int cIndx = 0;

			ArrayList<Object> availPlotParams = 
				Histogram.getTraceDataParams(getElement(), dSetObj, corrModel, phase);

			ArrayList<String> reasons = new ArrayList<String>();

			for(int i = 0; i < numPrefPlots; i++)
			{
				Object plotParam = plotParams.get(i);

				// An unavailable param is skipped. Its reason is collected once, and only if it is
				// not empty.
				if(!availPlotParams.contains(plotParam))
				{
					String reason = 
						Histogram.getReasonParamNotAvailable(
								getElement(),
								dSetObj, 
								corrModel, 
								phase, 
								plotParam);

					if(!("".equals(reason)) && (!reasons.contains(reason)))
						reasons.add(reason);
					continue;
				}

				histogramInfo.addTraces(1);

				// The first trace is blue and the second red; later traces cycle through the user
				// palette.
				if(i == 0)
					histogramInfo.setTraceAttribTraceColor(Color.BLUE, i);
				else if(i == 1)
					histogramInfo.setTraceAttribTraceColor(Color.RED, i);
				else
				{
					histogramInfo.setTraceAttribTraceColor(colors[cIndx], i);
					cIndx = (cIndx + 1)%colors.length;
				}
				histogramInfo.setTraceDataSet(dSetObj, i);
				histogramInfo.setTraceDataCorrModel(corrModel, i);
				histogramInfo.setTraceDataPhase(phase, i);
				histogramInfo.setTraceDataParam(plotParam, i, Histogram.HISTOGRAM_BIN);

				histogramInfo.setBinAttribScaleAuto(true, i);
				histogramInfo.setTraceAttribLabelAuto(true, i);

				histogramInfo.setTraceAttribTraceStyle(HistogramSpec.Style.FILLED, i);
				numPlots++;
			}

			if(numPlots < 1)
			{
				if(numPlots < 1)
				{
					if(reasons.size() > 0)
					{
						StringBuilder cause = new StringBuilder();
						for(String reason : reasons)
							cause.append('\n').append(reason);
						Exception causeExc = new Exception(cause.toString());

						throw (new Exception(
								"No histogram can be defined for the signal in the current model",
								causeExc));
					}
					else
						throw (new Exception(
								"No histogram can be defined for the signal in the current model"));
				}
			}

			if(reasons.size() > 0)
			{
				StringBuilder cause = new StringBuilder();
				for(String reason : reasons)
					cause.append('\n').append(reason);
				JOptionPane.showMessageDialog(this, cause.toString(),
						"All params not charted", JOptionPane.INFORMATION_MESSAGE);
			}

			histogramInfo.setHistogramAttribLabelAuto(true);

			histogram.autoLabelHistogram();
			histogramInfo.setBinAttribCombined(true);
			HistogramWindow plotWin = new HistogramWindow(this);
			histogram.setName("New Histogram");
			plotWin.setElement(histogram);

			GUIToolkit.centerOnComponent(plotWin, DesignWindow.this);
			RunPHM.runphm.getWinReg().show(plotWin);
		}
		catch(Throwable t)
		{
			ErrorDialog.showErrorDialog(DesignWindow.this,
					"Histogram Error",t);
		}
	}

	/**
	 * Provides a report on the signal obj using the current model.
	 *
	 * @param sig Signal on which the report is to be generated
	 * @param phase Phase to be reported
	 */
	public void report(Signal sig, final Phase phase)
	{
		try
		{
			// Reports go to <reportDir>/<projectName>/Signal/<signal>_Report.html, and a separator
			// is appended to reportDir if it lacks one.
			String fName = sig.getName() + "_Report.html";
			String path = getElement().getProjectSettings().getReportDirPath();

			if(!path.endsWith(File.separator))
				path += File.separator;

			path += getElement().getName() + File.separator + "Signal"
			+ File.separator;
			File f = new File(path);

			if(!(f.exists()))
				f.mkdirs();

			fName = path + fName;
			// The report file is removed when the JVM exits, so it lasts only for this session.
			new File(fName).deleteOnExit();

			FileOutputStream fs = new FileOutputStream(fName);
			PrintWriter pwr = null;

			boolean wroteSomething = false;

			HTMLReporter htmlReporter = null;
			try
			{
				pwr = new PrintWriter(fs);

				htmlReporter = new HTMLReporter(
						getElement(),
						pwr,
						path);

				wroteSomething = htmlReporter.writeSignalReport(sig, phase);
			}
			finally
			{
				try
				{
					// Only the outermost wrapper that was created is closed, and closing it also
					// closes the stream beneath it. IOException on close is ignored.
					if(htmlReporter != null)
						htmlReporter.close();
					else if(pwr != null)
						pwr.close();
					else
						fs.close();
				}
				catch(IOException ioe) {}
			}

			// When the reporter writes nothing, an error dialog appears instead of a browser.
			if(wroteSomething)
				HTMLViewer.viewInExternalBrowser(this, fName);
			else

				ErrorDialog.showErrorDialog(this, 
						"No report generated", 
				"No report generated for signal " + sig.getName());
		}
		catch(Exception e)
		{

			ErrorDialog.showErrorDialog(this, "Cannot Write Report", e);
		}
	}

	/**
	 * Sets the limits status for the given signal to the status
	 * provided
	 *
	 * @param plotRangeLimits Plot Rage Limits Status
	 */
	public void editPlotRangeLimits(Signal sig, boolean plotRangeLimits)
	{
		sig.setPlotRangeLimits(plotRangeLimits);
		// A range-limit change counts as an unsaved edit and triggers the commit prompt.
		saved = false;
		promptCommitChanges = true;
	}

	/**
	 * Exports the BNet to file. If bnet contains no DecisionNodes, an error
	 * message is displayed.
	 */
	public void exportBNet(BNet bnet)
	{
		try
		{
			// If this call throws, the export is abandoned with its message shown.
			EditorPanel.elementChanged();
		}
		catch(Exception e)
		{
			ErrorDialog.showErrorDialog(this, "Cannot export BNet ", e.getMessage());
			return;
		}

		if((bnet == null) || (bnet.getDecisionNodeManager().getElementVector().isEmpty()))
		{
			ErrorDialog.showErrorDialog(this, "Cannot export BNet",
			"No Decision Nodes defined.");

			return;
		}

		String fName = (String) JOptionPane.showInputDialog(
				this,
				"Enter name for the exported file ",
				"Export File Name ",
				JOptionPane.QUESTION_MESSAGE,
				null, null, "ExportBNet.dne");
		if (fName == null) return;

		if((fName = fName.trim()).equals(""))
		{
			ErrorDialog.showErrorDialog(this, "Cannot export BNet",
			"Invalid fName '" + fName + "'");

			return;
		}

		// The suffix check ignores case, so "model.DNE" is kept as is.
		if(!fName.toLowerCase().endsWith(".dne"))
			fName += ".dne";

		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			bnet.exportToFile(fName);
		}
		catch(Exception e)
		{
			ErrorDialog.showErrorDialog(this, "Cannot export BNet", e);
			return;
		}
		finally
		{
			// The wait cursor is reset whether the export succeeds or fails.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// Success is reported through the same dialog helper used for errors.
		ErrorDialog.showErrorDialog(this, "Export BNet", "BNet Export successful");
	}

	/////////////////////////////// Model Listeners ///////////////////////////

	@Override
	public void projectOpened(Project sourceModel) 
	{
		Project model = getElement();
		// Events from any project other than this window's own instance, compared by identity, are
		// ignored.
		if((model == null) || (sourceModel != model))
			return;

		try
		{
			// The EDT handler is private and looked up by name. Renaming modelOpenedEDT makes
			// getDeclaredMethod throw, and that exception is swallowed, so the window silently
			// stops refreshing.
			Method m = DesignWindow.class.getDeclaredMethod("modelOpenedEDT", Project.class);
			m.setAccessible(true);

			EDTExecThread.invokeOnEDT(this, m, new Object[]{model});
		}
		catch(NoSuchMethodException nsme)
		{}
	}

	private void modelOpenedEDT(Project model)
	{
		try
		{
			explorerPane.treeableChanged(model);
			displayerPane.displayChanged();

			updateMenuItems(model);
			setTitle();
		}
		catch(Exception ex)
		{
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}

		repaint();
	}

	public void modelMoved(File newDir, Project sourceModel) 
	{
		Project model = getElement();
		if((model == null) || (sourceModel != model))
			return;

		try
		{
			// The name string must match modelMovedEDT, or moves are silently ignored.
			Method m = DesignWindow.class.getDeclaredMethod("modelMovedEDT");
			m.setAccessible(true);

			EDTExecThread.invokeOnEDT(this, m, new Object[0]);
		}
		catch(NoSuchMethodException nsme)
		{}
	}

	private void modelMovedEDT()
	{
		try
		{
			setTitle();

			// repaint
			repaint();
		}
		catch(Exception ex)
		{
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	@Override
	public void projectClosed(Project sourceModel) {}

	@Override
	public void projectChanged(final Object source)
	{
		try
		{
			// The name string must match modelChangedEDT, or every change notification is silently
			// dropped.
			Method m = DesignWindow.class.getDeclaredMethod("modelChangedEDT", Object.class);
			m.setAccessible(true);

			EDTExecThread.invokeOnEDT(this, m, new Object[]{source});
		}
		catch(NoSuchMethodException nsme)
		{}
	}

	public boolean isProjectLockedByAnotherProcess()
	{
		return(currFileLockedByAnotherProcess);
	}

	private void modelChangedEDT(Object source)
	{
		Project model = getElement();
		try
		{
			// A rollback event is handled before the project-parent lookup. It always returns, and
			// reload failures are reported.
			if(source instanceof ProjectRollBackEvent)
			{
				try
				{
					ProjectRollBackEvent ev = (ProjectRollBackEvent) source;
					if(model == ev.getProject())
						loadProjectByID(ev.getProject().getProjectHistory(), ev.getRollBackID());
					return;
				}
				catch(Exception e)
				{
					ErrorDialog.showErrorDialog(this, "Unable to load project version", e);
					return;
				}
			}

			Project sourceModel = UserToolkit.getParent(Project.class, source);
			if((model == null) || (sourceModel != model))
				return;

			// Any change inside this project marks it unsaved and asks to commit.
			saved = false;
			promptCommitChanges = true;

			if(source instanceof Treeable)
			{
				// A changed data set refreshes both the offline and online managers, since the
				// event does not say which one holds it.
				if(source instanceof DataSet)
				{
					explorerPane.treeableChanged(model.getOfflineDataSetManager());
					explorerPane.treeableChanged(model.getOnlineDataSetManager());
				}
				else if(source instanceof FaultDetector)
				{
					// A changed child refreshes its whole manager node when it has one, and only
					// its own node otherwise.
					FaultDetectorManager mngr = 
						UserToolkit.getParent(FaultDetectorManager.class, source);

					if(mngr != null)
						explorerPane.treeableChanged(mngr);
					else
						explorerPane.treeableChanged((Treeable) source);
				}
				else if(source instanceof DataFilter)
				{
					DataFilterManager<?> mngr = 
						UserToolkit.getParent(DataFilterManager.class, source);

					if(mngr != null)
						explorerPane.treeableChanged(mngr);
					else
						explorerPane.treeableChanged((Treeable) source);
				}
				else if(source instanceof DegradationSignalManager)
					explorerPane.treeableChanged((Treeable) source);
				else if(source instanceof DegradationSignal)
				{
					DegradationSignalManager mngr = UserToolkit.getParent(DegradationSignalManager.class, source);
					if(mngr != null)
						explorerPane.treeableChanged(mngr);
					else
						explorerPane.treeableChanged((Treeable) source);
				}
				else if((source instanceof PrognosticModelManager) ||
						(source instanceof PrognosticModel))
					explorerPane.treeableChanged((Treeable) source);
				else
					explorerPane.treeableChanged((Treeable) source);
			}

			// The display pane is redrawn only for label, component, correlation-model, signal or
			// settings changes.
			if((source instanceof LabelManager) || (source instanceof MLabel) ||
					(source instanceof ComponentManager) || (source instanceof MComponent) ||
					(source instanceof CorrelationModelManager) ||
					(source instanceof CorrelationModel) ||
					(source instanceof SignalManager) ||
					(source instanceof Signal) ||
					(source instanceof ProjectSettings))
				displayerPane.displayChanged();

			updateMenuItems(model);

			// Any change clears the properties pane, so the editor that was showing is dropped.
			propertiesPane.removeAll();
			currPropertiesPane = null;
			propertiesPane.setVisible(false);

			leftPane.resetToPreferredSizes();
		}
		catch(Exception ex)
		{
			log.log(Level.SEVERE,
					"Error updating design window on model change {0}",
					UserToolkit.getDetailedErrorMessage(ex));
		}
		repaint();
	}

	private void enableDisableForNoCorrModels(boolean enable)
	{
		runMenu.setEnabled(enable);
		trainButton.setEnabled(enable);
		// trainProgModelButton is touched only when prognostics are enabled; otherwise it keeps
		// its current state.
		if(RunPHM.isProgEnabled())
			trainProgModelButton.setEnabled(enable);
		monitorButton.setEnabled(enable);
		testButton.setEnabled(enable);
		reportMenu.setEnabled(enable);
		plotMenu.setEnabled(enable);
		histogramMenuItem.setEnabled(enable);
		statMenuItem.setEnabled(enable);
		corrMenuItem.setEnabled(enable);
		uaMenuItem.setEnabled(enable);
	}

    /**
     * The order matters. When the file is unlocked, every item is enabled first, and the model
     * checks below then narrow that down. For a locked file, the final disable pass runs last so
     * it overrides anything the checks enabled.
     */
    private void updateMenuItems(Project model) {
        if (!currFileLockedByAnotherProcess) {
            enableMenuItemsForUnlockedProject();
        }

        if (model.getCorrModelManager().getElements().size() > 0) {
            enableDisableForNoCorrModels(true);
            if (RunPHM.isProgEnabled()) {
                if (model.getProgModelManager().getElements().size() > 0
                        && model.getProgModelManager().getProgTrainingDataSets().keySet().size() > 0) {
                    projectTrainMenuItem.setEnabled(true);
                } else {
                    projectTrainMenuItem.setEnabled(false);
                }

                if (model.getCorrModelManager().isCalibrated()) {
                    boolean trainRequired = false;
                    for (PrognosticModel pm : getElement().getProgModelManager().getElements()) {
                        // Prognostic training is offered only if at least one prognostic model has
                        // one or more calibration passes. It also needs offline data sets and
                        // prognostic models to exist.
                        if (pm.getNumCalibrationPasses() > 0) {
                            trainRequired = true;
                            break;
                        }
                    }
                    if (model.getOfflineDataSetManager().getElements().size() > 0
                            && model.getProgModelManager().getElements().size() > 0
                            && trainRequired) {
                        trainProgModelButton.setEnabled(true);
                        progTrainMenuItem.setEnabled(true);
                    } else {
                        trainProgModelButton.setEnabled(false);
                        progTrainMenuItem.setEnabled(false);
                    }
                } else {
                    trainProgModelButton.setEnabled(false);
                    progTrainMenuItem.setEnabled(false);
                }
            }

            if (model.isCalibrated()) {
                if (model.getOfflineDataSetManager().getElements().size() > 0) {
                    testButton.setEnabled(true);
                    testMenuItem.setEnabled(true);
                } else {
                    testButton.setEnabled(false);
                    testMenuItem.setEnabled(false);
                }

                if (model.getOnlineDataSetManager().getElements().size() > 0) {
                    monitorMenuItem.setEnabled(true);
                    monitorButton.setEnabled(true);
                } else {
                    monitorMenuItem.setEnabled(false);
                    monitorButton.setEnabled(false);
                }

                if (RunPHM.isDynCalibrationEnabled()) {
                    boolean dataAvail = false;
                    for (CorrelationModel cm : model.getCorrModelManager().getElements()) {
                        for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
                            CalibrationDataStorage tds = p.newCalibrationDataStorage();
                            if (tds != null) {
                                try {
                                    // A phase counts as having data for dynamic calibration only
                                    // with at least two good points. A single point is not enough.
                                    if (tds.getNumGoodDataPts() > 1) {
                                        dataAvail = true;
                                        break;
                                    }
                                } catch (Exception ex) {
                                    log.log(Level.FINE, "Unable to query calibration data store for phase {0} for correlation model {1}. Error : {2}\n{3}",
                                            new Object[]{p.getName(), cm.getName(), UserToolkit.getDetailedErrorMessage(ex), UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE)});
                                }
                            }
                        }
                    }
                    updateMenuItem.setEnabled(dataAvail);
                }
                // This checks for offline data sets other than the static training sets. If there
                // are none, or there are no prediction models in enabled phases, the item stays
                // disabled.
                if (UserToolkit.differ(model.getOfflineDataSetManager().getElements(), model.getOfflineDataSetManager().getStaticTrainingDataSets()).isEmpty()) {
                    uaMenuItem.setEnabled(false);
                } else {
                    int numPredModels = 0;
                    for (CorrelationModel cm : model.getCorrModelManager().getElements()) {
                        for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
                            numPredModels += p.getPredModelManager().getElements().size();
                        }
                    }
                    uaMenuItem.setEnabled(numPredModels > 0);
                }
            } else {
                testButton.setEnabled(false);
                monitorButton.setEnabled(false);
                testMenuItem.setEnabled(false);
                monitorMenuItem.setEnabled(false);
                updateMenuItem.setEnabled(false);
                uaMenuItem.setEnabled(false);
            }

            // Correlation training and the statistics and correlation views depend only on offline
            // data sets being defined, not on calibration.
            boolean dsetDefined = model.getOfflineDataSetManager().getElements().size() > 0;

            trainButton.setEnabled(dsetDefined);
            corrTrainMenuItem.setEnabled(dsetDefined);
            corrMenuItem.setEnabled(dsetDefined);
            statMenuItem.setEnabled(dsetDefined);
        } else {
            enableDisableForNoCorrModels(false);

        }
        if (currFileLockedByAnotherProcess) {
            disableMenuItemsForLockedProject();
        }
        // Plot template items are refreshed on every call, whether or not the file is locked.
        refreshPlotTemplateMenuItems();
    }

    private void disableMenuItemsForLockedProject() {
        trainButton.setEnabled(false);
        testButton.setEnabled(false);
        monitorButton.setEnabled(false);
        saveMenuItem.setEnabled(false);
        saveAsMenuItem.setEnabled(false);
        configStoreMenuItem.setEnabled(false);
        projHistoryMenuItem.setEnabled(false);
        corrTrainMenuItem.setEnabled(false);
        if (RunPHM.isProgEnabled()) {
            progTrainMenuItem.setEnabled(false);
            trainProgModelButton.setEnabled(false);
            projectTrainMenuItem.setEnabled(false);
        }
        testMenuItem.setEnabled(false);
        monitorMenuItem.setEnabled(false);
        updateMenuItem.setEnabled(false);
        statMenuItem.setEnabled(false);
        corrMenuItem.setEnabled(false);
        uaMenuItem.setEnabled(false);
        saveButton.setEnabled(false);
    }

    private void enableMenuItemsForUnlockedProject() {
        trainButton.setEnabled(true);
        testButton.setEnabled(true);
        monitorButton.setEnabled(true);
        saveMenuItem.setEnabled(true);
        saveAsMenuItem.setEnabled(true);
        configStoreMenuItem.setEnabled(true);
        projHistoryMenuItem.setEnabled(true);
        corrTrainMenuItem.setEnabled(true);
        if (RunPHM.isProgEnabled()) {
            trainProgModelButton.setEnabled(true);
            progTrainMenuItem.setEnabled(true);
            projectTrainMenuItem.setEnabled(true);
        }
        testMenuItem.setEnabled(true);
        monitorMenuItem.setEnabled(true);
        updateMenuItem.setEnabled(true);
        statMenuItem.setEnabled(true);
        corrMenuItem.setEnabled(true);
        uaMenuItem.setEnabled(true);
        saveButton.setEnabled(true);
    }

    /**
     * The work is handed to the event dispatch thread through reflection. setAccessible is
     * required because showSystemWindowEDT is private. If the pane is already shown, nothing is
     * scheduled.
     */
    private void showSystemWindow() {
        if (!displayerPaneMenuItem.isSelected()) {
            try {
                Method m = DesignWindow.class.getDeclaredMethod("showSystemWindowEDT");
                m.setAccessible(true);
                EDTExecThread.invokeOnEDT(this, m, new Object[0]);
            } catch (NoSuchMethodException e) {
                //never reached here
            }
        }
    }

    private void showSystemWindowEDT() {
        try {
            // The menu check state is set together with the pane's visibility so the two stay in
            // step.
            displayerPaneMenuItem.setSelected(true);
            rightPane.setVisible(true);
            centerPane.resetToPreferredSizes();
            validate();
        } catch (Exception ex) {
            log.severe(UserToolkit.getDetailedErrorMessage(ex));
        }
    }

    /**
     * Every entry in the tmp directory is removed, not just this project's backup. Directories are
     * emptied recursively before being deleted.
     */
    static void cleanupModelBackups() {
        File backupDir = new File(ApplicOptions.getDefaultTmpDir());
        if (backupDir.exists()) {
            for (File f : backupDir.listFiles()) {
                if (f.isDirectory()) {
                    UserToolkit.delDirectoryTree(f);
                }
                f.delete();
            }
        }
    }

    /**
     * Backup the current model file into the tmp folder
     *
     * @throws java.lang.Exception
     */
    void backupModelToTmpFolder() throws Exception {
        //if the model hasnt been assigned a name, it cannot be backed up
        if (currFile == null || getElement() == null || getElement().getName() == null) {
            throw new AppException(this, "Cannot backup new project");
        }
        if (currFile == null) {
            return;
        }
        // The backup directory is never created here. If it is absent, the backup fails.
        File backupDir = new File(ApplicOptions.getDefaultTmpDir());
        if (!backupDir.exists()) {
            throw new Exception("Unable to create scratch space for the project");
        }
        // The backup keeps the project's bare file name inside the shared tmp directory, and
        // restore looks it up by that same name. Two projects with the same file name share one
        // backup slot.
        File backFile = new File(backupDir, currFile.getName());
        try {
            if (!UserToolkit.copyFile(currFile.getPath(), backFile.getPath())) {
                throw new AppException(getElement(), "Unable to create project scratch space...");
            }
        } catch (IOException ioe) {
            throw new AppException(getElement(), "Unable to create project scratch space...", ioe);
        }

        // The identifier is recorded only after the file copy succeeded. A failed backup therefore
        // leaves the previous value, or the sentinel, in place.
        backupIdentifier = getElement().getIdentifier();
    }

    /**
     * Restore the current model file from the tmp folder.
     *
     * @throws java.lang.Exception
     */
    void restoreModelFromTmpFolder() throws Exception {
        //if the model hasnt been assigned a name, it cannot be restored
        if (currFile == null || getElement() == null || getElement().getName() == null) {
            throw new AppException(this, "Cannot restore new project");
        }
        restoreSpecificModelFromTmpFolder(currFile);
    }

    /**
     * Restore the given model file from the tmp folder and bring the data
     * store back to the revision that was current when the backup was made.
     *
     * @param modelFile
     * @throws java.lang.Exception
     */
    void restoreSpecificModelFromTmpFolder(File modelFile) throws Exception {
        File backupDir = new File(ApplicOptions.getDefaultTmpDir());
        File backupFile = new File(backupDir, modelFile.getName());
        // A directory with the backup's name does not count as a backup.
        if (!backupFile.exists() || backupFile.isDirectory()) {
            throw new Exception("Backup does not exisit");
        }

        try {
            if (!UserToolkit.copyFile(backupFile.getPath(), modelFile.getPath())) {
                throw new AppException(getElement(), "Unable to restore original project  ...");
            }
        } catch (IOException ioe) {
            throw new AppException(getElement(), "Unable to restore original project.", ioe);
        }

        // The data store is touched only when the project's identifier has moved since the backup.
        // When it has not, copying the file back is enough to restore the project.
        if (backupIdentifier != getElement().getIdentifier()) {
            // Long.MIN_VALUE means no backup identifier was recorded in this window, so every
            // storage is deleted instead of being rolled back to a revision.
            if (backupIdentifier == Long.MIN_VALUE) {
                try {
                    getElement().getDataStore().deleteStorages();
                } catch (DStoreException de) {
                    throw new AppException(this, "Unable to restore original project", de);
                }
            } else {
                try {
                    getElement().getDataStore().newProjectHistory().rollback(backupIdentifier);
                } catch (DStoreException de) {
                    // If the rollback fails, the in-memory identifier is moved to the latest one
                    // in the store, so the model matches what the store actually holds before the
                    // error goes up.
                    long id = getElement().getLatestIdentifier();
                    getElement().setIdentifier(id);
                    throw new AppException(this, "Unable to restore original project", de);
                }
            }
        }
    }

    /**
     * A project is read-only if its existing file cannot be written, or if a write password is
     * required. A file that does not exist yet is judged only by the password flag.
     */
    public boolean isReadOnlyElement() {
        if (currFile != null && currFile.exists()) {
            if (!currFile.canWrite()) {
                return true;
            }
        }
        return writePwdRequired;
    }

    public boolean isWritePwdRequired() {
        return writePwdRequired;
    }

    @Override
    public void closeEditorPanel(EditorPanel<?> editorPanel) {
        // The tab is removed and the panel is unregistered together, so the registry never holds a
        // panel that is no longer shown.
        rightTopPane.remove(editorPanel);
        RunPHM.runphm.getEditorPanelReg().unregister(editorPanel);
    }

    private JComponent getEditorTabTitleComponent(String title, Icon icon, TabMouseListener mouseListener) {
        JPanel tabComp = new JPanel();
        tabComp.setLayout(new GridBagLayout());
        tabComp.setBackground(theme.panelBackGround);
        tabComp.setForeground(theme.panelForeGround);
        JLabel tabLabel = new JLabel(title);
        tabLabel.setIcon(icon);

        tabLabel.setBackground(theme.panelBackGround);
        tabLabel.setForeground(theme.panelForeGround);
        // The label has weight 1, so it takes the spare width. The close button has weight 0, so
        // it keeps its own size at the east edge.
        GridBagConstraints gbc
                = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0);
        tabComp.add(tabLabel, gbc);
        JButton closeButton = new JButton(RunPHM.runphm.CLOSE_TAB_ICON);
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.setBorderPainted(false);
        closeButton.setToolTipText("Close");

        closeButton.setBackground(theme.panelBackGround);
        closeButton.setForeground(theme.panelForeGround);
        gbc
                = new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0);
        tabComp.add(closeButton, gbc);
        closeButton.addMouseListener(mouseListener);
        return tabComp;
    }

    /**
     * The model is closed before its file is overwritten with the historical revision. The
     * extracted temp file is deleted in the finally block, even if the copy or the reopen throws.
     */
    private void loadProjectByID(ProjectHistory projHist, long newIdentifier) throws Exception {
        File tmpFile = ProjectHistoryReader.readProjectFile(projHist, newIdentifier);
        closeModel();
        try {
            UserToolkit.copyFile(tmpFile.getCanonicalPath(), currFile.getCanonicalPath());
            openModel(currFile);
        } finally {
            tmpFile.delete();
        }
    }

    class ActionHandler extends WindowAdapter implements ActionListener {

        @Override
        public void windowClosing(WindowEvent event) {
            // The window is disposed only when exit() agrees to close.
            if (exit()) {
                DesignWindow.this.dispose();
            }
        }
		
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			try {
				// Recent-file items are matched first and by position: index i is also the index
				// passed to RecentFilePaths.getFilePath, so the menu list must stay in the same
				// order as RecentFilePaths.
				if (recentFilePathMenuItems != null) {
					for (int i = 0; i < recentFilePathMenuItems.size(); i++) {
						JMenuItem menuItem = recentFilePathMenuItems.get(i);
						if (source == menuItem) {
							try {
								// Flushes the editor panel. If that throws, the action stops
								// before any prompt or file change.
								EditorPanel.elementChanged();
							} catch (Exception e) {
								ErrorDialog.showErrorDialog(DesignWindow.this,
										"Cannot open Project ", e.getMessage());
								return;
							}
							// No save prompt is shown while another process holds the file lock.
							// Otherwise it appears for unsaved edits or changes pending commit.
							if (!currFileLockedByAnotherProcess
									&& (!saved || promptCommitChanges)) {
								int option = JOptionPane.showConfirmDialog(
										DesignWindow.this, "Save current project first?",
										"Save Project?",
										JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.WARNING_MESSAGE);
								if (option == JOptionPane.YES_OPTION) {
									saveModel();
									// saveModel reports failure through the saved flag, not by
									// throwing, so a failed or cancelled save keeps the current
									// project open.
									if (!saved)
										return;
									promptCommitChanges = false;
								} else if (option == JOptionPane.NO_OPTION) {
									// Choosing No with uncommitted changes and a current file
									// restores the project from the temp folder. A restore failure
									// is only logged, and opening still goes ahead.
									if(promptCommitChanges && currFile != null)
										try {
											restoreModelFromTmpFolder();
										} catch(Exception ex) {
											log.log(Level.WARNING, "Unable to restore project for {0} : {1}", new Object[] {currFile.getPath(), UserToolkit.getDetailedErrorMessage(ex)});
										}
								} else{
									return;
								}
							}
							final File selectedFile = new File(
									RecentFilePaths.getFilePath(i));
							try {
								DesignWindow.this
										.setCursor(Cursor
												.getPredefinedCursor(Cursor.WAIT_CURSOR));
								openModel(selectedFile);
							} catch (Throwable t) {
								ErrorDialog.showErrorDialog(DesignWindow.this,
										"Unable to open file", t);
								if (!selectedFile.getPath().equals("")) {
									RecentFilePaths.remove(selectedFile
											.getPath());
									refillRecentFilePaths();
								}
								return;
							} finally {
								DesignWindow.this.setCursor(Cursor
										.getDefaultCursor());
							}
							return;
						}
					}
				}

				if (source == createMenuItem || source == createButton) {
					try {
						EditorPanel.elementChanged();
					} catch (Exception e) {
						ErrorDialog.showErrorDialog(DesignWindow.this,
								"Cannot create new Project ", e.getMessage());
						return;
					}
					createModel();
				} else if (source == openMenuItem || source == openButton) {
					try {
						EditorPanel.elementChanged();
					} catch (Exception e) {
						ErrorDialog.showErrorDialog(DesignWindow.this,
								"Cannot open Project ", e.getMessage());
						return;
					}
					openModel();
				} else if (source == saveMenuItem || source == saveButton) {
					try {
						EditorPanel.elementChanged();
					} catch (Exception e) {
						ErrorDialog.showErrorDialog(DesignWindow.this,
								"Cannot save Project", e.getMessage());
						return;
					}
					saveModel();
					promptCommitChanges = false;
				} else if (source == saveAsMenuItem) {
					try {
						EditorPanel.elementChanged();
					} catch (Exception e) {
						ErrorDialog.showErrorDialog(DesignWindow.this,
								"Cannot save Project", e.getMessage());
						return;
					}
					saveNewModel();
				} else if (source == printMenuItem) {
					print();
				} else if(source == printDesignMenuItem) {
					printDesignWindow();
				} else if (source == exitMenuItem) {
					if (exit())
						DesignWindow.this.dispose();
				} else if (source == toolBarMenuItem) {
					if (!toolBarMenuItem.isSelected()) {
						DesignWindow.this.remove(toolBar);
						DesignWindow.this.validate();
					} else if (!DesignWindow.this.isAncestorOf(toolBar)) {
						DesignWindow.this.add(toolBar, BorderLayout.NORTH);
						DesignWindow.this.validate();
					}
				} else if (source == explorerPaneMenuItem) {
					if (!explorerPaneMenuItem.isSelected()) {
						// The properties pane sits inside leftPane, so its toggle is disabled
						// while the explorer is hidden. Divider 0.0 gives the whole width to the
						// right side.
						propertiesPaneMenuItem.setEnabled(false);
						leftPane.setVisible(false);
						centerPane.setDividerLocation(0.0d);
						DesignWindow.this.validate();
					} else {
						propertiesPaneMenuItem.setEnabled(true);
						leftPane.setVisible(true);
						centerPane.resetToPreferredSizes();
						DesignWindow.this.validate();
					}
				} else if (source == propertiesPaneMenuItem) {
					if (!propertiesPaneMenuItem.isSelected()) {
						propertiesPane.setVisible(false);
						leftPane.resetToPreferredSizes();
						DesignWindow.this.validate();
					} else {
						// Showing the properties pane goes through the explorer, which refills it
						// for the current selection.
						explorerPane.updatePropertiesPanel();
					}
				} else if (source == displayerPaneMenuItem) {
					if (!displayerPaneMenuItem.isSelected()) {
						rightPane.setVisible(false);
						// Divider 1.0 gives the whole width to the left side while the displayer
						// is hidden.
						centerPane.setDividerLocation(1.0d);
						DesignWindow.this.validate();
					} else {
						rightPane.setVisible(true);
						centerPane.resetToPreferredSizes();
						DesignWindow.this.validate();
					}
				} else if (source == configStoreMenuItem) {
					configStore();
				} else if (source == projHistoryMenuItem) {
					rollbackModel();
				} else if (source == modelSettingMenuItem) {
					changeModelSettings();
				} else if (source == wizardMenuItem
						|| source == wizardButton) {
					openWizard();
				} else if (source == verifyMenuItem || source == verifyButton) {
					verify();
				} else if (source == corrTrainMenuItem || source == trainButton) {
					train();
				} else if (source == progTrainMenuItem || source == trainProgModelButton) {
					trainProgModels();
				} else if (source == projectTrainMenuItem) {
					trainProject();
				} else if (source == testMenuItem || source == testButton) {
					test();
				} else if (source == monitorMenuItem || source == monitorButton) {
					monitor();
				} else if (source == updateMenuItem) {
					update();
				} else if(source == plotMenuItem
						|| (source instanceof JMenuItem && openTemplateMenuItems.contains((JMenuItem)source))) {
					String templateName = source == plotMenuItem ? "" : ((JMenuItem)source).getText();
					plot(templateName);
				} else if (source == histogramMenuItem) {
					histogram();
				} else if (source == statMenuItem) {
					calcStatistics();
				} else if (source == corrMenuItem) {
					calcCorrelations();
				} else if (source == uaMenuItem) {
					calcUA();
				} else if (source == applicOptionMenuItem) {
					changeApplicOptions();
				} else if (source == trainReportMenuItem) {
					openTrainReport();
				} else if (source == progTrainReportMenuItem) {
					openProgTrainReport();
				} else if (source == testArchiveReportMenuItem) {
					openTestReport();
				} else if (source == lastTestReportMenuItem) {
					openLastTestReport();
				} else if (source == monitorReportMenuItem) {
					openMonitorReport();
				} else if (source == configReportMenuItem) {
					openConfigReport();
				} else if (source == aboutApplicMenuItem) {
					about();
				}
			} catch (Throwable lastThrowable) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Design Window Error", lastThrowable);
				log.severe(UserToolkit.getDetailedErrorMessage(lastThrowable, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			
			DesignWindow.this.repaint();
		}

		public void print() {
			try {
				DesignWindow.this.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
				GUIToolkit.printContainer(DesignWindow.this);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Printing Error", new Exception(
								"Cannot process print job", t));
				return;
			} finally {
				DesignWindow.this.setCursor(Cursor.getDefaultCursor());
			}
		}
		
		public void printDesignWindow() {
			try {
				DesignWindow.this.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
				GUIToolkit.printContainer(displayerPane.getLayeredPane(), displayerPane.getDisplayableSize());
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Printing Error", new Exception(
								"Cannot process print job", t));
				return;
			} finally {
				DesignWindow.this.setCursor(Cursor.getDefaultCursor());
			}
		}

		/**
		 * Returns false if the user cancels or the save fails. The caller disposes the window only
		 * on true.
		 */
		public boolean exit() {
			if (!currFileLockedByAnotherProcess
					&& (!saved || promptCommitChanges)) {
				int option = JOptionPane.showConfirmDialog(DesignWindow.this,
						"Save current project first?", "Save Project?",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (option == JOptionPane.YES_OPTION) {
					saveModel();
					if (!saved)
						return false;
				} else if (option == JOptionPane.NO_OPTION) {
					if(promptCommitChanges && currFile != null)
						try {
							restoreModelFromTmpFolder();
						} catch(Exception ex) {
							log.log(Level.WARNING, "Unable to restore project for {0} : {1}", new Object[] {currFile.getPath(), UserToolkit.getDetailedErrorMessage(ex)});
						}
				} else {
					return false;
				}
			}
			// Failures here are ignored so that stopProg still runs and exit still returns true.
			try {
				hideWindow();
			} catch (Throwable e) {
			}
			try {
				RunPHM.runphm.stopProg();
			} catch (Throwable e1) {
			}
			return true;
		}

		private void configStore() {
			DataStoreDialog dialog = new DataStoreDialog(DesignWindow.this);
			try {
				dialog.setElement(DesignWindow.this.getElement()
						.getDataStore());
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Opening Data Store Error", t);
				return;
			}
			dialog.setVisible(true);
		}

		private void rollbackModel() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Cannot Rollback Project", e.getMessage());
				return;
			}
			new ProjectRollbackDialog().setVisible(true);
		}

		private void changeModelSettings() {
			ProjectSettingDialog dialog = new ProjectSettingDialog(DesignWindow.this, ProjectSettingDialog.SettingType.DESIGN);
			dialog.setVisible(true);
		}

		private void openWizard() {
			final ArrayList<String> wizardTypes = Wizard.getTypeNames();
			Object selection = JOptionPane
					.showInputDialog(DesignWindow.this,
							"Select a wizard type?", "Wizard Type",
							JOptionPane.QUESTION_MESSAGE, null,
							wizardTypes.toArray(), wizardTypes.get(0));
			if (selection == null)
				return;
			try {
				final Wizard wizard = Wizard.newInstance((String) selection);
				// All windows are hidden while the wizard runs. If setup fails, the design window
				// is shown again. When the wizard closes, a project is built from its doc file.
				RunPHM.runphm.getWinReg().hide(Window.class);
				wizard.setWizardListener(new com.solralia.core.WizardListener() {
					public void wizardWindowClosed() {
						DesignWindow.this.createModelFromWizard(wizard.getDocFile());
					}
				});
				wizard.openWizardWindow();
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Unable to open wizard", t);
				if (!DesignWindow.this.isShowing())
					DesignWindow.this.setVisible(true);
			}
		}

		private void verify() {
			try {
				DesignWindow.this.getElement().verify();
				// A successful check is also reported through ErrorDialog. Failure details are
				// written to a separate status window.
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Project Verification", "No errors were found");
			} catch (Throwable t) {
				StatusWindow<Object> statusWin = new StatusWindow<Object>("Verification Status");
				GUIToolkit.centerOnComponent(statusWin, DesignWindow.this);
				RunPHM.runphm.getWinReg().show(statusWin);
				statusWin.append(UserToolkit.getDetailedErrorMessage(t));
			}
		}
		
		/**
		 * Checks run in this order: flush the editor and reject read-only projects, require the
		 * latest version, require a saved file, check the write password, then reuse or launch the
		 * calibration panel.
		 */
		private void train() {
			try {
				EditorPanel.elementChanged();
				if(isReadOnlyElement() || isWritePwdRequired())
					throw new Exception("The project is read only. Please create a writeable copy using the File->Save As menu.");
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Cannot Calibrate ", e.getMessage());
				return;
			}
			// Calibration runs only on the latest version, so an older version must be rolled back
			// first.
			if (!DesignWindow.this.getElement().isLatest()) {
				ErrorDialog.showErrorDialog(DesignWindow.this,
						"Calibration Error",
						"Cannot calibrate older version of project.  Rollback is required.");
				return;
			}
			// A project with history but no file must be saved first. After Save As this returns
			// without calibrating, so the user must start calibration again.
			if (DesignWindow.this.getCurrFile() == null && DesignWindow.this.getElement().getProjectHistory() != null) {
				int option = JOptionPane.showConfirmDialog(DesignWindow.this,
						"Project must be saved to file before calibration.  Save?",
						"Saving Required for Calibration",
						JOptionPane.OK_CANCEL_OPTION);
				if (option != JOptionPane.OK_OPTION)
					return;
				try {
					saveNewModel();
					return;
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this,
							"Unable to Save Project", t);
				}
				return;
			}
			if (writePwdRequired) {
				char[] pwd = UserOptionPane.showPasswordPane(DesignWindow.this, "Enter password:", "Project Write Password");
				// A null password means the dialog was cancelled. The typed chars must equal the
				// project's write password exactly.
				if(pwd == null || !Arrays.equals(pwd, getElement().getWritePassword())) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid Write Password", "Invalid Write Password");
					return;
				}
			}
			StaticTrainingWizardPanel modelTrainer;
			ArrayList<JPanel> trainExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(StaticTrainingWizardPanel.class);
			DesignWindow.this.showSystemWindow();
			// Only one calibration panel exists at a time. If one is already registered it is
			// brought to the front rather than started again.
			if (trainExecPanels.size() > 0) {
				modelTrainer = (StaticTrainingWizardPanel)trainExecPanels.get(0);
				processPane.setSelectedComponent(modelTrainer);
				rightPane.resetToPreferredSizes();
			} else {
				try {
					modelTrainer = StaticTrainingWizardController.startWizard(DesignWindow.this.getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch calibration wizard", t);
					return;
				}
				processPane.add(modelTrainer);
				int tabIndx = processPane.indexOfComponent(modelTrainer);
				// A label tab component is used so the tab title takes the theme colours.
				JLabel tabComp = new JLabel("Correlation Model Calibration");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				// Registering lets later calls find and reuse this panel. The listener removes and
				// unregisters it when the wizard closes.
				RunPHM.runphm.getProcessPanelReg().register(modelTrainer);
				processPane.setVisible(true);
				processPane.setSelectedComponent(modelTrainer);
				modelTrainer.addWizardListener(new WizardListenerImpl(modelTrainer));
			}
		}
		

		private void trainProgModels() {
			try {
				// Pending editor edits are committed before anything else. If that throws, the
				// action stops before any check or launch, and the exception message becomes the
				// dialog text.
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Calibrate ", e.getMessage());
				return;
			}
			
			// Only the latest version of a project may be calibrated. Older versions must be
			// rolled back first.
			if(!getElement().isLatest()){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Calibration Error",
						"Cannot calibrate older version of project.  Rollback is required.");
				
				return;
			}

			if (writePwdRequired) {
				char[] pwd = UserOptionPane.showPasswordPane(DesignWindow.this, "Enter password:", "Project Write Password");
				// A cancelled prompt returns null and is rejected. Arrays.equals compares the
				// characters one by one.
				if (pwd == null || !Arrays.equals(pwd, getElement().getWritePassword())) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid Write Password", "Invalid Write Password");
					return;
				}
			}
			
			// The registry holds at most one panel per wizard type. A second request selects that
			// panel instead of starting another wizard.
			ArrayList<JPanel> progTrainExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(PrognosticModelTrainingWizardPanel.class);
			
			// The system window is shown before the tab is selected or created, whichever branch
			// runs.
			showSystemWindow();	//make sure that system explorer window is visible
			
			if (progTrainExecPanels.size()>0) { //show existing execution panel
				PrognosticModelTrainingWizardPanel progTrainer = (PrognosticModelTrainingWizardPanel)progTrainExecPanels.get(0);
				processPane.setSelectedComponent(progTrainer);
				rightPane.resetToPreferredSizes();
			} else {
				PrognosticModelTrainingWizardPanel progTrainer;
				//create a new training execution panel
				try {
					// Any Throwable from the wizard start is reported and nothing is added, so no
					// tab or registry entry is left behind.
					progTrainer = PrognosticModelTrainingWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch prognostic model calibration wizard", t);
					return;
				}
				processPane.add(progTrainer);
				// The index is looked up only after add(), because the tab does not exist before
				// then. The label then replaces the plain tab title.
				int tabIndx = processPane.indexOfComponent(progTrainer);
				JLabel tabComp = new JLabel("Prognostic Model Calibration");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(progTrainer);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(progTrainer);
				
				// The listener is attached after registration, so a close always finds the panel
				// registered and removes both the tab and the registry entry.
				progTrainer.addWizardListener(new WizardListenerImpl(progTrainer));
			}

		}

		private void trainProject() {
			try {
				EditorPanel.elementChanged();
				// Read-only and password-protected projects are refused outright here. Prognostic
				// model calibration instead prompts for the write password.
				if(isReadOnlyElement() || isWritePwdRequired())
					throw new Exception("The project is read only. Please create a writeable copy using the File->Save As menu.");
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Calibrate ", e.getMessage());
				return;
			}

			if(!getElement().isLatest()){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Calibration Error",
						"Cannot calibrate older version of project.  Rollback is required.");

				return;
			}

			// An unsaved project that has history must be written to a file first. Cancelling
			// aborts. After a save attempt, successful or not, the method returns without
			// launching, so calibration has to be started again.
			if(getCurrFile() == null && getElement().getProjectHistory() != null){
				int option = JOptionPane.showConfirmDialog(DesignWindow.this,
                        "Project must be saved to file before calibration.  Save?",
                        "Saving Required for Calibration",
                        JOptionPane.OK_CANCEL_OPTION);

                //cut out early, no save wanted
                if(option != JOptionPane.OK_OPTION)
                    return;

                try{
                    saveNewModel();
                }catch(Throwable t){
                    ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to Save Project", t);
                }

                return;

            }

            if (writePwdRequired) {
				char[] pwd = UserOptionPane.showPasswordPane(DesignWindow.this, "Enter password:", "Project Write Password");
				if (pwd == null || !Arrays.equals(pwd, getElement().getWritePassword())) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid Write Password", "Invalid Write Password");
					return;
				}
			}
			ArrayList<JPanel> trainExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(ProjectTrainingWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (trainExecPanels.size()>0) { //show existing execution panel
				ProjectTrainingWizardPanel modelTrainer = (ProjectTrainingWizardPanel)trainExecPanels.get(0);
				processPane.setSelectedComponent(modelTrainer);
				rightPane.resetToPreferredSizes();
			} else {
				ProjectTrainingWizardPanel modelTrainer;
				//create a new training execution panel
				try {
					modelTrainer= ProjectTrainingWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch calibration wizard", t);
					return;
				}
				processPane.add(modelTrainer);
				int tabIndx = processPane.indexOfComponent(modelTrainer);
				JLabel tabComp = new JLabel("Project Calibration");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(modelTrainer);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(modelTrainer);
				
				modelTrainer.addWizardListener(new WizardListenerImpl(modelTrainer));
			}
			
		}
		
		private void test() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Test ", e.getMessage());
				return;
			}
			
			// A false result from saveModelBeforeRun stops testing here, before any panel is
			// looked up or created.
			if(!saveModelBeforeRun())
				return;
			
			ArrayList<JPanel> testExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(ModelTestingWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (testExecPanels.size()>0) { //show existing execution panel
				ModelTestingWizardPanel modelTester = (ModelTestingWizardPanel)testExecPanels.get(0);
				processPane.setSelectedComponent(modelTester);
				rightPane.resetToPreferredSizes();
			} else {
				ModelTestingWizardPanel modelTester;
				//create a new testing execution panel
				try {
					modelTester = ModelTestingWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch model testing wizard", t);
					return;
				}
				processPane.add(modelTester);
				int tabIndx = processPane.indexOfComponent(modelTester);
				JLabel tabComp = new JLabel("Model Testing");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(modelTester);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(modelTester);
				
				modelTester.addWizardListener(new WizardListenerImpl(modelTester));
			}
			
		}

		private void monitor() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Monitor ", e.getMessage());
				return;
			}
			
			// A false result from saveModelBeforeRun stops monitoring here, before any panel is
			// looked up or created.
			if(!saveModelBeforeRun())
				return;
			
			ArrayList<JPanel> monitorExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(MonitoringWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (monitorExecPanels.size()>0) { //show existing execution panel
				MonitoringWizardPanel olmPanel = (MonitoringWizardPanel)monitorExecPanels.get(0);
				processPane.setSelectedComponent(olmPanel);
				rightPane.resetToPreferredSizes();
			} else {
				MonitoringWizardPanel olmPanel;
				//create a new monitoring execution panel
				try {
					olmPanel = MonitoringWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch online monitoring wizard", t);
					return;
				}
				processPane.add(olmPanel);
				int tabIndx = processPane.indexOfComponent(olmPanel);
				JLabel tabComp = new JLabel("Online Monitoring");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(olmPanel);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(olmPanel);
				
				olmPanel.addWizardListener(new WizardListenerImpl(olmPanel));
			}
		}
		
		private void update() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Update Calibration ", e.getMessage());
				return;
			}
			
			// Calibration updates follow the same latest-version rule as calibration itself.
			if(!getElement().isLatest()){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Updating Error",
						"Cannot update older version of model.  Rollback is required.");
				
				return;
			}
			
			ArrayList<JPanel> updateExecPanels = RunPHM.runphm.getProcessPanelReg().getElements(UpdateTrainingWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (updateExecPanels.size()>0) { //show existing execution panel
				UpdateTrainingWizardPanel updatePanel = (UpdateTrainingWizardPanel)updateExecPanels.get(0);
				processPane.setSelectedComponent(updatePanel);
				rightPane.resetToPreferredSizes();
			} else {
				UpdateTrainingWizardPanel updatePanel;
				//create a new update execution panel
				try {
					updatePanel = UpdateTrainingWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch calibration update wizard", t);
					return;
				}
				processPane.add(updatePanel);
				int tabIndx = processPane.indexOfComponent(updatePanel);
				JLabel tabComp = new JLabel("Update Calibration");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(updatePanel);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(updatePanel);
				
				updatePanel.addWizardListener(new WizardListenerImpl(updatePanel));
			}
		}
		
		/**
		 * Unlike the wizard actions, plotting does not commit pending editor edits first.
		 */
		private void plot(String templateName) {
			if (!PlotUtil.canAccessDataStore()) {
				JOptionPane.showMessageDialog(DesignWindow.this,
						"Plot data not accessible. Application is currently busy.",
						"Cannot plot", JOptionPane.INFORMATION_MESSAGE);
				return;
			} 
			
			// A null template name or an unknown template leaves info null, which gives a blank
			// plot with no template attached.
			PlotInfo info= getElement().getPlotTemplate(templateName);
			if (info!=null && !Plot.canPlotTemplate(getElement(), info)) {
				JOptionPane.showMessageDialog(DesignWindow.this,
						"Plot data not accessible. Application is currently busy.",
						"Cannot plot " + templateName, JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			final PlotWindow plotWin = new PlotWindow(DesignWindow.this);
			Plot newPlot = new Plot(getElement());
			newPlot.setName("New Plot");
			
			if (info != null) {
				newPlot.setPlotInfo(info.clonePlotInfo());
				plotWin.setTemplateName(templateName);	//let plot remember template
			}
			
			// If the plot cannot be attached, the window is never centered or shown through the
			// window registry.
			try{
				plotWin.setElement(newPlot);
			}catch(Throwable t){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Opening PlotWindow Error", t);
				return;
			}
			GUIToolkit.centerOnComponent(plotWin, DesignWindow.this);
			RunPHM.runphm.getWinReg().show(plotWin);
		}

		private void histogram() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot generate histogram ", e.getMessage());
				return;
			}
			final HistogramWindow plotWin = new HistogramWindow(DesignWindow.this);
			Histogram newPlot = new Histogram(DesignWindow.this.getElement());
			newPlot.setName("New Histogram");
			
			// If the histogram cannot be attached, the window is never centered or shown through
			// the window registry.
			try{
				plotWin.setElement(newPlot);
			}catch(Throwable t){
				ErrorDialog.showErrorDialog(DesignWindow.this, "Opening HistogramWindow Error", t);
				return;
			}
			GUIToolkit.centerOnComponent(plotWin, DesignWindow.this);
			RunPHM.runphm.getWinReg().show(plotWin);
		}
		
		/**
		 * Statistics has no version or save precondition. Only committing the editor changes must
		 * succeed.
		 */
		private void calcStatistics() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Compute Data Statistics ", e.getMessage());
				return;
			}
			
			ArrayList<JPanel> statPanels = RunPHM.runphm.getProcessPanelReg().getElements(StatisticsWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (statPanels.size()>0) { //show existing execution panel
				StatisticsWizardPanel statTool = (StatisticsWizardPanel)statPanels.get(0);
				processPane.setSelectedComponent(statTool);
				rightPane.resetToPreferredSizes();
			} else {
				StatisticsWizardPanel statTool;
				//create a new statistics execution panel
				try {
					statTool = StatisticsToolController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch correlation analysis wizard", t);
					return;
				}
				processPane.add(statTool);
				int tabIndx = processPane.indexOfComponent(statTool);
				JLabel tabComp = new JLabel("Statistical Analysis");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(statTool);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(statTool);
				
				statTool.addWizardListener(new WizardListenerImpl(statTool));
			}
		}
		
		/**
		 * Correlation analysis has no version or save precondition. Only committing the editor
		 * changes must succeed.
		 */
		private void calcCorrelations() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot Compute Correlations ", e.getMessage());
				return;
			}
			
			ArrayList<JPanel> corrPanels = RunPHM.runphm.getProcessPanelReg().getElements(CorrelationWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (corrPanels.size()>0) { //show existing execution panel
				CorrelationWizardPanel corrTool = (CorrelationWizardPanel)corrPanels.get(0);
				processPane.setSelectedComponent(corrTool);
				rightPane.resetToPreferredSizes();
			} else {
				CorrelationWizardPanel corrTool;
				//create a new correlation execution panel
				try {
					corrTool = CorrelationToolController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch correlation analysis wizard", t);
					return;
				}
				processPane.add(corrTool);
				int tabIndx = processPane.indexOfComponent(corrTool);
				JLabel tabComp = new JLabel("Correlation Analysis");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(corrTool);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(corrTool);
				
				corrTool.addWizardListener(new WizardListenerImpl(corrTool));
			}
		}
		
		/**
		 * Uncertainty analysis has no version or save precondition. Only committing the editor
		 * changes must succeed.
		 */
		private void calcUA() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot perform Uncertainty Analysis ", e.getMessage());
				return;
			}
			
			ArrayList<JPanel> uaPanels = RunPHM.runphm.getProcessPanelReg().getElements(UAWizardPanel.class);
			
			showSystemWindow();	//make sure that system explorer window is visible
			if (uaPanels.size()>0) { //show existing execution panel
				UAWizardPanel uaWizard = (UAWizardPanel)uaPanels.get(0);
				processPane.setSelectedComponent(uaWizard);
				rightPane.resetToPreferredSizes();
			} else {
				UAWizardPanel uaWizard;
				//create a new UA execution panel
				try {
					uaWizard = UAWizardController.startWizard(getElement(), DesignWindow.this, theme);
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to launch model ncertainty analysis wizard", t);
					return;
				}
				processPane.add(uaWizard);
				int tabIndx = processPane.indexOfComponent(uaWizard);
				JLabel tabComp = new JLabel("Model Uncertainty Analysis");
				tabComp.setBackground(theme.panelBackGround);
				tabComp.setForeground(theme.panelForeGround);
				processPane.setTabComponentAt(tabIndx, tabComp);
				
				//register
				RunPHM.runphm.getProcessPanelReg().register(uaWizard);
				
				//update layout
				processPane.setVisible(true);
				processPane.setSelectedComponent(uaWizard);
				
				uaWizard.addWizardListener(new WizardListenerImpl(uaWizard));
			}
		}
		
		/**
		 * Opens the application options with the MODEL option set, owned by this window.
		 */
		private void changeApplicOptions() {
			ApplicOptionDialog dialog = new ApplicOptionDialog(
					DesignWindow.this,
					ApplicOptionDialog.OptionType.MODEL);
			dialog.setVisible(true);
		}

		
		private void openTrainReport() {
			// Reports cannot be opened while a calibration thread is registered.
			if (RunPHM.runphm.getThreadReg().getElements(StaticCalibrationExecThread.class).size() > 0) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot view Calibration Report ", 
										    "Calibration in progress" );
				return;
			}
			
			UserFileChooser browser = GUIToolkit.getPrefUserFileChooser("Open File", ".html", "HTML Report");
			
			// If the training report folder is missing, the chooser starts at the general report
			// directory instead.
			File dir = new File(HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.STATIC_TRAINING));
			String currDirPath;
			
			if (!dir.exists()) {
				currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath(); 
			} else {
				currDirPath = HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.STATIC_TRAINING)+File.separator;
			}
								
			// The default report opens directly when present. Otherwise the user picks a file, and
			// cancelling does nothing.
			File selFile = new File(currDirPath+"Correlation_Model_Calibration.html");
			
			if (selFile.exists()) {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			} else {
				if ((selFile = browser.openFile(DesignWindow.this, currDirPath)) != null)
					HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			}
		}
		
		private void openProgTrainReport() {
			if (RunPHM.runphm.getThreadReg().getElements(PrognosticModelTrainExec.class).size() > 0) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot view Prognostic Model Calibration Report ", 
										    "Calibration in progress" );
				return;
			}
			
			UserFileChooser browser = GUIToolkit.getPrefUserFileChooser("Open File", ".html", "HTML Report");
			
			File dir = new File(HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.PROG_TRAINING));
			String currDirPath;
			
			if (!dir.exists()) {
				currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath(); 
			} else {
				currDirPath = HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.PROG_TRAINING)+File.separator;
			}
								
			File selFile = new File(currDirPath+"Prognostic_Model_Calibration.html");
			
			if (selFile.exists()) {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			} else {
				if ((selFile = browser.openFile(DesignWindow.this, currDirPath)) != null)
					HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			}
		}
		
		private void openTestReport() {
			UserFileChooser browser = GUIToolkit.getPrefUserFileChooser("Open File", ".html", "HTML Report");
			
			// Start folder fallback order: <reportDir><name>/Testing/, then <reportDir><name>,
			// then <reportDir>.
			File dir = new File(DesignWindow.this.getElement().getProjectSettings().getReportDirPath()+
								DesignWindow.this.getElement().getName()+
								File.separator+"Testing"+File.separator);
			String currDirPath;
			
			if (!dir.exists()) {
				dir = new File(DesignWindow.this.getElement().getProjectSettings().getReportDirPath()+
							   DesignWindow.this.getElement().getName());
				if (!dir.exists()) {
					currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath();
				} else {
					currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath()+
							   DesignWindow.this.getElement().getName();
				}
			} else {
				currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath()+
				DesignWindow.this.getElement().getName()+File.separator+"Testing"+File.separator;
			}
								
			File selFile;
			
			if ((selFile = browser.openFile(DesignWindow.this, currDirPath)) != null) {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			}
		}
		
		private void openLastTestReport() {
			try {
				// The element is refreshed first. Any exception aborts with the message shown to
				// the user.
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot view Last Test report ", e.getMessage() );
				return;
			}

			File file = new File(HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.TESTING)+"Testing.html");
			
			// Without a Testing.html from the last run, the user picks a report instead.
			if (!file.exists()) {
				openTestReport();
			} else {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, file.getPath());
			}
		}
		
		private void openMonitorReport() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot view Monitoring Report" , e.getMessage());
				return;
			}
			
			UserFileChooser browser = GUIToolkit.getPrefUserFileChooser("Open File", ".html", "HTML Report");
			File dir = new File(HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.MONITORING));
			String currDirPath;
			
			if (!dir.exists()) {
				currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath(); 
			} else {
				// Used only as the chooser's start folder, so no separator is appended.
				currDirPath = HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.MONITORING);
			}
			
			File selFile;
			
			if ((selFile = browser.openFile(DesignWindow.this, currDirPath)) != null) {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			}
		}
		
		private void openConfigReport() {
			try {
 				HTMLReporter configReporter = HTMLReporter.getModelConfigReporterInstance(DesignWindow.this.getElement());
				// The configuration report is regenerated on every request.
				String reportFileName = configReporter.writeModelConfigurationHTML();
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, reportFileName);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot generate Project Configuration Report", e.getMessage() );
			}
		}
				
		
		private void about() {
			AboutApplicDialog dialog = new AboutApplicDialog(DesignWindow.this);
			dialog.setVisible(true);
		}
    }
	
	/**
	 * One instance per launched wizard panel. It tears down that panel's tab and registry entry
	 * when the wizard reports it has closed.
	 */
	private class WizardListenerImpl implements WizardListener {
		
		private JPanel procPanel;
		public WizardListenerImpl(JPanel panel) {
			procPanel = panel;
		}
		
		@Override
		public void wizardClosed() {
			// Whether the closing panel is the selected tab must be read before remove(), because
			// removing the tab changes the selection.
			boolean currPanel = processPane.getSelectedComponent() == procPanel;
			processPane.remove(procPanel);
			// Once the last wizard tab is gone the pane is hidden, so the split pane can give its
			// space back when the divider is reset below.
			if (processPane.getTabCount() == 0) {
				processPane.setVisible(false);
			} else if (!currPanel){
				processPane.setSelectedIndex(0);
			}
			rightPane.resetToPreferredSizes();
			
			//unregister
			RunPHM.runphm.getProcessPanelReg().unregister(procPanel);
		}
		
	}
	
	/**
	 * Ordered by key only; val is ignored. A null key on either side throws NullPointerException.
	 */
	private static class LongKeyLongVal implements Comparable<LongKeyLongVal> {
		
		Long key;
		Long val;
		
		public LongKeyLongVal() {
			super();
		}
		
		public LongKeyLongVal(Long keyIn, Long valIn) {
			this();
			
			key = keyIn;
			val = valIn;
		}
		
		public void setKey(Long keyIn) {
			key = keyIn;
		}
		
		public Long getKey() {
			return key;
		}
		
		public void setVal(Long valIn) {
			val = valIn;
		}
		
		public Long getVal() {
			return val;
		}
		
		public int compareTo(LongKeyLongVal keyVal) {
			Long key1 = getKey();
			Long key2 = keyVal.getKey();
			
			return key1.compareTo(key2);
		}
	}

    /**
     * Modal dialog that saves the project under a chosen directory, name and optional read/write
     * passwords.
     */
    private class ModelSaveDialog extends JDialog {
	private com.solralia.core.FileField modelDirField;
	private JFormattedTextField modelNameField;
	private JPasswordField writePwdField;
	private JPasswordField readPwdField;
	private JPasswordField confirmWritePwdField;
	private JPasswordField confirmReadPwdField;
	private JButton saveButton;
	private JButton cancelButton;
	private ActionHandler actionHandler;
	private File startingModelFileDir;

	ModelSaveDialog() {
	    super(DesignWindow.this);
	    setVisible(false);
	    setTitle("Project Save Dialog");
	    setModal(true);
	    // This resolves to the dialog's own ActionHandler, which shadows the outer window's
	    // ActionHandler of the same name.
	    actionHandler = new ActionHandler();

	    JPanel mainPanel = new JPanel(new GridBagLayout());
	    UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
	    mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
	    add(mainPanel);

	    JPanel filePanel = new JPanel(new GridBagLayout());
	    UserGBConstraints fileGBC = new UserGBConstraints(filePanel);
	    mainGBC.horizontalFilled().setWeight(1.0, 0.0).xSpanRem().add(filePanel);

	    fileGBC.horizontalFilled().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Project Directory"));
	    modelDirField = new FileField(true, "Project directory");
	    // The starting directory is the current file's folder, or ApplicOptions project
	    // dir/<project name> when the project has no file yet.
	    startingModelFileDir = currFile != null ? currFile.getParentFile() : 
				    new File(ApplicOptions.getProjectDirPath() + File.separator
					     + getElement().getName());
	    // The directory field shows the parent, because the project's own folder is rebuilt from
	    // the name on save.
	    File modelDir = startingModelFileDir.getParentFile();
	    modelDirField.setFile(modelDir);
	    fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
					.xSpanRem().add(modelDirField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Project Name"));

	    modelNameField = new JFormattedTextField("Project name");
	       
	    TextFieldFocusListener eventHandler = new TextFieldFocusListener(modelNameField);
	    	modelNameField.addFocusListener(eventHandler);
	    	modelNameField.addMouseListener(eventHandler);
	    
	       // Because invalid edits are disallowed, keystrokes that would make the name longer than
	       // 256 characters are rejected.
	       RegexFormatter formatter = new RegexFormatter(".{0,256}"); 
	       formatter.setAllowsInvalid(false); 
	       formatter.setOverwriteMode(false);
	    
	    	modelNameField.setFormatterFactory(new DefaultFormatterFactory(formatter));
	   
	    	modelNameField.setText(getElement().getName());
	    
	    	fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
					.xSpanRem().add(modelNameField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Write Password"));
	       
	    	// Password fields are pre-filled with the project's current passwords, so an untouched
	    	// save keeps them.
	    	writePwdField = GUIToolkit.getPrefPasswordField("Password required for writing", actionHandler);
	       char[] writePwd = getElement().getWritePassword();
	       writePwdField.setText(writePwd != null ? new String(writePwd): "");

	       fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
		   	 		.xSpanRem().add(writePwdField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Re-enter Write Password"));
	       
	       confirmWritePwdField = GUIToolkit.getPrefPasswordField("Re-enter password required for writing", actionHandler);
	       confirmWritePwdField.setText(writePwd != null ? new String(writePwd): "");

	       fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
		   	 		.xSpanRem().add(confirmWritePwdField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Read Password"));
	       
	       readPwdField = GUIToolkit.getPrefPasswordField("Password required for reading", actionHandler);
	       char[] readPwd = getElement().getReadPassword();
	       readPwdField.setText(readPwd != null ? new String(readPwd): "");

	       fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
		   	 		.xSpanRem().add(readPwdField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Re-enter Read Password"));
	       
	       confirmReadPwdField = GUIToolkit.getPrefPasswordField("Re-enter password required for reading", actionHandler);
	       confirmReadPwdField.setText(readPwd != null ? new String(readPwd): "");

	       fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).
		       		setWeight(1.0, 0.0).xSpanRem().add(confirmReadPwdField).resetFill().
		       		resetWeight().add(Box.createGlue());

	       JPanel buttonPanel = new JPanel(new GridBagLayout());
	       UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
	       mainGBC.xSpanRem().resetFill().resetWeight().add(Box.createVerticalStrut(4)).
	       			horizontalFilled().setWeight(1.0, 0.0).add(buttonPanel);
	       buttonGBC.noneFilled().setWeight(0.0).add(saveButton =
					  GUIToolkit.getPrefButton("Save", "Save model", actionHandler)).
					  		 add(Box.createHorizontalStrut(4)).
					  		 add(cancelButton = 
					  		     GUIToolkit.getPrefButton("Cancel", "Close dialog without saving", actionHandler));
	    
	       pack();
	       // A fixed size replaces the packed size.
	       setSize(400, 250);
	       GUIToolkit.centerOnScreen(this);
	       toFront();
	       addWindowListener(actionHandler);
	       modelNameField.selectAll();
	       modelNameField.requestFocusInWindow();
	    }
	    /**
	     * Validates the location and passwords, closes the current model, moves project data if
	     * the directory changed, then writes and backs up the file.
	     */
	    public void save() {
	       File modelDir = modelDirField.getFile();

	       File tmpDir = new File(ApplicOptions.getDefaultTmpDir());
		String modelDirPath = "";
		String tmpDirPath = "";
		try {
			modelDirPath = modelDir.getCanonicalPath();
			tmpDirPath = tmpDir.getCanonicalPath();
		} catch (IOException ex) {
			ErrorDialog.showErrorDialog(DesignWindow.this, "Save Error", ex);
		}
		// Canonical paths are compared so that relative or linked forms of the tmp folder are also
		// rejected.
		if (modelDirPath.equals(tmpDirPath)) {
			ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid project folder", 
										"Cannot save project in the tmp folder. Tmp folder reserved for application's temporary files");
			return;
		}

	       if (!modelDir.exists()) {
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Save Error", "Project directory doesn't exist");
		       return;
	       }
	       String modelName = modelNameField.getText();
	       
	       // A password that is empty or only whitespace is treated as none (null). When kept, the
	       // untrimmed characters are used.
	       char[] newWritePwd = (String.valueOf(writePwdField.getPassword()).trim().length() > 0) ? writePwdField.getPassword() : null;	 
	       char[] confirmWritePwd = (String.valueOf(confirmWritePwdField.getPassword()).trim().length() > 0) ? confirmWritePwdField.getPassword() : null;
	       char[] newReadPwd = (String.valueOf(readPwdField.getPassword()).trim().length() > 0) ? readPwdField.getPassword() : null;
	       char[] confirmReadPwd = (String.valueOf(confirmReadPwdField.getPassword()).trim().length() > 0) ? confirmReadPwdField.getPassword() : null;
	       
	       // null and empty both become "", so an unset password matches an unset confirmation.
	       String firstPwd = (newReadPwd == null ? "" : new String(newReadPwd));
	       String secondPwd = (confirmReadPwd == null ? "" : new String(confirmReadPwd));
	       
	       if (!firstPwd.equals(secondPwd)) {
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Password Error", "Read passwords do not match");
		       return;
	       }
	       
	       firstPwd = (newWritePwd == null ? "" : new String(newWritePwd));
			secondPwd = (confirmWritePwd == null ? "" : new String(confirmWritePwd));
			      
			if (!firstPwd.equals(secondPwd)) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Password Error", "Write passwords do not match");
				return;
			}
	       
	       // The project is stored as <dir>/<name>/<name>.svm. For example, dir /data and name
	       // Pump give /data/Pump/Pump.svm.
	       File modelFileDir = new File(modelDir, modelName);
	       File selectedFile = new File(modelFileDir, modelName + ".svm");
	       
	       boolean overwriting = false;
	       
	       File origFile = currFile;
	       
	       try {
		       
		       // overwriting is assigned inside the condition, so it stays false when currFile is
		       // null or the canonical paths differ. The password checks below apply only when
		       // overwriting the current file.
		       if (currFile != null && 
			       (overwriting = selectedFile.getCanonicalPath().equals(currFile.getCanonicalPath()))) {
			       
			       // When writePwdRequired is set, any save over the current file is refused, even
			       // if the password fields are left unchanged.
			       if (writePwdRequired) {
				       ErrorDialog.showErrorDialog(DesignWindow.this, "Password Error", "Cannot change passwords of write-protected file");
				       return;
			       } else if (newWritePwd == null && newReadPwd != null) {
				       ErrorDialog.showErrorDialog(DesignWindow.this, "Password Error", "Write password must be set to set read password");
				       return;
			       }			
		       }
	       } catch (Throwable t) {
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid selected file", t);
		       return;
	       }
	       
	       // Comparison starts with File.equals, then canonical paths ignoring case. If
	       // canonicalisation throws, only the bare file names are compared, ignoring case.
	       if (selectedFile.exists() && currFileLockedByAnotherProcess && currFile != null) {
		       boolean sameFile = currFile.equals(selectedFile);
		       if (!sameFile) {
			       try {
				       sameFile = selectedFile.getCanonicalPath().equalsIgnoreCase(currFile.getCanonicalPath());
			       } catch (Exception e) {
				       sameFile = selectedFile.getName().equalsIgnoreCase(currFile.getName());
			       }
		       }
		       if (sameFile) {
			       ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot overwrite", "Project file is in use by another instance of the application.");
			       return;
		       }
		    }
	       
	       // showConfirmDialog returns 0 only for YES. No, or closing the dialog, returns non-zero
	       // and abandons the save.
	       if (selectedFile.exists() && 
	       		JOptionPane.showConfirmDialog(DesignWindow.this, "Replace existing file?",
				             "Replace File?", JOptionPane.YES_NO_OPTION,
					     JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) { 

			return; 
	       }
	       // The current model is closed before anything is written. If closing fails, the save
	       // stops with nothing on disk changed.
	       try { 
		       setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		       closeModel();
	       } catch (Throwable t) { 
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to close current model", t);
		       return;
	       } finally {
		       setCursor(Cursor.getDefaultCursor());
	       }
	       
	       try {
		       setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		       if (!modelFileDir.exists()) {
			       modelFileDir.mkdir();
		       }
	       
		       // Saving to a different directory carries every non-.svm file across. The .svm file
		       // is written afterwards by saveModel under the new name.
		       if (!startingModelFileDir.getCanonicalFile().equals(modelFileDir.getCanonicalFile())) {
			       //copy other files from dir
			       ArrayList<String> modelFileExts = new ArrayList<String>();
			       ArrayList<String> disallowedFileExts = new ArrayList<String>();

			       modelFileExts.add(".*");
			       disallowedFileExts.add(".svm");
			       UserToolkit.copyDirectory(startingModelFileDir, modelFileDir, 
							 new ExtensionFileFilter(modelFileExts, disallowedFileExts, 
												 "Project data"));

			       //see if orig file present, if not, delete dir
			       File modelFile = new File(startingModelFileDir, startingModelFileDir.getName() + ".svm"); 
			       if (!modelFile.exists()) {
				       UserToolkit.delDirectoryTree(startingModelFileDir);
				       startingModelFileDir.delete();
			       }
		       }
	       
		       // Order matters. The new file is written first, then backed up to the tmp folder,
		       // and only then is the unsaved-changes flag cleared.
		       saveModel(selectedFile, newWritePwd, newReadPwd);
		       backupModelToTmpFolder();
		       promptCommitChanges = false;
		       File origModelFileDir = origFile != null ? origFile.getParentFile() : null;
		       
		       // A save to a new location leaves the previous project behind. Its state is
		       // restored from the tmp backup, and a restore failure is only logged.
		       if (!overwriting && origModelFileDir != null) {	//restore the original project from the tmp dir
			       try {
				       restoreSpecificModelFromTmpFolder(origFile);
			       } catch (Exception restoreOrigModelEx) {
				       log.log(Level.WARNING, "Unable to restore orginial project for {0} : {1}", 
					       new Object[] {origFile != null ? origFile.getPath() : "", UserToolkit.getDetailedErrorMessage(restoreOrigModelEx)});
			       }
		       }

		       // The dialog is hidden before the success message, and also on failure.
		       exit();
		       JOptionPane.showMessageDialog(DesignWindow.this, currFile.getName() + " saved successfully", 
									 "Save Successful", JOptionPane.INFORMATION_MESSAGE);
	       	} catch (Throwable t) { 
		       exit();
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Error saving project file", t);
		       return;
	       	} finally {
		       setCursor(Cursor.getDefaultCursor());
	       	}
	    }

	    /**
	     * Only hides the dialog; it is not disposed.
	     */
	    private void exit() {
	    	setVisible(false);
	    }

	    /**
	     * Shadows DesignWindow.ActionHandler inside this dialog. Closing the window acts like
	     * Cancel.
	     */
	    class ActionHandler extends WindowAdapter implements ActionListener {
			@Override
			public void windowClosing(WindowEvent event) {
			    exit();
			}

			@Override
			public void actionPerformed(ActionEvent e) {
			    Object source = e.getSource();
			    if (source == saveButton) {
					save();
			    } else if (source == cancelButton) {
					exit();
			    }
			}
	    }
	
    }

    private class ExportFaultDetectors extends JDialog {
        private FileField            faultDirField;
        private JFormattedTextField  faultNameField;
        private JButton              saveButton,
                                   cancelButton;
        private ActionHandler      actionHandler;
        private File                 startingFaultFileDir;

        ExportFaultDetectors() {
            super(DesignWindow.this);
            setVisible(false);
            setTitle("Export Fault Detectors");

            setModal(true);

            actionHandler = new ActionHandler();

            JPanel mainPanel = new JPanel(new GridBagLayout());
            UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
            mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
            add(mainPanel);

            JPanel filePanel = new JPanel(new GridBagLayout());
            UserGBConstraints fileGBC = new UserGBConstraints(filePanel);
            mainGBC.horizontalFilled().setWeight(1.0,0.0).xSpanRem().add(filePanel);

            fileGBC.horizontalFilled().setWeight(0.0,0.0).add(GUIToolkit.getPrefLabel("Export directory"));
            faultDirField  = new FileField(true, "Export Directory");
            // Starts from the current file's folder, or from the project's folder under the
            // project dir path when no file is set.
            startingFaultFileDir = currFile != null ? currFile.getParentFile() : new File(ApplicOptions.getProjectDirPath() + File.separator + getElement().getName());
            // The field shows one level above the start. For a current file /work/proj/model.x the
            // start is /work/proj and the field shows /work.
            File faultDir = startingFaultFileDir.getParentFile();
            faultDirField.setFile(faultDir);

            fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0,0.0).xSpanRem().add(faultDirField);

            fileGBC.add(Box.createVerticalStrut(4)).resetSpan();

            fileGBC.setWeight(0.0,0.0).add(GUIToolkit.getPrefLabel("File Name"));
            // Accepts up to 256 characters of any kind. Because invalid input is disallowed,
            // typing past that is refused.
            RegexFormatter mf = new RegexFormatter(".{0,256}");
            mf.setAllowsInvalid(false);
            faultNameField = new JFormattedTextField("File Name");
            faultNameField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(mf));
            faultNameField.setText("exportFaults"); 

            fileGBC.setWeight(0.0).add(Box.createVerticalStrut(4)).setWeight(1.0,0.0).xSpanRem().add(faultNameField);

            JPanel buttonPanel  = new JPanel(new GridBagLayout());
            UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
            mainGBC.xSpanRem().resetFill().resetWeight();
            mainGBC.add(Box.createVerticalStrut(4)).horizontalFilled().setWeight(1.0,0.0).add(buttonPanel);

            saveButton     = GUIToolkit.getPrefButton("Save", "Save faults to a file", actionHandler);
            cancelButton   = GUIToolkit.getPrefButton("Cancel", "Close dialog without saving", actionHandler);

            buttonGBC.noneFilled().setWeight(0.0);
            buttonGBC.add(saveButton).add(cancelButton);

            pack();
            // This fixed size replaces the size computed by pack.
            setSize(400,150);
            GUIToolkit.centerOnScreen(this);
            toFront();

            addWindowListener(actionHandler);

            faultNameField.selectAll();
            faultNameField.requestFocusInWindow();
        }

        public void exit() {
            setVisible(false);
        }

        public void save() {
            File faultDir = faultDirField.getFile();
            File tmpDir   = new File(ApplicOptions.getDefaultTmpDir());
            String s1 = "";
            String s2 = "";
            try {
              s1 = faultDir.getCanonicalPath();
              s2 = tmpDir.getCanonicalPath();
            } catch( IOException ex ) {
              ErrorDialog.showErrorDialog(DesignWindow.this, "Save Error", ex);
            }
            if( s1.equals(s2) ) {  // reserve tmp dir for application's use
               ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid folder", "Cannot save in tmp folder, reserved for application's tmp files");
               return;
            }
            if( !faultDir.exists() ) {
               ErrorDialog.showErrorDialog(DesignWindow.this, "Save Error", "Directory doesn't exist");
               return;
            }
            String faultName = faultNameField.getText();
            // ".dne" is always appended, so "faults.dne" typed as the name becomes
            // "faults.dne.dne".
            File   selectedFile   = new File(faultDir, faultName + ".dne");
            if( selectedFile.exists() ) {
               int replace = JOptionPane.showConfirmDialog(DesignWindow.this, "Replace existing file?", "Replace File?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
               if( replace != JOptionPane.YES_OPTION ) {
                  return;
               }
            }
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                exportFaults(selectedFile.getAbsolutePath());
                // Hiding the modal dialog first releases the blocked setVisible call in
                // exportFaultDetectors. The success message then appears over the main window.
                exit();
                JOptionPane.showMessageDialog(DesignWindow.this, faultName + ".dne" + " saved successfully", "Save Successful", JOptionPane.INFORMATION_MESSAGE);            
            } catch( Throwable t ) {
                ErrorDialog.showErrorDialog(DesignWindow.this, "Error saving fault detector file", t);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
        
        class ActionHandler extends WindowAdapter implements ActionListener {
            /**
             * Closing the window only hides the dialog; it is not disposed.
             */
            public void windowClosing( WindowEvent evt ) {
                exit();
            }

            public void actionPerformed( ActionEvent e ) {
                Object source = e.getSource();
                if (source == saveButton)
                    save();
                else if (source == cancelButton)
                    exit();
            }
        }
    }

    public class OfflineDataSetCreator extends SwingWorker<OfflineDataSet,OfflineDataSet> {
        OfflineDataReader            reader = null;
        OfflineDataSetManager        dSetMngr = null;
        String                       readerType = "";
        boolean                      isFileReader = false;
        File[]                       selectedFiles = null;
        LinkedList<OfflineDataSet>   dSets = new LinkedList<OfflineDataSet>();
        JDialog                      waitDialog; // shown while the data sets are created

        public OfflineDataSetCreator() {
            // The wait cursor set here is reset in done.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            dSetMngr = getElement().getOfflineDataSetManager();
            readerType = createDataSet("Data Set", dSetMngr);
            reader = null;
            try {
                reader = OfflineDataSet.newInstance(readerType);
            } catch( Exception e ) {
                // A reader that cannot be created leaves reader null. In that case no dialog is
                // shown and doInBackground returns null at once.
                reader = null;
            }
            if (reader != null) {
                ArrayList<Class<?>> configTypes = reader.getConfigTypes();
                // A file chooser is shown only when the reader needs exactly one configuration
                // value, of type File.
                if (configTypes != null && configTypes.size() == 1 && configTypes.get(0).equals(File.class)) {
                    // CSV, SDF and TXT readers get a chooser filtered to their extension; other
                    // readers get an unfiltered one.
                    UserFileChooser usf = readerType.equalsIgnoreCase("CSV") || readerType.equalsIgnoreCase("SDF") || readerType.equalsIgnoreCase("TXT") ? 
                                          GUIToolkit.getPrefUserFileChooser("Select File", readerType, "Data Files (*." + readerType.toUpperCase() + ")") : 
                                          GUIToolkit.getPrefUserFileChooser("Select File");
                    usf.setMultiSelectionEnabled(true);
                    File dataDir = new File(DesignWindow.this.getElement().getProjectSettings().getDataDirPath());
                    // Falls back to the default data folder when the project's data folder does
                    // not exist.
                    if (!dataDir.exists())
                        dataDir = new File(ApplicOptions.getDefaultDataDir());
                    usf.setCurrentDirectory(dataDir);
                    if (usf.showOpenDialog(DesignWindow.this) == UserFileChooser.APPROVE_OPTION)
                        selectedFiles = usf.getSelectedFiles();
                    isFileReader = true;
                }
                waitDialog = new JDialog();
                waitDialog.setLayout(new FlowLayout());
                waitDialog.setUndecorated(true);
                JLabel label = new JLabel("Creating data set(s)...");
                label.setHorizontalTextPosition(JLabel.CENTER);
                waitDialog.add(label);
                waitDialog.setSize(150,50);
                waitDialog.setVisible(true);
                // The dialog is shown before it is made modal, so setVisible returns at once and
                // the constructor can finish and the worker can start. Swing applies a modality
                // change to a visible dialog only when it is shown again.
                waitDialog.setModal(true);
                GUIToolkit.centerOnComponent(waitDialog, DesignWindow.this);
                waitDialog.setAlwaysOnTop(true);
            }
        }

        @Override
        public void done() {
            if( isCancelled() ) return;
            try {
                OfflineDataSet dset;
                if( waitDialog != null ) {
                    waitDialog.setVisible(false);
                    waitDialog.dispose();
                }
                try {
                    dset = get();
                } catch( Exception ie ) {
                    return;
                }
                // A null result means either that there is no reader, so nothing is edited, or
                // that the file path ran and reader already holds the first loaded element.
                if( dset == null ) {
                    if( reader == null ) return;
                    edit(reader);
                } else {
                    edit(reader, dset);
                }
                projectChanged(getElement().getOfflineDataSetManager());
            } finally {
                setCursor(Cursor.getDefaultCursor());
                RunPHM.runphm.getUIThreadReg().unregister(this);
            }
        }

        @Override
        public void process(List<OfflineDataSet> publishedSets) {
            if (publishedSets != null) {
                for (final OfflineDataSet dSet: publishedSets) {
                    dSetMngr.addElement(dSet);
                    try {
                        RunPHM.runphm.projectChanged(dSet);
                    } catch( Throwable tt ) {
                        // A set whose change notification throws is taken out of the manager
                        // again, so the manager keeps only sets that were announced.
                        getElement().getOfflineDataSetManager().removeElement(dSet);
                    }
                }
            }
        }

        @Override
        public OfflineDataSet doInBackground() {
            // Paired with the unregister call in done.
            RunPHM.runphm.getUIThreadReg().register(this);
            if (reader == null)
                return null;

            if (isFileReader) {
                // No files chosen, including a cancelled chooser, clears reader so that done edits
                // nothing.
                if (selectedFiles == null || selectedFiles.length == 0) {
                    reader = null;
                    return null;
                }
                else {
                    FilesDataSetsCreator dSetsCreator = new FilesDataSetsCreator( selectedFiles );
                    String msg = dSetsCreator.createDataSets( readerType, getElement(), dSets );
                    // A non-empty message lists files that could not be used. It is shown through
                    // invokeLater because this code runs off the event thread.
                    if( msg.length() > 0 ) {
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                public void run() {
                                    ErrorDialog.showErrorDialog(DesignWindow.this, "All files could not be used", msg);
                                }
                            }
                        );
                    }
                    if( dSets.size() > 0 ) {
                        for( OfflineDataSet dset : dSets )
                            publish(dset);
                        // reader becomes the first element of the first created set, which done
                        // then opens with edit(reader).
                        reader = dSets.getFirst().getElements().get(0);
                        // this dataset was already added to manager using
                        // batch version of publish method
                    } else {
                        reader = null;
                    }
                    // Returning null sends done to edit(reader) rather than edit(reader, dset).
                    return null;
                }
            } else {
                // A reader that is not file-based gets one empty set with a generated "DataSet"
                // name. It is published so process adds it, and returned so done edits it.
                OfflineDataSet dSet = new OfflineDataSet();
                dSet.setName(getElement().getOfflineDataSetManager().generateName("DataSet"));
                publish(dSet);
                return dSet;
            }
        }
    }

    // used to rollback the project
    private class ProjectRollbackDialog extends JDialog{
        private SimpleDateFormat tFormatter = null;
        private DefaultTable     histTable;
        private JButton          rollbackButton,
        clearHistoryButton,
        cancelButton;

        private ActionHandler    actionHandler;

        ProjectRollbackDialog() {
            super(DesignWindow.this);
            setVisible(false);
            setTitle("Project History Dialog");
            setModal(true);

            actionHandler = new ActionHandler();

            JPanel mainPanel = new JPanel(new GridBagLayout());
            UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
            mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
            add(mainPanel);

            JScrollPane histScrollPane = GUIToolkit.getPrefScrollPane(histTable = buildHistTable());

            JPanel histPanel = new JPanel(new GridBagLayout());
            UserGBConstraints histGBC = new UserGBConstraints(histPanel);
            mainGBC.xSpanRem().add(histPanel);
            histGBC.add(histScrollPane);

            JPanel buttonPanel = new JPanel(new GridBagLayout());
            UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
            mainGBC.add(Box.createVerticalStrut(4)).horizontalFilled().setWeight(1.0,0.0).add(buttonPanel);

            buttonGBC.noneFilled().setWeight(0.0).add(rollbackButton = GUIToolkit.getPrefButton("Rollback", "Rollback to selected version of the project", actionHandler));
            buttonGBC.add(Box.createHorizontalStrut(4)).add(clearHistoryButton = GUIToolkit.getPrefButton("Clear History", "Clear project history for selected version of the project", actionHandler));
            buttonGBC.add(Box.createHorizontalStrut(4)).add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close project history dialog", actionHandler));

            pack();
            GUIToolkit.centerOnScreen(this);
            toFront();

            addWindowListener(actionHandler);

            initialize();
        }

        private void initialize() {
            tFormatter = null;
            // Months come first, fields are separated by colons, and the clock is twelve-hour with
            // an AM/PM marker and a time zone.
            tFormatter = new SimpleDateFormat("MM:dd:yyyy hh:mm:ss a z");
            // The table is cleared first, so a failed history read leaves it empty rather than
            // stale.
            histTable.clearData();
            HashMap<Long,Long>  histHashtable;
            try {
                ProjectHistory modelHist = getElement().getProjectHistory();
                histHashtable = modelHist.getProjectIdentifiersWithTime();
            } catch( Throwable t ) {
                histHashtable = null;
            }
            if( histHashtable != null ) {
                ArrayList<LongKeyLongVal> histVec = new ArrayList<LongKeyLongVal>();
                Iterator<Long> histKeys = histHashtable.keySet().iterator();
                while( histKeys.hasNext() ) {
                    Long id = histKeys.next();
                    Long tme = histHashtable.get(id);
                    // Key and value are swapped here. The time becomes the sort key and the
                    // version id the payload, so the list sorts by time.
                    histVec.add(new LongKeyLongVal(tme, id));
                }
                // Reverse order puts the newest version in row 0 and the oldest in the last row.
                // Both rollback and clearProjectHistory depend on this row layout.
                Collections.sort(histVec,Collections.reverseOrder());
                for( int i = 0; i < histVec.size(); i++ ) {
                    histTable.setValueAt(histVec.get(i).getVal(), i, 0);
                    // The time is formatted as milliseconds since the epoch.
                    histTable.setValueAt(tFormatter.format(histVec.get(i).getKey()), i, 1);
                }
            }
        }

        private DefaultTable buildHistTable() {
            DefaultTable table = GUIToolkit.getPrefTable(new String[] {"Version", "Date"}, new Class[] {Long.class, String.class}, new boolean[] {false, false}, new Dimension(200, 100), false);
            // Column reordering is off so that view column 0 always holds the version number read
            // by rollback and clearProjectHistory.
            table.getTableHeader().setReorderingAllowed(false);
            return table;
        }

        public void rollback() {
            if(histTable != null && histTable.isShowing() &&  histTable.getEditingRow() != -1 && histTable.getEditingColumn() != -1)
                histTable.getCellEditor().stopCellEditing();            
            int selRow = histTable.getSelectedRow();
            // Row 0 is the current version, so there is nothing to roll back to. A value of -1
            // means no row is selected.
            if( selRow <= 0 ) return;
            ProjectHistory modelHist = null;
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                long newIdentifier = ((Number)histTable.getValueAt(selRow, 0)).longValue();
                if( JOptionPane.showConfirmDialog(this, String.format("Project will be rolled back to version %d and later versions will be deleted. Do you want to continue?", newIdentifier), "Confirm project rollback", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
                    return;
                long oldIdentifier = getElement().getLatestIdentifier(); // identifier before the rollback
                modelHist = getElement().newProjectHistory();
                modelHist.rollback(newIdentifier);
                // Reloading is skipped when the chosen version is already the latest identifier.
                if( newIdentifier != oldIdentifier )
                    loadProjectByID(modelHist, newIdentifier);
                // Rebuilds the table so versions removed by the rollback disappear from it.
                initialize();
            } catch( Throwable t ) {
                ErrorDialog.showErrorDialog(this, "Rollback Error", new Exception("Error rolling back project", t));
            } finally {
                // Only a store that was opened is closed. A declined confirmation returns before
                // one exists, and the cursor is still reset.
                if( modelHist != null ) {
                    try {
                        modelHist.close();
                    } catch( Throwable t ) {
                        ErrorDialog.showErrorDialog(this, "Rollback Error", t);
                    }
                }
                setCursor(Cursor.getDefaultCursor());
            }
        }

        public void clearProjectHistory() {
            if(histTable != null && histTable.isShowing() &&  histTable.getEditingRow() != -1 && histTable.getEditingColumn() != -1)
                    histTable.getCellEditor().stopCellEditing();            
            int selRow = histTable.getSelectedRow();
            // With the newest-first order built in initialize, the last row is the oldest entry.
            if( selRow == -1 || 
                selRow == histTable.getModel().getRowCount() - 1 ) return;  // cannot delete history if 'Version 0' selected (selRow == 0 if table sorted in order of increasing version)
            ProjectHistory projHist = null;
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                long newIdentifier = ((Number)histTable.getValueAt(selRow, 0)).longValue();
                if( JOptionPane.showConfirmDialog(this, String.format("All project versions prior to version %d will be deleted. Do you want to continue?", newIdentifier), "Confirm project history deletion", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
                    return;
                projHist = getElement().newProjectHistory();
                projHist.clearHistory(newIdentifier);
                initialize();
            } catch( Throwable t ) {
                ErrorDialog.showErrorDialog(this, "Error clearing project history",  t);
            } finally {
                if( projHist != null ) {
                    try {
                        projHist.close();
                    } catch( Throwable t ) {
                        ErrorDialog.showErrorDialog(this, "Error closing project history store after clearing project history", t);
                    }
                }
                setCursor(Cursor.getDefaultCursor());
            }
        }

        private void exit() {
            dispose();
        }

        // Action handler class responds to all user actions
        class ActionHandler extends WindowAdapter implements ActionListener {

            public void windowClosing( WindowEvent event ) {
                exit();
            }

            public void actionPerformed( ActionEvent e ) {
                Object source = e.getSource();
                if (source == rollbackButton)
                    rollback();
                else if( source == clearHistoryButton )
                    clearProjectHistory();
                else if (source == cancelButton)
                    exit();
            }
        }
    }
    
    public void exportFaultDetectors() {
        try {
            // Any exception here stops the export before the dialog opens, and its message is
            // shown.
            EditorPanel.elementChanged();
        } catch( Exception e ) {
            ErrorDialog.showErrorDialog(this, "Cannot export fault detectors", e.getMessage());
            return;
        }        
        ExportFaultDetectors dialog = new ExportFaultDetectors();
        dialog.setVisible(true);       
    }
    
    public void exportFaults(String file) throws norvavel.netica.NeticaException, IOException {
        Environ env = null;
        Net net = null;
        try {
            try {
                env = new Environ("YOUR_NETICA_LICENSE_KEY");
            } catch (NeticaException ne) {
                // Only one environment can be open: the diagnosis engine's is used and left open.
                if (Environ.getDefaultEnviron() == null)
                    throw ne;
            }
            net = new Net();
            ArrayList<FaultNode> fNodes = getElement().getDecisionExpertManager().getBNet().getFaultNodeManager().getElements();
            for(int i = 0; i < fNodes.size(); i++) {
                FaultNode cur = fNodes.get(i);
                String name = cur.getCleanedName();
                String title = cur.getName();
                ArrayList<String> stArray = cur.getStateNames();
                String states = "";
                // A fault node with no states gets no Netica node, so it is left out of the file.
                if(stArray.size() > 0) {
                    states = states + stArray.get(0);
                    // States are joined with ", ". For example, ["ok", "fail"] becomes "ok, fail".
                    for(int j = 1; j < stArray.size(); j++) {
                        states = states + ", " + stArray.get(j);
                    }
                    // The node name comes from the cleaned name, and the display name goes into
                    // the title.
                    norvavel.netica.Node n = new norvavel.netica.Node(name, states, net);
                    n.setTitle(title);
                }
            }
            net.write(new norvavel.netica.Streamer(file));
        } finally {
            // The net is released before the environment it was created in.
            if (net != null) net.finalize();
            if (env != null) env.finalize();
        }
        
    }

}
