package com.solralia.core;

/**
 * Tag representation for tags that are part of predicted data file.
 *
 */
public class PredictedTag extends RTag {
}
