package com.solralia.core;

import com.solralia.core.daccess.DataPoint;
import com.solralia.datastore.ObjectEncoderThread;
import com.solralia.project.utils.PersistentBitSet;
import com.solralia.utils.ExtensionFileFilter;
import com.solralia.utils.ProjectUpgrade;
import com.solralia.utils.UserMath;

import java.awt.Graphics;
import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.Introspector;
import java.beans.PersistenceDelegate;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class provides extra functionality that is not readily
 * provided by classes that are part of the java core packages.
 */
public class UserToolkit {
    private static final Logger log = Logger.getLogger(UserToolkit.class.getName());
    private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    /**
     * The end of line string
     */
    public final static String NEW_LINE_STR = "\n";
    /**
     * Value to use for tolerance when comparing values of doubles
     */
    public final static double ALLOWED_ERR = 1.0E-06;
    // --------------------------------------------------------------------------------------------//
    // IPv4 POW constants.
    // --------------------------------------------------------------------------------------------//
    private static final long POW24 = (long) Math.pow(2, 24);
    private static final long POW16 = (long) Math.pow(2, 16);
    private static final long POW8 = (long) Math.pow(2, 8);
    private static final long MAX_IPV4 = (long) Math.pow(2, 32) - 1;
    public static final Pattern PRINTABLE_ASCII_PATTERN = Pattern.compile("[\\x20-\\x7E]+");
    static final byte paddingByte = getPaddingByte();

    public static enum ERROR_DETAILS {

        STACK_TRACE, CAUSE_TRACE;
    }

    /**
     * Method that is used to find the indexes of all unique points in a set
     * of points.  This method is arguably one of the most inefficient ways of
     * finding unique points.  If possible use a different method.
     *
     * @param pts the points in which unique points are to be found.
     * @return an integer array of indexes of all unique points (in the order
     * as they are found in the points array).
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getUniquePoints(double[][],int)
     * getUniquePoints
     */
    public static int[] getUniquePoints(double[][] pts) throws Exception {
        return (UserMath.getUniquePoints(pts, pts.length));
    }

    /**
     * Method that is used to find the indexes of all unique data points in a set
     * of points.  This method is arguably one of the most inefficient ways of
     * finding unique points.  If possible use a different method.
     *
     * @param pts the data points in which unique points are to be found.
     * @return an integer array of indexes of all unique points (in the order
     * as they are found in the points array).
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getUniquePoints(DataPoint[], int)
     * getUniquePoints
     */
    public static int[] getUniquePoints(DataPoint[] pts) throws Exception {
        return (UserMath.getUniquePoints(pts, pts.length));
    }

    /**
     * Method that is used to find the indexes of unique points in a set
     * of points.  This method is arguably one of the most inefficient ways of
     * finding unique points.  If possible use a different method.
     *
     * @param pts the points in which unique points are to be found.
     * @param numUsedPts the number of points in array considered (with first numUsedPts
     * data points setting).
     * @return an integer array of indexes of all unique points (in the order
     * as they are found in the points array).
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getUniquePoints(DataPoint[], int)
     * getUniquePoints
     */
    public static int[] getUniquePoints(DataPoint[] pts, int numUsedPts) throws Exception {
        return (UserMath.getUniquePoints(pts, numUsedPts));
    }

    /**
     * Method that is used to find the indexes of unique markers in a set
     * of data.  A marker is defined as two data points found in a set of
     * data whose associated binary representation are the same.
     *
     * If the points array is provided with the binary info, then the method
     * getUniquePoints(double [][], byte [][][]) should be used instead.
     *
     * @param pts the points in which unique markers are to be found.
     * @return an integer array of indexes of all unique points (in the order
     * as they are found in the points array).
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getUniqueMarkers(double[][], int)
     * getUniqueMarkers
     */
    public static int[] getUniqueMarkers(double[][] pts) throws Exception {
        return (UserMath.getUniqueMarkers(pts, pts.length));
    }

    /**
     * Method that is used to find the indexes of unique points in a set
     * of data points.
     *
     * @param pts the points in which unique points are to be found.
     * @param numUsedPts the number of points in array considered (with first numUsedPts
     * data points setting).
     * @return an integer array of indexes of all unique points (in the order
     * as they are found in the points array).
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getUniquePoints(double[][], int)
     * getUniquePoints
     */
    public static int[] getUniquePoints(double[][] pts, int numUsedPts) throws Exception {
        return (UserMath.getUniquePoints(pts, numUsedPts));
    }

    /**
     * Method that is used to find the indexes of all unique markers in a set
     * of data points.
     *
     * @param pts the data points in which unique points are to be found.
     * @return an integer array of indexes of all unique markers (in the order
     * as they are found in the points array).
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getUniqueMarkers(DataPoint[], int)
     * getUniqueMarkers
     */
    public static int[] getUniqueMarkers(DataPoint[] pts) throws Exception {
        return (UserMath.getUniqueMarkers(pts, pts.length));
    }

    /**
     * Method that is used to find the indexes of unique markers in a set
     * of points.  A marker is defined as two points found in a set of
     * data points whose associated binary representation are the same.
     *
     * As a optimization trick, the binary representation is represented by the points array.
     *
     * @param pts the points in which unique points are to be found.
     * @param byPts the binary representation of the point set
     * @return an integer array of indexes of all unique points (in the order
     * as they are found in the points array).
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getUniquePoints(double[][], byte[][][],
     * int) getUniquePoints
     */
    public static int[] getUniquePoints(double[][] pts, byte[][][] byPts) throws Exception {
        if (pts.length > byPts.length) {
            throw new Exception("Byte arrays have fewer number of points.");
        }

        return (UserMath.getUniquePoints(pts, byPts, pts.length));
    }

    /**
     * Method that is used to find the indexes of unique markers in a set
     * of points.  A marker is defined as two points found in a set of
     * data points whose associated binary representation are the same.
     *
     * As a optimization trick, the binary representation is represented by the points
     * array, or the comparable points array.
     *
     * @param compPts the comparable points in which unique points are to be found.
     * @param pts the points associated with the comparable points array above.
     * @param byPts the binary representation of the point set
     * @return an integer array of indexes of all unique points (in the order
     * as they are found in the points array).
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getUniquePoints(java.lang.Comparable[][],
     * double[][], byte[][][], int) getUniquePoints
     */
    public static int[] getUniquePoints(Comparable<?>[][] compPts, double[][] pts, byte[][][] byPts) throws Exception {
        if (pts.length > byPts.length) {
            throw new Exception("Byte arrays have fewer number of points.");
        }

        return (UserMath.getUniquePoints(compPts, pts, byPts, pts.length));
    }

    /**
     * This method attempts to find a maximum of two points in the points array.  One of the points with have
     * the maximum value in the specified column of points.  The other will have the minimum value.
     *
     * @param pts the points array
     * @return an array of 2 points with one of the points having the minimum value and the other having the
     * maximum value of the points in a particular column of points (based on the reference column setting).
     *
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getMinMaxPoints(double[][], int) getMinMaxPoints
     */
    public static int[] getMinMaxPoints(double[][] pts) throws Exception {
        return (UserMath.getMinMaxPoints(pts, pts.length));
    }

    /**
     * This method attempts to find a maximum of two points in the points array.  One of the points with have
     * the maximum value in the specified column of points.  The other will have the minimum value.
     *
     * @param pts the points array
     * @param numUsedPts the number of points in array considered (with first numUsedPts
     * data points setting).
     * @return an array of 2 points with one of the points having the minimum value and the other having the
     * maximum value of the points in a particular column of points (based on the reference column setting).
     *
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getMinMaxPoints(double[][], int) getMinMaxPoints
     */
    public static int[] getMinMaxPoints(double[][] pts, int numUsedPts) throws Exception {
        return (UserMath.getMinMaxPoints(pts, numUsedPts));
    }

    /**
     * This method attempts to find the maximum or minimum point in the data points array
     * based on the preference number.  Therefore, if the preference is negative, a minimum point is
     * returned, else a maximum point is returned.
     *
     * @param pts an array of data points to check for either a minimum or maximum depending
     * on the preference number
     *
     * @return the indexes of the maximum / minimum points found.
     *
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getPrefMinMaxPoints(double[][],int)
     * getPrefMinMaxPoints
     */
    public static int[] getPrefMinMaxPoints(double[][] pts) throws Exception {
        return (UserMath.getPrefMinMaxPoints(pts, pts.length));
    }

    /**
     * This method attempts to find the maximum or minimum point in the data points array
     * based on the preference number.  Therefore, if the preference is negative, a minimum point is
     * returned, else a maximum point is returned.
     *
     * @param pts an array of data points to check for either a minimum or maximum depending
     * on the preference number
     * @param numUsedPts the number of points in array considered (with first numUsedPts
     * data points setting).
     *
     * @return the indexes of the maximum / minimum points found.
     *
     * @throws java.lang.Exception if an exception is encountered
     * @see com.solralia.utils.UserMath#getPrefMinMaxPoints(double[][],int)
     * getPrefMinMaxPoints
     */
    public static int[] getPrefMinMaxPoints(double[][] pts, int numUsedPts) throws Exception {
        return (UserMath.getPrefMinMaxPoints(pts, numUsedPts));
    }

    /**
     * method that is used to get the package name of an object
     *
     * @param obj the object whose package name is to be returned.
     * 
     * @return the package name of the object
     */
    public static String getPackageName(Object obj) {
        Class<?> clas = obj.getClass();
        return (clas.getPackage().getName());
    }

    /**
     * This method is used to obtain the short class name of an object
     *
     * @param obj the object whose short class name is to be returned.
     * 
     * @return the short class name of the object.
     */
    public static String getClassName(Object obj) {
        int indx;
        Class<?> clas = obj.getClass();
        String className = clas.getName();
        String packgName = "";
        String classLeafName = className;
        if (((indx = classLeafName.lastIndexOf('.')) != -1) && (indx + 1 < classLeafName.length())) {
            packgName = classLeafName.substring(0, indx);
            classLeafName = classLeafName.substring(indx + 1, classLeafName.length());
        }

        String altPackgLeafName;
        String packgLeafName = packgName;
        String altPackgName = altPackgLeafName = "";
        if (((indx = packgLeafName.lastIndexOf('.')) != -1) && (indx + 1 < packgLeafName.length())) {
            altPackgName = packgLeafName.substring(0, indx);
            packgLeafName = packgLeafName.substring(indx + 1, packgLeafName.length());
            altPackgLeafName = altPackgName;
            if (((indx = altPackgLeafName.lastIndexOf('.')) != -1) && (indx + 1 < altPackgLeafName.length())) {
                altPackgLeafName = altPackgLeafName.substring(indx + 1, altPackgLeafName.length());
            }

        }

        if ((indx = classLeafName.lastIndexOf('_')) != -1) {
            String prefClassLeafName = classLeafName.substring(0, indx);
            if (classLeafName.equals(prefClassLeafName + '_' + altPackgLeafName.toUpperCase())) {
                if (packgLeafName.equals(prefClassLeafName.toLowerCase())) {
                    return (prefClassLeafName);
                }

            }

        }

        if (packgLeafName.equals(classLeafName.toLowerCase())) {
            return (classLeafName);
        }

        return (classLeafName);
    }

    /**
     * this method is used to attempt to resolve a class name given the package and the class name
     *
     * @param packgName the package in which the class is thought to exists
     * @param className the name of the class to be resolved.
     * 
     * @return the resolved class
     * @throws java.lang.ClassNotFoundException if the class cannot be found
     */
    public static Class<?> getClass(String packgName, String className) throws ClassNotFoundException {
        String fClassName;
        int indx;
        try {
            String classLeafName;
            fClassName = classLeafName = className;
            if (((indx = classLeafName.lastIndexOf('.')) != -1) && (indx + 1 < classLeafName.length())) {
                classLeafName = classLeafName.substring(indx + 1, classLeafName.length());
                classLeafName = classLeafName.trim();
                if (classLeafName.length() < 1) {
                    throw (new Exception("Invalid class " + className));
                }

            }

            String packgLeafName = packgName;
            if (((indx = packgLeafName.lastIndexOf('.')) != -1) && (indx + 1 < packgLeafName.length())) {
                packgLeafName = packgLeafName.substring(indx + 1, packgLeafName.length());
                packgLeafName = packgLeafName.trim();
                if (packgLeafName.length() < 1) {
                    throw (new Exception("Invalid package " + packgName));
                }

            }

            fClassName = packgName + '.' + classLeafName;
            try {
                return (Class.forName(fClassName));
            } catch (Throwable t) {
                fClassName = packgName + '.' + classLeafName.toLowerCase() + '.' + classLeafName;
            }

            try {
                return (Class.forName(fClassName));
            } catch (Throwable t) {
                fClassName = packgName + '.' + classLeafName.toLowerCase() + '.' + classLeafName + '_' + packgLeafName.toUpperCase();
            }

            try {
                return (Class.forName(fClassName));
            } catch (Throwable t) {
                throw new Exception();
            }

        } catch (Throwable t) {
            throw (new ClassNotFoundException("Cannot load class " + className));
        }
    }

    /**
     * This method is used to determine whether an object could be assigned
     * a class type.  It delegates to Class.isAssignableFrom.
     *
     * @param c1 the class that is considered
     * @param c2 the class that needs to be assigned to the class type of the instance.
     *
     * @return whether an object could be assigned a particular class type.
     */
    public static boolean isAssignableFrom(Class<?> c1, Class<?> c2) {
        return c1.isAssignableFrom(c2);
    }

