package com.solralia.utils;

/**
 * Base for the file-backed double buffers; holds only the backing file name.
 */
public class UnlimitedBuffer {

	private String fileName;
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fName) {
		fileName = fName;
	}
	
}
