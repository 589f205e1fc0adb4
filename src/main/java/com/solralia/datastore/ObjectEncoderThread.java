/*
 * Encodes one object into a piped output stream on its own thread, since a piped stream's writer
 * and reader must run on different threads. Any exception is stored rather than thrown, so the
 * caller checks isErrorEncountered and getRunException once the thread has finished.
 */
package com.solralia.datastore;

import com.solralia.core.UserToolkit;

import java.io.PipedOutputStream;

public class ObjectEncoderThread extends Thread {
   /**
    * Volatile so that a value set inside run is visible to the thread that polls it.
    */
   volatile boolean errorEncountered = false;
   Exception runException = null;

   private PipedOutputStream pipe;
   private Object obj;

   public ObjectEncoderThread(PipedOutputStream pipeIn, Object objIn) {
      pipe = pipeIn;
      obj = objIn;
   }

   public Exception getRunException() {
      return runException;
   }

   public boolean isErrorEncountered() {
      return errorEncountered;
   }

   public void run() {
      try {
         /*
          * Encode the XML document to the pipe stream.
          */
         UserToolkit.encodeXMLDoc(obj, pipe);
         errorEncountered = false;
      } catch (Exception ex) {
         // The exception is stored before the flag is set.
         runException = ex;
         errorEncountered = true;
      }
   }

}
