package com.solralia.core.daccess;

import com.solralia.core.Pluggable;
import com.solralia.core.UserToolkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is the abstract base for writing out (exporting) data to an external 
 * storage other than the SDKs current data storage.
 * 
 * 
 */

abstract public class OfflineDataWriter extends DataWriter {

    /**
     * DIRECTORY resolves to "./plugin/writer/" where the separator is '/'.
     */
    public final static String PACKAGE = "plugin.writer";
    public final static String DIRECTORY = "." + File.separator + 
        PACKAGE.replace('.', File.separatorChar) + File.separator;

    /**
     * Informs the data source writer the number of points to be written.
     * 
     * @param numDataPoints the total number of data points to be written.
     */
    abstract public void setNumDataPoints(int numDataPoints);

    
    /**
     * Setup and prepare the data source for data streams to be written into.
     * 
     * @param cleanUpAndReplace if true then previous content of the data source 
     * (e.g. a stored signal) is replaced with the datapoints otherwise, they are 
     * simply appended.
     * @exception WriterException if the data source cannot be opened.
     */
    abstract public void open(boolean cleanUpAndReplace) throws WriterException;
    
    
    /**
     * Writes the data point to a field data source.
     * 
     * @param dataPt a non-null data point to be written.
     * @exception WriterException if any problem is encountered during writing
     */
    abstract public void write(DataPoint dataPt) throws WriterException;

    
    
    /**
     * Creates a new instance of the plugin-based data source writer 
     * of the type specified.
     * 
     * @param typeName the name of the source type of the plugin.
     * @return a fresh instance of the writer.
     * @exception ClassNotFoundException if a writer plugin of the name cannot be found.
     * @exception InstantiationException if any problem occurs creating the Pluggable object.
     * @exception IllegalAccessException if default constructor cannot be called.
     */
    public static OfflineDataWriter newInstance(String typeName) 
    throws ClassNotFoundException, InstantiationException,
    IllegalAccessException {
        // The name is upper-cased before lookup to match the upper-cased names from getTypeNames.
        // A null name throws NullPointerException.
        final Class<?> clas = UserToolkit.getClass(
                OfflineDataWriter.PACKAGE, typeName.toUpperCase());
        // Uses the no-argument constructor. A class that is not an OfflineDataWriter throws
        // ClassCastException, which is not declared.
        return (OfflineDataWriter) clas.newInstance();
    }
    
    
    /**
     * Returns a newly computed list of available implementations of 
     * the data source writer, the inbuilt ones and those in the plugin directory.
     * 
     * @return a list of data source writer type names. Only names whose 
     * writers can be instantiated are included.
     */
    public static ArrayList<String> getTypeNames() {
        // Directory names are upper-cased to match the form newInstance looks up.
        final ArrayList<String> typeNames = UserToolkit.
            toUpper(UserToolkit.getDirNames(DIRECTORY));   
        // The list returned by getInbuiltTypes is extended and pruned in place, then returned.
        final ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.OFFLINEWRITER);
        for (String name : typeNames) {
            // Skips names already present, so a plugin directory named like an inbuilt type is
            // listed once.
            if (!inBuiltTypeNames.contains(name)) {
                inBuiltTypeNames.add(name);
            }
        }
        final Iterator<String> iter = inBuiltTypeNames.iterator();
        while (iter.hasNext()) {
            String typeName = iter.next();
            try {
                // Each candidate is instantiated only to test that it loads; the instance is
                // discarded.
                OfflineDataWriter writer = 
                    OfflineDataWriter.newInstance(typeName);
                if (writer == null) {
                    // treat a missing instance as a failed load
                    throw new Exception();
                }
            } 
            catch (Throwable t) {
                // Catching Throwable drops classes failing with errors such as ClassCastException
                // or linkage errors. Removal goes through the iterator so the loop can continue.
                iter.remove();
            }
        }
        return inBuiltTypeNames;
    }
    
}
