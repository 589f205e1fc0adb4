package com.solralia.utils;

import com.solralia.core.ObservedSignal;

/**
 * A degradation signal made of the observed signal of a correlation model.
 */
@SuppressWarnings("serial")
public class CompositeObservedSignal extends CompositeSignal<ObservedSignal> {

	public CompositeObservedSignal() {
		super();
	}
}
