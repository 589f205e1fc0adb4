/*
 * Abstract DataFilter base that adds only plugin location constants; DIRECTORY turns the package
 * name into a relative path such as ./plugin/dynfilter/ with '/' separators.
 */
package com.solralia.core;

import java.io.File;

public abstract class DynamicDataFilter extends DataFilter {

	public static final String PACKAGE = "plugin.dynfilter";
	public static final String DIRECTORY = "." + File.separator + PACKAGE.replace('.', File.separatorChar)
			+ File.separator;
}
