/*
 * Contract for an element that reports its name and the names of its states as a list of strings.
 */
package com.solralia.core;

import java.util.ArrayList;

public interface ExpertNode {

	public String getName();

	public ArrayList<String> getStateNames();

}
