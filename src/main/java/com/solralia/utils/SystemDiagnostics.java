/*
 * Builds plain-text diagnostic reports by gathering labelled values into ordered string maps and
 * rendering them with one formatting loop that is repeated in each public report method. Each
 * report chooses its maps from application options, installed plugin types, project settings, Java
 * system properties and the OS environment. A value of "\b" marks a key as a section title. Key
 * suffixes and one exact key send a value to a helper that spreads paths, plugin lists or data
 * store parts over aligned continuation lines. Before printing, the local user name and host name
 * are masked wherever they appear as whole path segments.
 */
package com.solralia.utils;

import com.solralia.core.GMTDateEncodingFormatter;
import com.solralia.core.daccess.OfflineDataWriter;
import com.solralia.core.datastore.DataStore;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Collects system, application and project diagnostic information
 * and returns it as formatted text.
 */
public class SystemDiagnostics {
    /**
     * Name of a row listed in the properties array. Unless a system property has this name, it
     * starts out as a title marker. Each report then overwrites it in the Java map with the driver
     * list from odbcInfo, so the list keeps that slot in the runtime section.
     */
    private static final String ODBC_KEY = "Loaded ODBC Drivers";
    /**
     * Joins the data store class name and its child nodes in dataStoreSettings; appendDataStore
     * splits the text on the same character to put each part on its own line.
     */
    private static final String PLUGIN_CONFIG_SEP = ",";
    /**
     * Key of the data store row; the report loop compares keys to it exactly to choose
     * appendDataStore.
     */
    private static final String DATA_STORE_KEY = "Data Store";
    /**
     * Replacement for obfPattern matches, where $1 and $2 put back the delimiters captured before
     * and after the name, so only the name itself is replaced.
     */
    static String OBF_USER_NAME = "$1%UserName%$2";
    static String OBF_COMP_NAME = "$1%ComputerName%$2";
    
    /**
     * Indexed by the font style number, so the order assumes values 0 to 3 for plain, bold, italic
     * and both; any other value throws ArrayIndexOutOfBoundsException in projSettings.
     */
    static final String[] FONT_STYLES = {
        "PLAIN",
        "BOLD",
        "ITALIC",
        "BOLD/ITALIC"};

    /**
     * Property names repeated in the summary's Java section, looked up in the map built by
     * allJavaProps.
     */
    static final String[]  topProperties = new String[] {
        "java.runtime.name",
        "java.runtime.version",
        "java.specification.version",
        "java.home",
        "sun.boot.library.path",
        "sun.java.command",
        "os.name",
        "sun.os.patch.level",
        "os.arch",
        "sun.arch.data.model",
        "user.dir"};
    
    // Entries not found among the system properties become section titles.
    static final String[]  properties = new String[] {
        "\n- Java",
        "java.version",
        "java.vendor",
        "java.vendor.url",
        "java.vendor.url.bug",
        "java.runtime.name",
        "java.runtime.version",
        "java.specification.version",
        "java.specification.vendor",
        "java.specification.name",
        "\n- Java VM",
        "java.vm.version",
        "java.vm.vendor",
        "java.vm.name",
        "sun.management.compiler",
        "java.vm.specification.version",
        "java.vm.specification.vendor",
        "java.vm.specification.name",
        "java.vm.info",
        "sun.java.launcher",
        "\n- Java Runtime Information",
        "sun.boot.class.path",
        "sun.boot.library.path",
        "java.endorsed.dirs",
        "java.class.version",
        "java.home",
        "java.library.path",
        "java.io.tmpdir",
        "java.ext.dirs",
        "java.class.path",
        ODBC_KEY,
        "sun.java.command",
        "\n- Java OS Information",
        "os.name",
        "os.version",
        "sun.os.patch.level",
        "os.arch",
        "sun.arch.data.model",
        "sun.desktop",
        "sun.cpu.isalist",
        "sun.cpu.endian",
        "line.separator",
        "path.separator",
        "file.separator",
        "file.encoding",
        "file.encoding.pkg",
        "sun.jnu.encoding",
        "\n- Java User Information",
        "user.name",
        "user.home",
        "user.dir",
        "user.country",
        "user.language",
        "user.timezone",
        "\n- Other Java Information"
        };
    

