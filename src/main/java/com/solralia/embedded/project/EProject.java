/*
 * Wraps a decoded project model so it can be loaded, locked, saved, cloned and queried for its
 * data readers from embedded code. A project is read either from a URL or from a ProjectStore: the
 * store path first streams the project into a temporary file through a pair of pipes and helper
 * threads, then decodes that file the same way a URL load does. Decoding accepts plain XML or an
 * encrypted stream and keeps the first model of the decoded ProjectLibrary. It then points every
 * file-creating element at the project file's directory. Saving and cloning into a ProjectStore
 * reuse the same pipe-and-thread pattern in reverse, encoding the project on one thread while
 * another uploads it.
 */
package com.solralia.embedded.project;

import com.solralia.core.DataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.PredictiveModel;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SDKException;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.ProjectStore;
import com.solralia.datastore.ObjectEncoderThread;
import com.solralia.datastore.ProjectFileWriterThread;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseState;
import com.solralia.licensing.LicensingException;
import com.solralia.model.DefaultProjectTraversal;
import com.solralia.model.ProjectEncryptor;
import com.solralia.model.RunPHM;
import com.solralia.project.ProjectLibrary;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.FileLockUtil;
import com.solralia.utils.SystemDiagnostics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Instances come only from the two loadProject factories, because the constructor is private and
 * checks the license; each instance owns one Project plus the URL it was read from.
 */
public final class EProject {

    private static final Logger log             = Logger.getLogger(EProject.class.getName());
    /**
     * Matches a single whitespace character; validateName replaces each match with WS_REPLACEMENT.
     */
    private static final Pattern WS_PATTERN     = Pattern.compile("\\s");
    private static final String  WS_REPLACEMENT = "_";

    // timeout to write project to the project store (15 mins)
    private static final long PROJECT_WRITE_TIMEOUT = 15 * 60 * 1000;

    static {

        // Installs a RunPHM whose project opened, closed and changed callbacks all do nothing,
        // replacing whatever the shared static field held before.
        RunPHM.runphm = new RunPHM() {
            @Override
            public void projectOpened(Project proj) throws Exception {
            }

            @Override
            public void projectClosed(Project proj) throws Exception {
            }

            @Override
            public void projectChanged(Object src) throws Exception {
            }
        };

        // System diagnostics are gathered only when FINEST logging is enabled, and any failure
        // while gathering them is swallowed so class loading still succeeds.
        if (log.isLoggable(Level.FINEST)) {
            try {
                log.fine(SystemDiagnostics.systemInfo());
            } catch (Exception ignore) {
                // Proceed without system diagnostics
            }

        }
    }

    /**
     * The loaded model; it is null only until a factory assigns it, and every instance method
     * after construction relies on it being set.
     */
    private Project proj        = null;
    private URL     projURL     = null;
    /**
     * True only for projects downloaded from a ProjectStore, where projURL names a temporary copy
     * that deleteTempFile may remove.
     */
    private boolean isURLTempFile = false;
    /**
     * Set on clones; save() skips the file/URL branch for them, so a clone is written only through
     * a ProjectStore.
     */
    private boolean isClone     = false;

    /**
     * Checks the license in a fixed order of installed, valid, then remaining session time, so the
     * first failing condition decides the message; a session with 0 ms left is rejected.
     */
    private EProject() throws LicensingException {
        // Verify license before creating project
        LicenseState lic = LicenseManager.getLicenseManager().getLicense();

        if (!lic.isInstalled()) {
            throw new LicensingException(null, "License is not installed. " + lic.getValidationStatus());
        }

        if (!lic.isValid()) {
            throw new LicensingException(null, "License is not valid. " + lic.getValidationStatus());
        }

        if (lic.getSessionTimeRemainingMS() <= 0) {
            throw new LicensingException(null, "Session has timed out due to licensing restrictions");
        }
    }

