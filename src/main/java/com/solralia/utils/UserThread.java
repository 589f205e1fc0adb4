/*
 * Runs urun in a loop on its own thread until setStopping is called, and pauses between calls
 * while waiting is set. setWaiting(false) and setStopping wake the thread with notifyAll. The
 * flags are checked again under the lock before wait, so a wake-up sent just before wait is not
 * lost.
 */
package com.solralia.utils;

public abstract class UserThread extends Thread {

	private volatile boolean waiting = false;
	private volatile boolean stopping = false;

	@Override
	public void run() {
		while(!isStopping()) {
			while(isWaiting() && !isStopping()) {
				synchronized(this) {
					try {
						if(isWaiting() && !isStopping()) {
							wait();
						}
					}
					catch(Throwable t) {
						break;
					}
				}
			}
			// A pause or stop takes effect only after the current urun call returns.
			urun();
		}
	}
	
	public synchronized void setWaiting(boolean waitingIn) {
		if(waitingIn != waiting) {
			waiting = waitingIn;
			if(!waiting && !stopping) {
				notifyAll();
			}
		}
	}
	
	public synchronized boolean isWaiting() {
		return waiting;
	}
	
	public synchronized void setStopping() {
		if(!stopping) {
			stopping = true;
			notifyAll();
		}
	}
	
	public synchronized boolean isStopping() {
		return stopping;
	}
	
	public abstract void urun();
	
}
