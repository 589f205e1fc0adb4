package com.solralia.utils;

import com.solralia.core.ResidualSignal;

/**
 * A degradation signal made of residual signals, one per phase of a correlation model.
 */
@SuppressWarnings("serial")
public class CompositeResidualSignal extends CompositeSignal<ResidualSignal> {

	public CompositeResidualSignal() {
		super();
	}
}
