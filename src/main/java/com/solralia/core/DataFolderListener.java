/*
 * Callback receiving the data folder when it changes.
 */
package com.solralia.core;

import java.io.File;

public interface DataFolderListener{
    void dataFolderChanged(File folder);
}
