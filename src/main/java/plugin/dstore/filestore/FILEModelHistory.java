package plugin.dstore.filestore;

import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.ProjectHistory;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * This class allows a project to store its history using a simple file-based storage method.
 * Each saved version of the project is kept in its own history directory within the
 * filestore directory of the model.
 */
public class FILEModelHistory implements ProjectHistory, ProjectFileCreatable {

	/**
	 * The model history directory name prefix. All related files will be
     * placed in this directory.
	 */
	public static final String HIST_DIR_PREFIX = "hist";

    /**
     * The model directory.
     */
    private File modelDir;

    /**
     * The filestore directory.
     */
    private File stoDir;

    /**
     * The project hierarchy.
     */
    private ProjectTraversal model;

	/**
	 * Create an unitialized <code>FILEModelHistory</code>; the no-arg constructor
	 * should be used carefully, as the class is not in a valid state as constructed.
	 */
	public FILEModelHistory() { }
    
    /**
     * Constructs the file-based model history based on the project.
	 *
	 * @param modelDirIn The model directory associated with the project.
     * @param modelIn The model hierarchy.
     */
    public FILEModelHistory(File modelDirIn, ProjectTraversal modelIn) {
		modelDir = modelDirIn;
		stoDir = (modelDir != null) ? new File(modelDir, "filestore") : null;
        model = modelIn;
    }

	/**
	 * {@inheritDoc}
	 */
	public void setProjectFileDirectory(File corrModelDirIn) {
		modelDir = corrModelDirIn;
		stoDir = (corrModelDirIn != null) ? new File(corrModelDirIn, "filestore") : null; 
	}

    /**
     * {@inheritDoc}
     */
    public long saveProject(File modelFile) throws DStoreException {
        // The listing is taken before the new history directory is made, so it holds only existing
        // entries.
        File[] files = stoDir.listFiles();
        long identifier = 0;
        HashMap<Long,Long> idsWithTime = getProjectIdentifiersWithTime();
        // The new identifier is one more than the largest existing one, or 0 when there is none.
        // hist0 and hist3 give 4. Gaps are never refilled.
        identifier = ((idsWithTime.size() > 0)?
            (Collections.max(idsWithTime.keySet()).longValue()+1):0);
        // Make the new history dir
        File newHistDir = new File(stoDir,HIST_DIR_PREFIX+identifier);
        newHistDir.mkdir();
        // Copy the project model file in place
        File newModelFile = new File(newHistDir,"model"+".sto");
        try {
            UserToolkit.copyFile(modelFile.getCanonicalPath(),newModelFile.getCanonicalPath());
            // copy all of the current reduce files to the new directory.
            for (File file : files) {
                // Only top-level regular files whose names contain _reduce_ are copied alongside
                // the model.
                if (!file.isDirectory() && (file.getName().indexOf("_reduce_") != -1)) { UserToolkit.copyFile(file.getCanonicalPath(), (new File(newHistDir,file.getName()).getCanonicalPath())); }
            }
        }
        catch (java.io.IOException ioe) { throw new WriteException(this,ioe); }
        return identifier;
    }

    /**
     * {@inheritDoc}
     */
    public void updateProject(File projectFile, long projectIdentifier) throws DStoreException {
        File[] files = stoDir.listFiles();
        for (File file : files) {
            String name = file.getName();
            // Any directory whose name contains hist must be hist followed by an int, or parseInt
            // throws NumberFormatException. The same rule holds for every listing loop in this
            // class.
            if (file.isDirectory() && (name.indexOf(HIST_DIR_PREFIX) != -1)) {
                int id = Integer.parseInt(name.substring(HIST_DIR_PREFIX.length(),name.length()));
                if (id == projectIdentifier) {
                    // Update the project model in the directory with the specified ID
                    File newModelFile = new File(file,"model"+".sto");
                    try { UserToolkit.copyFile(projectFile.getCanonicalPath(),newModelFile.getCanonicalPath()); }
                    catch (java.io.IOException ioe) { throw new WriteException(this,ioe); }
                    return;
                }
            }
        }
        // This is reached only when no history directory has the given identifier.
        throw new WriteException(this,"Unable to update project. Bad project identifier : "+projectIdentifier);
    }

