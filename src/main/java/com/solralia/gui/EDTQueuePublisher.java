package com.solralia.gui;

import com.solralia.core.UserToolkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes a batch of queued method calls collected by <code>EDTExecThread</code> while in queuing mode.
 * The calls are executed in order, either immediately or when run from the EDT event queue.
 *
 */ 

public class EDTQueuePublisher implements Runnable {
	
	/**
	 * The logger is named after EDTExecThread, so batch failures are logged under the same logger
	 * as single calls.
	 */
	private static final Logger log = Logger.getLogger(EDTExecThread.class.getName());
	
	private ArrayList<Object> objs = new ArrayList<Object>();
	private ArrayList<Method> methods = new ArrayList<Method>();
	private ArrayList<Object[]> mparams = new ArrayList<Object[]>();
	
	/**
	 * Creates a new EDTQueuePublisher holding copies of the given queued calls.
	 * 
	 * @param objsIn the Objects on which the methods are invoked
	 * @param methodsIn the Java Method objects to be invoked
	 * @param mparamsIn the parameters to be passed to each method
	 */
	public EDTQueuePublisher(ArrayList<Object> objsIn, ArrayList<Method> methodsIn, ArrayList<Object[]> mparamsIn) {
		super();
		// The batch keeps its own copies, so clearing the source lists after construction does not
		// affect it.
		objs.addAll(objsIn);
		methods.addAll(methodsIn);
		mparams.addAll(mparamsIn);
	}

	/**
	 * Method called when the EDTQueuePublisher gets to the top of the event queue. Invokes every queued
	 * method with its parameters. 
	 */
	 public void run() {
		 publishFromQueue();
	 }
	
	private void publishFromQueue() {
		// The three lists are read at the same index and are assumed to have equal length.
		int numCalls = objs.size();
		
		for (int i=0;i<numCalls;i++) {
			// Each call has its own try, so one failure is logged and the remaining calls still
			// run in order.
			try {
				methods.get(i).invoke(objs.get(i), mparams.get(i));
	    	}
	    	catch (IllegalAccessException iae) {
	    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
	    				new Object[]{methods.get(i).toString(), objs.get(i).getClass().getSimpleName()});
	    		
	    		log.fine(UserToolkit.getDetailedErrorMessage(iae));
	    		log.fine(UserToolkit.getDetailedErrorMessage(iae, UserToolkit.ERROR_DETAILS.STACK_TRACE));
	    	}
	    	catch (InvocationTargetException ite) {
	    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
	    				new Object[]{methods.get(i).toString(), objs.get(i).getClass().getSimpleName()});
	    		
	    		log.fine(UserToolkit.getDetailedErrorMessage(ite));
	    		log.fine(UserToolkit.getDetailedErrorMessage(ite, UserToolkit.ERROR_DETAILS.STACK_TRACE));
	    	}
	    	catch (IllegalArgumentException ire) {
	    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
	    				new Object[]{methods.get(i).toString(), objs.get(i).getClass().getSimpleName()});
	    		
	    		log.fine(UserToolkit.getDetailedErrorMessage(ire));
	    		log.fine(UserToolkit.getDetailedErrorMessage(ire, UserToolkit.ERROR_DETAILS.STACK_TRACE));
	    	}
	    	catch (Throwable t) {
	    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
	    				new Object[]{methods.get(i).toString(), objs.get(i).getClass().getSimpleName()});
	    		
	    		log.fine(UserToolkit.getDetailedErrorMessage(t));
	    		log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
	    	}
		}
	}
	
	/**
	 * This runs the batch on the calling thread. publish calls it only when already on the EDT.
	 */
	public void publishNow() {
		publishFromQueue();
	}
}