    /**
     * Builds the general report without project data: summary rows, installed plugins, all Java
     * properties and the OS environment, in that order.
     */
    public static String systemInfo() {

        // Built first because the summary takes its Java rows from this map, and the ODBC row is
        // filled into it later.
        Map<String, String> mapAllJava = allJavaProps();

        Map<String, String> map = new LinkedHashMap<>();
        // The "\b" value makes the loop print this key alone as a title and restart the numbering.
        map.put("Summary:", "\b");
        map.put("\n- Application:", "\b");
        map.put("Application Version", "Follow The Evidence 3.7.0");
        // putAll into a LinkedHashMap appends the added rows, in that map's own order, after the
        // rows already present.
        map.putAll(appOpts());
        map.putAll(topJavaProps(mapAllJava));
        Map<String, String>[] maps = new Map[] {
                map, installedPlugins(), mapAllJava, osEnv()};

        // Computes formatting widths
        int i, l, w = 0;
        // w ends as the length of the longest key over all four maps, so every section shares one
        // key column width.
        for (Map<String, String> m : maps) {
            for (String s : m.keySet()) {
                l = s.length();
                if (l > w) {
                    w = l;
                }
            }
        }
        // Formatting strings -- 3 formats
        // fmtTtl = section title, fmt = for most rows,
        // fmtNp = no property key row following property with
        // long value, used for multi-row values.
        String fmtTtl = "%s";
        // Example with w = 10, row 5, key os.name and value Linux: a newline, then "    5  os.name
        // = Linux", with the number right-aligned in three places and the key padded to ten.
        String fmt = "%n  %3s  %-" + w + "s = %s";
        // Continuation line. The first argument is the separator printed at the end of the
        // previous line. Then comes a new line indented by seven spaces (the two, three and two of
        // fmt), an empty key padded to w, and three spaces, so the value lines up under the value
        // column above.
        String fmtNp = "%s%n       %-" + w + "s   %s";

        // Multi-row entries
        mapAllJava.put(ODBC_KEY, odbcInfo(fmtNp));

        // If the host name cannot be resolved, cn stays null and no computer-name masking is done.
        String cn = null;
        try {
            cn = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
        }
        String un = mapAllJava.get("user.name");
        String fs = mapAllJava.get("file.separator");
        // The separator is placed inside a regex alternation, so a single backslash must be
        // doubled to match itself; a slash needs no escaping.
        fs = fs.equals("\\") ? "\\\\" : fs;
        Pattern cnp = cn == null ?
            null :
            obfPattern(cn, fs);
        // un is not checked for null; obfPattern passes it through String.valueOf, so a missing
        // user.name still yields a pattern that compiles.
        Pattern unp = obfPattern(un, fs);

        StringBuilder sb = new StringBuilder();
        // The Formatter writes into sb; its toString returns the built text, and the close in
        // finally runs after that value is taken.
        Formatter f = new Formatter(sb);
        try {
            i = 1;
            // Outer and inner loops
            for (Map<String, String> m : maps) {
                // Rows are numbered across maps in iteration order; the counter restarts only at a
                // title.
                for (Map.Entry<String, String> e : m.entrySet()) {
                    String k = e.getKey();
                    String v = e.getValue();

                    // Obfuscates user and computer names
                    v = v == null ? null : unp.matcher(v).replaceAll(OBF_USER_NAME);
                    v = cnp == null || v == null ?
                        v :
                    // Computer name matches must follow user name changes
                        cnp.matcher(v).replaceAll(OBF_COMP_NAME);

                    // Section titles restart the row numbering
                    if ("\b".equals(v)) {
                        f.format("%s", k);
                        // Set to 0 so the increment at the end of the loop gives the first row
                        // after a title the number 1.
                        i = 0;
                    } else if (v == null ||
                               k.length() < 4 ||
                               !"path".equalsIgnoreCase(k.substring(k.length() - 4))
                               ) {
                        // Reached when the value is null or the key does not end in "path"
                        // (ignoring case). A null value falls through to the plain format, which
                        // prints null. Example: the key Static Data Filter Plugins ends in
                        // Plugins, so it goes to appendPlugin.
                        if (v != null &&
                            k.length() >= 7 &&
                            "Plugins".equalsIgnoreCase(k.substring(k.length() - 7))) {
                            appendPlugin(f, fmt, fmtNp, i, k, v);
                        } else if (v != null &&
                                   k.equals(DATA_STORE_KEY)) {
                            appendDataStore(f, fmt, fmtNp, i, k, v);
                        } else {
                            f.format(fmt, i, k, v);
                        }
                    } else {
                        // Keys ending in path that have a non-null value, such as java.class.path
                        // or sun.boot.library.path, are split on the path separator.
                        appendPath(f, fmt, fmtNp, i, k, v);
                    }
                    // Each non-title entry uses one number, even when it spans several lines or
                    // prints nothing.
                    i += 1;
                }
            }
            return f.toString();
        } finally {
            f.close();
        }
    } // systemInfo