    /**
     * This method is used to return the first parent found for the object which is
     * an instance of the desired class type.
     *
     * @param clazz is the desired class
     * 
     * @param obj the object in which the search was made.  It is expected
     * to be or have parentable relatives with parents.
     *
     * @return the desired parent or null if an instance of
     * clazz is not found.
     */
    public static <T> T getParent(Class<T> clazz, Object obj) {
        if (clazz.isInstance(obj)) {
            return clazz.cast(obj);
        }

        if (obj instanceof Parentable) {
            return getParent(clazz, ((Parentable) obj).getParent());
        }

        return null;
    }

    /**
     * This method is used to set property descriptor value attribute for virtual
     * properties associated with a class and an attribute name that may or may not be
     * associated with the properties.
     *
     * @param c the class for which this action is required.  It is expected to have
     * possible virtual properties not descriptors
     *
     * @param attribName the attribute for which the value is to be set
     * 
     * @param value the value to set to the attribute name, if the descriptor is found.
     */
    public static void setPropertyDescriptor(Class<?> c, String attribName, Object value) {
        try {
            BeanInfo info = Introspector.getBeanInfo(c);
            PropertyDescriptor[] pds = info.getPropertyDescriptors();
            for (PropertyDescriptor pd : pds) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isTransient(f.getModifiers())) {
                        if (pd.getName().equals(f.getName())) {
                            pd.setValue(attribName, value);
                        }

                    }
                }

            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * This method is used to set a bean descriptor value attribute for virtual
     * properties associated with a class and an attribute name that may or may not be
     * associated with the properties.
     *
     * @param c the class for which this action is required.  It is expected to have
     * possible virtual properties not descriptors
     *
     * @param attribName the attribute for which the value is to be set
     * 
     * @param value the value to set to the attribute name, if the descriptor is found.
     */
    public static void setBeanDescriptor(Class<?> c, String attribName, Object value) {
        try {
            BeanInfo info = Introspector.getBeanInfo(c);
            BeanDescriptor bd = info.getBeanDescriptor();
            bd.setValue(attribName, value);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * This method attempts to return the sub-directories of the specified directory.
     *
     * @param dirName the name of the directory
     *
     * @return the list of sub-directory names of the specified directory.
     */
    public static ArrayList<String> getDirNames(String dirName) {
        File file;
        ArrayList<String> dirNames = new ArrayList<String>();
        File dir = getCanonicalFile(dirName);
        String[] fNames = dir.list();
        if (fNames == null) {
            return dirNames;
        }

        for (int i = 0; i < fNames.length; i++) {
            file = getCanonicalFile(new File(dir, fNames[i]).getPath());
            if (file.isDirectory()) {
                dirNames.add(fNames[i]);
            }

        }

        return dirNames;
    }

    /**
     * Method that is used to determine the relative path to a working directory
     * given an absolute path.
     *
     * @param apath the absolute path
     * @param wpath the working directory path
     * @param wsymb string representation of working directory.
     *
     * @return the relative path from the working directory to the absolute path.
     * @throws java.lang.Exception if a relative path cannot be obtained
     */
    public static String getRelativePath(String apath, String wpath, String wsymb) throws Exception {
        wpath = wpath.replace('/', File.separatorChar);
        apath = apath.replace('/', File.separatorChar);
        StringTokenizer wtoken = new StringTokenizer(wpath, File.separator, false);
        StringTokenizer atoken = new StringTokenizer(apath, File.separator, false);
        String wstrg;
        String astrg;
        String cpath = "";
        String rpath = "";
        while (wtoken.hasMoreTokens() || atoken.hasMoreTokens()) {
            wstrg = "";
            if (wtoken.hasMoreTokens()) {
                wstrg = wtoken.nextToken();
            }

            astrg = "";
            if (atoken.hasMoreTokens()) {
                astrg = atoken.nextToken();
            }

            if (wstrg.equals(astrg)) {
                if (cpath.length() > 0) {
                    cpath = cpath + File.separator;
                }

                cpath = cpath + wstrg;
            } else {
                if (cpath.length() < 1) {
                    break;
                }

                if (wstrg.length() > 0) {
                    if (rpath.length() > 0) {
                        rpath = rpath + File.separator;
                    }

                    rpath = rpath + "..";
                }

                while (wtoken.hasMoreTokens()) {
                    wstrg = wtoken.nextToken();
                    if (wstrg.length() > 0) {
                        if (rpath.length() > 0) {
                            rpath = rpath + File.separator;
                        }

                        rpath = rpath + "..";
                    }

                }

                if (astrg.length() > 0) {
                    if (rpath.length() > 0) {
                        rpath = rpath + File.separator;
                    }

                    rpath = rpath + astrg;
                }

                while (atoken.hasMoreTokens()) {
                    astrg = atoken.nextToken();
                    if (astrg.length() > 0) {
                        if (rpath.length() > 0) {
                            rpath = rpath + File.separator;
                        }

                        rpath = rpath + astrg;
                    }

                }

            }
        }

        if (rpath.equals("")) {
            if (!cpath.equals(wpath)) {
                throw (new Exception("No relative path can be derived for " + apath));
            }

            if ((wsymb != null) && (!wsymb.equals(""))) {
                rpath = wsymb + File.separator;
            }

        } else if ((wsymb != null) && (!wsymb.equals(""))) {
            if (!rpath.startsWith(wsymb + File.separator)) {
                rpath = wsymb + File.separator + rpath;
            }

        }

        return rpath;
    }

    /**
     * This method is used to obtain the canonical path representation of a file
     *
     * @param path the path in which a canonical path representation is desired
     *
     * @return the canonical path representation of a file
     */
    public static String getCanonicalPath(String path) {
        File file = new File(path);
        String cpath = file.getAbsolutePath();
        try {
            cpath = file.getCanonicalPath();
        } catch (Throwable t) {
            // ignore
        }
        return cpath;
    }

    /**
     * This method is used to obtain the canonical file representation of a file
     *
     * @param path the path in which a canonical file representation is desired
     *
     * @return the canonical file representation of a path representation.
     */
    public static File getCanonicalFile(String path) {
        File file = new File(path);
        File cfile = file.getAbsoluteFile();
        try {
            cfile = file.getCanonicalFile();
        } catch (Throwable t) {
            // ignore
        }
        return cfile;
    }

    /**
     * This method is used to copy a piped input stream to a file
     *
     * @param pipe the piped input stream
     * @param foutp the output file to which the original file is to be copied to
     * 
     * @exception IOException is thrown if an input/output exception occurs 
     */
    public static void copyStream(PipedInputStream pipe, String foutp) throws IOException {
        if ((pipe == null) || (foutp == null)) {
            return;
        }

        FileOutputStream outp = new FileOutputStream(getCanonicalPath(foutp));
        BufferedOutputStream boutp = new BufferedOutputStream(outp);
        try {
            int inByte = 0;
            while ((inByte = pipe.read()) != -1) {
                boutp.write(inByte);
            }
        } finally {
            try {
                boutp.close();
            } catch (IOException ignoreCloseEx) {
                log.log(Level.WARNING, "Unable to close model file stream", ignoreCloseEx);
            }
        }
    }

    /**
     * This method is used to copy the contents of a file to a particular
     * file name
     *
     * @param finp the input file to copy into another
     * @param foutp the output file into which the original file is to be copied to
     *
     * @return whether the copy was a success or not.
     * @throws java.io.IOException if the files cannot be input / output compatible
     */
    public static boolean copyFile(String finp, String foutp) throws IOException {
        if (finp.equals(foutp)) {
            return (true);
        }

        FileInputStream inp = new FileInputStream(getCanonicalPath(finp));
        BufferedInputStream binp = new BufferedInputStream(inp);
        try {
            FileOutputStream outp = new FileOutputStream(getCanonicalPath(foutp));
            BufferedOutputStream boutp = new BufferedOutputStream(outp);
            try {
                binp.transferTo(boutp);
            } finally {
                boutp.close();
            }
        } finally {
            binp.close();
        }
        return (true);
    }

    /**
     * This is a convenience method used to compare the contents of two files
     *
     * @param f1 the first file to be compared
     * @param f2 the second file to be compared
     *
     * @return true if and only if the files are the same.  They should be contain the same bytes.
     * Note that the order is important.
     * @throws java.lang.Exception if there is an exception
     */
    public static boolean compare(File f1, File f2) throws Exception {
        if (f1.equals(f2)) {
            return true;
        }

        BufferedInputStream bInp1 = null;
        BufferedInputStream bInp2 = null;
        try {
            bInp1 = new BufferedInputStream(new FileInputStream(f1));
            bInp2 = new BufferedInputStream(new FileInputStream(f2));
            int inByte1 = 0;
            int inByte2 = 0;
            while (inByte1 != -1 || inByte2 != -1) {
                inByte1 = bInp1.read();
                inByte2 = bInp2.read();
                if (inByte1 != inByte2) {
                    return false;
                }
            }
            return true;
        } catch (FileNotFoundException fnfe) {
            return false;
        } finally {
            if (bInp1 != null) {
                try {
                    bInp1.close();
                } catch (Throwable t) {
                    // ignore
                }

            }

            if (bInp2 != null) {
                try {
                    bInp2.close();
                } catch (Throwable t) {
                    // ignore
                }

            }

        }
    }

    /**
     * This method is used to append one file to another.
     *
     * @param foutpIn the output file into which both input files are written.  If it names
     * one of the input files, that input file is replaced by the result.
     * @param finp1 the first input file
     * @param finp2 the second input file, appended after the first one.
     *
     * @return whether this is a success or not
     * @throws java.lang.Exception if there is a problem with the files
     */
    public static boolean appendFiles(String foutpIn, String finp1, String finp2) throws Exception {
        String foutp = foutpIn;
        int outIndx = 0;
        while ((finp1.equals(foutp)) || (finp2.equals(foutp))) {
            int indx;
            if ((indx = foutpIn.lastIndexOf('.')) != -1) {
                foutp = foutpIn.substring(0, indx) + '_' + outIndx + foutpIn.substring(indx, foutpIn.length());
            } else {
                foutp = foutpIn + '_' + outIndx;
            }

            ++outIndx;
        }
        FileOutputStream outp = new FileOutputStream(getCanonicalPath(foutp));
        BufferedOutputStream boutp = new BufferedOutputStream(outp);
        try {
            FileInputStream inp = new FileInputStream(getCanonicalPath(finp1));
            BufferedInputStream binp = new BufferedInputStream(inp);
            try {
                binp.transferTo(boutp);
            } finally {
                binp.close();
            }
            inp = new FileInputStream(getCanonicalPath(finp2));
            binp = new BufferedInputStream(inp);
            try {
                binp.transferTo(boutp);
            } finally {
                binp.close();
            }
        } finally {
            boutp.close();
        }
        if (finp1.equals(foutpIn)) {
            File inputFile = UserToolkit.getCanonicalFile(finp1);
            File outputFile = UserToolkit.getCanonicalFile(foutp);
            inputFile.delete();
            outputFile.renameTo(inputFile);
        }

        if (finp2.equals(foutpIn)) {
            File inputFile = UserToolkit.getCanonicalFile(finp2);
            File outputFile = UserToolkit.getCanonicalFile(foutp);
            inputFile.delete();
            outputFile.renameTo(inputFile);
        }

        return true;
    }

    private static byte getPaddingByte() {
        try {
            return " ".getBytes("UTF-8")[0];
        } catch (UnsupportedEncodingException e) {
            return 32;
        }
    }

    /**
     * Method used to return the longest string byte length in using the UTF-8 encoding.
     *
     * @param strgs a list of strings for which the maximum byte length is desired
     *
     * @return the longest string byte length in using the UTF-8 encoding.
     * @throws java.io.UnsupportedEncodingException if the UTF-8 character encoding is not available
     */
    public static int getMaxStrgByteLen(AbstractList<String> strgs) throws UnsupportedEncodingException {
        String strg;
        int maxLen = 0;
        for (int i = 0; i < strgs.size(); ++i) {
            strg = strgs.get(i);
            maxLen = Math.max(maxLen, strg.getBytes("UTF-8").length);
        }

        return maxLen;
    }

    /**
     * Method used to return the space padded byte representation of a string
     *
     * @param strg a string
     * @param maxLen the padded length
     *
     * @return the space padded byte representation of a string
     * @throws java.io.UnsupportedEncodingException if the UTF-8 character encoding is not available
     */
    public static byte[] getPaddedStringBytes(String strg, int maxLen) throws UnsupportedEncodingException {
        byte[] tmp = new byte[maxLen];
        Arrays.fill(tmp, paddingByte);
        byte[] sbytes = strg.getBytes("UTF-8");
        System.arraycopy(sbytes, 0, tmp, 0, Math.min(sbytes.length, maxLen));
        return tmp;
    }

    private static String getFixedString(String strg, int maxLen) {
        return (UserToolkit.getFixedString(strg, maxLen, ' '));
    }

    /**
     * This is a utility method that attempts to obtain a string representation of a string
     * with a fixed string length.  If the length of identifier is less than the fixed size
     * then spaces are appended to the string for maxLen - length amount of times.  If the length
     * of the identifier is greater than maxLen characters, then a maxLen string of the string is
     * returned.
     *
     * @param strg the string for which a fixed length representation is desired
     * @param maxLen the fixed length
     * @param sp the character symbol used to add characters to the string to meet a fixed length
     *
     * @return a string of length == maxLen characters
     */
    public static String getFixedString(String strg, int maxLen, char sp) {
        int i;
        int strgLen = strg.length();
        String fixedStrg = "";
        for (i = 0; i < strgLen && i < maxLen; ++i) {
            fixedStrg = fixedStrg + strg.charAt(i);
        }

        for (i = 0; i < maxLen - strgLen; ++i) {
            fixedStrg = fixedStrg + sp;
        }

        return fixedStrg;
    }

    /**
     * This is a convenience method used to obtain an indented string tree representation of a
     * tree node.
     *
     * @param tNode the tree node whose indented string representation of tree is to be returned.
     * @param indentStrg the spaces to append to tNode string representation for the indented string
     * representation of the tree associated with the tree node.
     * @param tabSize the tab size to use for appending the tNode string to the indentStrg above.
     *
     * @return an indented string tree representation of a tree node.
     */
    public static String getTreeString(TreeNode tNode, String indentStrg, int tabSize) {
        String retStrg = "";
        retStrg = retStrg + indentStrg + tNode.toString() + UserToolkit.NEW_LINE_STR;
        Enumeration<?> children = tNode.children();
        while (children.hasMoreElements()) {
            retStrg = retStrg + UserToolkit.getTreeString((TreeNode) children.nextElement(), indentStrg + UserToolkit.getFixedString("", tabSize), tabSize);
        }

        return retStrg;
    }

    /**
     * This is a convenience method used to ascertain the default mutable tree node wrapper
     * associated with a user object.
     *
     * @param userObject the mutable object
     * @param rootNode the default mutable tree node representing the root of the tree in which
     * the user object is associated with one of the nodes.  If the tree does not contain userObject,
     * then null is returned.
     *
     * @return the default mutable tree node wrapper associated with a user object.
     */
    public static DefaultMutableTreeNode getUserDefaultMutableTreeNode(Object userObject, DefaultMutableTreeNode rootNode) {
        DefaultMutableTreeNode tNode;
        Enumeration<?> e = rootNode.breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            Object obj;
            if (!((obj = e.nextElement()) instanceof DefaultMutableTreeNode) || userObject != (tNode = (DefaultMutableTreeNode) obj).getUserObject()) continue;
            return tNode;
        }

        return null;
    }

    /**
     * This is a convenience method used to map the indexes of objects in the second array to the objects
     * in the first array.
     *
     * @param a the first array
     * @param b the second array
     *
     * @return a map array in which have the same number of elements as the first array.  The value
     * at each index is the index of the object at index indx mapped to the same object in the second
     * array.
     */
    public static int[] getMaps(Object[] a, Object[] b) {
        int[] maps = new int[a.length];
        for (int i = 0; i < a.length; ++i) {
            maps[i] = UserToolkit.indexOf(b, a[i]);
        }

        return maps;
    }

    /**
     * This is a convenience method used to obtain values from an array using an array
     * of indices.
     *
     * @param values values from which other values are to be obtained from
     * @param maps the indices indicating the values to obtain
     *
     * @return values corresponding to the maps values over the values
     */
    public static double[] getValues(double[] values, int[] maps) {
        double[] boundVals = new double[maps.length];
        for (int i = 0; i < maps.length; ++i) {
            boundVals[i] = Double.NaN;
        }

        for (int i = 0; i < maps.length; ++i) {
            if ((maps[i] < 0) || (maps[i] >= values.length)) continue;
            boundVals[i] = values[maps[i]];
        }

        return boundVals;
    }

    /**
     * This is a set based operation to determine the difference between the two
     * different sets.  The order is important.  The operation assumes that
     * u is an arraylist whose contents v are excluded from.  However, matching is
     * based on object equality.  If two objects return true for the equals of one another, then
     * they are considered the same and are eliminated from the final result.  Nulls are excluded.
     * If an element in the first list is null, then the result will not have it.
     *
     * @param u the first collection of objects
     * @param v the second collection of objects
     *
     * @return an arraylist of objects in u and not 'paired up' in v under the equals condition specified above.  Nulls
     * are removed from the final list.  Therefore, the result will not contain any nulls.
     */
    public static <E> ArrayList<E> differ(ArrayList<? extends E> u, ArrayList<? extends E> v) {
        if (u == null) {
            return new ArrayList<E>();
        }
        ArrayList<E> w = new ArrayList<E>(u);
        if ((v != null) && (!v.isEmpty())) {
            for (int i = 0; i < u.size(); ++i) {
                for (int j = 0; j < v.size(); ++j) {
                    E ve;
                    E ue;
                    if ((ue = u.get(i)) == null || (ve = v.get(j)) == null || !ue.equals(ve)) continue;
                    w.remove(ue);
                    break;
                }
            }
        }
        Iterator<? extends E> wIter = w.iterator();
        while (wIter.hasNext()) {
            if (wIter.next() != null) continue;
            wIter.remove();
        }
        return w;
    }

    /**
     * this method removes all nulls found in an AbstractList.
     *
     * @param list the list to remove all nulls from
     */
    public static void removeNulls(AbstractList<? extends Object> list) {
        if (list == null) {
            return;
        }
        Iterator<? extends Object> listIter = list.iterator();
        while (listIter.hasNext()) {
            if (listIter.next() != null) continue;
            listIter.remove();
        }
    }

    /**
     * This is a set based operation used to join two different sets together
     * into a set that can use the same cells that occur in the first array.
     *
     * @param u the first set
     * @param v the second set
     *
     * @return the resulting set, with the elements of v following those of u.
     */
    public static int[] add(int[] u, int[] v) {
        int[] w = new int[u.length + v.length];
        System.arraycopy(u, 0, w, 0, u.length);
        int j = 0;
        for (int i = 0; i < v.length; ++i) {
            w[u.length + j] = v[i];
            ++j;
        }

        return w;
    }

    /**
     * This is a convenience method used to transform a list of strings into all upper case character forms.
     *
     * @param strgs the strings to transform
     *
     * @return the list of strings transformed into all upper case character forms.  null strings
     * are preserved as nulls in the resulting list.
     */
    public static ArrayList<String> toUpper(ArrayList<String> strgs) {
        if (strgs == null) {
            return null;
        }
        ArrayList<String> v = new ArrayList<String>();
        for (String s : strgs) {
            v.add(s != null ? s.toUpperCase() : null);
        }
        return v;
    }

    /**
     * This is a convenience method used to transform an array of strings into all upper case character forms.
     *
     * @param strgs the strings to transform
     *
     * @return the list of strings transformed into all upper case character forms.  null strings
     * are preserved as nulls in the resulting list.
     */
    public static String[] toUpper(String[] strgs) {
        if (strgs == null) {
            return null;
        }
        String[] a = new String[strgs.length];
        for (int i = 0; i < strgs.length; ++i) {
            a[i] = strgs[i] != null ? strgs[i].toUpperCase() : null;
        }
        return a;
    }

    /**
     * This is a convenience method used to transform a list of strings into all lower case character forms.
     *
     * @param strgs the strings to transform
     *
     * @return the list of strings transformed into all lower case character forms.  null strings
     * are preserved as nulls in the resulting list.
     */
    public static ArrayList<String> toLower(ArrayList<String> strgs) {
        if (strgs == null) {
            return null;
        }
        ArrayList<String> v = new ArrayList<String>();
        for (String s : strgs) {
            v.add(s != null ? s.toLowerCase() : null);
        }
        return v;
    }

    /**
     * This is a convenience method used to transform an array of strings into all lower case character forms.
     *
     * @param strgs the strings to transform
     *
     * @return the array of strings transformed into all lower case character forms.  null strings
     * are preserved in their place, in the resulting array.
     */
    public static String[] toLower(String[] strgs) {
        if (strgs == null) {
            return null;
        }
        String[] a = new String[strgs.length];
        for (int i = 0; i < strgs.length; ++i) {
            a[i] = strgs[i] != null ? strgs[i].toLowerCase() : strgs[i];
        }
        return a;
    }

    /**
     * This is a convenience method used to transform a list of strings into their "title" forms.
     * When these strings are strung together, they should make up a sentence.
     *
     * @param strgs the strings to transform
     *
     * @return the list of strings transformed into their "title" character forms.  null strings
     * are preserved in their place, in the resulting array.
     */
    public static String[] toTitle(String[] strgs) {
        if (strgs == null) {
            return null;
        }
        String[] a = new String[strgs.length];
        for (int i = 0; i < strgs.length; ++i) {
            a[i] = UserToolkit.toTitle(strgs[i]);
        }
        return a;
    }

    /**
     * This is a convenience method used to transform a string into its "title" form.
     * When these strings are strung together, they should make up a sentence.
     *
     * @param strgIn the string to transform
     *
     * @return the string transformed into its "title" character form, or null if the string is null.
     */
    public static String toTitle(String strgIn) {
        if (strgIn == null) {
            return null;
        }
        String delim = " \t\n\r\f";
        StringTokenizer stoken = new StringTokenizer(strgIn.toLowerCase(), delim, true);
        String titleStrg = "";
        while (stoken.hasMoreTokens()) {
            String title;
            String strg = stoken.nextToken();
            if (delim.indexOf(strg) != -1) {
                titleStrg = titleStrg + strg;
                continue;
            }
            title = "";
            if (strg.length() > 0) {
                title = title + Character.toUpperCase(strg.charAt(0));
            }

            if (strg.length() > 1) {
                title = title + strg.substring(1, strg.length());
            }

            titleStrg = titleStrg + title;
        }

        return titleStrg;
    }

    /**
     * This is a convenience method used for drawing lines of a certain width.
     *
     * @param x1 the x pixel coordinate of the first end point
     * @param y1 the y pixel coordinate of the first end point
     * @param x2 the x pixel coordinate of the second end point
     * @param y2 the y pixel coordinate of the second end point
     * @param width the width of the line to draw.
     * @param g the graphics context in which the line is to be drawn.
     */
    public static void drawLine(int x1, int y1, int x2, int y2, int width, Graphics g) {
        double m = x2 - x1 != 0 ? (double) (y2 - y1) / (x2 - x1) : Double.NaN;
        int[] xPts = new int[4];
        int[] yPts = new int[4];
        if (Double.isNaN(m)) {
            double delta = width / 2.0;
            xPts[0] = (int) Math.round(x1 - delta);
            yPts[0] = y1;
            xPts[1] = (int) Math.round(x1 + delta);
            yPts[1] = y1;
            xPts[2] = xPts[1];
            yPts[2] = y2;
            xPts[3] = xPts[0];
            yPts[3] = y2;
        } else if (m == 0.0) {
            double delta = width / 2.0;
            xPts[0] = x1;
            yPts[0] = (int) Math.round(y1 + delta);
            xPts[1] = x1;
            yPts[1] = (int) Math.round(y1 - delta);
            xPts[2] = x2;
            yPts[2] = yPts[1];
            xPts[3] = x2;
            yPts[3] = yPts[0];
        } else {
            double mm = -1.0 / m;
            double bb1 = y1 - mm * x1;
            double bb2 = y2 - mm * x2;
            double theta = Math.atan(Math.abs(mm));
            double delta = width / 2.0 * Math.cos(theta);
            xPts[0] = (int) Math.round(x1 - delta);
            yPts[0] = (int) Math.round(mm * (x1 - delta) + bb1);
            xPts[1] = (int) Math.round(x1 + delta);
            yPts[1] = (int) Math.round(mm * (x1 + delta) + bb1);
            xPts[2] = (int) Math.round(x2 + delta);
            yPts[2] = (int) Math.round(mm * (x2 + delta) + bb2);
            xPts[3] = (int) Math.round(x2 - delta);
            yPts[3] = (int) Math.round(mm * (x2 - delta) + bb2);
        }
        if (width > 1) {
            g.fillPolygon(xPts, yPts, Math.min(xPts.length, yPts.length));
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * convenience method used to get the integer index of an object in an array of objects.
     *
     * @param objs the array of objects in which to find the location of a particular object.
     * @param obj the object for which the location is going to be obtained from the array.
     *
     * @return the index of the object in the array or -1 if it cannot be found in the array.
     */
    public static int indexOf(Object[] objs, Object obj) {
        for (int i = 0; i < objs.length; ++i) {
            if (!objs[i].equals(obj)) continue;
            return i;
        }
        return -1;
    }

    /**
     * convenience method used to get the integer index of an int in an array of int values.
     *
     * @param vals the array of val values in which to find the location of a particular integer.
     * @param val the int val for which the location is going to be ascertained from the array.
     *
     * @return the index of the val int or -1 if it cannot be found in the array.
     */
    public static int indexOf(int[] vals, int val) {
        for (int i = 0; i < vals.length; ++i) {
            if (vals[i] != val) continue;
            return i;
        }
        return -1;
    }

    /**
     * convenience method used to get the integer index of a double in an array of double values.
     *
     * @param vals the array of val values in which to find the location of a particular value.
     * @param val the val value (double) for which the location is going to be ascertained from the array.
     *
     * @return the index of the val double or -1 if it cannot be found in the array.
     */
    public static int indexOf(double[] vals, double val) {
        for (int i = 0; i < vals.length; ++i) {
            if (vals[i] != val) continue;
            return i;
        }
        return -1;
    }

    /**
     * This is a set based operation used to ascertain the intersection of two sets of integers.
     * The input integer sets are expected to be sorted in ascending order.
     *
     * @param val1 the first set of integers
     * @param val2 the second set of integers
     *
     * @return the intersection of the two sets.  The result may be empty if no intersection exists.
     */
    public static int[] intersect(int[] val1, int[] val2) {
        int indx = 0;
        int indx1 = 0;
        int indx2 = 0;
        while (indx1 < val1.length && indx2 < val2.length) {
            if (val1[indx1] == val2[indx2]) {
                ++indx1;
                ++indx2;
                ++indx;
                continue;
            }
            if (val1[indx1] < val2[indx2]) {
                ++indx1;
                continue;
            }
            ++indx2;
        }
        int[] intersection = new int[indx];
        indx = 0;
        indx1 = 0;
        indx2 = 0;
        while (indx1 < val1.length && indx2 < val2.length) {
            if (val1[indx1] == val2[indx2]) {
                intersection[indx++] = val1[indx1++];
                ++indx2;
                continue;
            }
            if (val1[indx1] < val2[indx2]) {
                ++indx1;
                continue;
            }
            ++indx2;
        }
        return intersection;
    }

    /**
     * This is a set based operation used to ascertain the union of two sets of integers.
     * The input integer sets are expected to be sorted in ascending order.
     *
     * @param val1 the first set of integers
     * @param val2 the second set of integers
     *
     * @return the union of the two sets.
     */
    public static int[] union(int[] val1, int[] val2) {
        int indx = 0;
        int indx1 = 0;
        int indx2 = 0;
        while (indx1 < val1.length && indx2 < val2.length) {
            if (val1[indx1] == val2[indx2]) {
                ++indx1;
                ++indx2;
                ++indx;
                continue;
            }
            if (val1[indx1] < val2[indx2]) {
                ++indx1;
                continue;
            }
            ++indx2;
        }
        int[] union = new int[(val1.length + val2.length) - indx];
        indx = 0;
        indx1 = 0;
        indx2 = 0;
        while (indx1 < val1.length && indx2 < val2.length) {
            if (val1[indx1] == val2[indx2]) {
                union[indx++] = val1[indx1++];
                ++indx2;
                continue;
            }
            if (val1[indx1] < val2[indx2]) {
                union[indx++] = val1[indx1++];
                continue;
            }
            union[indx++] = val2[indx2++];
        }
        if (indx1 >= val1.length) {
            while (indx2 < val2.length) {
                union[indx++] = val2[indx2++];
            }
        } else if (indx2 >= val2.length) {
            while (indx1 < val1.length) {
                union[indx++] = val1[indx1++];
            }
        }
        return union;
    }

    /**
     * This method is used to obtain the primitive class associated with
     * a particular string representation of a primitive.
     *
     * @param className the name of the primitive
     *
     * @return the primitive class data type associated with the name
     */
    public static Class<?> getPrimitiveClass(String className) {
        if (className.equals("boolean")) {
            return Boolean.TYPE;
        }

        if (className.equals("char")) {
            return Character.TYPE;
        }

        if (className.equals("byte")) {
            return Byte.TYPE;
        }

        if (className.equals("short")) {
            return Short.TYPE;
        }

        if (className.equals("int")) {
            return Integer.TYPE;
        }

        if (className.equals("long")) {
            return Long.TYPE;
        }

        if (className.equals("float")) {
            return Float.TYPE;
        }

        if (className.equals("double")) {
            return Double.TYPE;
        }

        if (className.equals("void")) {
            return Void.TYPE;
        }

        return null;
    }

    /**
     * This method is used to ascertain the string representation of a wrapper or other class
     * object encased in string form.
     *
     * @param strg the string to parse as
     * 
     * @param clazz a valid known java reference type
     *
     * @return an object whose type is clazz
     * @throws java.lang.Exception if the parse cannot be done.
     */
    public static Object parseAs(String strg, Class<?> clazz) throws Exception {
        if (clazz == Boolean.class || clazz == Boolean.TYPE) {
            return Boolean.valueOf(strg);
        }

        if (clazz == Character.class || clazz == Character.TYPE) {
            return new Character(strg.length() > 0 ? strg.charAt(0) : '\u0000');
        }

        if (clazz == Byte.class || clazz == Byte.TYPE) {
            return new Byte(strg);
        }

        if (clazz == Short.class || clazz == Short.TYPE) {
            return new Short(strg);
        }

        if (clazz == Integer.class || clazz == Integer.TYPE) {
            return new Integer(strg);
        }

        if (clazz == Long.class || clazz == Long.TYPE) {
            return new Long(strg);
        }

        if (clazz == Float.class || clazz == Float.TYPE) {
            return !strg.trim().equals("") && !strg.trim().equals("NaN") ? new Float(strg) : new Float(Float.NaN);
        }

        if (clazz == Double.class || clazz == Double.TYPE) {
            return !strg.trim().equals("") && !strg.trim().equals("NaN") ? new Double(strg) : new Double(Double.NaN);
        }

        if (clazz == String.class) {
            return strg;
        }

        if (clazz == PasswordAuthentication.class) {
            StringTokenizer stoken = new StringTokenizer(strg, ",");
            String userName = "";
            if (stoken.hasMoreTokens()) {
                userName = stoken.nextToken().trim();
            }

            String userPwd = "";
            if (stoken.hasMoreTokens()) {
                userPwd = stoken.nextToken().trim();
            }

            return new PasswordAuthentication(userName, userPwd.toCharArray());
        }

        if (clazz == File.class) {
            return new File(strg);
        }

        throw (new Exception(strg));
    }

    /**
     * This method is used to obtain a user friendly string representation of the object
     *
     * @param obj the object
     *
     * @return the object's string representation
     */
    public static String toString(Object obj) {
        if (obj == null) {
            return "null";
        }
        if (obj instanceof PasswordAuthentication) {
            PasswordAuthentication pwdAuth = (PasswordAuthentication) obj;
            if (pwdAuth.getUserName().length() < 1 && pwdAuth.getPassword().length < 1) {
                return "";
            }
            return pwdAuth.getUserName() + ',' + new String(pwdAuth.getPassword());
        }
        if (obj instanceof File) {
            File file = (File) obj;
            String path = null;
            try {
                path = UserToolkit.getRelativePath(file.getAbsolutePath(), System.getProperty("user.dir"), ".");
            } catch (Throwable t) {
                path = file.getAbsolutePath();
            }
            return path;
        }
        return obj.toString();
    }

    /**
     * This method is used to encode an object as an XML document string.
     *
     * @param obj the object used as the argument to the constructor
     *
     * @return the XML document string encoding the object with the object xml bean persistence technology.
     */
    public static String encodeXMLDoc(Object obj) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            UserToolkit.encodeXMLDoc(obj, stream);
        } catch (Exception e) {
            // ignore
        }

        return stream.toString();
    }

    /**
     * This method is used to encode an object as an XML document file.
     *
     * @param obj the object to encode using the object xml bean persistence technology.
     * @param file the file in which the XML file will be written to.
     * 
     * @exception Exception is thrown when there is an exception
     */
    public static void encodeXMLDoc(Object obj, File file) throws Exception {
        PersistenceDelegate fileDel = new DefaultPersistenceDelegate(new String[]{"path"});
        PersistenceDelegate pwdDel = new DefaultPersistenceDelegate(new String[]{"userName", "password"});
        PersistenceDelegate bitSetDel = new DefaultPersistenceDelegate(new String[]{"stringRep"});
        PersistenceDelegate urlDel = new URLPersistenceDelegate();
        FileOutputStream fs = new FileOutputStream(file);
        BufferedOutputStream buffStream = null;
        XMLEncoder encoder = null;
        try {
            buffStream = new BufferedOutputStream(fs);
            encoder = new XMLEncoder(buffStream) {
                @Override
                public PersistenceDelegate getPersistenceDelegate(Class<?> type) {
                    if (type == byte[].class) {
                        return super.getPersistenceDelegate(type);
                    }
                    if (type == File.class) {
                        return fileDel;
                    }
                    if (type == PasswordAuthentication.class) {
                        return pwdDel;
                    }
                    if (type == URL.class) {
                        return urlDel;
                    }
                    if (type == PersistentBitSet.class) {
                        return bitSetDel;
                    }
                    return super.getPersistenceDelegate(type);
                }
            };

            try {

                encoder.setExceptionListener(new ExceptionListener() {
                    @Override
                    public void exceptionThrown(Exception e) {
                    }
                });
                encoder.writeObject(obj);

            } finally {
                encoder.close();
            }
        } finally {
            try {
                if (encoder == null) {
                    if (buffStream != null) {
                        buffStream.close();
                    } else {
                        fs.close();
                    }
                }
            } catch (IOException ioe) {
                // do nothing
            }
        }
    }

    /**
     * This method is used to encode an object as an XML document file.
     *
     * @param obj the object to encode using the object xml bean persistence technology.
     * @param file the file in which the XML file will be written to.
     * 
     * @exception Exception is thrown when there is an exception
     */
    public static void encodeXMLDoc(Object obj, URL file) throws Exception {
        URLConnection con = file.openConnection();
        OutputStream fs = con.getOutputStream();
        UserToolkit.encodeXMLDoc(obj, fs);
    }

    /**
     * This method is used to encode an object as an XML document file.
     *
     * @param obj the object to encode using the object xml bean persistence technology.
     * @param outStream the output stream to which the file string will be written to.
     * 
     * @exception Exception is thrown when there is an exception
     */
    public static void encodeXMLDoc(Object obj, OutputStream outStream) throws Exception {
        PersistenceDelegate fileDel = new DefaultPersistenceDelegate(new String[]{"path"});
        PersistenceDelegate pwdDel = new DefaultPersistenceDelegate(new String[]{"userName", "password"});
        PersistenceDelegate bitSetDel = new DefaultPersistenceDelegate(new String[]{"stringRep"});
        PersistenceDelegate urlDel = new URLPersistenceDelegate();
        BufferedOutputStream buffStream = null;
        XMLEncoder encoder = null;
        try {
            buffStream = new BufferedOutputStream(outStream);
            encoder = new XMLEncoder(buffStream) {
                @Override
                public PersistenceDelegate getPersistenceDelegate(Class<?> type) {
                    if (type == byte[].class) {
                        return super.getPersistenceDelegate(type);
                    }
                    if (type == File.class) {
                        return fileDel;
                    }
                    if (type == PasswordAuthentication.class) {
                        return pwdDel;
                    }
                    if (type == URL.class) {
                        return urlDel;
                    }
                    if (type == PersistentBitSet.class) {
                        return bitSetDel;
                    }
                    return super.getPersistenceDelegate(type);
                }
            };
            try {

                encoder.setExceptionListener(new ExceptionListener() {
                    @Override
                    public void exceptionThrown(Exception e) {
                    }
                });
                encoder.writeObject(obj);

            } finally {
                encoder.close();
            }
        } finally {
            try {
                if (encoder == null) {
                    if (buffStream != null) {
                        buffStream.close();
                    } else if (outStream != null) {
                        outStream.close();
                    }
                }
            } catch (IOException ioe) {
                // do nothing
            }
        }
    }

    /**
     * This method is used to decode an XML document string into an object using the
     * xml bean persistence technology.
     *
     * @param doc the XML document used as the argument to the constructor
     *
     * @return the object that was decoded from the XML document
     * 
     * @throws Exception if an exception occurs
     */
    public static Object decodeXMLDoc(String doc) throws Exception {
        return UserToolkit.decodeXMLDoc(new ByteArrayInputStream(doc.getBytes()));
    }

    /**
     * This method is used to decode an input stream into an object using the
     * xml bean persistence technology.
     *
     * @param stream the input stream whose contents are used as the argument to the constructor
     * 
     * @return the object that was decoded from the XML document
     * @throws Exception if an exception occurs
     */
    public static Object decodeXMLDoc(InputStream stream) throws Exception {
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(stream));
        decoder.setExceptionListener(new ExceptionListener() {
            @Override
            public void exceptionThrown(Exception e) {
            }
        });
        Object obj = decoder.readObject();
        decoder.close();
        return obj;
    }

