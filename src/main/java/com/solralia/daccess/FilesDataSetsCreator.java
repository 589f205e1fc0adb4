/*
 * Turns each file into an offline data set and appends it to a caller-supplied list. The
 * constructor fixes the files, and createDataSets then handles them one by one. For each file it
 * builds a reader of the requested type, configured with the file's path relative to the working
 * directory, and gives the set a name generated from the file name. It binds the set to the
 * model's observed tags before appending it. A file that fails is skipped and noted in the
 * returned message, so an empty string means every file was added.
 */
package com.solralia.daccess;

import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilesDataSetsCreator {

public FilesDataSetsCreator(File[] fileList){
	files = fileList;
}

public String createDataSets(String type, Project model, List<OfflineDataSet> dSets) {
	
	StringBuilder msg = new StringBuilder();
	
	// Only a null list is rejected up front; a null model instead fails inside the loop, and every
	// file is then reported as skipped.
	if (dSets==null)
		return "Invalid arguments passed";
	
	OfflineDataReader reader = null;
	ArrayList<Object> configs = new ArrayList<Object>();
	OfflineDataSet dSet = null;
	String fName = "";
	for (File f : files) {
		try {
			reader = OfflineDataSet.newInstance(type);
			configs.clear();
			
			String path ="";
        	// Any Throwable from the relative-path step falls back to the absolute path, so this
        	// step alone never skips a file.
        	try {
        		path= UserToolkit.getRelativePath(f.getAbsolutePath(),
				System.getProperty("user.dir"), ".");
        	}
        	catch(Throwable t) {
        		path = f.getAbsolutePath();
        	}
			
			configs.add(new File(path));
			reader.setConfigs(configs);
			
			dSet = new OfflineDataSet();
			fName = f.getName();
			// Only the last dot is cut, so 'run.v2.csv' gives the base 'run.v2', and 'data' with
			// no dot stays 'data'.
			int indx = fName.lastIndexOf(".");
			dSet.setName(model.getOfflineDataSetManager().
					generateName(indx!=-1?fName.substring(0,indx):fName));
			
			dSet.addElement(reader);
			dSet.autoBindTags(model.getObsTagManager().getElements());
			// The set is appended only after every earlier step succeeds, so a file that throws
			// leaves dSets unchanged.
			dSets.add(dSet);
		} 
		catch (Exception e) {
			String path = "";
			try {
				//Try to generate cannonical path
				path = f.getCanonicalPath(); 
			} 
			catch (IOException ioe) {
				//If the cannonical path cannot be resolved,
				//fall back to the file name
				path = f.getName();
			}
			msg.append("Skipping file '")
				.append(path).append(" '\n")
				.append("\t")
				.append(e.getMessage()).append("\n");
		}
	}
	
	return msg.toString();
}

File[] files = null;

}
