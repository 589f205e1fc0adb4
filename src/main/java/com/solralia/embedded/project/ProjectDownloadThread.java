/*
 * Streams a named project out of a ProjectStore into a pipe on its own thread, so another thread
 * can consume the bytes concurrently. On a store failure it records the exception and closes the
 * pipe, letting the consumer reach end-of-stream. Callers check isErrorEncountered and then
 * getRunException after the consuming side finishes.
 */
package com.solralia.embedded.project;

import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.ProjectStore;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectDownloadThread extends Thread {
	
	private static final Logger log = Logger.getLogger(ProjectDownloadThread.class.getName());
	private ProjectStore projStore;
	private PipedOutputStream pipe;
	private String projName;
	
	// May be modified by multiple threads - concurrency update fields.
	volatile boolean errorEncountered = false;

	/**
	 * Always assigned before the volatile flag is set, so a caller that reads errorEncountered as
	 * true first also sees this exception.
	 */
	DStoreException runException = null;
	
	public ProjectDownloadThread(ProjectStore projStoreIn, PipedOutputStream pipeIn, String projNameIn) {
		projStore = projStoreIn;
		pipe = pipeIn;
		projName = projNameIn;
	}

	public DStoreException getRunException() {
		return runException;
	}
	
	public boolean isErrorEncountered() {
		return errorEncountered;
	}

	@Override
	public void run()
	{
		try {
			projStore.downloadProject(projName, pipe);

			errorEncountered = false;
		} catch (DStoreException ex) {
			runException = ex;
			errorEncountered = true;

			try {
					// Closing the write end here lets a reader blocked on the connected input
					// stream see end-of-stream instead of waiting for data that will never come.
					pipe.close();
				} catch (IOException e) {
					log.log(Level.WARNING, "unable to close pipe", e);
				}
		}
	}
}
