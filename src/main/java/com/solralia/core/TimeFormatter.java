package com.solralia.core;

/** Marker interface for time formatters. **/
public interface TimeFormatter
{
}
