/*
 * Shared string tags, license type values and a date format for license tool data. The tags end in
 * a colon and serve as field labels. The two LICENSE_TYPE values are the choices for LicenseType,
 * and sdf formats and parses dates as four-digit year, month and day joined by hyphens.
 */
package com.solralia.licensing;

import java.text.SimpleDateFormat;

public class LicenseToolConstants {
  public static final String REQ_ID_TAG = "Request ID:";
  public static final String SYS_ID_TAG = "System ID:";
  public static final String TS_ID_TAG = "Timestamp:";
  public static final String USER_NAME_TAG = "Username:";
  public static final String EMAIL_TAG = "Email:";

  public static final String HID_TAG = "NIC:";

  public static final String START_DATE_TAG = "STARTDATE:";
  public static final String EXP_DATE_TAG = "EXPIRYDATE:";

  public static final String LIC_ID_TAG = "LICID:";
  public static final String ADAPTIVE_FD_ENABLE_TAG = "AFD_ENABLE:";
  public static final String ADAPTIVE_CALIB_ENABLE_TAG = "AC_ENABLE:";
  public static final String PROGNOSTICS_ENABLE_TAG = "PROG_ENABLE:";
  public static final String DIAGNOSTICS_ENABLE_TAG = "DIAG_ENABLE:";
  public static final String TRIAL_TAG = "Trialware:";
  public static final String SESSION_TIMEOUT_TAG = "SessionTimeout:";
  public static final String LICENSE_TYPE_TAG = "LicenseType:";

  /**
   * These two values are the options paired with LICENSE_TYPE_TAG.
   */
  public static final String LICENSE_TYPE_GUI = "GUI";
  public static final String LICENSE_TYPE_EMBEDDED = "Embedded";

  public static final String DT_FMT = "yyyy-MM-dd";
  /**
   * One static instance is shared by every caller, and a SimpleDateFormat carries mutable parsing
   * state between calls.
   */
  public static final SimpleDateFormat sdf = getDateFormat();

  static SimpleDateFormat getDateFormat() {
    // Starts from the default-locale date formatter, then applyPattern replaces its pattern with
    // DT_FMT.
    SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
    sdf.applyPattern(DT_FMT);
    return sdf;
  }

}
