package com.solralia.gui;

import com.solralia.core.UserToolkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * The EDTExecThread class enables (conditional) event queuing and executing of Swing "set" methods in the
 * Event Dispatching Thread (EDT). When code must execute a Swing "set" method, the execution is done through
 * this class by calling a static invocation method (see <code>invokeOnEDT</code>). The class wraps the run-time
 * method and it's optional parameters into this EDTExecThread object, and places a placeholder event in the EDT
 * event queue via invokeLater. When the event is executed, it extract the run-time code back out of this object,
 * and executes the run-time method (in the EDT).
 *
 */ 

public class EDTExecThread implements Runnable {
	
	private static final Logger log = Logger.getLogger(EDTExecThread.class.getName());
	
	/**
	 * These three lists are parallel: index i in each belongs to the same queued call. They must
	 * always be added to and cleared together.
	 */
	private static ArrayList<Object> objs = new ArrayList<Object>();
	private static ArrayList<Method> methods = new ArrayList<Method>();
	private static ArrayList<Object[]> mparams = new ArrayList<Object[]>();
	/**
	 * Queuing mode is static and therefore global. One startQueuing affects every caller of
	 * invokeOnEDT in the application.
	 */
	private static boolean queuing = false;
	
	/**
	 * Object on which the method is to be executed. Note that this 
	 * does not have be a Swing object.
	 */
	private transient Object obj;
	/**
	 * Method that is to be executed in the EDT. May or may not be parameterized.
	 */
	private transient Method m;
	/**
	 * Array of parameters to be passed to the EDT-executed method. May be null
	 * if running a method with no parameters.
	 */
	private transient Object[] params;
	

	/**
	 * Creates a new EDTExecThread object, used to run in the EDT. Saves the fact that calling methods
	 * want to execute a Java Method object in the EDT.
	 * 
	 * @param o the Object that the method is running in context of. 
	 * @param m the Java Method object that will be run in the EDT.
	 * @param params the parameters to be passed to Method m
	 */
	public EDTExecThread(Object o, Method m, Object[] params) {
		super();
		obj = o;
		this.m = m;
		this.params = params;
	}
	
	/**
	 * Enters EDT queueing mode. In this mode, no Swing actions are performed until <code>publish</code>
	 * is invoked, at which point all queued actions are executed together.
	 */
	public synchronized static void startQueuing() {
		// A repeated start keeps the calls already queued instead of clearing them.
		if (queuing) {
			return;
		}
		
		queuing = true;
		
		// Leftover calls are cleared so that a new queuing session starts empty.
		clearQueue();
	}
	
	/**
	 * This read is not synchronized, unlike the methods that change the flag.
	 */
	public static boolean isQueuing() {
		return queuing;
	}
	
	/**
	 * Cancel queuing mode. If this application was in queuing mode, it immediately drops
	 * queue and returns back to non-queued immediate-execution mode.
	 */
	public synchronized static void cancelQueuing() {
		if (!queuing) {
			return;
		}
		
		queuing = false;
		
		clearQueue();
	}
	
	/**
	 * If previously in queuing mode, submits all the calls in the method queue at once and exits queuing mode. This 
	 * ensures all calls are executed at once, in the calling frame or otherwise.
	 */
	public synchronized static void publish() {
		if (queuing) {
			// The publisher copies the lists, so the clearQueue below cannot empty the batch it is
			// about to run.
			EDTQueuePublisher ep = new EDTQueuePublisher(objs, methods, mparams);
			
			// On the EDT the batch runs right away; from any other thread it runs as one event.
			// Either way the calls keep their queued order.
			if (SwingUtilities.isEventDispatchThread()) {
				ep.publishNow();
			}
			else {
				SwingUtilities.invokeLater(ep);
			}
			
			queuing = false;
			clearQueue();
		}
	}
	
	private static void clearQueue() {
		objs.clear();
		methods.clear();
		mparams.clear();
	}
	
	/**
	 * Method called when the EDTExecThread gets to the top of the event queue. We retrieve the Method and 
	 * it's parameters from the fields, and do an invoke on the method passing in the required params. 
	 */
	public void run() {
		executeInEDT();
	}
	
	private void executeInEDT() {
		try {
    		// params may be null for a method with no parameters.
    		m.invoke(obj, params);
    	}
    	catch (IllegalAccessException iae) {
    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
    				new Object[]{m.toString(), obj.getClass().getSimpleName()});
    		
    		log.fine(UserToolkit.getDetailedErrorMessage(iae));
    		log.fine(UserToolkit.getDetailedErrorMessage(iae, UserToolkit.ERROR_DETAILS.STACK_TRACE));
    	}
    	catch (InvocationTargetException ite) {
    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
    				new Object[]{m.toString(), obj.getClass().getSimpleName()});
    		
