/*
 * Holds aliases in a Manager, labelled "Aliases" by toString.
 */
package com.solralia.project.utils;

import com.solralia.core.Alias;

public class AliasManager extends Manager<Alias> {

	public AliasManager() {
		super();
	}

	public AliasManager(Object parentIn) {
		super(parentIn);
	}
	
	public String toString() {
		return "Aliases";
	}
}
