package com.solralia.utils;

import com.solralia.project.model.ApplicOptions;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base for the file-backed double buffers; holds only the backing file name.
 */
public class UnlimitedBuffer {

	private String fileName;
	private static final AtomicLong TMP_COUNTER = new AtomicLong();

	/**
	 * A new backing file name in the default temp directory, named after the current time in
	 * milliseconds and a per-process sequence number, so two buffers made in the same millisecond
	 * do not share a file.
	 */
	protected static String newTmpFileName() {
		return ApplicOptions.getDefaultTmpDir() + System.currentTimeMillis() + "_" + TMP_COUNTER.incrementAndGet() + ".udbf";
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fName) {
		fileName = fName;
	}
	
}
