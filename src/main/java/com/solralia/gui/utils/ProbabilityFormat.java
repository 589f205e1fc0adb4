/*
 * DecimalFormat whose double formatting writes the value as a percentage with six decimals and no
 * percent sign; e.g. 0.25 gives "25.000000 ".
 */
package com.solralia.gui.utils;

import java.text.DecimalFormat;
import java.text.FieldPosition;

@SuppressWarnings("serial")
public class ProbabilityFormat extends DecimalFormat {

	public ProbabilityFormat() {
		super();
	}
	@Override
	public StringBuffer format(double num, StringBuffer result, FieldPosition fieldPosition) {
		// The value is narrowed to float, so digits beyond float precision are lost before
		// formatting.
		float prob = (float)num;
		StringBuffer retBuff = new StringBuffer();
		retBuff.append(ProbabilityFormat.formatProbAsPercentage(prob, true));
		result.append(ProbabilityFormat.formatProbAsPercentage(prob, true));
		return result;
	}
	
	public static String formatProbAsPercentage(float val) {
		return formatProbAsPercentage(val, false);
	}
	public static String formatProbAsPercentage(float val, boolean excludePctSymb) {
		// The pattern ends in a space, so the form with the symbol reads "25.000000  %" with two
		// spaces; String.format uses the default locale's decimal separator.
		String str = String.format("%.6f ", 100*val);
		return excludePctSymb ? str : str + " %";
	}
}
