package com.solralia.project.model;

import com.solralia.core.CalibrationException;
import com.solralia.core.DataFolderListener;
import com.solralia.core.DataStatistic;
import com.solralia.core.FixableException;
import com.solralia.core.ImageFolderListener;
import com.solralia.core.ManagerException;
import com.solralia.core.Namable;
import com.solralia.core.ObservedTag;
import com.solralia.core.PHMException;
import com.solralia.core.Pluggable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.ProjectHistory;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;
import com.solralia.model.AppException;
import com.solralia.model.ReportDataStatistics;
import com.solralia.model.RunPHM;
import com.solralia.project.ProjectLibrary;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.gui.ComponentDisplay;
import com.solralia.project.gui.MComponent;
import com.solralia.project.utils.PlotInfo;
import com.solralia.utils.ProjectChangeRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Root of the project model. It owns one manager per kind of project element, builds the GUI tree
 * from them and passes each lifecycle event on to every manager. A failure in one manager is
 * collected rather than stopping the others, and all failures are reported together at the end.
 */
public class Project extends ProjectProcessingHandler implements Namable, Comparable<Project>, Treeable, DataFolderListener, ImageFolderListener {

    private static final Logger log = Logger.getLogger(Project.class.getName());

    /**
     * Default Storage type for projects
     */
    public static final String DEFAULT_PROJECT_STORE_TYPE = "FILESTORE";

    private String name;

    private char[] readPassword;

    private char[] writePassword;

    private LabelManager labelManager;

    private ComponentManager compManager;

    private OfflineDataSetManager offlineDataSetManager;

    private OnlineDataSetManager onlineDataSetManager;

    private ObservedTagManager obsTagManager;

    private CorrelationModelManager corrModelManager;

    private DecisionExpertManager decisionExpertManager;

    /**
     * This manages the features in the correlation models that represent degradation signals.
     */
    private DegradationSignalManager degSignalManager;

    /**
     * This contains information about the prognostic models.
     */
    private PrognosticModelManager progModelManager;

    /**
     * This contains information about the project
     */
    private ProjectSettings projectSettings;

    private DataStore dataStore;

    /**
     * The statistic representing the relationship between residual values
     */
    private transient DataStatistic residualStat;

    /**
     *
     * The statistics of the reference data by correlation model.
     */
    private transient HashMap<Object, ReportDataStatistics> trainingDataStats;

    /**
     * The statistics of the testing data by correlation model.
     */
    private transient HashMap<Object, ReportDataStatistics> testingDataStats;

    /**
     * The statistics of the monitoring data by correlation model.
     */
    private transient HashMap<Object, ReportDataStatistics> monitoringDataStats;

    /**
     * Binding to the phases used for training; kept only at runtime.
     */
    private transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTrain;

    /**
     * Binding to the phases used for testing by roles in test data sets.
     */
    private transient HashMap<DataSet<?>, HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>>> plotLinkTableTest;

    /**
     * Binding to the phases used for monitoring by roles in monitor data sets.
     */
    private transient HashMap<DataSet<?>, HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>>> plotLinkTableMonitor;

    /**
     * The tree node displayed in the GUI.
     */
    private transient DefaultMutableTreeNode currTNode;

    /**
     * Associated project history which holds the versions of the project.
     */
    private transient ProjectHistory projectHistory;

    /**
     * The plot templates in the project.
     */
    private Map<String, PlotInfo> plotTemplates = new TreeMap<String, PlotInfo>();

    /**
     * The change registrar.
     */
    private transient ProjectChangeRegistrar changeRegistrar;

    /**
     * Identifier of this project version in the project history.
     */
    private transient long identifier = Long.MIN_VALUE;

    static {
        // Registers identifier as a transient property with the toolkit, so the property-based
        // encoding used to save a project skips it. A history identifier therefore never travels
        // inside a saved project file.
        UserToolkit.setPropertyTransient(true, Project.class, "identifier");
    }

