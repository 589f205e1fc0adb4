/*
 * Copies everything read from a piped input stream into the file named by fout on its own thread.
 * A failure is stored rather than thrown, and the caller reads the flag and exception after the
 * thread ends.
 */
package com.solralia.datastore;

import com.solralia.core.UserToolkit;

import java.io.PipedInputStream;

public class ProjectFileWriterThread extends Thread {
   volatile boolean errorEncountered = false;
   Exception runException = null;

   PipedInputStream pipe;
   String fout;

   public ProjectFileWriterThread(PipedInputStream pipeIn, String foutIn) {
      pipe = pipeIn;
      fout = foutIn;
      // Both fields are assigned first; a null pipe or null file name then throws.
      if ((pipe == null) || (fout == null)) {
         throw new IllegalArgumentException("Null streams");
      }
   }

   public Exception getRunException() {
      return runException;
   }

   public boolean isErrorEncountered() {
      return errorEncountered;
   }

   public void run() {
      try {
         UserToolkit.copyStream(pipe, fout);
         errorEncountered = false;
      } catch (Exception ioe) {
         runException = ioe;
         errorEncountered = true;
      }
   }
}
