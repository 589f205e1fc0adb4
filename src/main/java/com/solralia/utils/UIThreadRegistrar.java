/*
 * Cancels registered SwingWorker tasks, interrupting them if they are running, either for every
 * registered worker or for those returned for a given class.
 */
package com.solralia.utils;

import javax.swing.SwingWorker;

public class UIThreadRegistrar extends Registrar<SwingWorker<?, ?>> {

	public void cancelAllUIThreads() {
		for(SwingWorker<?, ?> uiThread : getElements()) {
			// Finished workers are skipped and stay registered; only unfinished ones are cancelled
			// and unregistered.
			if(!uiThread.isDone()) {
				uiThread.cancel(true);
				unregister(uiThread);
			}
		}
	}
	
	public void cancelUIThreadsOfType(Class<? extends SwingWorker<?, ?>> type) {
		for(SwingWorker<?, ?> uiThread : getElements(type)) {
			if(!uiThread.isDone()) {
				uiThread.cancel(true);
				unregister(uiThread);
			}
		}
	}
	
}