    /**
     * Returns null for a null URL rather than throwing. A license failure or any decode or setup
     * error is rethrown as SDKException, so callers see one exception type.
     */
    public static EProject loadProject(final URL projURLIn) throws SDKException {
        if (projURLIn == null)
            return null;

        EProject proj;

        try {
            proj = new EProject();
        } catch (LicensingException le) {
            throw new SDKException(null, le.getMessage());
        }

        // The URL is stored before decoding so that later lock, save and clone calls know where
        // the project lives.
        proj.projURL = projURLIn;

        try {
            Object obj = decodeProject(projURLIn);

            // Only index 0 of the library's model list is used; any further models are ignored,
            // and an empty or non-library result is reported as corruption.
            if (obj instanceof ProjectLibrary) {
                ProjectLibrary plib = (ProjectLibrary) obj;
                ArrayList<Project> projects = plib.getModels();

                if (projects != null && !projects.isEmpty()) {
                    proj.proj = projects.get(0);

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest(String.format("Project loaded from %s", projURLIn.toString()));
                        log.finest(SystemDiagnostics.projectInfo(proj.proj));
                    }

                } else
                    throw new Exception("Project is corrupted.");
            } else
                throw new Exception("Project is corrupted.");

            // A literal '+' is escaped first because URLDecoder turns '+' into a space; for
            // example "/p/a+b%20c.xml" decodes to "/p/a+b c.xml" instead of "/p/a b c.xml".
            File projDir = new File(URLDecoder.decode(proj.projURL.getPath().replace("+", "%2B"), "UTF-8"));

            // Only a real file URL with a parent directory triggers the directory update, so
            // elements keep their stored directories when loading from a non-file URL.
            if (projDir.isFile() && projDir.exists() && projDir.getParentFile() != null)
                updateProjectFileDir(proj.proj, projDir);

            // Notifies the project of its data folder only when that folder exists on this
            // machine.
            File dataDir = new File(proj.proj.getProjectSettings().getDataDirPath());

            if (dataDir.exists())
                proj.proj.dataFolderChanged(dataDir);

            // Resets the identifier to the latest one recorded in the project.
            proj.proj.setIdentifier(proj.proj.getLatestIdentifier());

            return proj;
        } catch (Exception ex) {
            // Wraps every failure, including the "corrupted" cases thrown above, with the source
            // URL.
            throw new SDKException(projURLIn, "Unable to load project", ex);
        }
    }

    /**
     * Locks the decoded absolute path of the project file and mirrors the outcome on the Project.
     * It returns false when no URL is known or the path cannot be decoded.
     */
    public boolean tryLock() {
        if (projURL != null) {
            try {
                boolean locked = FileLockUtil.tryLock(new File(URLDecoder.decode(projURL.getFile().replace("+", "%2B"), "UTF-8"))
                        .getAbsolutePath());
                // The Project's locked flag is overwritten with the attempt's result, so a failed
                // attempt marks it unlocked.
                this.getProject().setLocked(locked);

                return locked;
            } catch (UnsupportedEncodingException ex) {
                log.severe(UserToolkit.getDetailedErrorMessage(ex));
            }
        }

        return false;
    }

    /**
     * Asks the lock utility about the same decoded path that tryLock uses, without changing the
     * Project's flag.
     */
    public boolean isLocked() {
        if (projURL != null) {
            try {
                return FileLockUtil.isLocked(new File(URLDecoder.decode(projURL.getFile().replace("+", "%2B"), "UTF-8"))
                        .getAbsolutePath());
            } catch (UnsupportedEncodingException ex) {
                log.severe(UserToolkit.getDetailedErrorMessage(ex));
            }
        }

        return false;
    }

    /**
     * With no URL there is nothing to release, so this reports true.
     */
    public boolean releaseLock() {
        if (projURL != null) {
            try {
                boolean released = FileLockUtil.releaseLock((new File(URLDecoder.decode(projURL.getFile().replace("+", "%2B"), "UTF-8")))
                        .getAbsolutePath());
                // A successful release clears the Project's locked flag; a failed one leaves it
                // set.
                this.getProject().setLocked(!released);

                return released;
            } catch (UnsupportedEncodingException ex) {
                log.severe(UserToolkit.getDetailedErrorMessage(ex));
            }
        }

        return true;
    }

    /**
     * Chooses the target by data store. A ProjectStore receives an upload; otherwise a non-clone
     * with a URL is written back to that URL or its file. Any other project is left unsaved
     * without error.
     */
    public void save() throws SDKException {
        DataStore dstore = proj.getDataStore();

        if (dstore instanceof ProjectStore) { // Save to project Store
            saveProjectToStore(this, (ProjectStore) dstore);
        } else if (!isClone && projURL != null) {

            try {
                File saveFile = new File(URLDecoder.decode(projURL.getFile().replace("+", "%2B"), "UTF-8"));

                // For ordinary file URLs the connection's doOutput stays at its default of false,
                // so the local-file branch below normally does the writing.
                URLConnection con = projURL.openConnection();

                if (con.getDoOutput()) {
                    UserToolkit.encodeXMLDoc(new ProjectLibrary(proj, "3.7.0"), projURL);
                } else if (saveFile.exists() && saveFile.canWrite()) {
                    UserToolkit.encodeXMLDoc(new ProjectLibrary(proj, "3.7.0"), saveFile);
                }

                // History is updated from the file on disk after writing, and only if that file
                // can be read.
                if (!(dstore instanceof ProjectStore) && saveFile.exists() && saveFile.canRead()) {
                    proj.updateHistory(saveFile);
                }

            } catch (Exception ex) {
				throw new SDKException(this, "Error saving project " + proj.getName(), ex);
            }
        }
    }

    /**
     * Returns null when either argument is missing. Otherwise the project is streamed into a
     * uniquely named temporary file under the default temp directory, which is then decoded like a
     * URL-loaded project.
     */
    public static EProject loadProject(String projName, ProjectStore projStore) throws SDKException {
        if (projStore == null || UserToolkit.isNullOrEmpty(projName))
            return null;

        // Saving to local(temporary location) for traversing in readers,
        // calibration and predictions.
        // The temporary file is deleted on exit.
        File downloadedFile = new File(ApplicOptions.getDefaultTmpDir(), System.currentTimeMillis() + "_"
                + Thread.currentThread().getId() + ".tmproj");

        // The file is also registered for deletion when the JVM exits, so it is cleaned up even if
        // deleteTempFile is never called.
        downloadedFile.deleteOnExit();

        PipedOutputStream storePipe = new PipedOutputStream();

        PipedInputStream filePipe = null;

        try {

            // Connects the reading end to storePipe, so bytes the download thread writes become
            // input for the file writer thread.
            filePipe = new PipedInputStream(storePipe); // stream to read project

            // The following thread writes downloaded project to file in
            // temporary location.
            ProjectFileWriterThread projectFileThread = new ProjectFileWriterThread(filePipe,
                    downloadedFile.getCanonicalPath());

            // Supplies input to the projectFileThread(file pipe).
            ProjectDownloadThread reader = new ProjectDownloadThread(projStore, storePipe, projName);

            // The producer starts before the consumer. Only the consumer is joined, because it
            // finishes only once the producer's data has ended.
            reader.start();

            projectFileThread.start();

            final long timeout = ApplicOptions.getHistoryReadTimeout();

            // Waits at most the configured history read timeout; by Thread.join semantics a value
            // of 0 waits without limit.
            projectFileThread.join(timeout);

            // check for timeout expiry for writing project to file.
            if (projectFileThread.isAlive()) {

                // read timeout occurred

                throw new SDKException(projStore, "Project store read timeout expired.");
            }

            // Producer errors are checked before consumer errors, so a store failure is reported
            // rather than the resulting broken-pipe error on the writer side.
            if (reader.isErrorEncountered()) {

                // exception in nested thread reading project from store

                throw new SDKException(projStore, "Unable to load project " + projName, reader.getRunException());
            }

            if (projectFileThread.isErrorEncountered()) {
                // exception in nested thread writing project to file

                throw new SDKException(projStore, "Unable to load project " + projName,
                        projectFileThread.getRunException());
            }

        } catch (IOException ioe) {
			throw new SDKException(projStore, "Unable to load project " + projName, ioe);
        } catch (InterruptedException ie) {
            throw new SDKException(projStore, "Unable to finish project load for " + projName, ie);
        } finally { // Close resources

            // Both pipe ends are closed on every path, including after a timeout, so a thread
            // still blocked on the pipe gets end-of-stream or an IOException instead of waiting
            // forever.
            try {
                storePipe.close();
            } catch (IOException ignoreStorePipeCloseEx) {
                if (log.isLoggable(Level.WARNING)) {
                    log.warning("Error closing data store pipe after timeout");
                }
            }

            try {
                if (filePipe != null) {
                    filePipe.close();
                }

            } catch (IOException ignoreFilePipeCloseEx) {
                if (log.isLoggable(Level.WARNING)) {
                    log.warning("Error closing project file pipe after timeout");
                }
            }
        }

        // project has been successfully downloaded to temporary location in quiescent state.
        // now load the retrieved project to PHM Java SDK.

        try {
            // Gets URL of the downloaded project. Same command is used for loading project from project file to PHM
            // Java SDK.
            Object obj = decodeProject(downloadedFile.toURI().toURL());

            // The license is checked only here, after the download, so an unlicensed call still
            // costs a full download.
            if (obj instanceof ProjectLibrary) {
            	EProject proj = new EProject();

                ProjectLibrary plib = (ProjectLibrary) obj;
                ArrayList<Project> models = plib.getModels();
                if (models != null && !models.isEmpty()) {
                    proj.proj = models.get(0);

                    // The project's URL becomes the temporary copy, so locks, plain saves and
                    // clones of this instance act on that copy.
                    proj.projURL = downloadedFile.toURI().toURL();
                    proj.isURLTempFile = true ;

                    File projDir = new File(URLDecoder.decode(proj.projURL.getPath().replace("+", "%2B"), "UTF-8"));
                    if (projDir.isFile() && projDir.exists() &&	projDir.getParentFile() != null) {
                    	updateProjectFileDir(proj.proj, projDir);
                    }

                    File dataDir = new File(proj.proj.getProjectSettings().getDataDirPath());
                    if (dataDir.exists())
                        proj.proj.dataFolderChanged(dataDir);

                    proj.proj.setIdentifier(proj.proj.getLatestIdentifier());

                    if (log.isLoggable(Level.FINEST)) {
                        log.finest("Project loaded:");
                        log.finest(SystemDiagnostics.projectInfo(proj.proj));
                    }

                    return proj;
                }
            }

        } catch (Exception de) {
            throw new SDKException(projStore, de);
        }

        // Reached when the decoded object is not a ProjectLibrary or has no models.
        throw new SDKException(projStore, "Project is corrupted.");
    }

    /**
     * Accepts only a project that has a URL and a ProjectStore of its own, and a non-empty new
     * name. The cheap checks run before delegating to the overload that validates and uploads.
     */
    public EProject clone(final String newName, final boolean cloneCalibrationData) throws SDKException {
        if (projURL == null)
            throw new SDKException(this, "Unable to clone. Invalid project URL");

        if (UserToolkit.isNullOrEmpty(newName))
            throw new SDKException(this, "Unable to clone. Name cannot be empty");

        // Compares the raw, unvalidated name case-insensitively; the overload repeats the check
        // after whitespace is replaced.
        if (newName.equalsIgnoreCase(proj.getName()))
            throw new SDKException(this, "Unable to clone. Project with name " + newName + " already exists.");

        DataStore obj = proj.getDataStore();

        if (!(obj instanceof ProjectStore))
            throw new SDKException(this, "Project does not define a project store." +
                    " Please use clone method with a ProjectStore argument.");

        return clone(newName, obj, cloneCalibrationData);
    }

    // Delete the temporary file in case of loading from store
    public void deleteTempFile() {
    	if (projURL != null && isURLTempFile) {
	    	File projTempFile = new File(projURL.getFile());
	    	projTempFile.delete();
    	}
    }
    
    /**
     * Builds the clone by decoding the project again from projURL, renaming it and uploading it to
     * the given store. It then optionally copies calibration data phase by phase, deleting the new
     * storages if that copy fails.
     */
    public EProject clone(final String newName, final DataStore ds, final boolean cloneCalibrationData
    ) throws SDKException {
        // A wrong store type is an unchecked IllegalArgumentException, not an SDKException.
        if (!(ds instanceof ProjectStore))
            throw new IllegalArgumentException("Project Store expected");

        String validatedName = "";
        try {
            validatedName = validateName(newName);
        } catch (Exception ex) {
            log.severe(ex.toString());
            throw new SDKException(this, ex);
        }

        // For example, with a current name of "My_Proj", the request "my proj" validates to
        // "my_proj" and is rejected here.
        if (validatedName.equalsIgnoreCase(proj.getName()))
            throw new SDKException(this, "Unable to clone. Project with name " + newName + " already exists.");

        ProjectStore pstore = (ProjectStore) ds;

        try {
            List<String> projs = pstore.getStoredProjects();

            // List.contains uses equals, so this stored-name check is case-sensitive, unlike the
            // comparison with the current name.
            if (projs != null && projs.contains(validatedName))
                throw new SDKException(this, "Unable to clone. Project with name " + validatedName + " already exists.");
        } catch (DStoreException de) {
            throw new SDKException(this, "Unable to query stored projects.", de);
        }

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, "Cloning {0} as {1} using {2}", new Object[] {
                    proj.getName(), validatedName, projURL.getFile()
            });
        }
        // The copy comes from the saved file at projURL, not from this instance's in-memory model,
        // so unsaved changes are not part of the clone.
        EProject eproj = loadProject(projURL);

        // Initiate a file delete
        deleteTempFile();

        if (eproj == null)
            return null;

        if (log.isLoggable(Level.FINE))
            log.fine("Clone instantiated");

        eproj.proj.setName(validatedName);
        eproj.isClone = true;
        // Long.MIN_VALUE marks the clone as not yet stored until saveProjectToStore assigns the
        // identifier returned by the upload.
        eproj.proj.setIdentifier(Long.MIN_VALUE);
        // The store is parented to the clone before being attached, so the storages it creates
        // belong to the new project.
        ds.setParent(eproj.proj);

        eproj.proj.setDataStore(ds);

        if (log.isLoggable(Level.FINE))
            log.log(Level.FINE, "Init data store for clone");

        saveProjectToStore(eproj, pstore);

        // An uncalibrated source, or a caller that opts out, ends the clone here with no
        // calibration storages copied.
        if (!eproj.proj.isCalibrated() || !cloneCalibrationData) {

            // clone operation successful - not copying calibration data or no
            // calibration data exists

            if (log.isLoggable(Level.FINE))
                log.fine("Clone successful");

            if (log.isLoggable(Level.FINE))
                log.fine(SystemDiagnostics.projectInfo(eproj.proj));

            return eproj;
        }

        if (log.isLoggable(Level.FINE))
            log.fine("Copying calibration data");

        try {

            // Correlation models and phases are matched to the source by name; a clone model with
            // no source counterpart is skipped.
            for (CorrelationModel cm : eproj.proj.getCorrModelManager().getElements()) {

                CorrelationModel srcCm = proj.getCorrModelManager().getElement(cm.getName());

                if (srcCm == null) {

                    // no matching correlation model in source project

                    continue;
                }

                // Only enabled phases of the clone are copied.
                for (Phase p : cm.getPhaseManager().getEnabledPhases()) {

                    Phase srcP = srcCm.getPhaseManager().getElement(p.getName());

                    // Fresh storages are created on both the source and the clone phase, and a
                    // null from either aborts the whole copy.
                    CalibrationDataStorage src = srcP.newCalibrationDataStorage();
                    CalibrationDataStorage dest = p.newCalibrationDataStorage();

                    if (src == null || dest == null) {
						throw new DStoreException(this, "Unable to copy calibration data");
                    }

                    p.copyCalibData(src, dest);
                }
            }

        } catch (DStoreException ignore) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Failed to copy calibration data");
                log.fine(UserToolkit.getDetailedErrorMessage(ignore));
            }

            // Rolls back by deleting the clone's storages; a failure during that rollback is only
            // logged, and the original copy error is still thrown.
            try {
                eproj.proj.getDataStore().deleteStorages();
            } catch (DStoreException de) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Error cleaning up data store for failed clone");
                    log.fine(UserToolkit.getDetailedErrorMessage(de));
                }
            }

            throw new SDKException(this, "Unable to copy calibration data", ignore);
        }

        if (log.isLoggable(Level.FINE))
            log.fine("Clone successful");

        if (log.isLoggable(Level.FINE))
            log.fine(SystemDiagnostics.projectInfo(eproj.proj));

        return eproj;
    }

    /**
     * Uploads the given project, not necessarily this one. An encoder thread writes its XML into
     * projStream while an upload thread reads storeStream and sends it with the project's
     * traversal. The upload's identifier is recorded only when both threads succeed in time.
     */
    private void saveProjectToStore(EProject eproj, ProjectStore pstore) throws SDKException {

        PipedOutputStream projStream = new PipedOutputStream(); // Stream to write to store
        PipedInputStream storeStream = null;

        try {

            storeStream = new PipedInputStream(projStream);

            // reads the project and writes it to the project stream
            ObjectEncoderThread encThread = new ObjectEncoderThread(projStream, new ProjectLibrary(eproj.proj,
                    "Version 3.7.0"));

            // writes project present in the stream to data store
            ProjectUploadThread uploadThread = new ProjectUploadThread(pstore, storeStream, eproj.traverseProject());

            // The upload thread is started first and is the one joined, since it finishes only
            // after consuming everything the encoder writes.
            uploadThread.start();
            encThread.start();

            final long timeout = PROJECT_WRITE_TIMEOUT;
            // PROJECT_WRITE_TIMEOUT is 15 * 60 * 1000 = 900000 ms.
            uploadThread.join(timeout);

            // check for error conditions
            if (uploadThread.isAlive()) {

                // write timeout occurred
                throw new SDKException(pstore, "Project store write timeout expired.");
            }

            // Upload errors are checked before encoder errors, matching the order used for
            // downloads.
            if (uploadThread.isErrorEncountered()) {

                // exception in nested thread writing project to data store
                throw new SDKException(pstore, "Unable to load project " + eproj.proj.getName(),
                        uploadThread.getRunException());
            }

            if (encThread.isErrorEncountered()) {

                // exception in nested thread encoding the project
                throw new SDKException(pstore, "Unable to load project " + eproj.proj.getName(),
                        encThread.getRunException());
            }

            // Only a completed upload updates the identifier, so after any failure the project
            // keeps its previous value, which is Long.MIN_VALUE for a fresh clone.
            eproj.proj.setIdentifier(uploadThread.getUploadedProjectIdentifier());

        } catch (IOException ioe) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Save to data store failed");
                log.fine(UserToolkit.getDetailedErrorMessage(ioe));
            }
            throw new SDKException(pstore, "Unable to load project " + eproj.proj.getName(), ioe);
        } catch (InterruptedException ie) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Init data store failed");
                log.fine(UserToolkit.getDetailedErrorMessage(ie));
            }
            throw new SDKException(pstore, "Unable to finish project load for " + eproj.proj.getName(), ie);
        } finally { // Close resources

            // Closing both ends, even after a timeout, lets whichever thread is still blocked on
            // the pipe fail or end instead of hanging.
            try {
                projStream.close();
            } catch (IOException ignoreStorePipeCloseEx) {
                if (log.isLoggable(Level.WARNING)) {
                    log.warning("Error closing project encoder pipe after timeout");
                }
            }

            try {
                if (storeStream != null) {
                    storeStream.close();
                }

            } catch (IOException ignoreFilePipeCloseEx) {
                if (log.isLoggable(Level.WARNING)) {
                    log.warning("Error closing project upload pipe after timeout");
                }
            }
        }
    }

    /**
     * A new traversal is built over the current model on each call.
     */
    public ProjectTraversal traverseProject() {
        return new DefaultProjectTraversal(proj);
    }

    /**
     * Flattens the readers of every online data set into a new list; with no online data sets the
     * list is empty.
     */
    public List<OnlineDataReader> getOnlineReaders() {
        List<OnlineDataReader> readers = new ArrayList<OnlineDataReader>();

        for (OnlineDataSet ds : proj.getOnlineDataSetManager().getElements()) {

            readers.addAll(ds.getElements());
        }

        return readers;
    }

    /**
     * An unknown data set name is an IllegalArgumentException rather than an empty list.
     */
    public List<OfflineDataReader> getOfflineReaders(String dataSetName) {
        List<OfflineDataReader> readers = new ArrayList<OfflineDataReader>();

        OfflineDataSet ds = proj.getOfflineDataSetManager().getElement(dataSetName);
        if (ds == null)
            throw new IllegalArgumentException("Unknown data set: " + dataSetName);

        readers.addAll(ds.getElements());

        return readers;
    }

    public String getName() {
        return proj.getName();
    }

    /**
     * Closes only the project's data store; locks and any temporary file are released separately
     * through releaseLock and deleteTempFile.
     */
    public void close() {
        proj.getDataStore().close();
    }

    /**
     * Returns the live model, so changes made through it are what save() writes.
     */
    public Project getProject() {
        return proj;
    }

    /**
     * Normalises a project name. It trims, requires a length of 1 to 80, turns each whitespace
     * character into '_', then allows only letters, digits, '@', '.' and '_'. For example, "  my
     * proj 1 " becomes "my_proj_1", while "a-b" is rejected for the hyphen.
     */
    private static String validateName(String name) throws Exception {
        if (UserToolkit.isNullOrEmpty(name)) {
            throw new Exception("Name cannot be null or empty");
        }

        String name2 = name.trim();
        // The replacement is one character for one, so checking the length before replacing
        // whitespace gives the same result as checking after.
        if (name2.length() == 0 || name2.length() > 80) {
            throw new Exception("Project name cannot be longer thatn 80 characters");
        }

        // replace white space chars with replacement
        name2 = WS_PATTERN.matcher(name2).replaceAll(WS_REPLACEMENT);
        if (!Pattern.matches("[0-9a-zA-Z@._]+", name2)) {
            throw new Exception(
                    "Project name contains invalid characters. "
                            + "Allowed characters are upper-case/lower-case alphabets, numbers, @,_ and . character");
        }

        return name2; // return modified project name string
    }

    /**
     * Visits every element that may keep files beside the project and points it at the project
     * file's directory. Covered are data readers, phase reducers, filters, models, detectors,
     * calibration and alert storages, phase detection and event storages, history and the data
     * store.
     */
    private static void updateProjectFileDir(Project project, File projectFile) throws Exception
    {
        // Offline Data Readers
        for (OfflineDataSet dSet : project.getOfflineDataSetManager().getElements())
        {
            for (DataReader dReader : dSet.getElements())
            {
                updateProjectFileDir(dReader, project, projectFile);
            }
        }

        // Online Data Readers
        for (OnlineDataSet dSet : project.getOnlineDataSetManager().getElements())
        {
            for (DataReader dReader : dSet.getElements())
            {
                // Online readers are filtered here, while offline readers rely on the per-element
                // check in the overload; both paths set the directory only on ProjectFileCreatable
                // elements.
                if (dReader instanceof ProjectFileCreatable)
                {
                    updateProjectFileDir(dReader, project, projectFile);
                }
            }
        }

        // Configuration of correlation models and phases
        for (CorrelationModel corrModel : project.getCorrModelManager().getElements())
        {
            for (Phase phase : corrModel.getPhaseManager().getElements())
            {
                // TR reducer file
                updateProjectFileDir(phase.getTrainingDataReducer(), project, projectFile);

                // Phase static data filters
                for (DataFilter staticDFilter : phase.getStaticDataFilterManager().getElements())
                {
                    updateProjectFileDir(staticDFilter, project, projectFile);
                }

                // Predictive models
                for (PredictiveModel predModel : phase.getPredModelManager().getElements())
                {
                    updateProjectFileDir(predModel, project, projectFile);
                }

                // Fault detectors
                for (FaultDetector faultDet : phase.getFaultDetManager().getElements())
                {
                    updateProjectFileDir(faultDet, project, projectFile);
                }

                // Phase dynamic data filters
                for (DataFilter dynamicDFilter : phase.getDynamicDataFilterManager().getElements())
                {
                    updateProjectFileDir(dynamicDFilter, project, projectFile);
                }

                // calibration storage
                updateProjectFileDir(phase.getCalibrationDataStorage(), project, projectFile);

                // alert storage
                updateProjectFileDir(phase.getFaultDetManager().getFaultEventStorage(), project, projectFile);
            }

            // Phase det file
            updateProjectFileDir(corrModel.getPhaseManager().getPhaseDet(), project, projectFile);

            // Event storage
            updateProjectFileDir(corrModel.getPhaseManager().getPhaseEventStorage(), project, projectFile);
        }

        // Project history
        updateProjectFileDir(project.getProjectHistory(), project, projectFile);

        // project data storage
        updateProjectFileDir(project.getDataStore(), project, projectFile);
    }

    /**
     * A null or non-ProjectFileCreatable element is a no-op, because instanceof is false for null;
     * this lets optional parts of a phase be passed without checks.
     */
    private static void updateProjectFileDir(Object elmt, Project model, File modelFile)
            throws Exception {
        if (elmt instanceof ProjectFileCreatable) {
            ProjectFileCreatable modelFileCreatable = (ProjectFileCreatable) elmt;

            // For a file "/data/p/proj.xml" the directory is "/data/p"; with no file it falls back
            // to the project directory path plus the project name.
            File modelFileDir = (modelFile != null)
                    ? modelFile.getParentFile()
                    : new File(ApplicOptions.getProjectDirPath() + File.separator + model.getName());

            modelFileCreatable.setProjectFileDirectory(modelFileDir);
        }
    }

    private static Object decodeProject(URL url) throws SDKException {
        Object decoded;

        try (InputStream projStream = new BufferedInputStream(url.openStream()))
        {
            // A project saved as plain XML (as save() writes it) is decoded directly.
            projStream.mark(8);
            // A stream shorter than five bytes, or one not starting with the XML declaration, is
            // treated as encrypted.
            boolean plain = new String(projStream.readNBytes(5), "UTF-8").equals("<?xml");
            // Rewinds to the start, so the chosen decoder sees the whole stream, including the
            // bytes just inspected.
            projStream.reset();
            decoded = UserToolkit.decodeXMLDoc(plain ? projStream : ProjectEncryptor.decrypt(getKey(), projStream));
        } catch (Exception e) {
            throw new SDKException(null, "decode failed", e);
        }

        return decoded;
    }

    /**
     * Builds the decryption key afresh on each call by transforming a fixed character array in
     * place.
     */
    public static char[] getKey() {
        char key[] = "PROJECT_KEY_PLACEHOLDER".toCharArray();
        int numChanges = 13;
        int mult = 3;
        int shift = 7;
        int lo = 32; // lowest printable ASCII char
        int hi = 126; // highest printable ASCII char
        int rng = hi - lo + 1; // the number of ASCII values in the range

        // iteratively apply an affine transform to each char in key, mapped into the printable range
        for (int j = 0; j < numChanges; j++) {
            for (int i = 0; i < key.length; i++) {
                // Each round maps every character through an affine function whose multiplier and
                // offset grow with its position i. The result is taken modulo 95 and shifted by
                // 32, so every character stays within printable ASCII 32 to 126; 13 rounds are
                // applied in total.
                key[i] = (char) ((lo + ((mult + i) * key[i] + (shift + i)) % rng));
            }
        }

        return key;
    }
}
