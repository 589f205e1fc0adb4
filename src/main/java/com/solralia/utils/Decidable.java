package com.solralia.utils;

/**
 * Marks an element a decision node can be made for (a component or an observed signal).
 */
public interface Decidable
{
}
