package com.solralia.utils;

import java.util.ArrayList;

/**
 * Manages registered threads.
 */
public class ThreadRegistrar extends Registrar<Thread> {

  /** Start the thread passed in. Add to registered elements if needed. */
  public void start(Thread thread) {
    // Registered first, so the thread stays tracked even if start throws.
    register(thread);
    // A thread that already finished is not alive either, and Thread.start on it throws
    // IllegalThreadStateException.
    if (thread.getState() == Thread.State.NEW) {
      thread.start();
    }
  }

  /** Start all threads of specified type not of specified excluded type. */
  public void start(
      Class<? extends Thread> type,
      Class<? extends Thread> xType
    ) {
    ArrayList<Thread> threads = getElements(type, xType);
    // Each thread goes through start(Thread), so running ones are left as they are.
    for (Thread thread : threads) {
      start(thread);
    }    
  }
  /** Start all threads of specified type. */
  public void start(Class<? extends Thread> type) {
    start(type, null);
  }
  
  /** Notify thread passed in to stop. Optionally deregister the thread. */
  public void stopping(Thread thread, boolean unregistering) {
    // Only live UserThreads get the stop flag; other threads are not signalled.
    if (thread.isAlive() && thread instanceof UserThread) {
      UserThread userThread = (UserThread)thread;
      userThread.setStopping();
    }
    // Deregistering happens whether or not the thread was signalled.
    if (unregistering) {
      unregister(thread);
    }
  }
  /** {@link ThreadRegistrar#stopping(Thread thread, boolean unregistering)} */
  public void stopping(Thread thread) {
    stopping(thread, true);
  }
  
  /**
   * Notify all threads of specified type not of specified excluded type to
   * stop.
   * Optionally deregister threads.
   */
  public void stopping(
      Class<? extends Thread> type,
      Class<? extends Thread> xType,
      boolean unregistering
    ) {
    ArrayList<Thread> threads = getElements(type, xType);
    for (Thread thread : threads) {
      stopping(thread, unregistering);
    }     
  }
  /** Notify all threads of specified type not of specified excluded type to
      {@link ThreadRegistrar#stopping(Thread thread, boolean unregistering)}.
   */
  public void stopping(
    Class<? extends Thread> type,
    Class<? extends Thread> xType
  ) {
    stopping(type, xType, true);
  }
  /** Notify all threads of specified type to
      {@link ThreadRegistrar#stopping(Thread thread, boolean unregistering)}.
   */
  public void stopping(Class<? extends Thread> type, boolean unregistering) {
    stopping(type, null, unregistering);
  }
  /** Notify all threads of specified type to
      {@link ThreadRegistrar#stopping(Thread thread, boolean unregistering)}
      without deregistering them.
   */
  public void stopping(Class<? extends Thread> type) {
    stopping(type, false);
  }

}
