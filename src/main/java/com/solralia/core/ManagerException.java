package com.solralia.core;

import java.util.ArrayList;

/**
 * This exception class collects the exceptions raised for individual
 * elements.
 *
 */
public class ManagerException extends PHMException {

    /**
     * Package-private, so other classes in com.solralia.core can read it directly.
     */
    ArrayList<Throwable> elementExceptions = new ArrayList<>();

    /**
     * Default exception constructor.
     * @param src the source of exception
     */
    public ManagerException(Object src) {
        super(src);
    }

    /**
     * Adds a new throwable to individual exception list.
     * @param ex the throwable to add.
     */
    public void addException(Throwable ex) {
        elementExceptions.add(ex);
    }

    /**
     * Returns true if individual list contains any throwable.
     * @return true if exception raised, false otherwise.
     */
    public boolean isExceptionRaised() {
        return (elementExceptions != null && !elementExceptions.isEmpty());
    }

    /**
     * Built only from the collected exceptions, not from a super message. It is empty when none
     * were added, and each non-empty detail ends with a newline.
     */
    @Override
    public String getMessage() {
        StringBuilder msgs = new StringBuilder();
        String s = "";
        if (isExceptionRaised()) {
            for (Throwable ex : elementExceptions) {
                s = UserToolkit.getDetailedErrorMessage(ex);
				if (s != null && !s.isEmpty()) {
                    msgs.append(s).append("\n");
                }
            }
        }
        return msgs.toString();
    }

    /**
     * Get the stack trace of the exception thrown
     * @return the string with stack trace
     */
    public String getStackTraceString() {
        // Same as getMessage, but asks UserToolkit for stack-trace details of each collected
        // exception.
        StringBuilder msgs = new StringBuilder();
        String s = "";
        if (isExceptionRaised()) {
            for (Throwable ex : elementExceptions) {
                s = UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE);
                if (s != null && !s.isEmpty()) {
                    msgs.append(s).append("\n");
                }
            }
        }
        return msgs.toString();
    }
}
