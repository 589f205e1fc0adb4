/*
 * Validates the given string and returns the results keyed by name.
 */
package com.solralia.licensing;

import java.io.IOException;
import java.util.Map;

public interface LicenseTool {
  
  public Map<String, Object> validateLicense(String unc) throws IOException, LicensingException;

}
