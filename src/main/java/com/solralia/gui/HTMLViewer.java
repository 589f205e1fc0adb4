package com.solralia.gui;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;

/**
 * Shows HTML files (reports, listings, logs) in the system browser.
 */
public class HTMLViewer {

    public static void viewInExternalBrowser(String path) {
        viewInExternalBrowser(null, path);
    }

    /**
     * Opens the file in the system browser; when there is none, or it fails, an error dialog
     * relative to parent tells so.
     */
    public static void viewInExternalBrowser(Component parent, String path) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("No system browser available to show " + path);
            }
            Desktop.getDesktop().browse(new File(path).toURI());
        } catch (Exception ex) {
            ErrorDialog.showErrorDialog(parent, "Unable to view " + path, ex);
        }
    }
}
