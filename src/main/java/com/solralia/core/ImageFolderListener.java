package com.solralia.core;

import java.io.File;

/**
 * A listener to load image in user chosen folder
 */
public interface ImageFolderListener {

	/**
	 * Loads images to viewer from chosen folder
	 * 
	 * @param imageFolder
	 *            The folder containing image
	 */
	public void imageFolderChanged(File imageFolder);
}