    /**
     * This method is used to decode an XML document file into an object by
     * upgrading the project it contains.
     *
     * @param file the file used as the argument
     *
     * @return the object that was decoded from the XML file
     * 
     * @throws Exception if an exception occurs
     */
    public static Object decodeXMLDocXform(File file) throws Exception {
        return ProjectUpgrade.upgradeProject(file);
    }

    /**
     * This method is used to decode an XML document URL into an object by
     * upgrading the project it contains.
     *
     * @param url the URL used as the argument
     *
     * @return the object that was decoded from the XML URL
     * 
     * @throws Exception if an exception occurs
     */
    public static Object decodeXMLDocXform(URL url) throws Exception {
        return ProjectUpgrade.upgradeProject(url);
    }

    /**
     * This method is used to decode an XML document file into an object using the
     * xml bean persistence technology.
     *
     * @param file the file used as the argument
     *
     * @return the object that was decoded from the XML file
     * 
     * @throws Exception if an exception occurs
     */
    public static Object decodeXMLDoc(File file) throws Exception {
        FileInputStream fs = new FileInputStream(file);
        BufferedInputStream buffStream = null;
        XMLDecoder decoder = null;
        try {
            buffStream = new BufferedInputStream(fs);
            decoder = new XMLDecoder(buffStream);
            final StringBuilder missingPluginString = new StringBuilder();
            final StringBuilder missingClassesString = new StringBuilder();
            try {
                decoder.setExceptionListener(new ExceptionListener() {
                    @Override
                    public void exceptionThrown(Exception e) {
                        if (log.isLoggable(Level.FINEST)) {
                            log.finest(UserToolkit.getDetailedErrorMessage(e));
                        }

                        if (e instanceof ClassNotFoundException
                                && !(e.getMessage().startsWith("plugin.dstore") || e.getMessage().startsWith("plugin/dstore"))) {
                            if (e.getMessage().startsWith("plugin")
                                    && missingPluginString.indexOf(e.getMessage()) == -1) {
                                missingPluginString
                                        .append(e.getMessage())
                                        .append("\n");
                            } else if (!e.getMessage().startsWith("plugin")
                                            && missingClassesString.indexOf(e.getMessage()) == -1) {
                                missingClassesString
                                        .append(e.getMessage())
                                        .append("\n");
                            }
                        }
                    }
                });
                Object obj = decoder.readObject();
                if (missingPluginString.length() != 0) {
                    throw new NoClassDefFoundError("The following plugins were not found:\n" + missingPluginString.toString());
                }
                if (missingClassesString.length() > 0) {
                    throw new ClassNotFoundException("The following classes were not found:\n " + missingClassesString.toString());
                }
                return obj;
            } catch (ClassNotFoundException cnfe) {
                log.log(Level.FINE, "Project transform required - {0}", UserToolkit.getDetailedErrorMessage(cnfe));
                try {
                    return decodeXMLDocXform(file);
                } catch (Throwable e2) {
                    log.log(Level.WARNING, "Unable to transform project : {0}", file != null ? file.getName() : "");
                    log.fine(getDetailedErrorMessage(e2));
                    throw new Exception("Unable to upgrade project ", e2);
                }
            } catch (Throwable e) {
                if (e instanceof NoClassDefFoundError) {
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = "";
                    }
                    if (msg.contains("smile")) {
                        throw new Exception("Belief Network Not Supported in this distribution");
                    } else {
                        throw new Exception("Unable to load project", e);
                    }
                }
                log.log(Level.FINE, "Attempting project transform - {0}", UserToolkit.getDetailedErrorMessage(e));
                try {
                    return decodeXMLDocXform(file);
                } catch (Throwable e2) {
                    log.log(Level.WARNING, "Unable to transform project : {0}", file != null ? file.getName() : "");
                    log.fine(getDetailedErrorMessage(e2));
                    if (missingPluginString.length() != 0) {
                        throw new Exception("The following plugins were not found:\n" + missingPluginString.toString());
                    }
                    if (missingClassesString.length() > 0) {
                        throw new Exception("The following classes were not found:\n " + missingClassesString.toString());
                    }
                    throw new Exception("Unable to load project", e);
                }
            } finally {
                decoder.close();
            }
        } finally {
            try {
                if (decoder == null) {
                    if (buffStream != null) {
                        buffStream.close();
                    } else {
                        fs.close();
                    }
                }
            } catch (IOException e1) {
                // do nothing
            }
        }
    }

    /**
     * This method is used to decode an XML document URL into an object using the
     * xml bean persistence technology.
     *
     * @param url the URL used as the argument
     *
     * @return the object that was decoded from the XML URL
     * 
     * @throws Exception if an exception occurs
     */
    public static Object decodeXMLDoc(URL url) throws Exception {
        if (url == null) {
            return null;
        }
        InputStream stream = url.openStream();
        BufferedInputStream buffStream = null;
        XMLDecoder decoder = null;
        try {
            buffStream = new BufferedInputStream(stream);
            decoder = new XMLDecoder(buffStream);
            final StringBuilder missingPluginString = new StringBuilder();
            final StringBuilder missingClassesString = new StringBuilder();
            try {
                decoder.setExceptionListener(new ExceptionListener() {
                    @Override
                    public void exceptionThrown(Exception e) {
                        if (log.isLoggable(Level.FINEST)) {
                            log.finest(UserToolkit.getDetailedErrorMessage(e));
                        }

                        if (e instanceof ClassNotFoundException
                                && !(e.getMessage().startsWith("plugin.dstore") || e.getMessage().startsWith("plugin/dstore"))) {
                            if (e.getMessage().startsWith("plugin")
                                    && missingPluginString.indexOf(e.getMessage()) == -1) {
                                missingPluginString
                                        .append(e.getMessage())
                                        .append("\n");
                            } else if (!e.getMessage().startsWith("plugin")
                                            && missingClassesString.indexOf(e.getMessage()) == -1) {
                                missingClassesString
                                        .append(e.getMessage())
                                        .append("\n");
                            }
                        }
                    }
                });
                Object obj = decoder.readObject();
                if (missingPluginString.length() != 0) {
                    throw new NoClassDefFoundError("The following plugins were not found:\n" + missingPluginString.toString());
                }
                if (missingClassesString.length() > 0) {
                    throw new ClassNotFoundException("The following classes were not found:\n " + missingClassesString.toString());
                }
                return obj;
            } catch (ClassNotFoundException cnfe) {
                log.log(Level.FINE, "Project transform required - {0}", UserToolkit.getDetailedErrorMessage(cnfe));
                try {
                    return decodeXMLDocXform(url);
                } catch (Throwable e2) {
                    log.log(Level.WARNING, "Unable to transform project: {0}", url.getFile());
                    log.fine(getDetailedErrorMessage(e2));
                    throw new Exception("Unable to upgrade project ", e2);
                }
            } catch (Throwable e) {
                if (e instanceof NoClassDefFoundError) {
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = "";
                    }
                    if (msg.contains("smile")) {
                        throw new Exception("Belief Network Not Supported in this distribution");
                    } else {
                        throw new Exception("Unable to load project", e);
                    }
                }
                log.log(Level.FINE, "Attempting project transform - {0}", UserToolkit.getDetailedErrorMessage(e));
                try {
                    return decodeXMLDocXform(url);
                } catch (Throwable e2) {
                    log.log(Level.WARNING, "Unable to transform project : {0}", url != null ? url.getFile() : "");
                    log.fine(getDetailedErrorMessage(e2));
                    if (missingPluginString.length() != 0) {
                        throw new Exception("The following plugins were not found:\n" + missingPluginString.toString());
                    }
                    if (missingClassesString.length() > 0) {
                        throw new Exception("The following classes were not found:\n " + missingClassesString.toString());
                    }
                    throw new Exception("Unable to load project", e);
                }
            } finally {
                decoder.close();
            }
        } finally {
            try {
                if (decoder == null) {
                    if (buffStream != null) {
                        buffStream.close();
                    } else {
                        stream.close();
                    }
                }
            } catch (IOException e1) {
                // do nothing
            }
        }
    }

    /**
     * This method is used to acquire the document node from an XML document
     *
     * @param doc the text of the XML document
     * @param schema the text of the XML schema
     *
     * @return the document node if valid based on the schema
     * @throws java.lang.Exception if there is an io or parse exception
     */
    public static Document getDocNode(String doc, String schema) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        // external entities are not resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", new InputSource(new StringReader(schema)));
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void fatalError(SAXParseException exception) throws SAXException {
            }

            @Override
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            @Override
            public void warning(SAXParseException err) throws SAXParseException {
                if (log.isLoggable(Level.WARNING)) {
                    log.log(Level.WARNING, "line {0} , uri {1} : {2}", new Object[]{err.getLineNumber(), err.getSystemId(), UserToolkit.getDetailedErrorMessage(err)});
                }
            }
        });

        return builder.parse(new InputSource(new StringReader(doc)));
    }

    /**
     * This method is used to acquire the document node from an XML document
     *
     * @param docFile the XML document file
     * @param schemaFile the XML schema file
     *
     * @return the document node if valid based on the schema
     * @throws java.lang.Exception if there is an io or parse exception
     */
    public static Document getDocNode(File docFile, File schemaFile) throws Exception {
        FileReader src = new FileReader(schemaFile);
        BufferedReader buffReader = null;
        try {
            buffReader = new BufferedReader(src);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(true);
            // external entities are not resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", new InputSource(buffReader));
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void fatalError(SAXParseException exception) throws SAXException {
                }

                @Override
                public void error(SAXParseException e) throws SAXParseException {
                    throw e;
                }

                @Override
                public void warning(SAXParseException err) throws SAXParseException {
                    if (log.isLoggable(Level.WARNING)) {
                        log.log(Level.WARNING, "line {0} , uri {1} : {2}", new Object[]{err.getLineNumber(), err.getSystemId(), UserToolkit.getDetailedErrorMessage(err)});
                    }
                }
            });
            return builder.parse(docFile);
        } finally {
            try {
                if (buffReader != null) {
                    buffReader.close();
                } else {
                    src.close();
                }
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * This method is used to attempt to get document text based on a document node.
     *
     * @param docNode the document node in which the string representation of the document node is
     * to be obtained
     *
     * @return the string representation of the document node.
     * @throws java.lang.Exception if an error occurs during the transformation
     */
    public static String getXMLDoc(Document docNode) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        DOMSource source = new DOMSource(docNode);
        StringWriter writer;
        StreamResult result = new StreamResult(writer = new StringWriter());
        transformer.transform(source, result);
        return writer.toString();
    }

    /**
     * This method is used to derive the text node object from an XML doc node.
     *
     * @param docNode the document node
     * @param rootTag the root level tag of interest that parents the node representing the parent tag
     * @param parentTags the parent tag whose text node is used to ascertain information related
     * to the tag during the term of execution of this method.
     *
     * @return the text nodes associated with the correct instances of the parent tag specified
     * or null if the text node for the parent tag and root tag could not be found
     * @throws java.lang.Exception if there is a tree parse error
     */
    public static Node[] getTextNodes(Document docNode, String rootTag, String[] parentTags) throws Exception {
        NodeList rootList = docNode.getElementsByTagName(rootTag);
        Node[] textNodes = new Node[parentTags.length];
        for (int i = 0; i < parentTags.length; ++i) {
            textNodes[i] = null;
            for (int j = 0; j < rootList.getLength(); ++j) {
                Node textNode;
                if ((textNode = UserToolkit.getTextNode(rootList.item(j), parentTags[i])) != null) {
                    textNodes[i] = textNode;
                    break;
                }
            }
        }
        return textNodes;
    }

    /**
     * This method is used to derive the text node object from an XML node.
     *
     * @param root the XML node whose descendants included a text node for the parent tag namespace
     * of interest.
     * @param parentTag the parent tag namespace of interest
     *
     * @return the first text node that matches the parent tag specified or null of the namespace was not found.
     */
    public static Node getTextNode(Node root, String parentTag) {
        if (root.getNodeType() != Node.DOCUMENT_NODE && root.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        NodeList childList = root.getChildNodes();
        for (int j = 0; j < childList.getLength(); ++j) {
            Node childNode = childList.item(j);
            Node textNode;
            if (root.getNodeName().equals(parentTag) && childNode.getNodeType() == Node.TEXT_NODE) {
                return childNode;
            }
            if ((textNode = UserToolkit.getTextNode(childNode, parentTag)) == null) continue;
            return textNode;
        }
        return null;
    }

    /**
     * This is a convenience method used to obtain the first child node of a node that has a particular node name if such a node exists.
     *
     * @param root the node in which the child was intended
     * @param childTag the name of the child desired
     *
     * @return the desired child node of the root node.
     */
    public static Node getChildNode(Node root, String childTag) {
        Node grandChildNode;
        if (root.getNodeName().equals(childTag)) {
            return root;
        }
        NodeList childList = root.getChildNodes();
        for (int j = 0; j < childList.getLength(); ++j) {
            Node childnode;
            if ((childnode = childList.item(j)).getNodeName().equals(childTag)) {
                return childnode;
            }
            if ((grandChildNode = UserToolkit.getChildNode(childnode, childTag)) == null) continue;
            return grandChildNode;
        }

        return null;
    }

    /**
     * This is a convenience method used to obtain the first child elements of a node.
     *
     * @param node the node in which the children are desired.
     *
     * @return the array list of child elements associated with the node if any.
     */
    public static ArrayList<Node> getChildElements(Node node) {
        ArrayList<Node> childElmts = new ArrayList<Node>();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); ++i) {
            if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            childElmts.add(nodeList.item(i));
        }

        return childElmts;
    }

    /**
     * This convenience method is used to obtain an entire resource in byte array format.  This
     * is used primarily to read images data directly.
     *
     * @param clazz The class responsible for the resource request
     * @param path the path of interest
     *
     * @return the array of bytes associated with the resource or null if no such resource can be obtained
     */
    public static byte[] getResourceAsBytes(Class<?> clazz, String path) {
        int numBytes;
        int byteBlockSize = 1024;
        byte[] bytes = null;
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            inBuff = new BufferedInputStream(clazz.getResourceAsStream(path));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outBuff = new BufferedOutputStream(outStream);
            byte[] byteBlock = new byte[byteBlockSize];
            while ((numBytes = inBuff.read(byteBlock)) != -1) {
                outBuff.write(byteBlock, 0, numBytes);
            }

            outBuff.flush();
            bytes = outStream.toByteArray();
        } catch (Throwable e) {
            bytes = null;
        } finally {
            try {
                if (inBuff != null) {
                    inBuff.close();
                }

            } catch (Throwable t) {
                // ignore
            }

            try {
                if (outBuff != null) {
                    outBuff.close();
                }

            } catch (Throwable t) {
                // ignore
            }

        }

        return bytes;
    }

    /**
     * This method is used to decode an encoded xml string into an array of bytes.  The
     * string is base64 decoded to obtain the bytes.
     *
     * @param encodedData the encoded string
     *
     * @return the decoded bytes, or null if the data is null or cannot be read
     */
    public static byte[] decodeBytesXML(String encodedData) {
        if (encodedData == null) {
            return null;
        }
        return DatatypeConverter.parseBase64Binary(encodedData);
    }

    /**
     * This function is used to encode bytes into a base64 String value.
     *
     * @param uncompressedData the data to be encoded
     *
     * @return the base64 string of the byte array, or null if the data is null
     */
    public static String encodeBytesXML(byte[] uncompressedData) {
        if (uncompressedData == null) {
            return null;
        }
        return DatatypeConverter.printBase64Binary(uncompressedData);
    }

    /**
     * This is a convenience method used to load a file contents into a byte array.
     *
     * @param filePath the file path in which the contents for the file are to be loaded from.
     *
     * @return the array of bytes associated with the file contents as required above, or null
     * if the file could not be loaded into the byte array.
     */
    public static byte[] getFileAsBytes(String filePath) {
        int numBytes;
        int byteBlockSize = 1024;
        byte[] bytes = null;
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            inBuff = new BufferedInputStream(new FileInputStream(UserToolkit.getCanonicalFile(filePath)));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outBuff = new BufferedOutputStream(outStream);
            byte[] byteBlock = new byte[byteBlockSize];
            while ((numBytes = inBuff.read(byteBlock)) != -1) {
                outBuff.write(byteBlock, 0, numBytes);
            }

            outBuff.flush();
            bytes = outStream.toByteArray();
        } catch (Throwable e) {
            bytes = null;
        } finally {
            try {
                if (inBuff != null) {
                    inBuff.close();
                }

            } catch (Throwable t) {
                // ignore
            }

            try {
                if (outBuff != null) {
                    outBuff.close();
                }

            } catch (Throwable t) {
                // ignore
            }

        }

        return bytes;
    }

    /**
     * This is a convenience method used to obtain a loaded java image from a file
     *
     * @param filePath the path of the file to load
     *
     * @return a loaded java image from a file if file exists, else a java image with size 0.
     */
    public static Image getLoadedImage(String filePath) {
        return new ImageIcon(UserToolkit.getCanonicalPath(filePath)).getImage();
    }

    /**
     * Method to parse an IPv4 string to an integer (long)
     *
     * @param ip a valid IPv4 string
     *
     * @return long representation of the IPv4.  Long.MAX_VALUE
     * is returned if IPv4 is invalid.
     */
    public static long parseIPv4(String ip) {
        long retIP = 0;
        String tmpStr = null;
        try {
            tmpStr = ip.substring(0, ip.indexOf("."));
            ip = ip.substring(ip.indexOf(".") + 1, ip.length());
            retIP += POW24 * parseOctet(tmpStr);

            tmpStr = ip.substring(0, ip.indexOf("."));
            ip = ip.substring(ip.indexOf(".") + 1, ip.length());
            retIP += POW16 * parseOctet(tmpStr);

            tmpStr = ip.substring(0, ip.indexOf("."));
            ip = ip.substring(ip.indexOf(".") + 1, ip.length());
            retIP += POW8 * parseOctet(tmpStr);

            retIP += parseOctet(ip);

            if (retIP > MAX_IPV4) {
                throw new Exception();
            }

        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
        return retIP;
    }

    private static int parseOctet(String s) throws Exception {
        int octet = Integer.parseInt(s);
        if (octet < 0 || octet > 255) {
            throw new Exception();
        }
        return octet;
    }

    /**
     * Method to format an IPv4 integer (long) to a string representation.
     *
     * @param ip an IPv4 in integer/long format to convert to a string
     *
     * @return String representation of the IPv4.  If the ip param is invalid then that
     * value is simply returned as a string.
     */
    public static String formatIPv4(long ip) {
        String retIP = "";
        long tmp = ip;
        if (ip > MAX_IPV4 || ip < 0) {
            return ip + "";
        }

        retIP += tmp / POW24;
        tmp = tmp % POW24;
        retIP += ".";
        retIP += tmp / POW16;
        tmp = tmp % POW16;
        retIP += ".";
        retIP += tmp / POW8;
        tmp = tmp % POW8;
        retIP += ".";
        retIP += tmp;

        return retIP;
    }

    /**
     * This convenience method is used to ascertain whether the Class object is
     * a number class.
     *
     * @param c the class object
     *
     * @return whether the Class object is a number class.
     */
    public static boolean isNumber(Class<?> c) {
        if (c == null) {
            return false;
        }

        return Number.class.isAssignableFrom(c);
    }

    /**
     * This convenience method is used to ascertain whether the instance  is
     * a number instance.
     *
     * @param obj the instance
     *
     * @return whether the instance is a number instance.
     */
    public static boolean isNumber(Object obj) {
        return obj instanceof Number;
    }

    /**
     * This is a convenience method used to attempt to coerce the obj to a number output.
     *
     * @param obj the object as is
     *
     * @return the double value of the object or Double.NaN if the object cannot be coerced as a double output.
     */
    public static double getNumber(Object obj) {
        if (!UserToolkit.isNumber(obj)) {
            return Double.NaN;
        }

        return ((Number) obj).doubleValue();
    }

    /**
     * This is a convenience method used to obtain a histogram object from an array of values.  This histogram
     * works in freqeuncy data only cases.
     *
     * @param data a non-empty array of data to construct a frequency data histogram from.
     * @param prefBinSize the prefered bin size
     * @param minFreq the minimum frequency threshold below which consecutive bins are coalesced.
     *
     * @return the histogram object
     */
    public static Histogram getHistogram(double[] data, double prefBinSize, int minFreq) {
        return new Histogram(data, prefBinSize, minFreq);
    }

    /**
     * This is a general purpose casting method used to cast a number value to a particular number instance.
     *
     * @param val the source number instance value to cast to a number instance of clazz class type.
     *
     * @param clazz the number class type for which cast the number value to
     *
     * @return the casted number either null if clazz not strictly a number class type or
     * the casted number.
     */
    public static Number cast(Number val, Class<?> clazz) {
        return clazz == Byte.class ? Byte.class.cast(new Byte(val.byteValue())) : (clazz == Short.class ? Short.class.cast(new Short(val.shortValue())) : (clazz == Integer.class ? Integer.class.cast(new Integer(val.intValue())) : (clazz == Long.class ? Long.class.cast(new Long(val.longValue())) : (clazz == Float.class ? Float.class.cast(new Float(val.floatValue())) : (clazz == Double.class ? Double.class.cast(new Double(val.doubleValue())) : (clazz == AtomicInteger.class ? AtomicInteger.class.cast(new AtomicInteger(val.intValue())) : (clazz == AtomicLong.class ? AtomicLong.class.cast(new AtomicLong(val.longValue())) : (clazz == BigInteger.class ? BigInteger.class.cast(BigInteger.valueOf(val.longValue())) : (clazz == BigDecimal.class ? BigDecimal.class.cast(new BigDecimal(val.doubleValue())) : null)))))))));
    }

    /**
     * This method is used to set the stream tokenizer syntax context in such a manner
     * that negative signs and slashes are included in the text for User String inputs.
     *
     * @param stoken the stream tokenizer to set to the User String context.
     */
    public static void setUserStreamTokenizer(StreamTokenizer stoken) throws Exception {
        stoken.resetSyntax();
        stoken.whitespaceChars(0, 32);
        stoken.wordChars(33, 33);
        stoken.quoteChar(34);
        stoken.wordChars(35, 38);
        stoken.quoteChar(39);
        stoken.wordChars(40, 43);
        stoken.whitespaceChars(44, 44);
        stoken.wordChars(45, 126);
        stoken.whitespaceChars(127, 255);
        stoken.ordinaryChar(47);
        stoken.slashSlashComments(true);
        stoken.slashStarComments(true);
        stoken.eolIsSignificant(true);
    }

    /**
     * This method is used to obtain the next user token from a user stream tokenizer.
     * Words separated by slashes are joined together with the slashes into one token.
     *
     * @param stoken the  user stream tokenizer to read the next user token from
     *
     * @return the  next user token
     * @see UserToolkit#setUserStreamTokenizer(java.io.StreamTokenizer)
     * setUserStreamTokenizer
     */
    public static String getNextUserToken(StreamTokenizer stoken) throws Exception {
        boolean slashCommentWordEnabled = true;
        String nextUserToken = "";
        while (stoken.nextToken() != StreamTokenizer.TT_EOF) {
            if (stoken.ttype == StreamTokenizer.TT_WORD || stoken.ttype == '\"' || stoken.ttype == '\'' && stoken.ttype != StreamTokenizer.TT_EOL) {
                if (slashCommentWordEnabled && stoken.ttype == StreamTokenizer.TT_WORD) {
                    // just in case there are slashes in the word.
                    // keep reading
                    nextUserToken += stoken.sval;
                    if (stoken.nextToken() != StreamTokenizer.TT_EOF && stoken.ttype != StreamTokenizer.TT_EOL) {
                        if (stoken.ttype == '/') {
                            nextUserToken += '/';
                        } else {
                            stoken.pushBack();
                            break;
                        }

                    } else {
                        break;
                    }

                } else {
                    nextUserToken += stoken.sval;
                    break;
                }

                continue;
            }

            if (!(!slashCommentWordEnabled || stoken.ttype != '/')) {
                nextUserToken += '/';
            }

        }

        return nextUserToken;
    }

    /**
     * This convenience method is used to fix the BeanInfo of Enumeration class types.  Note that this is only available for those
     * enumeration classes that do not have a transient attribute.  This is the current work around required.
     *
     * @param c the enumeration class
     *
     * @see EnumPersistenceDelegate EnumPersistenceDelegate
     */
    public static void fixEnumPersistenceDelegate(Class<? extends Enum<?>> c) {
        try {
            BeanInfo info = Introspector.getBeanInfo(c);
            BeanDescriptor bd = info.getBeanDescriptor();
            bd.setValue("persistenceDelegate", new EnumPersistenceDelegate());
        } catch (Throwable t) {
            // this is ok
        }
    }

    /**
     * This convenience method is used to set a particular property descriptor to transient and non-transient
     *
     * @param b the transient (if true), else non-transient value.
     *
     * @param c the class
     *
     * @param p the property name
     */
    public static void setPropertyTransient(boolean b, Class<?> c, String p) {
        try {
            BeanInfo info = Introspector.getBeanInfo(c);
            PropertyDescriptor[] pds = info.getPropertyDescriptors();
            for (int i = 0; i < pds.length; i++) {
                PropertyDescriptor pd = pds[i];
                if (pd.getName().equals(p)) {
                    pd.setValue("transient", b);
                }

            }
        } catch (Throwable t) {
            // this is ok.
        }

    }

    /**
     * This is a convenience method used to obtain detailed throwable error
     * messages for debugging purposes.  This is the recommended method call
     * to use if the method parameters are not specified.
     *
     * @param t the throwable whose message is needed.
     *
     * @return a detailed error message for the throwable.
     */
    public static String getDetailedErrorMessage(Throwable t) {
        return getDetailedErrorMessage(t, ERROR_DETAILS.CAUSE_TRACE);
    }

    /**
     * This is a convenience method used to obtain detailed throwable error
     * messages for debugging purposes.
     *
     * @param t the throwable whose message is needed.
     * @param type the type of details requested.  If cause error type is ommitted,
     * be aware that the error text may not include information about the cause
     * of a throwable throw.
     *
     * @return a detailed error message for the throwable.
     */
    public static String getDetailedErrorMessage(Throwable t, ERROR_DETAILS type) {
        switch (type) {
            case CAUSE_TRACE:
                StringBuilder buff = new StringBuilder();
                String causeMsg = getDetailedErrorMessage(t, ERROR_DETAILS.STACK_TRACE);
                if (causeMsg != null) {
                    buff.append(causeMsg);
                }
                Throwable cause = t.getCause();
                StringBuilder causeBuff = new StringBuilder();
                while (cause != null) {
                    causeMsg = getDetailedErrorMessage(cause, ERROR_DETAILS.STACK_TRACE);
                    if (!(causeMsg == null || "".equals(causeMsg) || causeBuff.indexOf(causeMsg) != -1)) {
                        causeBuff.append("\n").append(causeMsg);
                    }
                    cause = cause.getCause();
                }
                String msg1 = UserToolkit.trimNewLines(buff.toString());
                String msg2 = UserToolkit.trimNewLines(causeBuff.toString());
                if (msg1.length() == 0) {
                    return msg2;
                } else if (msg2.contains(msg1)) {
                    return msg2;
                } else if (msg2.length() == 0) {
                    return msg1;
                } else if (msg1.contains(msg2)) {
                    return msg1;
                } else {
                    StringBuilder sbr = new StringBuilder();
                    sbr.append(msg1);
                    sbr.append("\n");
                    sbr.append(msg2);
                    return sbr.toString();
                }
            default:
                StringWriter swr = new StringWriter();
                PrintWriter pwr = new PrintWriter(swr);
                t.printStackTrace(pwr);
                if (t instanceof ManagerException) {
                    pwr.append(((ManagerException) t).getStackTraceString());
                }

                return UserToolkit.trimNewLines(swr.toString());
        }
    }

    /**
     * This is a convenience method used to obtain error messages from throwable
     * events that occur within the project manager.  These are used to
     * report pretty messages to the user.
     *
     * @param throwable the throwable whose message is needed.
     *
     * @return a detailed error message for the throwable.
     */
    public static String getErrorMessage(Throwable throwable) {
        if (throwable instanceof PHMException) {
            PHMException p = (PHMException) throwable;
            Object src = p.getExceptionSource();
            if (src instanceof Namable) {
                String msg = p.getMessage();
                List<String> lineage = new LinkedList<String>();
                Object parent = src;
                while (parent instanceof Parentable && (parent = ((Parentable) parent).getParent()) != null) {
                    if (parent instanceof Namable) {
                        lineage.add(((Namable) parent).getName());
                    }
                }

                StringBuilder lineageStr = new StringBuilder("Error reported by: ");
                int numParents = lineage.size();
                for (int i = numParents - 1; i >= 0; --i) {
                    lineageStr.append(lineage.get(i)).append(" : ");
                }

                lineageStr.append(((Namable) src).getName());

                lineageStr.append("\n");
                return (!isNullOrEmpty(msg)) ? lineageStr.append("  ").append(msg).toString() : "";
            } else {
                return p.getMessage();
            }
        }

        if (throwable == null) {
            return "";
        }

        if (throwable instanceof RuntimeException) {
            if (log.isLoggable(Level.FINE)) {
                StringWriter swr = new StringWriter();
                PrintWriter pwr = new PrintWriter(swr);
                throwable.printStackTrace(pwr);
                log.fine(swr.toString());
            }

            return String.format("%s: %s", throwable.getClass().getSimpleName(), throwable.getMessage());
        }

        return throwable.getMessage();
    }

    /**
     * This is a convenience method used to strip initial and end new lines from a string
     * text element.
     *
     * @param str the string to process.
     *
     * @return a string without initial and end new line characters.
     */
    public static String trimNewLines(String str) {
        String trimStr = str;
        boolean findMore = true;
        while (findMore) {
            findMore = false;
            int indx = trimStr.lastIndexOf("\n");
            if (indx != -1) {
                if (indx == trimStr.length() - "\n".length()) {
                    trimStr = trimStr.substring(0, indx);
                    findMore = true;
                }
            }

            indx = trimStr.indexOf("\n");
            if (indx == 0) {
                trimStr = trimStr.substring(indx + "\n".length());
                findMore = true;
            }

        }

        return trimStr;
    }

    /**
     * Recursively delete the contents of a file system directory tree rooted at a directory.
     * The root directory itself is kept.
     *
     * @param rootDir the root of the tree
     *
     * @return true if the direct contents of the root were deleted
     */
    public static boolean delDirectoryTree(File rootDir) {
        boolean success = true;
        if (rootDir == null) {
            return success;
        }
        File[] contents = rootDir.listFiles();
        if (contents != null) { // If it is a directory...

            for (File file : contents) {
                if (file.isDirectory()) {
                    delDirectoryTree(file);
                }
                success = success && file.delete();
            }
        }

        return success;
    }

    /**
     * Copy a directory tree. The source directory tree is specified with
     * <tt>srcDir</tt>. The optional file filter limits the file copies
     * to the files it accepts. <tt>dstDir</tt> should be empty
     * or non-existent.
     *
     * @param srcDir the source directory tree to be copied
     * @param dstDir the destination tree to which the sourcetree is copied
     * @param extFileFilter is the file extension in *.ext format to use to
     * limit what gets copied.  It can be null if not needed.
     * @param copyTree indicates whether file system directory tree should be
     * tranversed while copying.
     *
     * @return true if this tree was copied
     * @throws Exception if a processing error occurs.
     */
    public static boolean copyDirectory(File srcDir, File dstDir, ExtensionFileFilter extFileFilter, boolean copyTree) throws Exception {
        if (srcDir == null || !srcDir.exists() || dstDir == null) {
            return false;
        }

        if (!dstDir.exists() && !dstDir.mkdir()) {
            return false;
        }

        boolean success = true;
        File[] contents = srcDir.getCanonicalFile().listFiles();
        if (contents != null) { // If it is a directory...

            for (File file : contents) {
                if (copyTree && file.isDirectory() && !file.equals(dstDir.getCanonicalFile())) {
                    success = success && copyDirectory(file, new File(dstDir, file.getName()), extFileFilter, copyTree);
                }
                if (!file.isDirectory() && (extFileFilter == null || extFileFilter.accept(file))) {
                    success = success && copyFile(file.getAbsolutePath(), new File(dstDir, file.getName()).getCanonicalPath());
                }
            }
        }

        return success;
    }

    /**
     * Copy a directory tree. The source directory tree is specified with
     * <tt>srcDir</tt>. <tt>dstDir</tt> should be empty but can be
     * non-existent.
     *
     * @param srcDir the directory tree to be copied
     * @param dstDir the file system directory tree to begin copying the files
     *
     * @return true if this tree was copied
     * @throws Exception for processing errors.
     */
    public static boolean copyDirectory(File srcDir, File dstDir) throws Exception {
        return (UserToolkit.copyDirectory(srcDir, dstDir, null));
    }

    /**
     * Copy a directory tree. The source directory tree is specified with
     * <tt>srcDir</tt>. <tt>dstDir</tt> should be empty but can be
     * non-existent.
     *
     * @param srcDir the directory tree to be copied
     * @param dstDir the file system directory tree to begin copying the files
     * @param extFileFilter is the file extension in *.ext format to use to limit what gets copied.  It can
     * be null if not needed.
     *
     * @return true if this tree was copied
     * @throws Exception if a processing error occurs
     */
    public static boolean copyDirectory(File srcDir, File dstDir, ExtensionFileFilter extFileFilter) throws Exception {
        if (srcDir == null || !srcDir.exists() || dstDir == null) {
            return false;
        }

        if (!dstDir.exists() && !dstDir.mkdir()) {
            return false;
        }

        boolean success = true;
        File[] contents = srcDir.getCanonicalFile().listFiles();
        if (contents != null) { // If it is a directory...

            for (File file : contents) {
                if (!file.isDirectory()) {
                    if (extFileFilter == null || extFileFilter.accept(file)) {
                        success = success && copyFile(file.getAbsolutePath(), new File(dstDir, file.getName()).getCanonicalPath());
                    }

                } else if (!file.equals(dstDir.getCanonicalFile())) {
                    success = success && copyDirectory(file, new File(dstDir, file.getName()), extFileFilter);
                }
            }
        }

        return success;
    }

    /**
     * Method used to strip a windows file name to return the basic file name
     * without the windows path.
     *
     * @param aStr the windows file name or regular file name
     *
     * @return a string that represents the basic file name.  If
     * the path is not a windows path separator, then the whole path (aStr)
     * is returned.
     */
    static String parseWinFileName(String aStr) {
        int index = aStr.lastIndexOf('\\');
        return aStr.substring(index + 1);
    }

    /**
     * Method used to recursively search for a file
     *
     * @param f the file to search for
     * @param dir the directory to search in.
     *
     * @return the found file
     */
    public static File searchFile(File f, File dir) {
        File sf;
        File[] contents = dir.listFiles();

        String fileName = f.getName();

        if (fileName.contains("\\")) // if there is "\", this is a Windows file and need to strip the file path.
        {
            fileName = parseWinFileName(fileName);
        }

        if (contents != null) {
            for (File content : contents) {
                if (content.isFile() && content.getName().equalsIgnoreCase(fileName)) {
                    return content;
                }
            }
            for (File content : contents) {
                if (content.isDirectory()) {
                    if ((sf = searchFile(f, content)) != null) {
                        return sf;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The log of the gamma function for non-negative real numbers.
     *
     * @param z obtain the log of the gamma function with z value.
     *
     * @return the ln(Gamma(Z))
     */
    public static double lnGamma(double z) {
        return UserMath.lnGamma(z);
    }

    /**
     * The factorial function for non-negative integers.
     *
     * @param n obtain the factorial function with n value.
     *
     * @return the N!
     */
    public static double fact(double n) {
        return UserMath.fact(n);
    }

    /**
     * Returns the log of n!.
     *
     * @param n the n is log of factorial function.
     *
     * @return the ln(N!)
     */
    public static double lnFact(double n) {
        return UserMath.lnFact(n);
    }

    /**
     * Number of combinations.
     *
     * @param n the n to use from the population
     * @param k the k less than or equal to n
     *
     * @return number of combination of choosing k from n items.
     */
    public static double comb(double n, double k) {
        return UserMath.comb(n, k);
    }

    /**
     * Probability density function of a binomial distribution.
     *
     * @param n number of trials
     * @param k number of successes
     * @param p probability
     *
     * @return the probability density function
     * @see UserMath#binomPDF(int, int, double) binomPDF
     */
    public static double binomPDF(int n, int k, double p) {
        return UserMath.binomPDF(n, k, p);
    }

    /**
     * Compute the maximum number successful trials that might be considered statistically likely for a binomially distributed
     * random variable with n observations.
     *
     * @param n number of trials
     * @param p the probability of success
     * @param alpha the alpha value in the interval (0.0,1.0]
     *
     * @return the statistically plausible number of successes.
     */
    public static int binomSuccesses(int n, double p, double alpha) {
        return UserMath.binomSuccesses(n, p, alpha);
    }

    /**
     * Compute the inverse standard normal CDF.
     *
     * @param p the probability in the interval (0.0,1.0]
     *
     * @return the z value
     */
    public static double invNormCDF(double p) {
        return UserMath.invNormCDF(p);
    }

    /**
     * Compute the standard normal CDF.
     *
     * @param z the z value
     *
     * @return the probability in the interval (0.0,1.0]
     */
    public static double normCDF(double z) {
        return UserMath.normCDF(z);
    }

    /**
     * This method is used to obtain the array of Anderson-Darling individual test values for
     * the specified data.
     *
     * @param x the data
     *
     * @return the array of Anderson-Darling individual test values
     */
    public static double[] computeADIndividualValues(double[] x) {
        return UserMath.computeADIndividualValues(x);
    }

    /**
     * This measure is used to provide the Anderson-Darling test statistic value for
     * a series of data.  Similar to Chi-square, small values indicate a fit.  For
     * the general, try to the results found in the method adCritVal(double) to
     * ascertain the cutoff for the AT value.
     *
     * The likelihood is that x comes from a normal distribution.  If a fit is
     * not found, then this means probably means the data is not normally
     * distributed.
     *
     * @param x the data point array
     *
     * @return the statistic
     */
    public static double adTestStat(double[] x) {
        return UserMath.adTestStat(x);
    }

    /**
     * Compute the normal critical AT value for a particular confidence level.
     *
     * It is recommended to use the standard significance increments used for confidence levels
     * and their associated AT values.
     *
     * @param cLevel the confidence level in the interval (0.0,1.0]
     *
     * @return the statistic cutoff value based on the input parameters
     */
    public static double adCritVal(double cLevel) {
        return UserMath.adCritVal(cLevel);
    }

    /**
     * Used to implement a linear regression and extrapolation.
     * This is a convenience method used to return a linear interpolated y value
     * for x and xx, yy.  If there are multiple intervals for x, the max interval
     * is used to compute the y value
     *
     * @param x value in the x domain.
     * @param xx set of x ordinate values (must be non-decreasing order)
     * @param yy coorresponding set of ordinates for yPts
     *
     * @return the extrapolated ordinate based on x
     */
    public static double linearInterp(double x, double[] xx, double[] yy) {
        return UserMath.linearInterp(x, xx, yy);
    }

    /**
     * method used to determine if a number is an integer
     *
     * @param x the value to chech
     *
     * @return whether the value is an integer, does not assume types
     */
    public static boolean isInteger(double x) {
        return UserMath.isInteger(x);
    }

    /**
     * convenience method used to return the signOf a double point
     *
     * @param x the value to compute the sign of
     *
     * @return the sign of the value (-1, 0, 1).
     */
    public static int signOf(double x) {
        return UserMath.signOf(x);
    }

    /**
     * method used to obtain the modulus after addition (assumes properly conditioned input parameters.
     *
     * @param i first integer to add to a j over range n
     * @param j second integer to add to modulus i, j over range being n.
     * @param n number of different values in the range 0, 1, ..., n-1
     *
     * @return the i + j (mod n)
     */
    public static int modAdd(int i, int j, int n) {
        return UserMath.modAdd(i, j, n);
    }

    /**
     * method used to obtain the modulus after subtraction (assumes properly conditioned input parameters).
     *
     * @param i first integer to subtract with j over range n
     * @param j second integer to subtract from i over range n
     * @param n number of different values in the range 0, 1, ..., n-1
     *
     * @return the i - j (mod n)
     */
    public static int modSub(int i, int j, int n) {
        return UserMath.modSub(i, j, n);
    }

    /**
     * Method to obtain the two norm distance between two points.
     *
     * @param x first set of vector values.
     * @param y second set of vector values to be placed into the two norm distance function with x vector values.
     *
     * @return the two norm distance between the two vectors, Double.NaN if not defined.
     */
    public static double dist(double[] x, double[] y) {
        return UserMath.dist(x, y);
    }

    /**
     * Method to obtain the lp norm of a vector.
     *
     * @param x the vector values that are to be subjected to the norm calculation
     * @param p the power used in doing the calculations.
     *
     * @return the lp norm of the vector, Double.NaN if not defined.
     */
    public static double lpNorm(double[] x, int p) {
        return UserMath.lpNorm(x, p);
    }

    /**
     * This is considered to be the naive way of determining either the variance-covariance matrix of a
     * set of coordinates.  slightly more efficient, less accurate approaches
     * are found, in computational mathematics and others.
     *
     * @param pts the coordinates belonging to a point set.
     *
     * @return the variance-covariance matrix
     */
    public static double[][] covar(double[][] pts) {
        return UserMath.covar(pts);
    }

    /**
     * This is considered to be the naive way of determining either the variance-covariance matrix of a
     * set of points.  slightly more efficient, less accurate approaches
     * are exist that are found in numerical linear algebra and computational mathematics books.
     *
     * @param pts the points belonging to a point set whose computation is desired.
     * @param numUsedPts the number of points in array considered (with first numUsedPts
     * data points setting).
     *
     * @return the variance-covariance matrix
     */
    public static double[][] covar(double[][] pts, int numUsedPts) {
        return UserMath.covar(pts, numUsedPts);
    }

    /**
     * This method is used to determine the dominant eigenvalue (|eval| >= |eval'|, eval' is not an eigenvalue of m) of a matrix using the
     * power method.  If the dominant eigenvalue cannot be determined, Double.NaN is returned.  This method does
     * not handle the complex case.
     *
     * @param m the matrix to diagonalize
     * @param v the vector that is subsequently must modify to be that of the eigenvector.
     *
     * @return the dominant eigenvalue of a matrix using the power method, Double.NaN if cannot be found.
     */
    public static double dominantEigenvalue(double[][] m, double[] v) {
        return UserMath.dominantEigenvalue(m, v);
    }

    /**
     * Convenience method to compute the product of a vector and a scalar.
     *
     * @param k the scalar
     * @param x the real valued vector
     *
     * @return the product of the scalar time the vector (as columns)
     */
    public static double[] prod(double k, double[] x) {
        return UserMath.prod(k, x);
    }

    /**
     * Convenience method to compute the product of a matrix and a scalar.
     *
     * @param k the scalar
     * @param x the real valued matrix
     *
     * @return the product of the scalar time the matrix
     */
    public static double[][] prod(double k, double[][] x) {
        return UserMath.prod(k, x);
    }

    /**
     * Convenience method to compute the inner product in the finite dimensional case.
     *
     * @param x the real valued vector
     * @param y the real valued vector
     *
     * @return the inner product
     */
    public static double prod(double[] x, double[] y) {
        return UserMath.prod(x, y);
    }

    /**
     * Convenience method to multiply a 1-row row column and a matrix.
     *
     * @param x the real first vector
     * @param y the second array of real vectors (with same number of columns)
     *
     * @return the 1-row row matrix product
     */
    public static double[] prod(double[] x, double[][] y) {
        return UserMath.prod(x, y);
    }

    /**
     * Convenience method to compute the product of a matrix and a vector.
     *
     * @param x the first array of real vectors (with same number of columns)
     * @param y the vector (1 row)
     *
     * @return the one row matrix product
     */
    public static double[] prod(double[][] x, double[] y) {
        return UserMath.prod(x, y);
    }

    /**
     * Convenience method to compute the product of two matrices.
     *
     * @param x the first array of real vectors
     * @param y the second array of real vectors
     *
     * @return the product of two matrices
     */
    public static double[][] prod(double[][] x, double[][] y) {
        return UserMath.prod(x, y);
    }

    /**
     * This method determines whether a string is null or blank.
     *
     * @param s the string
     *
     * @return whether the string is null or blank.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * This is a convenience method for logging the call stack information.  This
     * may be useful for log sessions.
     *
     * @return a string containing the class and method names of where this method was called from.
     */
    public static String getCallStackInfo() {
        int indx = 0;
        StringBuilder sbr = new StringBuilder();
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            if (indx > 0) {
                if (indx > 1) {
                    sbr.append(", ");
                }
                sbr.append(ste.getClassName()).append(":").append(ste.getMethodName());
            }
            ++indx;
        }

        return sbr.toString();
    }

    static final String HEXES = "0123456789ABCDEF";

    /**
     * Gets a String representation of the byte array as a
     * hexademical string.  The leftmost digit represents the
     * most significant byte.
     *
     * @param raw the input byte array
     * @return a string hexadecimal representation of the byte array
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(2 * raw.length);
        for (byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4))
                    .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Gets the unique machine ID represented as a hexadecimal string
     *
     * @return the unique machine id
     */
    public static String getUniqueMachineID() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            byte[] ha;
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                ha = ni.getHardwareAddress();
                if (ha != null && ha.length > 0) {
                    return getHex(ha);
                }
            }

        } catch (SocketException se) {
            return null;
        }

        return null;
    }

    /**
     * Checks whether free memory exists to allocation a double array.
     *
     * @param numElements the number of elements to allocation
     * @return true if the memory can be allocated
     */
    public static boolean canAllocateMemForDoubleArray(int numElements) {
        long freeMem = Runtime.getRuntime().freeMemory();
        long reqMem = ((long) numElements * Double.SIZE / Byte.SIZE);
        return (freeMem > reqMem);
    }

    /**
     * Checks whether free memory exists to allocation a n dimensional double array.
     *
     * @param arrayDimensions the array dimensions to allocation in bytes to check for memory allocation.
     *
     * @return true if the memory can be allocated
     */
    public static boolean canAllocateMemForDoubleArray(int[] arrayDimensions) {
        if (arrayDimensions == null || arrayDimensions.length == 0) {
            throw new IllegalArgumentException("Invalid array dimensions");
        }
        long freeMem = Runtime.getRuntime().freeMemory();
        long reqMem = (long) (Double.SIZE / Byte.SIZE);
        for (int dimension : arrayDimensions) {
            reqMem *= (long) dimension;
            if (reqMem > freeMem) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a list without duplicates. This method does not alter the original
     * list.
     *
     * @param <E> the type parameter
     * @param original the list to remove the duplicates from
     * @return the list without duplicates
     */
    public static <E> List<E> withoutDuplicates(List<E> original) {
        if (original != null) {
            return new ArrayList<E>(new LinkedHashSet<E>(original));
        } else {
            return original;
        }
    }

    /**
     * Checks whether free memory exists to allocation.
     *
     * @param reqMem the number of bytes to allocation
     * @return true if the memory can be allocated
     */
    public static boolean canAllocationMem(long reqMem) {
        return Runtime.getRuntime().freeMemory() >= reqMem;
    }

    /**
     * Convenience method used to do a recursive deep clone with other java reference types
     * by encoding the object to XML and decoding it again.  Notice that this method
     * performance is not that great with large amounts of data.
     *
     * @param obj the object to perform a deep copy
     *
     * @return a deep copy of this object
     */
    public static Object deepCopy(Object obj) throws Exception {
        Object o = null;
        Object clone;
        PipedOutputStream pipeOut = new PipedOutputStream();
        PipedInputStream pipeIn = null;
        XMLDecoder decoder = null;
        try {
            pipeIn = new PipedInputStream(pipeOut);
            decoder = new XMLDecoder(pipeIn);

            ObjectEncoderThread encThread = new ObjectEncoderThread(pipeOut, obj);
            encThread.start();
            clone = decoder.readObject();
            decoder.close();
            if (encThread.isErrorEncountered()) {
                throw (encThread.getRunException());
            }

            o = clone;
        } finally {
            try {
                pipeOut.close();
            } catch (IOException e) {
                log.log(Level.WARNING, e.getMessage(), e);
            }
            try {
                if (pipeIn != null) {
                    pipeIn.close();
                }
            } catch (IOException e) {
                log.log(Level.WARNING, e.getMessage(), e);
            }
            if (decoder != null) {
                decoder.close();
            }
        }
        return o;
    }

    /**
     * This class is used to wrap byte arrays into xml elements that can be persisted
     * using persistence services.
     */
    public static class ByteArrayPersistenceDelegate extends DefaultPersistenceDelegate {

        @Override
        protected boolean mutatesTo(Object oldInstance, Object newInstance) {

            if (oldInstance == newInstance) {
                return true;
            }

            if (oldInstance == null && newInstance == null) {
                return true;
            }

            if (oldInstance == null || newInstance == null) {
                return false;
            }

            return Arrays.equals((byte[]) oldInstance, (byte[]) newInstance);
        }

        @Override
        protected Expression instantiate(Object oldInstance, Encoder out) {

            if (!(oldInstance instanceof byte[])) {
                return null;
            }
            byte[] uncompressedBytes = (byte[]) oldInstance;
            String compressedBytes = UserToolkit.encodeBytesXML(uncompressedBytes);

            return new Expression(uncompressedBytes,
                    UserToolkit.class, "decodeBytesXML",
                    new Object[]{compressedBytes});

        }
    }

    /**
     * This PersistenceDelegate is used to resolve enumeration classes after they are
     * encoded using the XMLEncoder.
     */
    public static class EnumPersistenceDelegate extends DefaultPersistenceDelegate {

        @Override
        protected boolean mutatesTo(Object oldInstance, Object newInstance) {
            return (oldInstance == newInstance);
        }

        @Override
        protected Expression instantiate(Object oldInstance, Encoder out) {

            Class<?> clazz = oldInstance.getClass();
            if (!(oldInstance instanceof Enum<?>)) {
                return null;
            }
            Enum<?> enun = (Enum) oldInstance;
            return new Expression(Enum.class, "valueOf", new Object[]{clazz, enun.name()});
        }
    }

    /**
     * This class is used to wrap a URL into an xml element that can be persisted
     * using persistence services.  This is an alternative to using Java native
     * persistence delegate.
     */
    public static class URLPersistenceDelegate extends DefaultPersistenceDelegate {

        @Override
        protected boolean mutatesTo(Object oldInstance, Object newInstance) {

            if (oldInstance == newInstance) {
                return true;
            }

            if (oldInstance == null || newInstance == null) {
                return false;
            }

            return ((URL) oldInstance).sameFile((URL) newInstance);
        }

        @Override
        protected Expression instantiate(Object oldInstance, Encoder out) {

            if (!(oldInstance instanceof URL)) {
                return null;
            }
            URL url = (URL) oldInstance;
            String urlString = url.toString();
            return new Expression(url, URL.class, "new", new Object[]{urlString});
        }
    }

    /**
     * This class defines a simple histogram.
     */
    public static class Histogram {

        public final static int MAX_BINS = 100;
        public final static int MIN_BINS = 2;
        public final static int DEFAULT_BINS = MAX_BINS;
        private double[] bins = null;
        private double[] binData = null;
        private double[] binLower = null;
        private double[] binUpper = null;
        private DataStatistic dStat = null;

        /**
         * Constructs a histogram with the default number of bins
         *
         * @param data the full set of data used to construct a histogram
         * instance
         */
        public Histogram(double[] data) {
            this(data, DEFAULT_BINS);
        }

        /**
         * Constructs a histogram with the given number of bins
         *
         * @param data the full set of data used to construct a histogram
         * instance
         * @param numBins the number of bins; the default is used if it is outside
         * the allowed range
         */
        public Histogram(double[] data, int numBins) {
            if (numBins > MAX_BINS || numBins < MIN_BINS) {
                numBins = DEFAULT_BINS;
            }
            int numData = data.length;
            dStat = new DataStatistic();
            for (int i = 0; i < numData; ++i) {
                dStat.addVal(data[i]);
            }

            bins = new double[numBins];
            binData = new double[numBins];
            binLower = new double[numBins];
            binUpper = new double[numBins];
            double minimum = dStat.getMinVal();
            double binRange = dStat.getRange() / numBins;
            double dataVal;
            for (int i = 0; i < numData; ++i) {
                dataVal = data[i];
                int bin = (int) Math.floor((dataVal - minimum) / binRange);
                if (bin == numBins) {
                    --bin;
                }
                bins[bin] += 1.0;
            }

            for (int i = 0; i < numBins; ++i) {
                binLower[i] = minimum + i * binRange;
                binUpper[i] = minimum + (i + 1) * binRange;
                binData[i] = (binLower[i] + binUpper[i]) / 2.0;
            }
        }

        /**
         * Primary method used to construct histogram instances with minimum
         * number of observations per bin.
         *
         * @param data the full set of data used to construct a histogram
         * instance
         * @param binSize the preferred primary bin size of the histogram
         * instance
         * @param minFreq the frequency threshold below which consecutive bins
         * are to be coalesced together
         */
        public Histogram(double[] data, double binSize, int minFreq) {
            int numData = data.length;
            dStat = new DataStatistic();
            for (int i = 0; i < numData; ++i) {
                dStat.addVal(data[i]);
            }

            int numBins = (int) ((dStat.getMaxVal() - dStat.getMinVal()) / binSize);
            if (numBins < MIN_BINS) {
                numBins = DEFAULT_BINS;
            }
            bins = new double[numBins];
            binData = new double[numBins];
            binLower = new double[numBins];
            binUpper = new double[numBins];

            double minimum = dStat.getMinVal();
            double binRange = dStat.getRange() / numBins;
            double dataVal;
            for (int i = 0; i < numData; ++i) {
                dataVal = data[i];
                int bin = (int) Math.floor((dataVal - minimum) / binRange);
                if (bin == numBins) {
                    --bin;
                }
                bins[bin] += 1.0;
            }

            for (int i = 0; i < numBins; ++i) {
                binLower[i] = minimum + i * binRange;
                binUpper[i] = minimum + (i + 1) * binRange;
                binData[i] = (binLower[i] + binUpper[i]) / 2.0;
            }

            double freq = 0.0;
            boolean[] ignoreBin = new boolean[numBins];
            int j;
            int numAdjBins = numBins;
            for (int i = 0; i < numBins; ++i) {
                if (bins[i] < minFreq) {
                    freq = bins[i];
                    for (j = i + 1; j < numBins; ++j) {
                        freq += bins[j];
                        ignoreBin[j] = true;
                        --numAdjBins;
                        if (freq > minFreq || j == numBins - 1) {
                            bins[i] = freq;
                            binUpper[i] = binUpper[j];
                            binData[i] = (binLower[i] + binUpper[i]) / 2.0;

                            if (j == numBins - 1) {
                                i = numBins;
                            } else {
                                i = j;
                            }

                            break;
                        }

                    }

                } else {
                    ignoreBin[i] = false;
                }

            }

            double[] bins2 = new double[numAdjBins];
            double[] binData2 = new double[numAdjBins];
            double[] binLower2 = new double[numAdjBins];
            double[] binUpper2 = new double[numAdjBins];
            j = 0;
            for (int i = 0; i < numBins; ++i) {
                if (ignoreBin[i]) {
                    continue;
                }
                bins2[j] = bins[i];
                binData2[j] = binData[i];
                binLower2[j] = binLower[i];
                binUpper2[j] = binUpper[i];
                ++j;
            }

            this.bins = bins2;
            this.binData = binData2;
            this.binLower = binLower2;
            this.binUpper = binUpper2;
        }

        /**
         * This method is used to obtain the frequency data array
         *
         * @return the frequency data array
         */
        public double[] getFrequencyData() {
            return bins;
        }

        /**
         * This method is used to obtain the center of the bin value.
         *
         * @return the bin data values, which should parallel the frequency data
         * array
         */
        public double[] getBinData() {
            return binData;
        }

        /**
         * This method is used to obtain the upper bin limit of each bin.
         *
         * @return the upper bin limit of a bin with respect to the frequency
         * data.
         */
        public double[] getBinUpper() {
            return binUpper;
        }

        /**
         * This method is used to obtain the lower bin limit of each bin.
         *
         * @return the lower bin limit of a bin with respect to the frequency
         * data.
         */
        public double[] getBinLower() {
            return binLower;
        }
    }

}
