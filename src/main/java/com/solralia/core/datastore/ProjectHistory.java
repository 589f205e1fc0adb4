package com.solralia.core.datastore;

import java.io.File;
import java.io.PipedOutputStream;
import java.util.HashMap;

/**
 * Interface for managing project history.
 */
public interface ProjectHistory {

    /**
     * Copies specified project file into the data store and returns the identifier associated with the stored file.
     * @param f File on system
     * @return New identifier for project
     * @exception DStoreException If an error occurs during history management
     */
    public long saveProject(File f) throws DStoreException;

    /**
     * Copies specified project file into the data store using specified identifier.
     * @param f File on system
     * @param projectId Identifier used to save or upload project
     * @exception DStoreException If an error occurs during history management
     */
    public void updateProject(File f, long projectId) throws DStoreException;

    /**
     * Returns a map of defined project identifiers mapped to times.
     * @return HashMap of Long(project identifier) | Long(project change time)
     * @exception DStoreException If an error occurs during history management
     */
    public HashMap<Long,Long> getProjectIdentifiersWithTime() throws DStoreException;

    /**
     * Pushes project data associated with specified identifier to output stream.
     * @param projectId Identifier of project to push
     * @param outStrm Output stream to push project data to
     * @exception DStoreException If an error occurs during history management
     */
    public void getProjectFileForIdentifier(long projectId, PipedOutputStream outStrm) throws DStoreException;

    /**
     * Pushes project data associated with specified time to output stream.
     * @param t Time of project
     * @param outStrm Output stream to push project data to
     * @exception DStoreException If an error occurs during history management
     */
    public void getProjectFileForTime(long t, PipedOutputStream outStrm) throws DStoreException;

    /**
     * Reverts project to that stored with specified identifier.
     * @param projectId Identifier of project configuration that defines state
     * @exception DStoreException If an error occurs during history management
     */
    public void rollback(long projectId) throws DStoreException;

    /**
     * Close any open connections.
     * @exception DStoreException If an error occurs during history management
     */
    public void close() throws DStoreException;

    /** Remove defined history.
     * @param projectId Identifier of project to delete
     * @exception DStoreException If an error occurs during history management
     */
    public void clearHistory(long projectId) throws DStoreException;

}
