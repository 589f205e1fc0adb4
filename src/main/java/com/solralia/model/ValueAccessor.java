/*
 * Exposes a single value of unspecified type through getValue.
 */
package com.solralia.model;

public interface ValueAccessor {
	public Object getValue();
}