    /**
     * Builds the project report: application rows with the project name, installed plugins, then
     * the project settings. Java properties and the OS environment are left out, and there is no
     * Summary title.
     */
    public static String projectInfo(Project p) {

        Map<String, String> mapAllJava = allJavaProps();
        Map<String, String> mapProjSet = projSettings(p);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("\n- Application:", "\b");
        map.put("Application Version", "Follow The Evidence 3.7.0");
        // Read from the settings map, where the name has already passed through toString, so a
        // null name shows as <null>.
        map.put("Project Name ", mapProjSet.get("Project Name"));
        map.putAll(appOpts());
        map.putAll(topJavaProps(mapAllJava));
        Map<String, String>[] maps = new Map[] {
                map, installedPlugins(), mapProjSet};

        // Computes formatting widths
        int i, l, w = 0;
        // The width covers only these three maps, so the column widths can differ from the other
        // reports.
        for (Map<String, String> m : maps) {
            for (String s : m.keySet()) {
                l = s.length();
                if (l > w) {
                    w = l;
                }
            }
        }
        // Formatting strings -- 3 formats
        // fmtTtl = section title, fmt = for most rows,
        // fmtNp = no property key row following property with
        // long value, used for multi-row values.
        String fmtTtl = "%s";
        String fmt = "%n  %3s  %-" + w + "s = %s";
        String fmtNp = "%s%n       %-" + w + "s   %s";

        // Multi-row entries
        mapAllJava.put(ODBC_KEY, odbcInfo(fmtNp));

        String cn = null;
        try {
            cn = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
        }
        String un = mapAllJava.get("user.name");
        String fs = mapAllJava.get("file.separator");
        fs = fs.equals("\\") ? "\\\\" : fs;
        Pattern cnp = cn == null ?
            null :
            obfPattern(cn, fs);
        Pattern unp = obfPattern(un, fs);

        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        try {
            i = 1;
            // Outer and inner loops
            for (Map<String, String> m : maps) {
                for (Map.Entry<String, String> e : m.entrySet()) {
                    String k = e.getKey();
                    String v = e.getValue();

                    // Obfuscates user and computer names
                    v = v == null ? null : unp.matcher(v).replaceAll(OBF_USER_NAME);
                    v = cnp == null || v == null ?
                        v :
                    // Computer name matches must follow user name changes
                        cnp.matcher(v).replaceAll(OBF_COMP_NAME);

                    // Section titles restart the row numbering
                    if ("\b".equals(v)) {
                        f.format("%s", k);
                        i = 0;
                    } else if (v == null ||
                               k.length() < 4 ||
                               !"path".equalsIgnoreCase(k.substring(k.length() - 4))
                               ) {
                        if (v != null &&
                            k.length() >= 7 &&
                            "Plugins".equalsIgnoreCase(k.substring(k.length() - 7))) {
                            appendPlugin(f, fmt, fmtNp, i, k, v);
                        } else if (v != null &&
                                   k.equals(DATA_STORE_KEY)) {
                            appendDataStore(f, fmt, fmtNp, i, k, v);
                        } else {
                            f.format(fmt, i, k, v);
                        }
                    } else {
                        appendPath(f, fmt, fmtNp, i, k, v);
                    }
                    i += 1;
                }
            }
            return f.toString();
        } finally {
            f.close();
        }
    } // projectInfo

