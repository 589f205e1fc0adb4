/*
 * Filters file names by their ending, for both Swing file choosers and java.io listings. All
 * extensions are upper-cased when stored and names are upper-cased before testing, so matching
 * ignores case. A disallowed ending is checked first and rejects a name even if an allowed ending
 * also matches. For example, with allowed ".TXT" and disallowed ".OLD.TXT", "notes.txt" passes and
 * "notes.old.txt" fails.
 */
package com.solralia.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter implements FilenameFilter {
	
	private String description;
	private ArrayList<String> extensions;
	/**
	 * Disallowed endings; these are set only by the four-argument constructor and are left
	 * untouched by the add and remove methods.
	 */
	private ArrayList<String> dextensions;
	
	public ExtensionFileFilter(String descriptionIn) {
		
		description = descriptionIn;
		extensions = new ArrayList<String>();
		dextensions = new ArrayList<String>();
	}
	
	public ExtensionFileFilter(ArrayList<String> extensionsIn, String descriptionIn) {
		
		description = descriptionIn;
		extensions = new ArrayList<String>();
		dextensions = new ArrayList<String>();
		
		for (int i=0; i<extensionsIn.size(); i++) {
			
			extensions.add(extensionsIn.get(i).toUpperCase());
		}		
	}
	
	public ExtensionFileFilter(String extensionIn, String descriptionIn) {
		
		description = descriptionIn;
		extensions = new ArrayList<String>();
		dextensions = new ArrayList<String>();
		extensions.add(extensionIn.toUpperCase());		
	}
	
	public ExtensionFileFilter(ArrayList<String> allowedExtensionsIn, ArrayList<String> disallowedExtensionsIn, String descriptionIn) {
		
		description = descriptionIn;
		extensions = new ArrayList<String>();
		dextensions = new ArrayList<String>();		
		
		for (int i=0; i<allowedExtensionsIn.size(); i++) {
			
			extensions.add(allowedExtensionsIn.get(i).toUpperCase());
		}
		
		for (int i=0; i<disallowedExtensionsIn.size(); i++) {
			
			dextensions.add(disallowedExtensionsIn.get(i).toUpperCase());
		}	
	}
	
	@Override
	public String getDescription() {
		
		 return description;
	}
	
	/**
	 * Duplicates are skipped after upper-casing, so "txt" and ".TXT" are different entries but
	 * "txt" and "TXT" are not.
	 */
	public void addExtension(String extension) {
		
		String ext = extension.toUpperCase();
		
		if (extensions.indexOf(ext) == -1) {
			
			extensions.add(ext);			
		}		
	}
	
	/**
	 * Only the first matching entry is removed; constructors do not drop duplicates, so a repeated
	 * extension may remain.
	 */
	public void removeExtension(String extension) {
		
		int indx;
		String ext = extension.toUpperCase();
		
		if ((indx = extensions.indexOf(ext)) != -1) {
			
			extensions.remove(indx);			
		}
	}
	
	/**
	 * Clears allowed extensions only; with an empty list, accept rejects every non-directory file.
	 */
	public void removeExtensions() {
		
		extensions = new ArrayList<String>();		
	}
	
	/**
	 * Returns the internal list itself, so changes by the caller alter the filter.
	 */
	public ArrayList<String> getExtensions() {
		
		return extensions;		
	}
	
	@Override
	public boolean accept(File file) {
		
		// Directories always pass so a file chooser can still navigate into them.
		if(file.isDirectory()) {
			
			return true;
		}
		
		String fName = file.getName().toUpperCase();
		
		String ext = "";
		
		for (int i=0; i<dextensions.size(); i++) {
			
			ext = dextensions.get(i);
			
			if (fName.endsWith(ext)) {
				
				return false;
			}			
		}
		
		for (int i=0; i<extensions.size(); i++) {
			
			ext = extensions.get(i);
			
			// The entry ".*" accepts any name that was not already rejected by a disallowed
			// ending.
			if (".*".equals(ext) || fName.endsWith(ext)) {
				
				return true;
			}			
		}
		
		return false;		
	}
	
	@Override
	public boolean accept(File directory, String fileName) {
		
		// Unlike the File overload, this one does not let directories through automatically; it
		// tests the name alone.
		String fName = fileName.toUpperCase();
		
		String ext = "";
		
		for (int i=0; i<dextensions.size(); i++) {
			
			ext = dextensions.get(i);
			
			if (fName.endsWith(ext)) {
				
				return false;
			}			
		}
		
		for (int i=0; i<extensions.size(); i++) {
			
			ext = extensions.get(i);
			
			if (".*".equals(ext) || fName.endsWith(ext)) {
				
				return true;
			}			
		}
		
		return false;		
	}
}
