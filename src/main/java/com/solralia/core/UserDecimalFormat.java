/*
 * Extends DecimalFormat so that, in auto mode (UNDEF), each number gets one of three patterns
 * before it is formatted: one fixed pattern for large values, another fixed pattern for mid-range
 * values, and scientific notation for values that are too large or too close to zero.
 * setFixedBaseBounds derives eight band limits from the integer digits of the two fixed patterns,
 * and format compares each number with those limits. getFixedPattern or getScientificPattern then
 * shortens the chosen pattern by one character per sign, so the output width stays the same.
 * patternType and baseNum record what was last applied, so applyPattern runs only when the band,
 * the sign or the magnitude class changes. In the three fixed modes, format uses the applied
 * pattern unchanged.
 */
package com.solralia.core;

import com.solralia.utils.UserMath;

import java.text.DecimalFormat;
import java.text.FieldPosition;

public class UserDecimalFormat extends DecimalFormat
{
  /**
   * UNDEF selects auto mode, where format chooses a pattern for each number. As a patternType
   * value it means that no pattern has been chosen yet.
   */
  public static final int UNDEF = -1;
  public static final int FIXED_BIG = 0;
  public static final int FIXED_SMALL = 1;
  public static final int SCIENTIFIC = 2;

  public static final String DEFAULT_FIXED_BIG_PATTERN = "#####0.00";
  public static final String DEFAULT_FIXED_SMALL_PATTERN = "##0.00000";
  public static final String DEFAULT_SCIENTIFIC_PATTERN = "0.0000E00";

  private int formatType = UNDEF;
  /**
   * Holds which of the three patterns format last applied in auto mode. When the band is
   * unchanged, applyPattern is skipped.
   */
  private int patternType = UNDEF;
  /**
   * Holds the number that last caused a pattern to be applied. NaN forces the next auto-mode
   * format call to apply a pattern, and this is why setFixedBaseBounds resets it. Its sign, and in
   * the scientific band its magnitude compared with 1, decide whether the sign-adjusted pattern
   * must be rebuilt.
   */
  private double baseNum = Double.NaN;
  private String fixedBigPattern = DEFAULT_FIXED_BIG_PATTERN;
  private String fixedSmallPattern = DEFAULT_FIXED_SMALL_PATTERN;
  private String scientificPattern = DEFAULT_SCIENTIFIC_PATTERN;
  /**
   * Written by setFixedBaseBounds. With the default patterns the big-band limits are -100000,
   * -100, 1000 and 1000000, and the small-band limits are -100, -0.1, 0.1 and 1000.
   */
  private double fixedBigNegLowerBound, fixedBigNegUpperBound,
                 fixedBigPosLowerBound, fixedBigPosUpperBound,
                 fixedSmallNegLowerBound, fixedSmallNegUpperBound,
                 fixedSmallPosLowerBound, fixedSmallPosUpperBound;

  public UserDecimalFormat()
  {
    init(UNDEF);
  }

  /**
   * Values other than FIXED_BIG, FIXED_SMALL and SCIENTIFIC take init's default branch, but format
   * switches patterns only when the value is UNDEF.
   */
  public UserDecimalFormat(int val)
  {
    init(val);
  }

  /**
   * Switching to auto mode recomputes the bounds, as init does; a fixed type applies its pattern,
   * through the same rules as setFixedBasePattern.
   */
  public void setFormatType(int formatTypeIn)
  {
    formatType = formatTypeIn;
    setFixedBasePattern(fixedBigPattern, fixedSmallPattern);

    if (formatType == SCIENTIFIC)
      applyPattern(scientificPattern);
  }

  public int getFormatType()
  {
    return formatType;
  }

  public void setPatternType(int patternTypeIn)
  {
    patternType = patternTypeIn;
  }

  public int getPatternType()
  {
    return patternType;
  }

  public void setBaseNum(double baseNumIn)
  {
    baseNum = baseNumIn;
  }

  public double getBaseNum()
  {
    return baseNum;
  }

  public void setFixedBigPattern(String bigPattern)
  {
    setFixedBigPattern(bigPattern, false);
  }

