/*
 * Holds one process-wide LicenseManager, built by reflection from NullLicenseManager when this
 * class is first initialized. If that class cannot be loaded or instantiated, a severe message is
 * logged and the JVM exits with status 1. Subclasses supply the license state and the guidance
 * text.
 */
package com.solralia.licensing;

import java.util.logging.Logger;

public abstract class LicenseManager {

  /* Static Initializations */
  static final Logger log = Logger.getLogger("Licensing");
  public static final boolean GUI_MODE = Boolean.parseBoolean("true");
  /**
   * Declared after log because static fields initialize in order, and getLicManager needs log when
   * it fails.
   */
  private static final LicenseManager licMgr = getLicManager();

  /* Internal methods */
  private static String getNullLicenseManagerName() {
    return "com.solralia.licensing.NullLicenseManager";
  }

  /* External access APIs */
  public static LicenseManager getLicenseManager() {
    return licMgr;
  }

  private static LicenseManager getLicManager() {
    try {
      Class<?> licClass = Class.forName(getNullLicenseManagerName());
      return (LicenseManager) licClass.newInstance();
    } catch (Exception e) {
      log.severe("Licensing module not found. Exiting the application.");
      System.exit(1);
    }
    return null;
  }

  public abstract LicenseState getLicense();
  
  public abstract String getMissingLicenseGuidance();

}
