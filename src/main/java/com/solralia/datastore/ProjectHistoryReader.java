package com.solralia.datastore;

import com.solralia.core.datastore.ProjectHistory;
import com.solralia.model.AppException;
import com.solralia.project.model.ApplicOptions;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectHistoryReader {

   private static final Logger log = Logger.getLogger(ProjectHistoryReader.class.getName());

   /**
    * Reads the project file for the given identifier from the project history
    * into a temporary file and returns the temporary file.
    * 
    * @param projectHist
    *           project history to read from
    * @param id
    *           identifier of the project to return
    * 
    * @throws Exception
    *            if reading or writing fails or the read timeout expires
    */
   public static File readProjectFile(ProjectHistory projectHist, long id) throws Exception {
      /*
       * Define the temporary file for the project.
       */
      File tmpFile =
         new File(ApplicOptions.getDefaultTmpDir(), System.currentTimeMillis() + ".tmproj");
      // The name comes from the current time in milliseconds. The file is deleted when the JVM
      // exits.
      tmpFile.deleteOnExit();

      /*
       * Create the pipe streams and start the threads to perform the actions.
       */
      PipedOutputStream storePipe = new PipedOutputStream();
      // Both ends are connected before either thread starts. The history thread writes storePipe,
      // and the writer thread copies filePipe into the file.
      PipedInputStream filePipe = new PipedInputStream(storePipe);
      ProjectFileWriterThread projectFileThread =
         new ProjectFileWriterThread(filePipe, tmpFile.getCanonicalPath());
      ProjectHistoryReaderThread reader =
         new ProjectHistoryReaderThread(projectHist, id, storePipe);
      try {
         reader.start();
         projectFileThread.start();

         /*
          * Wait for the writer to complete, up to the history read timeout.
          */
         projectFileThread.join(ApplicOptions.getHistoryReadTimeout());
         if (projectFileThread.isAlive()) {
            throw new AppException(projectHist, "History read timeout expired.");
         }

         /*
          * Check if the reading thread failed to send data through the pipe.
          */
         if (reader.isErrorEncountered()) {
            throw reader.getRunException();
         }

         if (projectFileThread.isErrorEncountered()) {
            throw projectFileThread.getRunException();
         }
      } finally {
         // Both ends are closed on every path, so the pipe is released even after a timeout or
         // error.
         try {
            storePipe.close();
         } catch (IOException ignoreStorePipeCloseEx) {
            if (log.isLoggable(Level.WARNING)) {
               log.warning("Error closing data store pipe after timeout");
            }
         }
         try {
            filePipe.close();
         } catch (IOException ignoreFilePipeCloseEx) {
            if (log.isLoggable(Level.WARNING)) {
               log.warning("Error closing project file pipe after timeout");

            }
         }
      }
      return tmpFile;
   }
}
