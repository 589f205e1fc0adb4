/*
 * License manager that always reports a valid, installed, non-trial license with maximal session
 * time and no expiration date.
 */
package com.solralia.licensing;

public final class NullLicenseManager extends LicenseManager {

	@Override
	public LicenseState getLicense() {
		return new LicenseStateImpl(true, true, "", false, Long.MAX_VALUE, null);
	}

    @Override
    public String getMissingLicenseGuidance() {
        return "";
    }
}
