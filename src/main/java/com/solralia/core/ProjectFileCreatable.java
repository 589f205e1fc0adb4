package com.solralia.core;

import java.io.File;

/**
 * Determines if the file system folder of the underlying PHM project may be set.
 */
public interface ProjectFileCreatable
{
	/**
	 * Declared to throw any Exception, so callers must handle checked failures too.
	 */
	void setProjectFileDirectory(File projectFile) throws Exception;
}
