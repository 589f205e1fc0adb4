package com.solralia.core;

import com.solralia.utils.Decidable;

/**
 * Signal representation for those signals that are part of the commands and
 * responses from upper level system/devices under observation.
 *
 */
public class ObservedSignal extends Signal implements Decidable {	
}