  /**
   * With unresolved set to false, the pattern is only stored. With true it takes effect at once:
   * auto mode recomputes the bounds and clears baseNum, and FIXED_BIG mode applies the pattern.
   */
  public void setFixedBigPattern(String bigPattern, boolean unresolved)
  {
    if (!unresolved)
    {
      fixedBigPattern = bigPattern;
      return;
    }

    fixedBigPattern = bigPattern;

    if (formatType == UNDEF)
      setFixedBaseBounds();

    else
      if (formatType == FIXED_BIG)
        applyPattern(fixedBigPattern);
  }

  public String getFixedBigPattern()
  {
    return fixedBigPattern;
  }

  public void setFixedSmallPattern(String smallPattern)
  {
    setFixedSmallPattern(smallPattern, false);
  }

  /**
   * Follows the same rules as the big-pattern overload, except that FIXED_SMALL is the mode that
   * applies the pattern at once.
   */
  public void setFixedSmallPattern(String smallPattern, boolean unresolved)
  {
    if (!unresolved)
    {
      fixedSmallPattern = smallPattern;
      return;
    }

    fixedSmallPattern = smallPattern;

    if (formatType == UNDEF)
      setFixedBaseBounds();

    else
      if (formatType == FIXED_SMALL)
        applyPattern(fixedSmallPattern);
  }

  public String getFixedSmallPattern()
  {
    return fixedSmallPattern;
  }

  public void setScientificPattern(String val)
  {
    setScientificPattern(val, false);
  }

  /**
   * The bounds do not depend on this pattern. setFixedBaseBounds still runs in auto mode because
   * it clears baseNum, so the next format call applies the new scientific pattern.
   */
  public void setScientificPattern(String val, boolean unresolved)
  {
    if (!unresolved)
    {
      scientificPattern = val;
      return;
    }

    scientificPattern = val;

    if (formatType == UNDEF)
      setFixedBaseBounds();

    else
      if (formatType == SCIENTIFIC)
        applyPattern(scientificPattern);
  }

  public String getScientificPattern()
  {
    return scientificPattern;
  }

  /**
   * setFixedBaseBounds overwrites all eight bounds whenever patterns change in auto mode or the
   * type is set to auto, so set bounds after patterns and type.
   */
  public void setFixedBigNegLowerBound(double fixedBigNegLowerBoundIn)
  {
    fixedBigNegLowerBound = fixedBigNegLowerBoundIn;
  }

  public double getFixedBigNegLowerBound()
  {
    return fixedBigNegLowerBound;
  }

  public void setFixedBigNegUpperBound(double fixedBigNegUpperBoundIn)
  {
    fixedBigNegUpperBound = fixedBigNegUpperBoundIn;
  }

  public double getFixedBigNegUpperBound()
  {
    return fixedBigNegUpperBound;
  }

  public void setFixedBigPosLowerBound(double fixedBigPosLowerBoundIn)
  {
    fixedBigPosLowerBound = fixedBigPosLowerBoundIn;
  }

  public double getFixedBigPosLowerBound()
  {
    return fixedBigPosLowerBound;
  }

  public void setFixedBigPosUpperBound(double fixedBigPosUpperBoundIn)
  {
    fixedBigPosUpperBound = fixedBigPosUpperBoundIn;
  }

  public double getFixedBigPosUpperBound()
  {
    return fixedBigPosUpperBound;
  }

  public void setFixedSmallNegLowerBound(double fixedSmallNegLowerBoundIn)
  {
    fixedSmallNegLowerBound = fixedSmallNegLowerBoundIn;
  }

  public double getFixedSmallNegLowerBound()
  {
    return fixedSmallNegLowerBound;
  }

  public void setFixedSmallNegUpperBound(double fixedSmallNegUpperBoundIn)
  {
    fixedSmallNegUpperBound = fixedSmallNegUpperBoundIn;
  }

  public double getFixedSmallNegUpperBound()
  {
    return fixedSmallNegUpperBound;
  }

  public void setFixedSmallPosLowerBound(double fixedSmallPosLowerBoundIn)
  {
    fixedSmallPosLowerBound = fixedSmallPosLowerBoundIn;
  }

