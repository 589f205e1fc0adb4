/*
 * Empty marker interface; implementing it only tags a class with this type.
 */
package com.solralia.core;

public interface ExampleBasedPredictiveModel {

}
