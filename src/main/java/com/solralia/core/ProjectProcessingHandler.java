package com.solralia.core;

/**
 * Every hook has a default, so subclasses override only the steps they react to.
 */
public abstract class ProjectProcessingHandler
{
	public void verify() throws VerifyException
	{
		// no-op, do not throw exception
	}
	
	/**
	 * Backup and rollback throw an unchecked exception by default, not CalibrationException. A
	 * subclass used with them must override both.
	 */
	public void calibrationBackup() throws CalibrationException
	{
		throw new UnsupportedOperationException("backup/rollback not implemented: "+this.getClass().getName());
	}
	
	public void calibrationRollback() throws CalibrationException
	{
		throw new UnsupportedOperationException("backup/rollback not implemented: "+this.getClass().getName());
	}
	
	public void dataSetChanged() throws PHMException
	{
		// no-op, do not throw exception
	}
	
	public void calibrationStarted() throws CalibrationException
	{
		// no-op, do not throw exception
	}
	
	public void calibrationStopped() throws CalibrationException
	{
		// no-op, do not throw exception
	}
	
	public void monitoringStarted() throws PHMException
	{
		// no-op, do not throw exception
	}
	
	public void monitoringStopped() throws PHMException
	{
		// no-op, do not throw exception
	}
}
