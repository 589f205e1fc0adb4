package plugin.dstore.filestore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.DataStoreContainerException;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.DynamicDataFilterEventStorage;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.core.datastore.PhaseEventStorage;
import com.solralia.core.datastore.PrognosticsDataStorage;
import com.solralia.core.datastore.ProjectHistory;
import com.solralia.core.datastore.RULFaultEventStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * FILESTORE creates and manages a set of project data files within the project folder
 * for storing project related information.
 * 
 */
public class FILESTORE extends DataStore implements ProjectFileCreatable {

    /**
     * Shared class-level logger for this plugin.
     */
    public static final Logger log =
            Logger.getLogger(FILESTORE.class.getName());

    public static final String EXTENSION = ".sto";
    /**
     * Name of the subfolder created under the project directory. Whether this folder exists is
     * what existsStorages, verify and every factory method check.
     */
    public static final String STORAGE_DIR_NAME = "filestore";
    private File modelDir;
    private File stoDir;

    /**
     *
     * This method sets model file directory.
     * 
     * @param modelDirIn Model file directory.
     */
    public void setModelDir(File modelDirIn) {
        modelDir = modelDirIn;
    }

    /**
     * This method returns model file directory.
     * 
     * @return Model file directory.
     */
    public File getModelDir() {
        return modelDir;
    }

    /**
     * This method sets file store directory for the project.
     * 
     * @param stoDirIn File store directory.
     */
    public void setStoDir(File stoDirIn) {
        stoDir = stoDirIn;
    }

    /**
     * This method returns file store directory.
     * 
     * @return File store directory.
     */
    public File getStoDir() {
        return stoDir;
    }

    /**
     * This method returns the description for this plugin implementation.
     * 
     * @return Description of plugin implementation.
     */
    @Override
    public String getDescription() {
        return "FILESTORE creates and manages a set of project data files within the project folder "
                + "for storing project related information.";
    }

    /**
     * This method gets configuration names.
     * 
     * @return Configuration parameter names. Null if no user configurable parameters 
     */
    @Override
    public ArrayList<String> getConfigNames() {
        // Null here means this plugin has no user configurable parameters, which is why setConfigs
        // ignores its argument.
        return null;
    }

