/*
 * Supplies a Swing formatter factory whose default formatter wraps the given EncodingFormatter.
 */
package com.solralia.utils;

import com.solralia.core.EncodingFormatter;

import javax.swing.text.DefaultFormatterFactory;

public class EncodingDefaultFormatterFactory extends DefaultFormatterFactory {
	
	public EncodingDefaultFormatterFactory(EncodingFormatter encodingFormatter) {
		
		super(new EncodingDefaultFormatter(encodingFormatter));		
	}
}
