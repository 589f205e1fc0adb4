/*
 * Builds, once at class load, an HTML document head that embeds the stylesheet read from
 * STATUS_CSS_FILE, and offers paragraph open and close tags with class names for status messages.
 * Callers put the head from getHTML_OPEN_TAG_WITH_CSS before paragraphs opened with one of the
 * P_*_OPEN constants and closed with P_CLOSE.
 */
package com.solralia.gui.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * StatusHTMLHelper contains the HTML/CSS for status messages.
 *
 */
public class StatusHTMLHelper extends HTMLHelper {
	
	/**
	 * Relative path, so it is resolved against the process working directory.
	 */
	private final static String STATUS_CSS_FILE = "./css/Status.css";
	
	public static String STATUS_HTML_TAG_WITH_CSS;
	
	public static final String P_INFO_TAG_OPEN = "<p class=info>";
	public static final String P_ALARM_TAG_OPEN = "<p class=alarm>";
	public static final String P_WARN_TAG_OPEN = "<p class=warning>";
	public static final String P_NORMAL_TAG_OPEN = "<p class=ret_normal>";
	public static final String P_DECISION_TAG_OPEN = "<p class=decision>";
	public static final String P_PHASE_TAG_OPEN = "<p class=phase>";
	public static final String P_CLOSE = "</p>";
	
	static {
		STATUS_HTML_TAG_WITH_CSS = "";
		StringBuilder buff = new StringBuilder();
		buff.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\r\n<!-- saved from url=(0014)about:internet -->\r\n");
		buff.append("<html>\n<head>\n<meta charset=\"utf-8\">\n<STYLE TYPE=\"text/css\">\n<!--");
		BufferedReader bfr = null;
		// Any failure to open or read the file is swallowed, so the head is still built, with an
		// empty or partial style block.
		try {
			bfr = new BufferedReader (new InputStreamReader (new FileInputStream(STATUS_CSS_FILE)));
			String line = "";
			// Lines are appended without line breaks, so the CSS ends up on one line.
			while ((line = bfr.readLine()) != null)
				buff.append(line);
		} catch (Throwable e) {
		} finally {
			if (bfr != null) {
				try { bfr.close();} catch (IOException e) {}
			}
		}
		buff.append("--></STYLE></head>\n");
		STATUS_HTML_TAG_WITH_CSS = buff.toString();
	}
	
	public static String getHTML_OPEN_TAG_WITH_CSS() {
		return STATUS_HTML_TAG_WITH_CSS;
	}
}