    /**
     * Builds the fullest report. It contains the systemInfo sections plus the project name and the
     * data store row in the summary, with the project settings placed before the Java properties.
     */
    public static String diagInfo(Project p) {

        Map<String, String> mapAllJava = allJavaProps();
        Map<String, String> mapProjSet = projSettings(p);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("Summary:", "\b");
        map.put("\n- Application:", "\b");
        map.put("Application Version", "Follow The Evidence 3.7.0");
        map.put("Project Name ", mapProjSet.get("Project Name"));
        // Adds nothing when the project has no data store; otherwise the row is later spread over
        // lines by appendDataStore.
        map.putAll(dataStoreSettings(p));
        map.putAll(appOpts());
        map.putAll(topJavaProps(mapAllJava));
        // The order of this array is the order of the sections in the output.
        Map<String, String>[] maps = new Map[] {
                map, installedPlugins(), mapProjSet, mapAllJava, osEnv()};

        // Computes formatting widths
        int i, l, w = 0;
        for (Map<String, String> m : maps) {
            for (String s : m.keySet()) {
                l = s.length();
                if (l > w) {
                    w = l;
                }
            }
        }
        // Formatting strings -- 3 formats
        // fmtTtl = section title, fmt = for most rows,
        // fmtNp = no property key row following property with
        // long value, used for multi-row values.
        String fmtTtl = "%s";
        String fmt = "%n  %3s  %-" + w + "s = %s";
        String fmtNp = "%s%n       %-" + w + "s   %s";

        // Multi-row entries
        mapAllJava.put(ODBC_KEY, odbcInfo(fmtNp));

        String cn = null;
        try {
            cn = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
        }
        String un = mapAllJava.get("user.name");
        String fs = mapAllJava.get("file.separator");
        fs = fs.equals("\\") ? "\\\\" : fs;
        Pattern cnp = cn == null ?
            null :
            obfPattern(cn, fs);
        Pattern unp = obfPattern(un, fs);

        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        try {
            i = 1;
            // Outer and inner loops
            for (Map<String, String> m : maps) {
                for (Map.Entry<String, String> e : m.entrySet()) {
                    String k = e.getKey();
                    String v = e.getValue();

                    // Obfuscates user and computer names
                    v = v == null ? null : unp.matcher(v).replaceAll(OBF_USER_NAME);
                    v = cnp == null || v == null ?
                        v :
                    // Computer name matches must follow user name changes
                        cnp.matcher(v).replaceAll(OBF_COMP_NAME);

                    // Section titles restart the row numbering
                    if ("\b".equals(v)) {
                        f.format("%s", k);
                        i = 0;
                    } else if (v == null ||
                               k.length() < 4 ||
                               !"path".equalsIgnoreCase(k.substring(k.length() - 4))
                               ) {
                        if (v != null &&
                            k.length() >= 7 &&
                            "Plugins".equalsIgnoreCase(k.substring(k.length() - 7))) {
                            appendPlugin(f, fmt, fmtNp, i, k, v);
                        } else if (v != null &&
                                   k.equals(DATA_STORE_KEY)) {
                            appendDataStore(f, fmt, fmtNp, i, k, v);
                        } else {
                            f.format(fmt, i, k, v);
                        }
                    } else {
                        appendPath(f, fmt, fmtNp, i, k, v);
                    }
                    i += 1;
                }
            }
            return f.toString();
        } finally {
            f.close();
        }
    } // diagInfo

