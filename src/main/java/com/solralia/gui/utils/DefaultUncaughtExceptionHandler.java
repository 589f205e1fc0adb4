package com.solralia.gui.utils;

import com.solralia.core.UserToolkit;
import com.solralia.model.RunPHM;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
   Handler for exceptions that are not caught anywhere else. Error messages
   are logged in DEBUG_LOGGER and shown to the user in a message dialog,
   whatever thread the exception occurred on.
*/
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
  /**
     Implemented to show the exception to the user in a message box.
  */
  public void uncaughtException(final Thread t, final Throwable e) {
    // Swing must be touched only on the event dispatch thread, so exceptions from other threads
    // are handed over with invokeLater.
    if(SwingUtilities.isEventDispatchThread()) {
      showException(t, e);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          showException(t, e);
        }
      });
    }
  }

  /**
     Shows the exception to the user in a message dialog.

     @param t The thread the exception occurred on
     @param e The exception
  */
  private void showException(Thread t, Throwable e) {
    // A null exception message is printed as "null" by String.format.
    String msg = String.format("Unexpected problem on thread %s: %s", t.getName(), e.getMessage());

    // Logged before the dialog, because showMessageDialog blocks until the user dismisses it.
    logException(t, e);
    JOptionPane.showMessageDialog(getActiveWindow(), msg);
  }

  /**
     Need the active window in order to have the error message dialog
     appear centered on the active window. If the active window cannot
     be determined, then no parent will be set for the dialog.
  */
  private Window getActiveWindow() {
    // Checks each registered window, then its owned windows depth-first. The first active one
    // found wins.
    for(Window w : RunPHM.runphm.getWinReg().getElements()) {
      if(w.isActive()) {
        return w;
      }
      Window owned = getSelectedWindow(w.getOwnedWindows());
      if(owned != null) {
        return owned;
      }
    }

    // With a null parent, JOptionPane places the dialog on its default frame.
    return null;
  }

  /**
   * Null arrays end the recursion.
   */
  private Window getSelectedWindow(Window[] w) {
    if(w == null) {
      return null;
    }

    for(Window wc : w) {
      if(wc.isActive()) {
        return wc;
      }
      Window owned = getSelectedWindow(wc.getOwnedWindows());
      if(owned != null) {
        return owned;
      }
    }

    return null;
  }

  /**
     @param t Not used, the log only takes a message.
  */
  private void logException(Thread t, Throwable e) {
    // Two log entries: the short message, then the stack trace.
    RunPHM.DEBUG_LOGGER.severe(UserToolkit.getDetailedErrorMessage(e));
    RunPHM.DEBUG_LOGGER.severe(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
  }
}
