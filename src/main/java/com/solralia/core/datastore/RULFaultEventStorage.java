package com.solralia.core.datastore;

/**
 * Interface for storing and retrieving fault events for RUL.
 */
public interface RULFaultEventStorage extends FaultEventStorage {
}
