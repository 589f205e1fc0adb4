package com.solralia.utils;

import com.solralia.core.EncodingFormatter;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * Swing formatter that delegates to an EncodingFormatter. It commits on every valid edit, inserts
 * rather than overwrites, and lets invalid text stay while typing.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class EncodingDefaultFormatter extends DefaultFormatter {
	
	private EncodingFormatter encodingFormatter;
	
	public EncodingDefaultFormatter(EncodingFormatter encodingFormatterIn) {
		
		super();
		setCommitsOnValidEdit(true);		
		setOverwriteMode(false);
		setAllowsInvalid(true);
		encodingFormatter = encodingFormatterIn;
	}
	
	@Override
	public Object stringToValue(String strgIn) throws ParseException {
				
		// Text is accepted only if it parses and the value formats back; text that does not parse
		// raises a ParseException, and a value that does not format back gives null.
		Object val = encodingFormatter.parse(strgIn);
		
		if (val == null) {
			
			throw new ParseException(strgIn, 0);
		}
		
		String strg = encodingFormatter.format(val);
		
		if (strg == null) {
			
			return null;
		}
				
		return val;		
	}
	
	@Override
	public String valueToString(Object valueIn) throws ParseException {		
		
		// Text is returned only if it parses back to a value.
		String strg = encodingFormatter.format(valueIn);
		
		if (strg == null) {
			
			return null;
		}
		
		Object val = encodingFormatter.parse(strg);
		
		if (val == null) {
			
			return null;
		}
				
		return strg;		
	}

}
