package com.solralia.core;

import java.io.File;

/**
 * Applies statistical feature vector transformations to data blocks.
 */
public abstract class StaticDataFilter extends DataFilter
{
	public static final String PACKAGE = "plugin.statfilter";
	/**
	 * On a system whose separator is '/', "plugin.statfilter" gives "./plugin/statfilter/".
	 */
	public static final String DIRECTORY = "."+File.separator+PACKAGE.replace('.', File.separatorChar)+File.separator;

}
