package com.solralia.gui;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserToolkit;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseState;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.Project;
import com.solralia.project.utils.RecentFilePaths;
import com.solralia.utils.ExtensionFileFilter;
import com.solralia.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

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

}
