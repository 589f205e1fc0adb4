/*
 * Read-only view of a license: validity, installation, status text, trial flag, remaining session
 * time, feature switches and expiration date.
 */
package com.solralia.licensing;

import java.util.Date;

public interface LicenseState {

  boolean isValid();

  boolean isInstalled();

  String getValidationStatus();

  boolean isTrialware();
  
  long getSessionTimeRemainingMS();

  boolean isAdaptiveFaultDetectionEnabled();

  boolean isAdaptiveModelCalibrationEnabled();

  boolean isDiagnosticsEnabled();

  boolean isPrognosticsEnabled();

  Date getExpirationDate();

}