  public double getFixedSmallPosLowerBound()
  {
    return fixedSmallPosLowerBound;
  }

  public void setFixedSmallPosUpperBound(double fixedSmallPosUpperBoundIn)
  {
    fixedSmallPosUpperBound = fixedSmallPosUpperBoundIn;
  }

  public double getFixedSmallPosUpperBound()
  {
    return fixedSmallPosUpperBound;
  }

  /**
   * For a fixed type, only that type's pattern is reset and applied. The bounds stay zero until
   * auto mode is entered through setFormatType.
   */
  private void init(int formatTypeIn)
  {
    formatType = formatTypeIn;
    
    switch(formatType)
    {
      case FIXED_BIG:
        fixedBigPattern = DEFAULT_FIXED_BIG_PATTERN;
        applyPattern(fixedBigPattern);
        patternType = FIXED_BIG;
        break;

      case FIXED_SMALL:
        fixedSmallPattern = DEFAULT_FIXED_SMALL_PATTERN;
        applyPattern(fixedSmallPattern);
        patternType = FIXED_SMALL;
        break;

      case SCIENTIFIC:
        scientificPattern = DEFAULT_SCIENTIFIC_PATTERN;
        applyPattern(scientificPattern);
        patternType = SCIENTIFIC;
        break;

      // Covers UNDEF. All three patterns are reset and the bounds derived, and format picks the
      // band. The fixed small pattern is applied at once, because with DecimalFormat's own default
      // pattern format(double) takes a fast path that never reaches format below.
      default:
        fixedBigPattern = DEFAULT_FIXED_BIG_PATTERN;
        fixedSmallPattern = DEFAULT_FIXED_SMALL_PATTERN;
        scientificPattern = DEFAULT_SCIENTIFIC_PATTERN;
        setFixedBaseBounds();
        applyPattern(fixedSmallPattern);
    }
  }

  /**
   * Routed through the double overload so that long values go through the same band choice.
   */
  @Override
  public StringBuffer format(long num, StringBuffer result, FieldPosition fieldPosition)
  {
    return format((double) num, result, fieldPosition);
  }

  @Override
  public StringBuffer format(double num, StringBuffer result, FieldPosition fieldPosition)
  {
    // Only auto mode switches patterns. Every other mode formats with the pattern already applied.
    if (formatType == UNDEF)
    {
      // Zero always uses the fixed small band. Its pattern is rebuilt on the first call, on a
      // change of sign against baseNum, or when coming from another band.
      if (num == 0.0)
      {
        if (Double.isNaN(baseNum) ||
            UserMath.signOf(baseNum) != UserMath.signOf(num) ||
            patternType != FIXED_SMALL)
        {
          applyPattern(getFixedPattern(num, fixedSmallPattern));
          patternType = FIXED_SMALL;
          baseNum = num;
        }
      }

      else
        if ((num <= fixedBigNegLowerBound ||
             fixedBigPosUpperBound <= num) ||
            (fixedSmallNegUpperBound < num &&
             num < fixedSmallPosLowerBound))
        {
          // Reaching here means num is in the scientific band. With the defaults that is at or
          // beyond -100000 or 1000000, or nonzero strictly between -0.1 and 0.1. Crossing
          // magnitude 1 also forces a rebuild, because it decides the exponent's minus sign. For
          // example, 2500000 followed by 0.05 rebuilds, but 0.05 followed by 0.02 does not.
          if (Double.isNaN(baseNum) ||
              UserMath.signOf(baseNum) != UserMath.signOf(num) ||
              (Math.abs(baseNum) < 1.0) != (Math.abs(num) < 1.0) ||
              patternType != SCIENTIFIC)
          {
            applyPattern(getScientificPattern(num, scientificPattern));
            patternType = SCIENTIFIC;
            baseNum = num;
          }
        }

        else
          if (num <= fixedBigNegUpperBound ||
              num >= fixedBigPosLowerBound)
          {
            // This is the fixed big band. With the defaults it runs above -100000 up to -100, or
            // from 1000 up to below 1000000. For example, -500 applies "####0.00".
            if (Double.isNaN(baseNum) ||
                UserMath.signOf(baseNum) != UserMath.signOf(num) ||
                patternType != FIXED_BIG)
            {
              applyPattern(getFixedPattern(num, fixedBigPattern));
              patternType = FIXED_BIG;
              baseNum = num;
            }
          }

          else
            if (Double.isNaN(baseNum) ||
                UserMath.signOf(baseNum) != UserMath.signOf(num) ||
                patternType != FIXED_SMALL)
            {
              // What remains is the fixed small band, above -100 and below 1000 outside the
              // scientific gap. For example, -5 applies "##0.0000", and 5 applies the base
              // pattern.
              applyPattern(getFixedPattern(num, fixedSmallPattern));
              patternType = FIXED_SMALL;
              baseNum = num;
            }
    }

    return super.format(num, result, fieldPosition);
  }

