package com.solralia.core;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This abstract class provides discovery of {@link EncodingFormatter}
 * implementations that are also GMT formatters and translators.
 */
public abstract class GMTDateEncodingFormatter {
	/**
	 * Get the names of the encoding formatter types that can be instantiated
	 * and implement both {@link GMTFormatter} and {@link GMTTranslator}.
	 * @return List of matching encoding formatter type names.
	 */
	public static ArrayList<String> getTypeNames() {
		// Builds a throwaway instance of each type; a type that fails to construct, yields null or
		// lacks either interface is dropped.
		ArrayList<String> typeNames = EncodingFormatter.getTypeNames();

		Iterator<String> iter = typeNames.iterator();
		while (iter.hasNext()) {
			String typeName = iter.next();
			try {
				EncodingFormatter encodingFormatter = EncodingFormatter.newInstance(typeName);
				if ((encodingFormatter == null) ||
						!(encodingFormatter instanceof GMTFormatter) ||
						!(encodingFormatter instanceof GMTTranslator)) {
					// Thrown only to reach the shared removal in the catch.
					throw new Exception();
				}
			} catch (Throwable t) {
				iter.remove();
			}
		}
		return typeNames;
	}
}
