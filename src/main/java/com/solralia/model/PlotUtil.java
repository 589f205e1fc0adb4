/*
 * Static checks over the application's thread registry, telling whether a monitoring session is
 * running and whether the data store is free of other jobs.
 */
package com.solralia.model;

import java.util.ArrayList;

public class PlotUtil {

	/**
	 * True while at least one MonitorExecThread is registered.
	 */
	public static boolean isActiveMonitoringSession() {
		return !RunPHM.runphm.getThreadReg().getElements(MonitorExecThread.class).isEmpty();
	}

	/**
	 * Checks eight execution classes in a fixed order and returns false as soon as any of them has
	 * a registered thread; true only when all eight lists are empty.
	 */
	public static boolean canAccessDataStore() {

		ArrayList<Thread> threads = null;

		// count threads that use the data store
		int count = 0;
		
		threads = RunPHM.runphm.getThreadReg().getElements(StaticCalibrationExecThread.class);
		count += threads.size();
		if(count > 0) return false;

		threads = RunPHM.runphm.getThreadReg().getElements(PrognosticModelTrainExec.class);
		count += threads.size();
		if(count > 0) return false;
		
		threads = RunPHM.runphm.getThreadReg().getElements(ProfileExecThread.class);
		count += threads.size();
		if(count > 0) return false;
		
		threads = RunPHM.runphm.getThreadReg().getElements(TestExecThread.class);
		count += threads.size();
		if(count > 0) return false;
		
		threads = RunPHM.runphm.getThreadReg().getElements(UpdateTrainExecThread.class);
		count += threads.size();
		if(count > 0) return false;
		
		threads = RunPHM.runphm.getThreadReg().getElements(UncertaintyAnalysisExecThread.class);
		count += threads.size();
		if(count > 0) return false;
		
		threads = RunPHM.runphm.getThreadReg().getElements(CorrelationExec.class);
		count += threads.size();
		if(count > 0) return false;
		
		threads = RunPHM.runphm.getThreadReg().getElements(StatisticsExec.class);
		count += threads.size();
		if(count > 0) return false;
		
		return true;
	}

}