  /**
   * In auto mode only the bounds are recomputed, and the next format call applies the pattern. In
   * a fixed mode the matching pattern is applied now, and SCIENTIFIC mode only stores the
   * patterns.
   */
  public void setFixedBasePattern(String bigPattern, String smallPattern)
  {
    fixedBigPattern = bigPattern;
    fixedSmallPattern = smallPattern;
    
    if (formatType == UNDEF)
      setFixedBaseBounds();

    else
      if (formatType == FIXED_BIG)
        applyPattern(fixedBigPattern);

      else
        if (formatType == FIXED_SMALL)
          applyPattern(fixedSmallPattern);
  }

  /**
   * Zero and positive numbers get basePattern. For a negative number, one character is removed
   * from the longer of the integer and fraction parts (the integer part on a tie), so the minus
   * sign keeps the width. For example, "#####0.00" becomes "####0.00".
   */
  private String getFixedPattern(double num, String basePattern)
  {
    int numSigns;
    int startIndx;
    int endIndx;
    String maxDigits;
    int numSignsAccommodated;
    int maxNumDigits;
    boolean intOnly;

    numSigns = (num < 0.0)?1:0;

    if (numSigns == 0)
      return basePattern;

    maxDigits = "0";
    startIndx = 0;
    endIndx = basePattern.indexOf('.');
    intOnly = false;

    if (startIndx != -1 &&
        endIndx != -1 &&
        startIndx < endIndx)
      maxDigits = basePattern.substring(startIndx, endIndx);

    // A pattern without '.' is all integer part. startIndx then passes the end, so the fraction
    // part is never filled.
    if (endIndx == -1 &&
        startIndx != -1)
    {
      maxDigits = basePattern;
      endIndx = basePattern.length();
      intOnly = true;
    }

    String maxDigitsLowerBound = "0";
    startIndx = endIndx + 1;
    endIndx = basePattern.length();
    
    if (startIndx != -1 &&
        endIndx != -1 &&
        startIndx < endIndx)
      maxDigitsLowerBound = basePattern.substring(startIndx, endIndx);

    numSignsAccommodated = 0;
    
    // The loop stops once both parts are down to one character, so no part is ever emptied.
    while (numSignsAccommodated < numSigns &&
           (maxDigits.length() > 1 ||
            maxDigitsLowerBound.length() > 1))
    {
      maxNumDigits = Math.max(maxDigits.length(), maxDigitsLowerBound.length());

      if (maxDigits.length() == maxNumDigits)
        maxDigits = maxDigits.substring(1, maxDigits.length());

      else
        maxDigitsLowerBound = maxDigitsLowerBound.substring(0, maxDigitsLowerBound.length()-1);

      numSignsAccommodated++;
    }

    if (!intOnly)
      return maxDigits + "." + maxDigitsLowerBound;

    return maxDigits;
  }

