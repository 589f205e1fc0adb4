package com.solralia.core;

import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStorage;
import com.solralia.core.datastore.EventStorage;

import java.util.logging.Level;
import java.util.logging.Logger;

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

	/**
	 * Stops writing to and closes a storage that a stop while the data store was suspending left
	 * open, so that monitoringStarted can open a new one. A failure is only logged, as "Unable to
	 * close previous " followed by what.
	 */
	protected static void closeLeftOpen(EventStorage storage, String what, Logger log)
	{
		if (storage != null) {
			closeLeftOpen(what, log, storage::stopWritingEvents, storage::close);
		}
	}

	protected static void closeLeftOpen(DataStorage storage, String what, Logger log)
	{
		if (storage != null) {
			closeLeftOpen(what, log, storage::stopWritingData, storage::close);
		}
	}

	private interface StorageStep
	{
		void run() throws DStoreException;
	}

	private static void closeLeftOpen(String what, Logger log, StorageStep stop, StorageStep close)
	{
		try {
			stop.run();
			close.run();
		} catch (Throwable t) {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Unable to close previous " + what);
				log.warning(UserToolkit.getDetailedErrorMessage(t));
			}
		}
	}
}
