package com.solralia.core;

/**
 * This interface represents a design contract for classes that can translate a time value
 * from GMT (i.e., UCT) to an equivalent encoded time value and vice versa.
 * Functions are provided to translate a GMT (epoch) time value to a time value
 * in the translator encoding and back again.
 * @see Date
 * @see EncodingFormatter
 */
public interface GMTTranslator {
	//--------------------------------- Interface Definition ----------------------------

	/**
	 * Translates a time value from GMT (i.e., UCT) to the encoding defined by this translator.
	 * @param gmtTimeVal Epoch time value to be translated.
	 * @return Equivalent translated value, or {@code null} if the translation cannot be made.
	 */
	public Object fromGMT(Long gmtTimeVal);

	/**
	 * Translates a time value from the encoding defined by this translator to the GMT (epoch) equivalent.
	 * @param encTimeVal Encoded time value in the scale defined by this translator.
	 * @return Equivalent epoch time value, or {@code null} if the translation cannot be made.
	 */
	public Long toGMT(Object encTimeVal);
}
