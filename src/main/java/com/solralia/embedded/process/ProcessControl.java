package com.solralia.embedded.process;

/**
 * Interface that define method used by long running task process to 
 * receive user control (suspend/resume or interrupt).
 * This is needed for long running task (training, offline monitoring)
 */
public interface ProcessControl {

    /**
     * Pause the processing
     * @return Total pause duration in millisecond, -1 if the processing should not be paused
     */
    public long pause();

    /**
     * Check whether the process report need to be generated
     * @return Report generation is required
     */
    public boolean isHtmlReportReq();

    /**
     * Start the process controller
     */
    public void started();

    /**
     * Set the process controller state to on going/running
     */
    public void running();

    /**
     * Process controller return from a long running task
     */
    public void obsReturned();
}