    /**
     * This method gets configuration class types.
     * 
     * @return Configuration parameter types. Null if none 
     */
    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        return null;
    }

    /**
     * This method sets configuration parameters.
     * 
     * @param configs Configuration parameters
     * @throws PluginConfigurationException Throws PluginConfigurationException
     */
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

    }

    /**
     * This method returns configuration parameter values.
     * 
     * @return Configuration parameter values
     */
    @Override
    public ArrayList<Object> getConfigs() {
        return null;
    }   
    
    /**
     * This method sets project file directory.
     * 
     * @param dir Project file directory.
     */
    @Override
    public void setProjectFileDirectory(File dir) {
        // Both directories come from the one argument, so they always change together and cannot
        // point at unrelated places.
        setModelDir(dir);
        // A project directory of /proj gives a storage directory of /proj/filestore. A null
        // directory clears both, and existsStorages then reports false.
        setStoDir((dir != null) ? new File(dir, STORAGE_DIR_NAME) : null);
    }

    /**
     * This method creates a set of storages for this project.
     * 
     * @throws DStoreException If there is an exception while creating a set of storages.
     */
    @Override
    public void createStorages() throws DStoreException {
        // The subfolder is created only when it is missing and a directory has been set. mkdir
        // makes just the last level, so the project directory must already exist. A failed mkdir
        // throws nothing here, and the result shows up only through existsStorages or verify.
        if (!existsStorages() && getStoDir() != null) {
            getStoDir().mkdir();
        }
    }

    /**
     * This method checks whether a set of storages exists are not.
     * 
     * @return true - If there is a set of storages else false.
     */
    @Override
    public boolean existsStorages() {
        // A null storage directory counts as no storages rather than as an error.
        return (getStoDir() != null && getStoDir().exists()) ? true : false;
    }

    /**
     * This method deletes a set of storages associated with this project.
     * 
     * @throws DStoreException If there is an exception while deleting a set of storages.
     */
    @Override
    public void deleteStorages() throws DStoreException {
        boolean deleted = false;
        // The folder contents go first, then the folder itself. The && skips the folder delete
        // when clearing the contents failed, and either failure ends in the exception below.
        deleted = UserToolkit.delDirectoryTree(getStoDir());
        deleted = deleted && getStoDir().delete();
        if (!deleted) {
            throw new com.solralia.core.datastore.DStoreException(this, "Unable to delete data store for project");
        }
    }

    /**
     * This method ensures that a set of storages (project directory) exists.
     * 
     * @throws DStoreException If the storage folder does not exist.
     */
    private void ensureStoragesExist() throws DStoreException {
        // Every factory method calls this before building a storage, so no storage object is
        // created while the subfolder is missing.
        if (!existsStorages()) {
            throw new DataStoreContainerException(this, "Container folder not found. You may use Project > Data Store >Configure menu to create container folder."); //$NON-NLS-1$
        }
    }

    /**
     * This method creates a set of project history file for a model.
     * 
     * @return Project history.
     * @throws DStoreException If project history throws exception.
     */
    @Override
    public ProjectHistory newProjectHistory() throws DStoreException {
        ensureStoragesExist();
        // Storages receive the project directory from getModelDir, not the filestore subfolder.
        // The subfolder serves only as the existence check.
        return new FILEModelHistory(getModelDir(), getProject());
    }

    /**
     * This method creates dynamic data filter event storage.
     * 
     * @param corrModel Correlation model.
     * @param phase Phase for this model.
     * @param dataSetName Dataset name.
     * @param modelIdentifier Model identifier.
     * @return Dynamic data filter event storage for writing dynamic data filter event objects.
     * @throws DStoreException If dynamic data filter event storage throws exception.
     */
    @Override
    public DynamicDataFilterEventStorage newDynamicDataFilterEventStorage(CorrelationModelTraversal corrModel,
            PhaseTraversal phase, String dataSetName, long modelIdentifier) throws DStoreException {
        ensureStoragesExist();
        return new FILEFilterEventStorage(corrModel, phase, dataSetName, getModelDir(),
                modelIdentifier);
    }

    /**
     * This method creates calibration data storage.
     * 
     * @param corrModel Correlation model.
     * @param phase Phase for this model.
     * @param modelIdentifier Model identifier.
     * @return Calibration data storage.
     * @throws DStoreException If calibration data storage throws exception.
     */
    @Override
    public CalibrationDataStorage newCalibrationDataStorage(CorrelationModelTraversal corrModel, PhaseTraversal phase,
            long modelIdentifier) throws DStoreException {
        ensureStoragesExist();
        return new FILETrainDataStorage(getProject(), corrModel, phase, getModelDir(),
                modelIdentifier);
    }

    /**
     * This method creates phase event storage.
     * 
     * @param corrModel Correlation model.
     * @param dataSetName Dataset name.
     * @param modelIdentifier Model identifier.
     * @return Phase event storage.
     * @throws DStoreException If phase event storage throws exception.
     */
    @Override
    public PhaseEventStorage newPhaseEventStorage(CorrelationModelTraversal corrModel, String dataSetName,
            long modelIdentifier) throws DStoreException {
        ensureStoragesExist();
        return new FILEPhaseEventStorage(getProject(), corrModel, dataSetName, getModelDir(),
                modelIdentifier);
    }

    /**
     * This method creates fault event storage for writing fault event objects.
     * 
     * @param corrModel Correlation model.
     * @param phase Phase for this model.
     * @param dataSetName Dataset name.
     * @param modelIdentifier Model identifier.
     * @return Fault event storage.
     * @throws DStoreException If fault event storage throws exception.
     */
    @Override
    public FaultEventStorage newFaultEventStorage(CorrelationModelTraversal corrModel, PhaseTraversal phase,
            String dataSetName, long modelIdentifier) throws DStoreException {
        ensureStoragesExist();
        return new FILEFaultEventStorage(getProject(), corrModel, phase, dataSetName,
                getModelDir(), modelIdentifier);
    }

    /**
     * This method creates decision event storage into which Decision event objects can be written.
     * 
     * @param dataSetName Dataset name.
     * @param modelIdentifier Model identifier.
     * @return Decision event storage for writing decision events.
     * @throws DStoreException If decision event storage throws exception.
     */
    @Override
    public DecisionEventStorage newDecisionEventStorage(String dataSetName, long modelIdentifier) throws DStoreException {
        ensureStoragesExist();
        return new FILEDecisionEventStorage(getProject(), dataSetName, getModelDir(),
                modelIdentifier);
    }

    /**
     * This method closes this storage. Nothing is required for FILESTORE.
     */
    @Override
    public void close() {
    }

    /**
     * This method verifies filestore.
     * 
     * @throws VerifyException If filestore throws exception.
     */
    @Override
    public void verify() throws VerifyException {
        // Verify storage
        if (!existsStorages()) {
            // This is the same check as ensureStoragesExist, but the container exception is
            // wrapped in a VerifyException.
            throw new VerifyException(this, new DataStoreContainerException(this,
                    "Storage directory not defined")); //$NON-NLS-1$
        } // end if
    } // end verify
    
    /**
     * This method creates phase data storage.
     * 
     * @param corrModel Correlation model.
     * @param phase Phase for this model.
     * @param dataSetName Dataset name.
     * @param modelIdentifier Model identifier.
     * @return Phase data storage.
     * @throws DStoreException If data storage throws exception.
     */
    @Override
    public PhaseDataStorage newPhaseDataStorage(CorrelationModelTraversal corrModel, PhaseTraversal phase, 
            String dataSetName, long modelIdentifier) throws DStoreException {
        ensureStoragesExist();
        return new FILEPhaseDataStorage(getProject(), corrModel, phase, dataSetName, getModelDir(), modelIdentifier);
    }
    
    /**
     * This method creates prognostics data storage.
     * 
     * @param dataSetName Dataset name.
     * @param modelIdentifier Model identifier.
     * @return Prognostics data storage.
     * @throws DStoreException If data storage throws exception.
     */
    @Override
    public PrognosticsDataStorage newPrognosticsDataStorage(String dataSetName, long modelIdentifier) throws DStoreException {
        ensureStoragesExist();
        return new FILEPrognosticsDataStorage(getProject(), dataSetName, getModelDir(), modelIdentifier);
    }

    /**
     * This method creates RUL fault event storage.
     * 
     * @param dataSetName Dataset name.
     * @param identifier Model identifier.
     * @return RUL fault event storage.
     * @throws DStoreException If data storage throws exception.
     */
    @Override
    public RULFaultEventStorage newRULFaultEventStorage(String dataSetName, long identifier) throws DStoreException {
        // identifier plays the same role as modelIdentifier in the other factory methods.
        ensureStoragesExist();
        return new FILERulFaultEventStorage(getProject(), dataSetName, getModelDir(), identifier);
    }    
} // end class
