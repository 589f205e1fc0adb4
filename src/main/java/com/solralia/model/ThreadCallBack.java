package com.solralia.model;

/**
 * Interface to call back any action after thread runs.
 * 
 */
public interface ThreadCallBack {
   /**
    * Called when the thread has finished running.
    * 
    * @param succeeded
    *           - Is true when running is successful, false otherwise
    */
   public void doneRunningThread(boolean succeeded);
}
