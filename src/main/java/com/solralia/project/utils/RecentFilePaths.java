/*
 * Keeps a process-wide list of file paths, newest first, in static state and mirrors it into a
 * Properties object as one comma-separated value under RECENT_FILES. initFromStore loads
 * recentPaths.prp from the preferences folder and rebuilds the list. add and remove update the
 * list and, once initFromStore has run, the stored value, and updateStore writes that Properties
 * back, so it needs initFromStore to have run first.
 */
package com.solralia.project.utils;

import com.solralia.core.UserToolkit;
import com.solralia.model.RunPHM;
import com.solralia.utils.UserString;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the recent file list.
 */
public class RecentFilePaths {

    private static final Logger log = Logger.getLogger(RecentFilePaths.class.getName());
    private static final String RECENT_FILES_KEY = "RECENT_FILES";

    /**
     * Null until initFromStore runs, so add and remove change only the in-memory list before then.
     */
    private static Properties RECENT_FILE_PREFS = null;
    private static int maxAbbrevLen = 40;
    /**
     * Cap on the list length used by add; a value of 0 or less disables it.
     */
    private static int maxSize = 4;
    private static ArrayList<String> filePaths = new ArrayList<>();

    public static ArrayList<String> getFilePaths() {
        return filePaths;
    }

    //adds element to top of list. newer additions always at top
    public static void add(String filePath) {
        int indx = -1;
        if ((indx = filePaths.indexOf(filePath)) != -1) {
            filePaths.remove(indx);
        }
        // When the list is full, the oldest entry at the end is dropped before inserting. A
        // re-added path was already removed above, so [a, b, c, d] plus b gives [b, a, c, d] with
        // nothing dropped, while plus e gives [e, a, b, c].
        if (0 < maxSize && maxSize == filePaths.size()) {
            filePaths.remove(maxSize - 1);
        }
        filePaths.add(0, filePath);

        if (RECENT_FILE_PREFS != null) {
            String rfVal = filePaths.toString();
            // ArrayList.toString gives "[a, b]", and stripping the brackets stores "a, b".
            // initFromStore splits this at each ", " that begins an absolute path and trims each part.
            RECENT_FILE_PREFS.put(RECENT_FILES_KEY, rfVal.substring(1, rfVal.length() - 1));
        }
    }

    /**
     * Abbreviations come back in the same order as filePaths, so index i here matches
     * getFilePath(i).
     */
    public static ArrayList<String> getAbbrevs() {
        ArrayList<String> abbrevs = new ArrayList<>();
        for (int i = 0; i < filePaths.size(); i++) {
            UserString userStrg = new UserString(filePaths.get(i));
            userStrg.setSeparators("" + File.separator + File.pathSeparator);
            userStrg.setMaxSize(maxAbbrevLen);
            userStrg.setMaxNumFrontTokens(1);
            abbrevs.add(userStrg.toString());
        }
        return abbrevs;
    }

    public static String getFilePath(int index) {
        return filePaths.get(index);
    }

    public static void remove(String filePath) {

        int indx = -1;
        if ((indx = filePaths.indexOf(filePath)) != -1) {
            filePaths.remove(indx);
        }
        if (indx != -1 && RECENT_FILE_PREFS != null) {
            // For an emptied list toString gives "[]", and the substring stores "".
            String rfVal = filePaths.toString();
            RECENT_FILE_PREFS.put(RECENT_FILES_KEY,
                    UserToolkit.isNullOrEmpty(rfVal) ? "" : rfVal.substring(1, rfVal.length() - 1));
        }
    }

    public static void updateStore() {
        File prefsFile = new File(RunPHM.getPrefsFolder(), "recentPaths.prp");
        try {
            log.finest("Saving recent file paths");
            // FileWriter replaces the whole file; an IOException is only logged as a warning, so
            // callers are not told the save failed.
            try (FileWriter writer = new FileWriter(prefsFile)) {
                RECENT_FILE_PREFS.store(writer, "Recent File Paths");
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save recent file paths {0}",
                    UserToolkit.getDetailedErrorMessage(e));
        }
    }

    public static void initFromStore() {
        // A fresh Properties on every call discards any earlier load; with no file, or a failed
        // read, the list is built from whatever it holds, possibly nothing.
        RECENT_FILE_PREFS = new Properties();
        File prefsFile = new File(RunPHM.getPrefsFolder(), "recentPaths.prp");
        if (prefsFile.exists()) {
            try {
                try (FileReader reader = new FileReader(prefsFile)) {
                    RECENT_FILE_PREFS.load(reader);
                }
            } catch (IOException e) {
                log.log(Level.WARNING, "Unable to read recent file paths {0}",
                        UserToolkit.getDetailedErrorMessage(e));
            }
        }
        // Loaded entries are not cut to maxSize; blank pieces are skipped and each kept piece is
        // trimmed.
        filePaths = new ArrayList<>();
        // Paths are canonical, so each begins with "/", "\\" or a drive "C:\"; a comma in a name is kept.
        for (String s : RECENT_FILE_PREFS.getProperty(RECENT_FILES_KEY, "").split(", (?=/|\\\\|[A-Za-z]:\\\\)")) {
            if (!UserToolkit.isNullOrEmpty(s))
                filePaths.add(s.trim());
        }
    }
}