    /**
     * The default constructor. The name and password are null.
     * All managers are created.
     */
    public Project() {
        // Each manager gets this project as its owner.
        projectSettings = new ProjectSettings(this);
        labelManager = new LabelManager(this);
        compManager = new ComponentManager(this);
        offlineDataSetManager = new OfflineDataSetManager(this);
        onlineDataSetManager = new OnlineDataSetManager(this);
        obsTagManager = new ObservedTagManager(this);
        corrModelManager = new CorrelationModelManager(this);
        decisionExpertManager = new DecisionExpertManager(this);
        degSignalManager = new DegradationSignalManager(this);
        progModelManager = new PrognosticModelManager(this);

        changeRegistrar = new ProjectChangeRegistrar();
        plotTemplates = new TreeMap<String, PlotInfo>();

        // A data store that fails to load is only logged at FINE and leaves dataStore null. The
        // project is still built, and ensureStoragesExist later reports the missing store as a
        // FixableException.
        try {
            dataStore = newDataStoreInstance(DEFAULT_PROJECT_STORE_TYPE);
            dataStore.setParent(this);
        } catch (Throwable t) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Unable to load default data store: " + DEFAULT_PROJECT_STORE_TYPE);
                log.fine(UserToolkit.getDetailedErrorMessage(t));
                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
        }
    }

    /**
     * Sets the name of the project
     * The namable name information
     *
     * @param nameIn  the new name
     */
    public void setName(String nameIn) {
        name = nameIn;
    }

    /**
     * Gets the name of the project
     * The namable name information
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the read password of the project.
     *
     * @param readPasswordIn the new read password
     */
    public void setReadPassword(char[] readPasswordIn) {
        this.readPassword = readPasswordIn;
    }

    /**
     * Gets the read password of the project.
     *
     * @return the read password
     */
    public char[] getReadPassword() {
        return readPassword;
    }

    /**
     * Sets the write password of the project.
     *
     * @param writePasswordIn the new write password
     */
    public void setWritePassword(char[] writePasswordIn) {
        this.writePassword = writePasswordIn;
    }

    /**
     * Gets the write password of the project.
     * @return the write password
     */
    public char[] getWritePassword() {
        return writePassword;
    }

    /**
     * Sets the label manager.
     * @param labelManagerIn the new label manager
     */
    public void setLabelManager(LabelManager labelManagerIn) {
        labelManager = labelManagerIn;
    }

    /**
     * Gets the label manager.
     * @return the label manager
     */
    public LabelManager getLabelManager() {
        return labelManager;
    }

    /**
     * Sets the component manager.
     * @param compManagerIn the new component manager
     */
    public void setCompManager(ComponentManager compManagerIn) {
        compManager = compManagerIn;
    }

    /**
     * Gets the component manager
     * @return the component manager
     */
    public ComponentManager getCompManager() {
        return compManager;
    }

    /**
     * Sets the offline data set manager.
     * @param offlineDataSetManagerIn the new offline data set manager
     */
    public void setOfflineDataSetManager(OfflineDataSetManager offlineDataSetManagerIn) {
        offlineDataSetManager = offlineDataSetManagerIn;
    }

    /**
     * Gets the offline data set manager.
     * @return the offline data set manager
     */
    public OfflineDataSetManager getOfflineDataSetManager() {
        return offlineDataSetManager;
    }

    /**
     * Sets the online data set manager.
     * @param onlineDataSetManagerIn the new online data set manager
     */
    public void setOnlineDataSetManager(OnlineDataSetManager onlineDataSetManagerIn) {
        onlineDataSetManager = onlineDataSetManagerIn;
    }

    /**
     * Gets the online data set manager.
     * @return the online data set manager
     */
    public OnlineDataSetManager getOnlineDataSetManager() {
        return onlineDataSetManager;
    }

    /**
     * Sets the observed tag manager.
     * @param obsTagManagerIn the new observed tag manager
     */
    public void setObsTagManager(ObservedTagManager obsTagManagerIn) {
        obsTagManager = obsTagManagerIn;
    }

    /**
     * Gets the observed tag manager.
     * @return the observed tag manager
     */
    public ObservedTagManager getObsTagManager() {
        return obsTagManager;
    }

    /**
     * Sets the correlation model manager.
     * @param corrModelManagerIn the new correlation model manager
     */
    public void setCorrModelManager(CorrelationModelManager corrModelManagerIn) {
        corrModelManager = corrModelManagerIn;
    }

    /**
     * Gets the correlation model manager.
     * @return the correlation model manager
     */
    public CorrelationModelManager getCorrModelManager() {
        return corrModelManager;
    }

    /**
     * Sets the decision expert manager.
     * @param decisionExpertManagerIn the new decision expert manager
     */
    public void setDecisionExpertManager(DecisionExpertManager decisionExpertManagerIn) {
        decisionExpertManager = decisionExpertManagerIn;
    }

    /**
     * Gets the decision expert manager.
     * @return the decision expert manager
     */
    public DecisionExpertManager getDecisionExpertManager() {
        return decisionExpertManager;
    }

    /**
     * Sets the degradation signal manager
     * @param mngr the new manager
     */
    public void setDegSignalManager(DegradationSignalManager mngr) {
        degSignalManager = mngr;
    }

    /**
     * Gets the degradation signal manager
     * @return the degradation signal manager
     */
    public DegradationSignalManager getDegSignalManager() {
        return degSignalManager;
    }

    /**
     * Sets the prognostic model manager
     * @param pm the new manager
     */
    public void setProgModelManager(PrognosticModelManager pm) {
        progModelManager = pm;
    }

    /**
     * Gets the prognostic model manager
     * @return the prognostic model manager
     */
    public PrognosticModelManager getProgModelManager() {
        return progModelManager;
    }

    /**
     * Sets the settings of the project.
     * @param projectSettingsIn the new project settings
     */
    public void setProjectSettings(ProjectSettings projectSettingsIn) {
        projectSettings = projectSettingsIn;
    }

    /**
     * Gets the settings of the project.
     * @return the project settings
     */
    public ProjectSettings getProjectSettings() {
        return projectSettings;
    }

    /**
     * Sets the data store of the project.
     * @param dataStoreIn the new data store
     */
    public void setDataStore(DataStore dataStoreIn) {
        dataStore = dataStoreIn;
        // Dropping the cached history makes the next getProjectHistory call build a new one from
        // the new store.
        projectHistory = null;
    }

    /**
     * Gets the data store of the project.
     * @return the data store
     */
    public DataStore getDataStore() {
        return dataStore;
    }

    /**
     * Gets the project change registrar.
     * @return the change registrar
     */
    public ProjectChangeRegistrar getProjectChangeRegistrar() {
        return changeRegistrar;
    }

    /**
     * Represents in text the project.
     * @return the object in the string format
     */
    public String toString() {
        return getName();
    }

    /**
     * Compares the two project names
     * @param m the project for the comparison
     * @return the results from comparison
     */
    public int compareTo(Project m) {
        // Ordering is by name through toString. Both projects must have a non-null name, or this
        // throws NullPointerException.
        return toString().compareTo(m.toString());
    }

    /**
     * Gets  the tree node to represent the project on a GUI.
     * @return the tree node
     */
    public MutableTreeNode getMutableTreeNode() {
        // The same node object is reused across calls, so existing references from the GUI stay
        // valid. Its children are rebuilt on every call in a fixed order.
        if (currTNode == null) {
            currTNode = new DefaultMutableTreeNode(this);
        } else {
            currTNode.removeAllChildren();
        }

        currTNode.add(getCompManager().getMutableTreeNode());
        currTNode.add(getObsTagManager().getMutableTreeNode());
        currTNode.add(getOfflineDataSetManager().getMutableTreeNode());
        currTNode.add(getOnlineDataSetManager().getMutableTreeNode());
        currTNode.add(getCorrModelManager().getMutableTreeNode());
        currTNode.add(getDecisionExpertManager().getMutableTreeNode());

        // The degradation signal and prognostic model nodes appear only when prognostics are
        // enabled.
        if (RunPHM.isProgEnabled()) {
            currTNode.add(getDegSignalManager().getMutableTreeNode());
            currTNode.add(getProgModelManager().getMutableTreeNode());
        }

        return currTNode;
    }

    /**
     * Gets  the statistic to represent the prediction residuals on a project level
     * @return the statistic for the residuals
     */
    public DataStatistic getResidualStat() {
        // Created lazily because the field is transient and is null after a project is loaded.
        if (residualStat == null) {
            residualStat = new DataStatistic();
        }
        return residualStat;
    }

    /**
     * Gets the project history.
     * @return the project history
     */
    public ProjectHistory getProjectHistory() {

        // Failures are logged rather than thrown, so this can return null. Callers that use the
        // field directly afterwards get a NullPointerException in that case.
        try {
            if (projectHistory == null) {
                projectHistory = newProjectHistory();
            }
        } catch (Exception t) {
            log.severe("Unable to initialize project history.");
            log.severe(UserToolkit.getDetailedErrorMessage(t));

            if (log.isLoggable(Level.FINEST)) {
                log.finest(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
        }

        return projectHistory;
    }

    /**
     * Gets a new project history.
     * @return a new project history
     */
    public ProjectHistory newProjectHistory() throws Exception {

        /*
         * Ensure that the storages exist
         */
        ensureStoragesExist();

        return dataStore.newProjectHistory();
    }

    /**
     * Sets the identifier of this project in the history.
     * @param identifierIn input identifier
     */
    public void setIdentifier(long identifierIn) {
        identifier = identifierIn;
    }

    /**
     * Returns the identifier of this project in the history.
     * @return the history identifier
     */
    public long getIdentifier() {
        return identifier;
    }

    /**
     * Returns boolean true when the project is the latest version otherwise false in the case of history copies.
     *
     * @return boolean value
     */
    public boolean isLatest() {
        // Long.MIN_VALUE means this project was never stored in the history, and such a project
        // counts as the latest. getLatestIdentifier also returns Long.MIN_VALUE when the history
        // cannot be read.
        return getIdentifier() == Long.MIN_VALUE || getIdentifier() == getLatestIdentifier();
    }

    /**
     * Returns project identifier of latest project.
     * @return latest project identifier
     */
    public long getLatestIdentifier() {
        // Errors other than Exceptions escape getProjectHistory, so Throwable is caught here and
        // every failure maps to Long.MIN_VALUE.
        try {
            getProjectHistory();
        } catch (Throwable t) {
            log.log(Level.WARNING, t.toString(), t);

            if (log.isLoggable(Level.SEVERE)) {
                log.severe(String.format("Unable to query latest project identifier: %s", UserToolkit.getDetailedErrorMessage(t)));
            }

            if (log.isLoggable(Level.FINE)) {
                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }

            return Long.MIN_VALUE;
        }

        // The field is checked instead of the return value because getProjectHistory swallows its
        // own exceptions.
        if (this.projectHistory == null) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Project history null.");
            }
            return Long.MIN_VALUE;
        }

        // maxId and maxTime stay null until the first entry is read. An empty map therefore ends
        // in the maxId == null branch below.
        Long maxId = null;
        Long maxTime = null;

        HashMap<Long, Long> projectTimes;
        try {
            projectTimes = this.projectHistory.getProjectIdentifiersWithTime();
        } catch (Throwable t) {
            log.log(Level.WARNING, t.toString(), t);

            if (log.isLoggable(Level.SEVERE)) {
                log.severe(String.format("Unable to query latest project identifier: %s", UserToolkit.getDetailedErrorMessage(t)));
            }

            if (log.isLoggable(Level.FINE)) {
                log.severe(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }

            return Long.MIN_VALUE;
        }

        if (projectTimes == null) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("No project history.");
            }
            return Long.MIN_VALUE;
        }

        // Picks the identifier with the greatest time. For example, {5=1000, 7=2000, 9=1500} gives
        // 7. When two entries share the greatest time, the one the HashMap yields first wins.
        Iterator<Long> histKeys = projectTimes.keySet().iterator();

        while (histKeys.hasNext()) {
            Long key = histKeys.next();
            Long val = projectTimes.get(key);

            if (maxTime == null) {
                maxTime = val;
                maxId = key;
                continue;
            }

            if (val.compareTo(maxTime) > 0) {
                maxTime = val;
                maxId = key;
            }
        }

        if (maxId == null) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("No history for project.");
            }
            return Long.MIN_VALUE;
        }

        return maxId;
    }

    /**
     * Adds the specified project to the history.
     * @param file the project file
     */
    public void makeHistory(File file) throws Exception {
        if (projectHistory == null) {
            projectHistory = newProjectHistory();
        }

        // Keeping the returned identifier lets isLatest and updateHistory refer to this saved
        // entry.
        identifier = projectHistory.saveProject(file);
    }

    /**
     * Replaces the specified project in the history.
     * @param file the project file
     */
    public void updateHistory(File file) throws Exception {
        if (projectHistory == null) {
            projectHistory = newProjectHistory();
        }

        // Replaces the entry under the current identifier. If the project was never saved to the
        // history, that identifier is Long.MIN_VALUE.
        projectHistory.updateProject(file, identifier);
    }

    /**
     * Adds the current project model (this) to the history.
     * @param tmpFolder the temporary folder
     */
    public void makeHistoryForCurrentProject(File tmpFolder) throws Exception {

        // The temporary file is written into this folder, so it must be an existing directory.
        if (tmpFolder == null) {
            throw new IllegalArgumentException("Null value for temporary folder");
        }

        if (!tmpFolder.isDirectory()) {
            throw new IllegalArgumentException("Folder should be specified instead of a file");
        }

        // The file name comes from the current millisecond time. It is deleted in the finally
        // block even when encoding or saving fails.
        File bkFile = new File(tmpFolder, System.currentTimeMillis() + ".tmp");
        try {
            // The current in-memory model is encoded to XML, and that file is what goes into the
            // history.
            UserToolkit.encodeXMLDoc(new ProjectLibrary(this, "3.7.0"), bkFile);

            if (projectHistory == null) {
                projectHistory = newProjectHistory();
            }

            identifier = projectHistory.saveProject(bkFile);
        } finally {
            bkFile.delete();
        }
    }

    /**
     * Compares the specified project against the current project model (this).
     * @param projFile the project file
     * @param tmpFolder the temporary folder
     * @param encrypted flag indicating if the project is encrypted or not
     * @return the result of the comparison (both should be encrypted or unencrypted)
     */
    public boolean compareToProjectFile(File projFile, File tmpFolder, boolean encrypted) throws Exception {
        if (tmpFolder == null) {
            throw new IllegalArgumentException("Null value for temporary folder");
        }

        if (!tmpFolder.isDirectory()) {
            throw new IllegalArgumentException("Folder should be specified instead of a file");
        }

        File bkFile = new File(tmpFolder, System.currentTimeMillis() + ".tmp");
        // The "e" suffix keeps the encrypted copy apart from the plain one even when both names
        // get the same millisecond.
        File bkFile2 = new File(tmpFolder, System.currentTimeMillis() + "e.tmp"); // for encrypted project

        try {
            UserToolkit.encodeXMLDoc(new ProjectLibrary(this, "3.7.0"), bkFile);

            if (encrypted) {
                RunPHM.runphm.encrypt(bkFile, bkFile2);
            }

            // projFile is compared with the encrypted copy only when encrypted is set. The flag
            // must therefore match how projFile was written, otherwise the files never match.
            return !UserToolkit.compare(projFile, (encrypted ? bkFile2 : bkFile));
        } finally {
            bkFile.delete();
            if (encrypted) {
                bkFile2.delete();
            }
        }
    }

    /**
     * Closes the resources related to the project history.
     */
    public void closeProjectHistory() throws Exception {
        // Close failures are only logged. The field is nulled either way, so the next
        // getProjectHistory opens a fresh history.
        if (projectHistory != null) {

            try {
                projectHistory.close();
            } catch (Throwable t) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Unable to init project history");
                    log.fine(UserToolkit.getDetailedErrorMessage(t));
                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }

            projectHistory = null;
        }
    }

    /**
     * Deletes the unused temporary data storages.
     */
    public void deleteUnnecessaryDataStorages() throws Exception {
        // A phase that fails its cleanup is logged at FINE and skipped, so the remaining phases
        // are still cleaned.
        for (CorrelationModel corrModel : corrModelManager.getElements()) {
            for (Phase phase : corrModel.getPhaseManager().getElements()) {
                try {
                    phase.deleteUnnecessaryDataStorages();
                } catch (Throwable t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to clean up cached data");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
        }
    }

    /**
     * Returns one line for each data set and observed tag pair that has no stream binding in any
     * reader of that set. Returns an empty string when every tag is bound. Tags are matched by
     * identity, so an equal but distinct tag object counts as unbound.
     */
    public String getObsTagBindingWarnings(ArrayList<? extends DataSet<? extends DataReader>> dSets) {
        String msgs = new String();

        for (DataSet<? extends DataReader> dSet : dSets) {
            for (ObservedTag obsTag : obsTagManager.getElements()) {
                boolean found = false;

                ArrayList<ArrayList<StreamBinding>> streamBindings = dSet.getStreamBindings();

                for (int i = 0; i < streamBindings.size(); i++) {
                    ArrayList<StreamBinding> readerStreamBindings = streamBindings.get(i);

                    for (StreamBinding sb : readerStreamBindings) {
                        if (obsTag == sb.getObservedTag()) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                if (!found) {
                    msgs += "No binding in data set " + dSet + " for observed tag " + obsTag + "\n";
                }
            }
        }

        return msgs;
    }

    /**
     * Returns the same statistics object for a model on every call, so callers accumulate into it.
     * The map is transient and starts empty after a load. Keys are compared with equals and
     * hashCode.
     */
    public ReportDataStatistics getTrainingDataStat(Object corrModel) {
        if (trainingDataStats == null) {
            trainingDataStats = new HashMap<Object, ReportDataStatistics>();
        }

        ReportDataStatistics trainingDataStat = trainingDataStats.get(corrModel);
        if (trainingDataStat == null) {
            trainingDataStat = new ReportDataStatistics();
            trainingDataStats.put(corrModel, trainingDataStat);
        }

        return trainingDataStat;
    }

    /**
     * Same lazy per-model scheme as getTrainingDataStat, for testing data.
     */
    public ReportDataStatistics getTestingDataStat(Object corrModel) {
        if (testingDataStats == null) {
            testingDataStats = new HashMap<Object, ReportDataStatistics>();
        }

        ReportDataStatistics testingDataStat = testingDataStats.get(corrModel);
        if (testingDataStat == null) {
            testingDataStat = new ReportDataStatistics();
            testingDataStats.put(corrModel, testingDataStat);
        }

        return testingDataStat;
    }

    /**
     * Same lazy per-model scheme as getTrainingDataStat, for monitoring data.
     */
    public ReportDataStatistics getMonitoringDataStat(Object corrModel) {
        if (monitoringDataStats == null) {
            monitoringDataStats = new HashMap<Object, ReportDataStatistics>();
        }

        ReportDataStatistics monitoringDataStat = monitoringDataStats.get(corrModel);
        if (monitoringDataStat == null) {
            monitoringDataStat = new ReportDataStatistics();
            monitoringDataStats.put(corrModel, monitoringDataStat);
        }

        return monitoringDataStat;
    }

    /**
     * Returns the live table, and callers fill it in place. It is transient, so it is empty again
     * after a load.
     */
    public HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> getTrainingPlotLinkTable() {
        if (plotLinkTableTrain == null) {
            plotLinkTableTrain = new HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>>();
        }

        return plotLinkTableTrain;
    }

    /**
     * Live table keyed first by test data set, then by correlation model and phase.
     */
    public HashMap<DataSet<?>, HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>>> getTestingPlotLinkTable() {
        if (plotLinkTableTest == null) {
            plotLinkTableTest = new HashMap<DataSet<?>, HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>>>();
        }

        return plotLinkTableTest;
    }

    /**
     * Live table keyed first by monitored data set, then by correlation model and phase.
     */
    public HashMap<DataSet<?>, HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>>> getMonitoringPlotLinkTable() {
        if (plotLinkTableMonitor == null) {
            plotLinkTableMonitor = new HashMap<DataSet<?>, HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>>>();
        }

        return plotLinkTableMonitor;
    }

    /**
     * Checks if the project was calibrated and returns the result.
     *
     * @return the status
     */
    public boolean isCalibrated() {
        // Both the correlation models and the prognostic models must report calibrated.
        return corrModelManager.isCalibrated() && progModelManager.isCalibrated();
    }

    /**
     * Checks if the project was calibrated and returns the results of each check.
     *
     * @return the reasons why the project is not calibrated
     */
    public String getReasonNotCalibrated() {
        StringBuilder s = new StringBuilder();
        // The two reasons are appended with no separator between them.
        s.append(corrModelManager.getReasonNotCalibrated());
        s.append(progModelManager.getReasonNotCalibrated());
        return s.toString();
    }

    /**
     * Verifies the parts of the project used by the correlation models.
     *
     * @throws Exception when the verification fails
     */
    public void verifyForCorrelationModels() throws Exception {

        // Unlike verify, this skips the prognostic model manager. It gathers every failure as
        // text, one per line, into a single Exception, so all checks run even after one fails.
        String msgs = "";

        try {
            super.verify();
        } catch (Throwable t) {
            msgs += UserToolkit.getDetailedErrorMessage(t) + "\n";
        }

        try {
            labelManager.verify();
        } catch (Throwable t) {
            msgs += UserToolkit.getDetailedErrorMessage(t) + "\n";
        }

        try {
            compManager.verify();
        } catch (Throwable t) {
            msgs += UserToolkit.getDetailedErrorMessage(t) + "\n";
        }

        try {
            obsTagManager.verify();
        } catch (Throwable t) {
            msgs += UserToolkit.getDetailedErrorMessage(t) + "\n";
        }

        try {
            corrModelManager.verify();
        } catch (Throwable t) {
            msgs += UserToolkit.getDetailedErrorMessage(t) + "\n";
        }

        try {
            decisionExpertManager.verify();
        } catch (Throwable t) {
            msgs += UserToolkit.getDetailedErrorMessage(t) + "\n";
        }

        if (!msgs.equals("")) {
            throw new Exception(msgs);
        }
    }

    /**
     * Runs every check, including the prognostic model manager, and throws one VerifyException
     * that holds all collected failures.
     */
    public void verify() throws VerifyException {

        ManagerException me = new ManagerException(this);

        try {
            super.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            labelManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            compManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            obsTagManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            corrModelManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            decisionExpertManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            progModelManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (me.isExceptionRaised()) {
            throw new VerifyException(this, me);
        }
    }

    /**
     * Notifies every manager, including both data set managers, and reports all failures together
     * in one AppException.
     */
    public void dataSetChanged() throws PHMException {

        ManagerException me = new ManagerException(this);

        try {
            super.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            labelManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            compManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            offlineDataSetManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            onlineDataSetManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            obsTagManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            corrModelManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            decisionExpertManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            progModelManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (me.isExceptionRaised()) {
            throw new AppException(this, me);
        }
    }

    /**
     * Every manager is notified even after one fails. The prognostic model manager is not part of
     * the calibration events.
     */
    public void calibrationStarted() throws CalibrationException {

        ManagerException me = new ManagerException(this);

        try {
            super.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            labelManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            compManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            offlineDataSetManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            onlineDataSetManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            obsTagManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            corrModelManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            decisionExpertManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        // Throwing here skips the reset below, so the residual statistic is cleared only when
        // every manager started without error.
        if (me.isExceptionRaised()) {
            throw new CalibrationException(this, me);
        }

        // reset the residual stat for a new calibration
        getResidualStat().reset();
    }

    /**
     * Same collect-then-throw scheme as calibrationStarted, without touching the residual
     * statistic.
     */
    public void calibrationStopped() throws CalibrationException {

        ManagerException me = new ManagerException(this);

        try {
            super.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            labelManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            compManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            offlineDataSetManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            onlineDataSetManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            obsTagManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            corrModelManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            decisionExpertManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (me.isExceptionRaised()) {
            throw new CalibrationException(this, me);
        }
    }

    /**
     * The prognostic model manager takes part in monitoring events.
     */
    public void monitoringStarted() throws PHMException {

        ManagerException me = new ManagerException(this);

        try {
            super.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            labelManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            compManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            offlineDataSetManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            onlineDataSetManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            obsTagManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            corrModelManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            decisionExpertManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            progModelManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        // The collected ManagerException is thrown as it is. Throwing here also skips the residual
        // reset below.
        if (me.isExceptionRaised()) {
            throw me;
        }

        // reset the residual stat for a new monitoring
        getResidualStat().reset();
    }

    /**
     * Same collect-then-throw scheme as monitoringStarted.
     */
    public void monitoringStopped() throws PHMException {

        ManagerException me = new ManagerException(this);

        try {
            super.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            labelManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            compManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            offlineDataSetManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            onlineDataSetManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            obsTagManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            corrModelManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            decisionExpertManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            progModelManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (me.isExceptionRaised()) {
            throw me;
        }
    }

    /**
     * Only readers that implement DataFolderListener are told about the new folder. A reader that
     * fails is logged at SEVERE, and the remaining readers and sets are still updated.
     */
    public void dataFolderChanged(File dir) {

        /*
         * Update the offline data readers of the manager
         */
        OfflineDataSet dSet;
        OfflineDataReader reader;

        for (Iterator<OfflineDataSet> iterSet = getOfflineDataSetManager().getElements().iterator(); iterSet.hasNext();) {
            dSet = iterSet.next();

            for (Iterator<OfflineDataReader> iterRead = dSet.getElements().iterator(); iterRead.hasNext();) {
                reader = iterRead.next();

                if (reader instanceof DataFolderListener) {
                    try {
                        ((DataFolderListener) reader).dataFolderChanged(dir);
                    } catch (Throwable t) {
                        log.log(Level.SEVERE, "{0}\n{1}", new Object[]{UserToolkit.getDetailedErrorMessage(t), UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE)});
                    }
                }
            }
        }

        /*
         * Update the online data readers of the manager
         */
        OnlineDataSet onDSet;
        OnlineDataReader onReader;

        for (Iterator<OnlineDataSet> iterSet = getOnlineDataSetManager().getElements().iterator(); iterSet.hasNext();) {
            onDSet = iterSet.next();

            for (Iterator<OnlineDataReader> iterRead = onDSet.getElements().iterator(); iterRead.hasNext();) {
                onReader = iterRead.next();

                if (onReader instanceof DataFolderListener) {
                    try {
                        ((DataFolderListener) onReader).dataFolderChanged(dir);
                    } catch (Throwable t) {
                        log.log(Level.SEVERE, "{0}\n{1}", new Object[]{UserToolkit.getDetailedErrorMessage(t), UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE)});
                    }
                }
            }
        }
    }

    /**
     * Components without a display are skipped.
     */
    public void imageFolderChanged(File dir) {
        for (Iterator<? extends MComponent> iter = getCompManager().getElements().iterator(); iter.hasNext();) {
            MComponent comp = iter.next();

            ComponentDisplay d = comp.getCompDisplay();

            if (d != null) {
                d.imageFolderChanged(dir);
            }
        }
    }

    /**
     * Ensures that the project data storages exist.
     * <P>
     * If they do not exist, an attempt is made to create. If the attempt fails, then an exception is thrown.
     *
     * @throws Exception when the storages do not exist or fail creation
     */
    public synchronized void ensureStoragesExist() throws Exception {

        // One exception carrying the fix hint is built up front and thrown in all three failure
        // cases below.
        ArrayList<String> fixes = new ArrayList<String>();
        fixes.add("Please use Project > Data Store >Configure menu to re-configure data store or select a different data store.");
        fixes.trimToSize();
        FixableException ex = new FixableException("Data store does not exist.", this, fixes);

        if (dataStore == null) {
            throw ex;
        }

        /*
         * Create the storages if they do not exist yet.
         */
        if (!dataStore.existsStorages()) {
            // A creation failure is attached as the cause so the original error stays visible.
            try {
                dataStore.createStorages();
            } catch (Exception ce) {
                ex.initCause(ce);
                throw ex;
            }
        }

        // Checked again because createStorages can return normally without the storages existing.
        if (!dataStore.existsStorages()) {
            throw ex;
        }
    }

    /**
     * Returns the plot templates.
     * @return the plot templates by name
     */
    public Map<String, PlotInfo> getPlotTemplates() {
        // Returns the live map, not a copy.
        return plotTemplates;
    }

    /**
     * Returns a plot template.
     * @param plotName the template name
     */
    public synchronized PlotInfo getPlotTemplate(String plotName) {
        // A null name returns null before lookup, because get(null) on a TreeMap with natural
        // ordering throws NullPointerException.
        if (plotName == null) {
            return null;
        }

        return plotTemplates.get(plotName);
    }

    /**
     * Sets the plot templates.
     * @param plotTemplatesIn the new templates; null clears the current ones
     */
    public synchronized void setPlotTemplates(Map<String, PlotInfo> plotTemplatesIn) {
        // null clears the current map in place. A non-null map is kept by reference, so the caller
        // and the project share it.
        if (plotTemplatesIn == null) {
            plotTemplates.clear();
        } else {
            plotTemplates = plotTemplatesIn;
        }
    }

    /**
     * Returns the plot template names.
     * @return the template names
     */
    public synchronized List<String> getPlotTemplateNames() {
        // A copy, so callers can iterate it outside the lock. With the default TreeMap the names
        // come in sorted order.
        return new ArrayList<String>(plotTemplates.keySet());
    }

    /**
     * Deletes a plot template.
     * <P>
     * Returns <code>null</code> if nothing was removed.
     * @param plotName the template name
     * @return the removed template
     */
    public synchronized PlotInfo deletePlotTemplate(String plotName) {
        // A null or empty name removes nothing and returns null.
        if (UserToolkit.isNullOrEmpty(plotName)) {
            return null;
        }

        return plotTemplates.remove(plotName);
    }

    /**
     * Updates/creates a plot template.
     * @param plotName the template name
     * @param pinfo the template
     */
    public synchronized void updatePlotTemplate(String plotName, PlotInfo pinfo) {
        // With the default TreeMap, a null name throws NullPointerException. An existing template
        // with the same name is replaced.
        plotTemplates.put(plotName, pinfo);
    }

    /**
     * Returns a new datastore instance.
     * @return the new data store
     */
    public static DataStore newDataStoreInstance(String typeName) throws
            ClassNotFoundException, InstantiationException, IllegalAccessException, LicensingException {

        //
        // Trial ware check
        //
        if (LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            // On trial licences, only the inbuilt data store types may be loaded. This check runs
            // before any plugin class is resolved.
            LicenseUtil.validatePluginForTrialware(typeName,
                    Pluggable.getInbuiltTypes(Pluggable.PLUGINS.DATASTORE),
                    true);
        }

        // The upper case of the type name is used to resolve the plugin class.
        Class<?> clas = UserToolkit.getClass(DataStore.PACKAGE, typeName.toUpperCase());

        // The plugin class needs an accessible no-argument constructor. The store keeps typeName
        // as given, even though the class was resolved from its upper case. For example,
        // "filestore" resolves the same class as "FILESTORE" but keeps the name "filestore".
        DataStore dStore = (DataStore) clas.newInstance();
        dStore.setName(typeName);
        return dStore;
    }

    /**
     * Returns the type names for datastores.
     * @return the usable data store type names
     */
    public static ArrayList<String> getDataStoreTypeNames() {
        // Folder names are upper-cased so they match the inbuilt names and the lookup in
        // newDataStoreInstance.
        ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(DataStore.DIRECTORY));
        ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.DATASTORE);

        // Plugin folders add types only on non-trial licences. Names already present are not added
        // twice.
        if (!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            for (String name : typeNames) {
                if (!inBuiltTypeNames.contains(name)) {
                    inBuiltTypeNames.add(name);
                }
            }
        }

        // Drop the types that cannot be instantiated
        for (Iterator<String> iter = inBuiltTypeNames.iterator(); iter.hasNext();) {
            // Each candidate is actually instantiated, and any type that fails for any reason is
            // silently dropped from the list.
            String typeName = iter.next();

            try {
                DataStore dStore = newDataStoreInstance(typeName);
                if (dStore == null) {
                    throw new Exception();
                }
            } catch (Throwable t) {
                iter.remove();
            }
        }

        return inBuiltTypeNames;
    }

    /**
     * Handles to lock or unlock the project
     *
     * @param b the project locked state
     */
    public void setLocked(boolean b) {
        // The flag is transient, so a loaded project always starts unlocked.
        lockedProj = b;
    }

    /**
     * Checks if the Project is locked or not
     *
     * @return a boolean indicating if the state of project
     */
    public boolean isLocked() {
        return lockedProj;
    }
    /**
     * Flag indicating if the project is locked.
     */
    private transient boolean lockedProj = false;
}
