/*
 * Immutable-style holder for LicenseState values, filled once through the constructor and read
 * back by the getters. The constructor sets validity, installation, status text, trial flag,
 * remaining session time and expiration date. NullLicenseManager, for example, builds one that is
 * valid and installed, has an empty status, is not trialware, has Long.MAX_VALUE milliseconds
 * remaining and a null date.
 */
package com.solralia.licensing;

import java.util.Date;

public class LicenseStateImpl implements LicenseState {

	private final boolean valid;
	private final boolean installed;
	private final String validationStatus;
	private final boolean trialware;
	private final long sessionRemainingTimeMS;
	/**
	 * The constructor never sets these four flags and nothing else in this class assigns them, so
	 * every instance reports all four as false.
	 */
	private boolean adaptiveFD;
	private boolean adaptiveMC;
	private boolean diagnostics;
	private boolean prognostics;
	private final Date expDate;

	public LicenseStateImpl(boolean isValid, boolean isInstalled,
			String validationStatus, boolean trialware, long sessionTimeMS, Date endDate) {
		this.valid = isValid;
		this.installed = isInstalled;
		this.validationStatus = validationStatus;
		this.trialware = trialware;
		this.sessionRemainingTimeMS = sessionTimeMS;
		this.expDate = endDate;
	}
	
	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public String getValidationStatus() {
		return validationStatus;
	}

	@Override
	public boolean isTrialware() {
		return trialware;
	}
	
	@Override
	public long getSessionTimeRemainingMS() {
		return sessionRemainingTimeMS;
	}

	@Override
	public boolean isAdaptiveFaultDetectionEnabled() {
		return adaptiveFD;
	}

	@Override
	public boolean isAdaptiveModelCalibrationEnabled() {
		return adaptiveMC;
	}

	@Override
	public boolean isDiagnosticsEnabled() {
		return diagnostics;
	}

	@Override
	public boolean isPrognosticsEnabled() {
		return prognostics;
	}

	@Override
	public Date getExpirationDate() {
		return expDate;
	}

}