    // ********************  Utility methods  **********************

    static Pattern obfPattern(String target, String sep) {
        // Matches the name only as a whole segment. It must be preceded by the start of the text,
        // a backslash, a slash or the file separator, and followed by the end of the text or one
        // of these. Pattern.quote keeps regex characters in the name literal. Example: for user
        // abc, /home/abc/work becomes /home/%UserName%/work, while /home/abcd is left alone.
        String regex = "(^|\\\\|/|" + sep + ")" + Pattern.quote(String.valueOf(target)) +
            "($|\\\\|/|" + sep + ")";
        // Case-insensitive with Unicode case folding, so a differently cased name in a path is
        // also masked.
        return Pattern.compile(regex,
                               Pattern.CASE_INSENSITIVE |
                               Pattern.UNICODE_CASE);
    } // obfPattern

    static void appendPath(
        Formatter f,
        String fmt,
        String fmtNp,
        int    id,
        String prop,
        String value
        ) {
        // Read from System rather than from the caller's map. String.split treats it as a regex,
        // which matches literally for the usual colon or semicolon.
        String sep = System.getProperty("path.separator");
        String[] paths = value.split(sep);
        // split drops trailing empty strings, so a value made only of separators gives an empty
        // array and prints nothing. An empty value gives one empty element and prints a row with
        // an empty value.
        if (paths.length == 0) return;
        f.format(fmt, id, prop,
                 paths[0]);
        // Remaining entries go on their own rows below the value.
        int iMax = paths.length;
        for (int i = 1; i < iMax; i += 1) {
            // Example: /a:/b prints /a on the numbered row; the colon then ends that line, and /b
            // starts an indented line below it.
            f.format(fmtNp, sep, "", paths[i]);
        }
    } // appendPath

    static void appendPlugin(
        Formatter f,
        String fmt,
        String fmtNp,
        int    id,
        String prop,
        String value
        ) {
        // Matches the comma and space between elements of bracketed list text such as [A, B], and
        // is printed at the end of each line that continues.
        String sep = ", ";
        // Strip starting and ending brackets "[ ]"
        String trimmedList = value.length() >= 2 ?
            value.substring(1, value.length() - 1) : value;
        // Example: [A, B] is trimmed to "A, B" and split into A and B. [] becomes an empty string,
        // which split returns as one empty element, so a row with an empty value is printed.
        String[] plugins = trimmedList.split(sep);
        f.format(fmt, id, prop,
                 plugins[0]);
        // Remaining entries go on their own rows below the value.
        int iMax = plugins.length;
        for (int i = 1; i < iMax; i += 1) {
            f.format(fmtNp, sep, "", plugins[i]);
        }
    } // appendPlugin

    /**
     * Expects the text built by dataStoreSettings: the class simple name first, then each child
     * node, joined with PLUGIN_CONFIG_SEP.
     */
    static void appendDataStore(
        Formatter f,
        String fmt,
        String fmtNp,
        int    id,
        String prop,
        String value
        ) {
        String sep = PLUGIN_CONFIG_SEP;
        // A child whose text itself contains a comma is spread over extra lines, since split
        // cannot tell it apart from the joining separator.
        String[] configs = value.split(sep);
        f.format(fmt, id, prop,
                 configs[0]);
        int iMax = configs.length;
        for (int i = 1; i < iMax; i += 1) {
            f.format(fmtNp, sep, "", configs[i]);
        }
    } // appendDataStore