    /**
     * {@inheritDoc}
     */
    public HashMap<Long,Long> getProjectIdentifiersWithTime() throws DStoreException {
        HashMap<Long,Long> histHashtable = new HashMap<Long,Long>();
        File[] files = stoDir.listFiles();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory() && (name.indexOf(HIST_DIR_PREFIX) != -1)) {
                int id = Integer.parseInt(name.substring(HIST_DIR_PREFIX.length(),name.length()));
                // The time is the directory's modification time, in milliseconds since the epoch.
                histHashtable.put(new Long(id),new Long(file.lastModified()));
            }
        }
        return histHashtable;
    }

    /**
     * {@inheritDoc}
     */
    public void getProjectFileForIdentifier(long identifier, PipedOutputStream pipe) throws DStoreException {
        // The pipe is flushed and closed in every case, so the reader always sees end of stream,
        // even after an error or when nothing matches.
        try {
            File[] files = stoDir.listFiles();
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory() && (name.indexOf(HIST_DIR_PREFIX) != -1)) {
                    int id = Integer.parseInt(name.substring(HIST_DIR_PREFIX.length(),name.length()));
                    if (id == identifier) {
                        // Grab the project model from this directory and pump it down the wire...
                        File modelFile = new File(file,"model"+".sto");
                        if (modelFile.exists()) {
                            FileInputStream fin = new FileInputStream(modelFile);
                            try {
                                byte[] buffer = new byte[model.getMaxDataBlockSize()];
                                int bytesRead = 0;
                                // Writing to a PipedOutputStream blocks once the pipe buffer is
                                // full, so the connected reader must drain it from another thread.
                                while((bytesRead = fin.read(buffer)) != -1) { pipe.write(buffer, 0, bytesRead); }
                            } catch (java.io.IOException e) {
								throw new ReadException(this,e);
							} finally {
                                try { fin.close(); }
								catch (java.io.IOException ignoreCloseEx) {
									if (FILESTORE.log.isLoggable(Level.WARNING)) {
										FILESTORE.log.warning("Unable to close input stream after reading model configuration");
									}
								}
                            }
                        }
                        // A matching directory without a model file ends the search with nothing
                        // written.
                        return;
                    }
                }
            }
        }
        catch (java.io.IOException ex) { throw new ReadException(this,ex); }
        finally { try { pipe.flush(); pipe.close(); } catch (java.io.IOException ignoreCloseEx) {
        	if (FILESTORE.log.isLoggable(Level.WARNING)) {
				FILESTORE.log.warning("Unable to flush model configuration");
			}
		} }
    }

    /**
     * {@inheritDoc}
     */
    public void getProjectFileForTime(long time, PipedOutputStream pipe) throws DStoreException {
        try {
            File[] files = stoDir.listFiles();
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory() && (name.indexOf(HIST_DIR_PREFIX) != -1)) {
                    // Grab the project model from this directory and pump it down the wire...
                    File modelFile = new File(file,"model"+".sto");
                    // This matches the history directory's modification time exactly, to the
                    // millisecond, as reported by getProjectIdentifiersWithTime.
                    if (modelFile.exists() && (file.lastModified() == time)) {
                        FileInputStream fin = new FileInputStream(modelFile);
                        try {
                            byte[] buffer = new byte[model.getMaxDataBlockSize()];
                            int bytesRead = 0;
                            // On a read error the search stops and the error is reported.
                            while((bytesRead = fin.read(buffer)) != -1) { pipe.write(buffer, 0, bytesRead); }
                        } catch (java.io.IOException e) {
							throw new ReadException(this,e);
						} finally {
                            try { fin.close(); }
							catch (java.io.IOException ignoreCloseEx) {
								if (FILESTORE.log.isLoggable(Level.WARNING)) {
									FILESTORE.log.warning("Unable to close input stream after reading model configuration");
								}
							}
                        }
                        return;
                    }
                }
            }
        }
        catch (java.io.IOException ex) { throw new ReadException(this,ex); }
        finally { try { pipe.flush(); pipe.close(); } catch (java.io.IOException ignoreCloseEx) {
        	if (FILESTORE.log.isLoggable(Level.WARNING)) {
				FILESTORE.log.warning("Unable to flush model configuration");
			}
		} }
    }

    /**
     * {@inheritDoc}
     */
    public void rollback(long identifier) throws DStoreException {
        File[] files = stoDir.listFiles();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory() && (name.indexOf(HIST_DIR_PREFIX) != -1)) {
                int id = Integer.parseInt(name.substring(HIST_DIR_PREFIX.length(),name.length()));
                // Every history newer than identifier is removed. The identifier itself is kept.
                if (id > identifier) { UserToolkit.delDirectoryTree(file); file.delete(); }
            }
        }
    }

	/**
	 * {@inheritDoc}
	 */
	public void close() throws DStoreException {}

    /**
     * {@inheritDoc}
     */
    public void clearHistory(long identifier) throws DStoreException {
        File[] files = stoDir.listFiles();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory() && (name.indexOf(HIST_DIR_PREFIX) != -1)) {
                int id = Integer.parseInt(name.substring(HIST_DIR_PREFIX.length(),name.length()));
                // Every history older than identifier is removed. The identifier and newer ones
                // are kept.
                if (id < identifier) { UserToolkit.delDirectoryTree(file); file.delete(); }
            }
        }
    }
}
