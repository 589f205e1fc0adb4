package com.solralia.gui.utils;

import com.solralia.core.EncodingFormatter;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
   Formatter based on an EncodingFormatter, to be used with a
   JFormattedTextField in order to handle the detection of a valid
   encoded string.
*/
public class EncodingFormatterBasedFormatter extends DefaultFormatter {
  private EncodingFormatter fmt;

  public EncodingFormatterBasedFormatter(EncodingFormatter fmtIn) {
    assert fmtIn != null;
    fmt = fmtIn;
    // Partial or invalid text may be typed freely; validity is only checked when the value is
    // committed.
    setAllowsInvalid(true);
    setOverwriteMode(false);
  }

  public Object stringToValue(String string) throws ParseException {
    Object val = fmt.parse(string);
    // A null from parse marks the text as invalid. The ParseException stops the field from
    // committing it.
    if(val == null) {
      throw new ParseException("Invalid string", 0);
    }
    return val;
  }

  public String valueToString(Object value) {
    return fmt.format(value);
  }
}
