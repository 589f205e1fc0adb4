/*
 * Runs one project upload on its own thread. run passes the traversal and the read end of a pipe
 * to ProjectStore.uploadProject and stores the returned id. On a DStoreException it stores the
 * exception and sets the error flag instead. Other threads read the flag, the exception and the id
 * through the getters.
 */
package com.solralia.embedded.project;

import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.ProjectStore;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectUploadThread extends Thread {
	
	private static final Logger log = Logger.getLogger(ProjectUploadThread.class.getName());
	private ProjectStore projStore;
	private PipedInputStream pipe;
	private ProjectTraversal traversal;
	
	// May be modified by multiple threads - concurrency update fields.
	volatile boolean errorEncountered = false;

	DStoreException runException = null;

	volatile long uploadedId;
	
	public ProjectUploadThread(ProjectStore projStoreIn, PipedInputStream pipeIn, ProjectTraversal traversalIn) {
		projStore = projStoreIn;
		pipe = pipeIn;
		traversal = traversalIn;
	}

	public DStoreException getRunException() {
		return runException;
	}
	
	public boolean isErrorEncountered() {
		return errorEncountered;
	}

	public long getUploadedProjectIdentifier() {
		return uploadedId;
	}

	@Override
	public void run()
	{
		try {
			uploadedId = projStore.uploadProject(traversal, pipe);

			errorEncountered = false;
		} catch (DStoreException ex) {
			runException = ex;
			errorEncountered = true;

			// Closing the read end makes any later write into the connected pipe output fail with
			// an IOException, rather than wait on a reader that has stopped.
			try {
					pipe.close();
				} catch (IOException e) {
					log.log(Level.WARNING, "unable to close pipe", e);
				}
		}
	}
}