    /**
     * Used for settings that may be null, showing <null> where the formatter would otherwise print
     * null.
     */
    static String toString(Object o) {
        return o == null ?
            "<null>" :
            o.toString();
    }

    /**
     * Lists each JDBC driver that DriverManager returns to this class, with its version and
     * compliance flag. fmtNp comes from the caller, so the continuation lines share the report's
     * column width.
     */
    static String odbcInfo(
        String fmtNp
        ) {
        Enumeration<Driver> es = DriverManager.getDrivers();
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        // Example: a driver at version 4.2 that reports compliance adds "(version=4.2, jdbc
        // compliant=true)".
        String ft = "(version=%d.%d, jdbc compliant=%b)";
        String res = "<no drivers found>";
        try {
            // The first driver has no leading separator, so it sits on the ODBC row itself; each
            // later one ends the previous line with a comma and starts an aligned line.
            if (es.hasMoreElements()) {
                Driver d = es.nextElement();
                sb.append(d.getClass().getName());
                f.format(ft, d.getMajorVersion(), d.getMinorVersion(),
                         d.jdbcCompliant());
            }
            while (es.hasMoreElements()) {
                Driver d = es.nextElement();
                f.format(fmtNp, ",", "", d.getClass().getName());
                f.format(ft, d.getMajorVersion(), d.getMinorVersion(),
                         d.jdbcCompliant());
            }
            // Formatter.toString returns the text of sb, which also holds the class names appended
            // to sb directly, because the formatter writes into the same builder.
            res = f.toString();
        } finally {
            f.close();
        }
        return res;
    }
    // ********************  "compute once" methods  **********************

    static Map<String, String> allJavaProps() {

        // Returns the Java section as an ordered map: a title, then the names in properties in
        // their listed order, then every remaining system property sorted by name after the last
        // title.
        Map<Object, Object> props = System.getProperties();

        SortedMap<String, String> map1 = new TreeMap<>();
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            // The casts assume every key and value is a String; any other entry throws
            // ClassCastException.
            map1.put((String) e.getKey(), (String) e.getValue());
        }

        // Escapes line separator
        String v = map1.get("line.separator");
        // Turns the control characters into visible escapes, so the row prints as, for example,
        // \r\n instead of breaking the line; any other separator is kept as it is.
        v = v.equals("\n") ? "\\n" :
            v.equals("\r") ? "\\r" :
            v.equals("\n\r") ? "\\n\\r" :
            v.equals("\r\n") ? "\\r\\n" :
            v;
        map1.put("line.separator", v);

