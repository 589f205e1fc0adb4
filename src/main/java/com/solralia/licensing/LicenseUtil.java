/*
 * Helpers for licensing. They convert between byte arrays and colon-separated lowercase hex text,
 * encrypt and decrypt bytes through ProjectEncryptor with the fixed ENC_KEY, and reject
 * non-built-in plugin types when running as trialware. toStringBytes and toBytes are inverses:
 * bytes {10, -1} become "0a:ff", and that text parses back to the same two bytes.
 */
package com.solralia.licensing;

import com.solralia.core.PHMException;
import com.solralia.model.ProjectEncryptor;

import java.util.List;

public class LicenseUtil {
  static final String HEX_CHARS = "0123456789abcdef";

  static final String ENC_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

  // Formats bytes as colon-separated lowercase hex, e.g. "0a:1b:ff".
  public static String toStringBytes(byte[] addr) {
    // A null array yields a placeholder text, while an empty array yields an empty string.
    if (addr == null) {
      return "<no value>";
    }
    StringBuilder sb = new StringBuilder(32);
    int len = addr.length;
    if (len > 0) {
      // Masking with 0xff maps the signed byte into the range 0 to 255, so the high and low
      // nibbles both index HEX_CHARS within 0 to 15; byte -1 becomes 255 and prints as "ff".
      int first = addr[0] & 0xff;
      sb.append(HEX_CHARS.charAt(first >> 4)).
              append(HEX_CHARS.charAt(first & 0xf));
      for (int i = 1; i < len; i++) {
        int val = addr[i] & 0xff;
        sb.append(':').
                append(HEX_CHARS.charAt(val >> 4)).
                append(HEX_CHARS.charAt(val & 0xf));
      }
    }
    return sb.toString();
  }

  // Parses a colon-separated hex string back into bytes.
  public static byte[] toBytes(String byteString) {
    String[] hexVals = byteString.split(":");
    byte[] bytes = new byte[hexVals.length];
    int n = 0;
    for (String hex : hexVals) {
      // Each part must be one or two characters, so empty input, which splits into one empty part,
      // is rejected.
      if (hex.length() < 1 || hex.length() > 2) {
        throw new IllegalArgumentException("Bad byte string");
      }
      // Non-hex characters make parseInt throw NumberFormatException, and values from 0x80 upward
      // wrap when cast, so "ff" becomes -1.
      bytes[n++] = (byte) Integer.parseInt(hex, 16);
    }
    return bytes;
  }

  public static byte[] encrypt(byte[] clearBytes) throws PHMException {
    return ProjectEncryptor.encrypt(ENC_KEY.toCharArray(), clearBytes);
  }

  public static byte[] decrypt(byte[] encBytes) throws PHMException {
    return ProjectEncryptor.decrypt(ENC_KEY.toCharArray(), encBytes);
  }

  public static void validatePluginForTrialware(String typeName,
          List<String> inBuilTypes, boolean trialware) throws LicensingException {
    // Outside trialware, any plugin type is accepted.
    if (!trialware) {
      return;
    }
    boolean valid = false;
    for (String iType : inBuilTypes) {
      // Matching ignores case. In trialware, an empty list means every type is rejected.
      if (iType.equalsIgnoreCase(typeName)) {
        valid = true;
        break;
      }
    }
    if (!valid) {
      throw new LicensingException(null, "External plugins not allowed in trialware");
    }
  }

}
