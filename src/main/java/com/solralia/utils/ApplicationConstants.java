package com.solralia.utils;

import java.io.File;

/**
 * Application wide constants: the seed of the project password key and the root of the user's
 * documents (Projects, tmp, logs, Data, Images, Reports).
 */
public class ApplicationConstants
{
	/** The same seed as EProject.getKey(), so projects saved here load through the embedded API. */
	public static final String PROJECT_PASSWORD_KEY = "PROJECT_KEY_PLACEHOLDER";

	/**
	 * @return the default documents root, beside RunPHM's "FTE 3.7/configs" under the user's home.
	 */
	public static File getDefaultDocsDir()
	{
		return new File(System.getProperty("user.home", "."), "FTE 3.7");
	}
}
