package com.solralia.core;

/**
 * This interface defines the master enable and disable control over
 * model component execution.
 */
public interface FaultMask {
	/**
	 * Get the fault mask enable flag.
	 * @return {@code true} if the fault mask is enabled;
	 * otherwise {@code false}.
	 */
	public boolean isMaskEnabled();
}
