/*
 * Writes the stored project file for one identifier from a project history into a piped output
 * stream on its own thread, so another thread can read the connected pipe meanwhile. Only a
 * DStoreException is captured, exposed through getRunException with errorEncountered set; any
 * other exception leaves run and leaves the flag false.
 */
package com.solralia.datastore;

import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.ProjectHistory;

import java.io.PipedOutputStream;

public class ProjectHistoryReaderThread extends Thread {
   volatile boolean errorEncountered = false;
   DStoreException runException = null;

   private ProjectHistory hist;
   private PipedOutputStream pipe;
   private long id;

   public ProjectHistoryReaderThread(ProjectHistory histIn, long idIn, PipedOutputStream pipeIn) {
      hist = histIn;
      pipe = pipeIn;
      id = idIn;
   }

   public DStoreException getRunException() {
      return runException;
   }

   public boolean isErrorEncountered() {
      return errorEncountered;
   }

   public void run() {
      try {
         hist.getProjectFileForIdentifier(id, pipe);
         errorEncountered = false;
      } catch (DStoreException ex) {
         runException = ex;
         errorEncountered = true;
      }
   }

}