    		log.fine(UserToolkit.getDetailedErrorMessage(ite));
    		log.fine(UserToolkit.getDetailedErrorMessage(ite, UserToolkit.ERROR_DETAILS.STACK_TRACE));
    	}
    	catch (IllegalArgumentException ire) {
    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
    				new Object[]{m.toString(), obj.getClass().getSimpleName()});
    		
    		log.fine(UserToolkit.getDetailedErrorMessage(ire));
    		log.fine(UserToolkit.getDetailedErrorMessage(ire, UserToolkit.ERROR_DETAILS.STACK_TRACE));
    	}
    	catch (Throwable t) {
    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
    				new Object[]{m.toString(), obj.getClass().getSimpleName()});
    		
    		log.fine(UserToolkit.getDetailedErrorMessage(t));
    		log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
    	}
	}
	
	/**
	 * Private helper method that executes the given Java method with the given set of parameters on the
	 * given Object. Any error raised by the invocation is caught and logged. 
	 * 
	 * @param obj1 the Object for whom the method will be executed
	 * @param me the Java Method object to be executed
	 * @param params1 the array of parameters to be used to execute the method
	 */
	private static void executeNow(Object obj1, Method me, Object[] params1) {
		try {
    		me.invoke(obj1, params1);
    	}
    	catch (IllegalAccessException iae) {
    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
    				new Object[]{me.toString(), obj1.getClass().getSimpleName()});
    		
    		log.fine(UserToolkit.getDetailedErrorMessage(iae));
    		log.fine(UserToolkit.getDetailedErrorMessage(iae, UserToolkit.ERROR_DETAILS.STACK_TRACE));
    	}
    	catch (InvocationTargetException ite) {
    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
    				new Object[]{me.toString(), obj1.getClass().getSimpleName()});
    		
    		log.fine(UserToolkit.getDetailedErrorMessage(ite));
    		log.fine(UserToolkit.getDetailedErrorMessage(ite, UserToolkit.ERROR_DETAILS.STACK_TRACE));
    	}
    	catch (IllegalArgumentException ire) {
    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
    				new Object[]{me.toString(), obj1.getClass().getSimpleName()});
    		
    		log.fine(UserToolkit.getDetailedErrorMessage(ire));
    		log.fine(UserToolkit.getDetailedErrorMessage(ire, UserToolkit.ERROR_DETAILS.STACK_TRACE));
    	}
    	catch (Throwable t) {
    		log.log(Level.WARNING, "Unable to invoke method {0} on object {1}", 
    				new Object[]{me.toString(), obj1.getClass().getSimpleName()});
    		
    		log.fine(UserToolkit.getDetailedErrorMessage(t));
    		log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
    	}
	}
	
	/**
	 * Static method that inserts a new event in the Java Event Dispatching thread for dispatching. The method
	 * to be invoked is represented by the Java Method me. Method data is stored in an EDTExecThread object and
	 * added to the event queue. When in queuing mode, the call is instead stored until <code>publish</code>
	 * is invoked. If already on the EDT, the method is executed immediately.
	 * 
	 * @param obj1 the Object context in which to execute java Method me
	 * @param me the java Method object that needs to execute
	 * @param params1 the Array of Objects representing the parametrization of the Method
	 */
	public static  void invokeOnEDT(Object obj1, Method me, Object[] params1) {
		// In queuing mode calls are only stored, even on the EDT. They run on publish and are
		// dropped on cancelQueuing.
		synchronized (EDTExecThread.class) {
			if (queuing) {
				objs.add(obj1);
				methods.add(me);
				mparams.add(params1);
				return;
			}
		}
		if (SwingUtilities.isEventDispatchThread()) {
			// On the EDT the call runs synchronously, so it completes before the caller's next
			// statement.
			executeNow(obj1, me, params1);
		}
		else {
			SwingUtilities.invokeLater(new EDTExecThread(obj1, me, params1));
		}
	}
	
	/**
	 * Static method that inserts a new event in the Java Event Dispatching thread for dispatching. Similar to 
	 * <code>invokeOnEDT</code>, but instead of using invokeLater, does an invokeAndWait, blocking this calling thread
	 * until the EDT frame is complete. 
	 * 
	 * @param obj1 the Object context in which to execute java Method me
	 * @param me the java Method object that needs to execute
	 * @param params1 the Array of Objects representing the parametrization of the Method
	 */
	public static void invokeEDTandWait(Object obj1, Method me, Object[] params1) {
		// invokeAndWait throws an Error when called from the EDT, so a call made on the EDT runs
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			executeNow(obj1, me, params1);
		}
		else {
			try {
				// Queuing mode is not consulted here, so this call can run before calls still
				// waiting in the queue.
				SwingUtilities.invokeAndWait(new EDTExecThread(obj1, me, params1));
			} catch (InterruptedException ire) {
				// keep the interrupt status for the caller
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException ite) {
				// The level check avoids building the detailed stack-trace message when warnings
				// are not logged.
				if (log.isLoggable(Level.WARNING)) {
					log.warning(UserToolkit.getDetailedErrorMessage(ite, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}
		}
	}

}