  /**
   * Works like getFixedPattern over the mantissa, fraction and exponent parts, but makes room for
   * up to two signs: the number's minus and the exponent's minus when the magnitude is below 1.
   * Each sign trims the longest part, preferring mantissa, then fraction, then exponent. For
   * example, -0.005 with "0.0000E00" trims the fraction twice, giving "0.00E00".
   */
  private String getScientificPattern(double num, String basePattern)
  {
    int numSigns;
    int startIndx;
    int endIndx;
    String maxDigits;
    String maxDigitsLowerBound;
    String maxDigitsUpperBound;
    int numSignsAccommodated;
    int maxNumDigits;

    numSigns = (num < 0.0)?1:0;
    numSigns += (Math.abs(num) < 1.0)?1:0;

    if (numSigns == 0)
      return basePattern;

    maxDigits = "0";
    startIndx = 0;
    endIndx = basePattern.indexOf('.');
    
    if (startIndx != -1 &&
        endIndx != -1 &&
        startIndx < endIndx)
      maxDigits = basePattern.substring(startIndx, endIndx);

    maxDigitsLowerBound = "0";
    startIndx = endIndx + 1;
    endIndx = basePattern.indexOf('E');
    
    if (startIndx != -1 &&
        endIndx != -1 &&
        startIndx < endIndx)
      maxDigitsLowerBound = basePattern.substring(startIndx, endIndx);

    maxDigitsUpperBound = "0";
    startIndx = endIndx + 1;
    endIndx = basePattern.length();
    
    if (startIndx != -1 &&
        endIndx != -1 &&
        startIndx < endIndx)
      maxDigitsUpperBound = basePattern.substring(startIndx, endIndx);

    numSignsAccommodated = 0;
    
    while (numSignsAccommodated < numSigns &&
           (maxDigits.length() > 1 ||
            maxDigitsLowerBound.length() > 1 ||
            maxDigitsUpperBound.length() > 1))
    {
      maxNumDigits = Math.max(maxDigits.length(),
                              Math.max(maxDigitsLowerBound.length(),
                                       maxDigitsUpperBound.length()));

      if (maxDigits.length() == maxNumDigits)
        maxDigits = maxDigits.substring(1, maxDigits.length());

      else
        if (maxDigitsLowerBound.length() == maxNumDigits)
          maxDigitsLowerBound = maxDigitsLowerBound.substring(0, maxDigitsLowerBound.length()-1);

        else
          maxDigitsUpperBound = maxDigitsUpperBound.substring(1, maxDigitsUpperBound.length());

      numSignsAccommodated++;
    }

    // The mantissa and exponent lose leading characters, while the fraction loses trailing ones.
    return maxDigits + "." + maxDigitsLowerBound + "E" + maxDigitsUpperBound;
  }

  /**
   * Integer digits are counted as the characters before '.', or as all but one character when
   * there is no '.'. Negative limits use one digit fewer because the minus sign takes a position.
   * With the defaults there are 6 and 3 integer digits, so the big band starts at 10^3 and ends
   * before 10^6.
   */
  private void setFixedBaseBounds()
  {
    int numDigitsBig;
    int numIntDigitsBig;
    int numDigitsSmall;
    int numIntDigitsSmall;

    numDigitsBig = fixedBigPattern.length()-1;
    numIntDigitsBig = fixedBigPattern.indexOf('.');

    if (numIntDigitsBig == -1)
      numIntDigitsBig = numDigitsBig;

    numDigitsSmall = fixedSmallPattern.length()-1;
    numIntDigitsSmall = fixedSmallPattern.indexOf('.');

    if (numIntDigitsSmall == -1)
      numIntDigitsSmall = numDigitsSmall;

    fixedBigNegLowerBound = -Math.pow(10.0, numIntDigitsBig-1);
    fixedBigNegUpperBound = -Math.pow(10.0, numIntDigitsSmall-1);
    fixedBigPosLowerBound = Math.pow(10.0, numIntDigitsSmall);
    fixedBigPosUpperBound = Math.pow(10.0, numIntDigitsBig);
    fixedSmallNegLowerBound = -Math.pow(10.0, numIntDigitsSmall-1);
    fixedSmallNegUpperBound = -Math.pow(10.0, -1.0);
    fixedSmallPosLowerBound = Math.pow(10.0, -1.0);
    fixedSmallPosUpperBound = Math.pow(10.0, numIntDigitsSmall);
    baseNum = Double.NaN;
  }
}
