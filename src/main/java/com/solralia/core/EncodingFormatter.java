/*
 * Base for pluggable formatters that turn an object into a string and a string back into an
 * object. newInstance upper-cases the type name, resolves it in the plugin package through
 * UserToolkit.getClass and creates it reflectively, so the class needs an accessible no-argument
 * constructor. getTypeNames merges built-in names with upper-cased directory names, skipping
 * duplicates, then keeps only the names newInstance can create.
 */
package com.solralia.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class EncodingFormatter {

	public static final String PACKAGE = "plugin.eformat";
	public static final String DIRECTORY = "." + File.separator + PACKAGE.replace('.', File.separatorChar)
			+ File.separator;

	public abstract String format(Object o);

	public abstract Object parse(String sequence);

	public static EncodingFormatter newInstance(String typeName) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		Class<?> clas = UserToolkit.getClass(PACKAGE, typeName.toUpperCase());
		return (EncodingFormatter) clas.newInstance();
	}

	public static ArrayList<String> getTypeNames() {
		ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(DIRECTORY));
		ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.FORMATTER);
		for (String name : typeNames) {
			if (!inBuiltTypeNames.contains(name)) {
				inBuiltTypeNames.add(name);
			}
		}
		// drop type names that cannot be instantiated
		Iterator<String> iter = inBuiltTypeNames.iterator();
		while (iter.hasNext()) {
			String typeName = iter.next();
			try {
				//throws exception if not contained
				EncodingFormatter encodingFormatter  = EncodingFormatter.newInstance(typeName);
				if(encodingFormatter ==null) {
					throw new Exception();
				}
			} catch (Throwable t) {
				// Any failure, an Error included, drops the name instead of propagating.
				iter.remove();
			}
		}
		return inBuiltTypeNames;
	}
}
