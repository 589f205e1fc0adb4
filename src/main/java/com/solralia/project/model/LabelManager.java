/*
 * Holds the project's MLabel elements through the generic Manager and shows as "Labels" in the
 * tree.
 */
package com.solralia.project.model;

import com.solralia.project.gui.MLabel;
import com.solralia.project.utils.Manager;

public class LabelManager extends Manager<MLabel> {

	public LabelManager() {
		super();
	}

	public LabelManager(Object parentIn) {
		super(parentIn);
	}

	@Override
	public String toString() {
		return "Labels";
	}

}
