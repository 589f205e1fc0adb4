package com.solralia.utils;

import com.solralia.core.PredictedSignal;

/**
 * A degradation signal made of predicted signals, one per phase of a correlation model.
 */
@SuppressWarnings("serial")
public class CompositePredictedSignal extends CompositeSignal<PredictedSignal> {

	public CompositePredictedSignal() {
		super();
	}
}
