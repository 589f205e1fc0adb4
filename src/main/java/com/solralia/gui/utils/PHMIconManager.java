/*
 * Static cache of ImageIcons keyed by URL, with the map guarded by lockObj. getIcon loads an icon
 * on a miss. It removes entries whose load errored or aborted, so a later call loads them again,
 * and it can fall back to a bundled default icon.
 */
package com.solralia.gui.utils;

import java.awt.MediaTracker;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PHMIconManager {

	private static Icon DEFAULT_ICON = null;
	/**
	 * URL keys use URL.equals and hashCode, which may resolve host names.
	 */
	static HashMap<URL, Icon> managedIcons = new HashMap<URL, Icon>();
	static final Object lockObj = new Object();

	public static boolean existsIcon(URL url) {
		if (url == null) {
			return false;
		}
		synchronized (lockObj) {
			return managedIcons.get(url) != null;
		}
	}

	public static Icon getIcon(URL url, boolean substituteDefaultForBadURL) {
		Icon ic = null;
		if (url != null) {
			synchronized (lockObj) {
				ic = managedIcons.get(url);
			}
		}
		if (ic == null && url != null) {
			PHMIconManager.addIcon(url);
			synchronized (lockObj) {
				ic = managedIcons.get(url);
			}
		}
		// Only an icon whose load status is neither ABORTED nor ERRORED is returned; a failed one
		// is dropped from the cache before the fallback below.
		if (ic != null) {
			int icStatus = ((ImageIcon)ic).getImageLoadStatus();
			switch (icStatus) {
			case MediaTracker.ABORTED:
			case MediaTracker.ERRORED:
				ic = null;
				synchronized (lockObj) {
					managedIcons.remove(url);
				}
				break;
			default:
				return ic;
			}
		}
		if (substituteDefaultForBadURL) {
			// The default icon is created lazily and outside the lock; if it failed to load too,
			// null is returned.
			if (DEFAULT_ICON == null) {
				initDefaultIcon();
			}
			int defStatus = ((ImageIcon)DEFAULT_ICON).getImageLoadStatus();
			switch (defStatus) {
			case MediaTracker.ABORTED:
			case MediaTracker.ERRORED:
				return null;
			default:
				return DEFAULT_ICON;
			}
		} else {
			return null;
		}
	}

	public static Icon getIcon(URL url) {
		return PHMIconManager.getIcon(url, true);
	}

	public static void addIcon(URL url) {
		// An existing entry is kept, so a URL is loaded once until a failure removes it.
		if (!PHMIconManager.existsIcon(url)) {
			ImageIcon ic = new ImageIcon(url);
			synchronized (lockObj) {
				managedIcons.put(url, ic);
			}
		}
	}

	static void initDefaultIcon() {
		DEFAULT_ICON = new ImageIcon(PHMIconManager.class.getResource("/com/solralia/images/undefIcon.gif"));
	}
}
