/*
 * Builds observed tags from a comma-separated text file and merges them into a project's tag
 * manager. getObservedTags reads six non-blank lines in fixed order: tag names, aliases,
 * descriptions, data types, units and encodings. Each line after the first is matched to the tags
 * by position. addTagsToModel then drops tags the project already has, rejects alias clashes, adds
 * the rest and notifies the running application.
 */
package com.solralia.daccess;

import com.solralia.core.Alias;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.model.RunPHM;
import com.solralia.project.model.Project;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ObservedTagImporter {
	
	private String fileName = "";
	
	public ObservedTagImporter(String importFileName){
		this.fileName=importFileName;
	}
	
	enum DATA_TYPES {
		DOUBLE("Double", Double.class),
		FLOAT("Float", Float.class),
		LONG("Long", Long.class),
		INTEGER("Integer", Integer.class),
		SHORT("Short", Short.class),
		Boolean("Boolean", Boolean.class),
		CHAR("Character", Character.class),
		STRING("String", String.class);
		
		final String name;
		final Class<?> c;
		private DATA_TYPES(String label, Class<?> clazz) {
			name = label;
			c = clazz;
		}
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Each section loop skips blank lines, handles the first non-blank one and breaks, leaving
	 * line non-null; running out of input leaves line null, which the next check turns into a
	 * missing-section exception.
	 */
	public ArrayList<ObservedTag> getObservedTags() throws Exception {
		ArrayList<ObservedTag> tags = new ArrayList<ObservedTag>();
		FileReader src = new FileReader(fileName);
		BufferedReader bfr=null;
		String line=null;
		ObservedTag tag=null;
		try {
			bfr = new BufferedReader(src);
			//get tag name
			while ((line = bfr.readLine()) != null) {
				if(line.trim().equals(""))
					continue;
				// split without a limit drops trailing empty fields, so 'a,b,' gives two tags and
				// 'a,,b' is rejected for its inner blank; a line of only commas gives zero tags.
				String[] tagNames = line.split(",");
				checkForDuplicatesAndBlanks(tagNames);
				for(String name:tagNames) {
					tag = new ObservedTag();
					tag.setName(name);
					tags.add(tag);
				}
				break;
			}
			
			if(line==null)
				throw new Exception("Tags not defined");
			
			//get alias mappings
			Alias al = null;
			while ((line = bfr.readLine()) != null) {
				if(line.trim().equals(""))
					continue;
				// This split only tests whether any field is non-empty: a line like ',,' gives
				// length 0 and adds no aliases, yet still counts as the alias line.
				String[] aliasNames = line.split("[,]");
				if(aliasNames.length != 0) {
					// The -1 limit keeps trailing empty fields, so the count is the number of
					// commas plus one; for three tags 'x,,' gives 'x', '' and '' and passes.
					aliasNames = line.split("[,]", -1);
					if(aliasNames.length != tags.size()) {
						throw new Exception("Aliases not defined for each tag. \nTotal number of tags defined : " + tags.size() + 
								".\nTotal number of aliases :  " + aliasNames.length);
					}
					// Empty entries are not counted as duplicates: for 3 tags, ",,z" gives "", ""
					// and "z" and is accepted.
					checkForDuplicates(aliasNames);
					for(int i=0; i<tags.size(); i++) {
						// An alias equal to its own tag name is not stored.
						if(!UserToolkit.isNullOrEmpty(aliasNames[i]) && 
								!aliasNames[i].equals(tags.get(i).getName())) {
							al = new Alias();
							al.setName(aliasNames[i]);
							tags.get(i).getAliasManager().addElement(al);
						}
					}
				}
				break;
			}
			if(line==null)
				throw new Exception("Aliases not defined");
			
			//get tag descriptions
			while ((line = bfr.readLine()) != null) {
				if(line.trim().equals(""))
					continue;
				// Without a limit, trailing empty fields vanish: for three tags 'a,b,' has length
				// 2 and fails, while 'a,,c' passes with an empty middle description. The type and
				// unit lines are split the same way.
				String[] descs = line.split("[,]");
				if(descs.length != tags.size()) {
					throw new Exception("Descriptions not defined for each tag. \nTotal number of tags defined : " + tags.size() + 
							".\nTotal number of description strings :  " + descs.length);
				}
				for(int i=0; i<tags.size(); i++) {
					tags.get(i).setDescription(descs[i]);
				}
				break;
			}
			
			if(line==null)
				throw new Exception("Descriptions not defined");
			
			//get data types
			while ((line = bfr.readLine()) != null) {
				if(line.trim().equals(""))
					continue;
				String[] types = line.split("[,]");
				if(types.length != tags.size()) {
					throw new Exception("Data types not defined for each tag. \nTotal number of tags defined : " + tags.size() + 
							".\nTotal number of data type strings :  " + types.length);
				}
				for(int i=0; i<tags.size(); i++) {
					// Labels are compared by exact, case-sensitive equality with toString, so
					// 'Double' matches and 'double' does not.
					for(DATA_TYPES t: DATA_TYPES.values()) {
						if(types[i].equals(t.toString())) {
							tags.get(i).setDataType(t.c);
							break;
						}
					}
					if(tags.get(i).getDataType() == null)
						throw new Exception("Invalid data type " + types[i]);
				}
				break;
			}
			
			if(line==null)
				throw new Exception("Data types not defined");
			
			//get tag units
			while ((line = bfr.readLine()) != null) {
				if(line.trim().equals(""))
					continue;
				String[] units = line.split("[,]");
				if(units.length != tags.size()) {
					throw new Exception("Units not defined for each tag. \nTotal number of tags defined : " + tags.size() + 
							".\nTotal number of units :  " + units.length);
				}
				for(int i=0; i<tags.size(); i++) {
					tags.get(i).setUnit(units[i]);
				}
				break;
			}
			
			if(line==null)
				throw new Exception("Units not defined");
			
			//get tag encodings
			while ((line = bfr.readLine()) != null) {
				if(line.trim().equals(""))
					continue;
				// Here -1 keeps trailing empty fields, so the last tags may have blank encodings,
				// and a blank entry leaves that tag's encoding unset.
				String[] encodings = line.split("[,]", -1);
				if(encodings.length != tags.size()) {
					throw new Exception("Encodings not defined for each tag. \nTotal number of tags defined : " + tags.size() + 
							".\nTotal number of encoding strings :  " + encodings.length);
				}
				for(int i=0; i<tags.size(); i++) {
					if(!UserToolkit.isNullOrEmpty(encodings[i])) {
						tags.get(i).setEncoding(encodings[i]);
					}
				}
				break;
			}
			
			if(line==null)
				throw new Exception("Encodings not defined");
			
			
			return tags;
			
		} finally {
			try {
				// Closing the BufferedReader also closes the FileReader it wraps; the FileReader
				// is closed directly only when the wrapper was never created, and close failures
				// are ignored.
				if (bfr != null) {
					bfr.close();
				} else {
					src.close();
				}
			} catch (IOException e) {
			}
		}
	}	
	
	/**
	 * The given list is changed in place, since tags that duplicate existing names are removed
	 * from it; with an empty project no checks run.
	 */
	public void addTagsToModel(ArrayList<ObservedTag> tags, Project model) throws Exception{
		//check for duplicates if any
		ArrayList<ObservedTag> modelTags = model.getObsTagManager().getElements();
		//This also checks if the tag name and the alias, alias and tag name are the same.
		if(modelTags.size() > 0) {
			//Remove duplicate tag from imported list
			Iterator<ObservedTag> tagIterator = tags.iterator();
			while(tagIterator.hasNext()) {
				// A name clash silently drops the imported tag instead of failing the import.
				if(model.getObsTagManager().getElement(tagIterator.next().getName()) != null)
					tagIterator.remove();
			}
			
			//Check imported tag alias collide with other tags
			for(int i=0; i<tags.size(); i++) {
				//Only a single tag alias is imported in this format; a tag may have none
				Alias a = tags.get(i).getAliasManager().getElements().isEmpty() ? null
						: tags.get(i).getAliasManager().getElements().get(0);
				//Check collision with existing tags
				if(a != null && model.getObsTagManager().getElement(a.getName()) != null)
					throw new Exception("Imported tag " + tags.get(i).getName() +
							" has an alias with same name as an existing tag");
				//Check collision with existing alias'
				for(ObservedTag tag:modelTags) {
					// Fails if the imported alias is already an alias of an existing tag, or if
					// the imported tag's own name is; the throw comes before any tag is added.
					if((a != null && tag.getAliasManager().getElement(a.getName()) != null) ||
							tag.getAliasManager().getElement(tags.get(i).getName()) != null) 
						throw new Exception("Imported tag " + tags.get(i).getName() +
								" has an alias that is already mapped to an existing tag");
					
				}
			}
			
		}
		for(ObservedTag tag: tags) {
			model.getObsTagManager().addElement(tag);
		}
		// The notification is sent even when every imported tag was dropped.
		RunPHM.runphm.projectChanged(model.getObsTagManager());
	}
	
	/**
	 * The blank test trims but the duplicate test compares raw strings, so 'a' and ' a' count as
	 * different names.
	 */
	private void checkForDuplicatesAndBlanks(String[] names) throws Exception {
		ArrayList<String> uNames = new ArrayList<String>();
		for(String name: names) {
			if(name.trim().equals(""))
				throw new Exception("Blank tag name not allowed.");
			if(uNames.contains(name))
				throw new Exception("Duplicate tag name " + name);
			uNames.add(name);
		}
		uNames.clear();
	}
	
	private void checkForDuplicates(String[] names) throws Exception {
		ArrayList<String> uNames = new ArrayList<String>();
		for(String name: names) {
			if(UserToolkit.isNullOrEmpty(name))
				continue;
			if(uNames.contains(name))
				throw new Exception("Duplicate alias name " + name);
			uNames.add(name);
		}
		uNames.clear();
	}
	
}