        Map<String, String> map2 = new LinkedHashMap<>();
        map2.put("\n\nJava Properties:", "\b");
        for (String p : properties) {
            String pv = map1.get(p);
            map2.put(p, pv == null ? "\b" : pv);
        }
        // Keys already placed keep their position, because putting an existing key into a
        // LinkedHashMap does not move it; the rest follow in the TreeMap's sorted order.
        map2.putAll(map1);
        return map2;
    } // allJavaProps

    /**
     * Expects the map from allJavaProps; a listed name missing there gets a null value, which
     * prints as null.
     */
    static Map<String, String> topJavaProps(Map<String, String> map) {
        Map<String, String> map2 = new LinkedHashMap<>();
        map2.put("\n- Java:", "\b");
        for (String p : topProperties) {
            map2.put(p, map.get(p));
        }
        return map2;
    }

    static Map<String, String> osEnv() {
        // The title key starts with a newline, which sorts ahead of names that begin with
        // printable characters, so in this sorted map it comes before the environment variables.
        Map<String, String> map = new TreeMap<>();
        map.put("\n\nOS Environment:", "\b");
        map.putAll(System.getenv());
        return map;
    }

    /**
     * Called by every report, so each report reloads the stored options before reading them.
     */
    static Map<String, String> appOpts() {
        // Loads the stored application options
        ApplicOptions.initFromStore();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Default Application User Directory",
                ApplicOptions.getProjectInfoDirPath());
        map.put("Default Project Parent Directory",
                ApplicOptions.getProjectDirPath());
        map.put("Default Project Data Directory",
                ApplicOptions.getDefaultDataDir());
        map.put("Default Image Directory",
                ApplicOptions.getDefaultImageDir());
        map.put("Default Log Directory",
                ApplicOptions.getDefaultLogDir());
        map.put("Default Report Directory",
                ApplicOptions.getDefaultReportDir());
        map.put("Default Temporary Directory",
                ApplicOptions.getDefaultTmpDir());
        // Numbers are turned into text so that all values fit the String map type.
        map.put("Refresh Interval",
                Double.toString(ApplicOptions.getRefreshInterval()));
        map.put("History Read Timeout",
                Long.toString(ApplicOptions.getHistoryReadTimeout()));
        map.put("Maximum Number of Plot Points",
                Integer.toString(ApplicOptions.getMaxNumPlotPoints()));
        return map;
    }

    /**
     * p and its project settings are dereferenced without null checks.
     */
    static Map<String, String> projSettings(Project p) {
        ProjectSettings ps = p.getProjectSettings();
        Map<String, String> map = new LinkedHashMap<>();
        // Two title rows follow each other; each prints only its key and resets the numbering.
        map.put("\n\nApplication Settings:", "\b");
        map.put("\n- Project Settings:", "\b");
        map.put("Project Name", toString(p.getName()));
        // Places the data store row in this section when the project has one.
        map.putAll(dataStoreSettings(p));
        
        map.put("\n- Design Settings:", "\b");
        map.put("Enabled Static Filter Types",
                toString(ps.getEnabledStaticFilterTypeNames()));
        map.put("Disabled Static Data Filter Types",
                toString(ps.getDisabledStaticDataFilterTypeNames()));
        map.put("Enabled Fault Detector Types",
                toString(ps.getEnabledFaultDetTypeNames()));
        map.put("Disabled Fault Detector Types",
                toString(ps.getDisabledFaultDetTypeNames()));

        map.put("\n- Dynamic Calibration Settings:", "\b");
        map.put("Automatic Calibration Update",
                Boolean.toString(ps.isAutoModelCalibrationUpdate()));
        map.put("Quality Index",
                Double.toString(ps.getDynamicTrainingQualityIndex()));
        map.put("Start Time",
                "<to be implemented>");
        map.put("Recurrence Type",
                "<to be implemented>");
        map.put("Enabled Dynamic Filter Types",
                toString(ps.getEnabledDynamicFilterTypeNames()));
        map.put("Disabled Dynamic Data Filter Types",
                toString(ps.getDisabledDynamicDataFilterTypeNames()));
        
        map.put("\n- Report Settings:", "\b");
        map.put("Report Directory", ps.getReportDirPath());
        map.put("Archive Test Report",
                 Boolean.toString(ps.isArchivedTestReport()));
        map.put("Monitoring Reporting Interval",
                Integer.toString(ps.getMaxMonitoringObs()));
        // The alarm-only flag takes precedence: if it and the include-all flag are both true, the
        // value is For Faulty Signals Only, and only when both are false is it No Plots. The
        // signal report option below follows the same rule.
        map.put("Report Plot Options",
                ps.isIncludeOnlyAlarmPlotInReport() ?
                "For Faulty Signals Only" : ps.isIncludePlotInReport() ?
                "Include All Plots" : "No Plots");
        map.put("Signal Report Options",
                ps.isCreateOnlyAlarmSignalReports() ?
                "For Faulty Signals Only" : ps.isCreateSignalReports() ?
                "Include All Signal Reports" : "No Signal Reports");

        map.put("\n- Data Settings:", "\b");
        map.put("Data Directory", ps.getDataDirPath());
        map.put("Maximum Data Block Points",
                Integer.toString(ps.getMaxNumDataBlockPoints()));
        map.put("GMT Date Format", ps.getGMTDateFormatName());
        map.put("Invalid Value",
                toString(ps.getInvalidVal()));

        map.put("\n- Display Settings:", "\b");
        map.put("Image Directory", ps.getImageDirPath());
        map.put("Report Phase Changes", Boolean.toString(ps.isReportPhaseChanges()));
        map.put("Report Warnings", Boolean.toString(ps.isReportWarnings()));
        map.put("Report Alarms", Boolean.toString(ps.isReportAlarms()));
        map.put("Report Decisions", Boolean.toString(ps.isReportDecisions()));
        map.put("Display Warnings", Boolean.toString(ps.isDisplayWarnings()));
        map.put("Display Alarms", Boolean.toString(ps.isDisplayAlarms()));
        map.put("Display UCond Decisions", Boolean.toString(ps.isDisplayUCond()));
        map.put("Display Decisions", Boolean.toString(ps.isDisplayDecisions()));

        map.put("Font", ps.getDisplayFont().getName());
        map.put("Font Size", Integer.toString(ps.getDisplayFont().getSize()));
        map.put("Font Style", FONT_STYLES[ps.getDisplayFont().getStyle()]);
        
        map.put("Foreground Color", toString(ps.getDisplayForeground()));
        
        map.put("\n- Application Options:", "\b");
        // The options are listed again here under their own title, so reports that include both
        // the summary and the settings show them twice.
        map.putAll(appOpts());

        return map;
    } // projSettings

    /**
     * Returns an empty map when the project has no data store, so no Data Store row is printed.
     * Otherwise it returns one row holding the store's simple class name and the text of each
     * non-null child of its tree node.
     */
    static Map<String, String> dataStoreSettings(Project p) {
        Map<String, String> map = new LinkedHashMap<>();
        DataStore ds = p.getDataStore();
        if (ds != null) {
            MutableTreeNode node = ds.getMutableTreeNode();
            StringBuilder sb = new StringBuilder();
            sb.append(ds.getClass().getSimpleName());
            if (node != null) {
                Enumeration<?> e = node.children();
                TreeNode t;
                while (e.hasMoreElements()) {
                    t = (TreeNode)e.nextElement();
                    if (t != null) {
                        sb.append(PLUGIN_CONFIG_SEP).append(t.toString());
                    }
                }
            }
            map.put(DATA_STORE_KEY, sb.toString());
        }                
        return map;
    } // dataStoreSettings

    /**
     * Each value is the printed form of a type-name list. All keys end in Plugins, so the report
     * loop sends them to appendPlugin, which strips the outer characters and splits on the comma
     * and space.
     */
    static Map<String, String> installedPlugins() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("\n- Installed Plugins:", "\b");
        map.put("Static Data Filter Plugins",
                StaticDataFilterManager.getTypeNames().toString());
        map.put("Dynamic Data Filter Plugins",
                DynamicDataFilterManager.getTypeNames().toString());
        map.put("Offline Data Reader Plugins",
                OfflineDataSet.getTypeNames().toString());
        map.put("Online Data Reader Plugins",
                OnlineDataSet.getTypeNames().toString());
        map.put("Offline Data Writer Plugins",
                OfflineDataWriter.getTypeNames().toString());
        map.put("Predictive Model Plugins",
                PredictiveModelManager.getTypeNames().toString());
        map.put("Fault Detector Plugins",
                FaultDetectorManager.getTypeNames().toString());
        // The prognostic row is added only when prognostics are enabled, which shifts the numbers
        // of the rows after it.
        if (RunPHM.isProgEnabled()) {
            map.put("Prognostic Model Plugins",
                    PrognosticModelManager.getTypeNames().toString());
        }
        map.put("Calibration Data Reducer Plugins",
                CalibrationDataReducer.getTypeNames().toString());
        map.put("Time Formatter Plugins",
                GMTDateEncodingFormatter.getTypeNames().toString());
        return map;
    } // installedPlugins

}
