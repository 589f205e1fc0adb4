package com.solralia.core.daccess;

import com.solralia.core.Alias;

/** 
 * 
 * The DataStream captures the information about a uniquely identifiable
 * stream of data values.
 *
 */

public class DataStream extends Alias {

    /**
     * The description of the data stream. (default: null)
     */
    private String description;

    /**
     * An optional description for the units of a signal.
     */
    private String unit;

    /**
     * The java class or primitive type of the data type.
     */
    private Class<?> dataType;

    /**
     * The encoding name in the basic character representation scheme, 
     * e.g. UTF-8, ISO-10646-UCS-2, etc.
     */
    private String encoding;

    /**
     * Resets the placeholder of description value.
     * 
     * @param descriptionIn the new stream description.
     */
    public void setDescription(String descriptionIn) {
        // DataStream does not override equals here, so selection matching in DataReader depends on
        // what Alias defines.
        this.description = descriptionIn;
    }

    /**
     * Gets the stored data stream description.
     * 
     * @return the stream description, null if not set.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Resets the stored units representation.
     * 
     * @param unitIn a string representation of the units.
     */
    public void setUnit(String unitIn) {
        this.unit = unitIn;
    }

    /**
     * Retrieves the unit of value of the data points in the stream.
     * 
     * @return a string representation of the units.
     */
    public String getUnit() {
        return this.unit;
    }

    
    
    
    /**
     * Resets the type class of the data stream.
     * 
     * @param dataTypeIn a java class type or Java primitive type.
     */
    public void setDataType(Class<?> dataTypeIn) {
        // May hold a primitive class such as int.class as well as a reference type.
        this.dataType = dataTypeIn;
    }
    
    /**
     * Retrieves the data type type class of the data points in the stream.
     * 
     * @return a java class type or java primitive type.
     */
    public Class<?> getDataType() {
        return this.dataType;
    }


    /**
     * Resets the encoding scheme of the data stream.
     * 
     * @param encodingIn an encoding standard name.
     * For example "euc-kr", "windows-31j", "GBK", "iso-2022-cn-ext", "ISO-8859-1", 
     * "UTF-8", "UTF-16BE", "x-euc-jp-linux".
     */
    public void setEncoding(String encodingIn) {
        // Stored as given; the name is not checked against known charsets here.
        this.encoding = encodingIn;
    }

    /**
     * Retrieves the encoding scheme of the data points in the stream.
     * 
     * @return the encoding name.
     */
    public String getEncoding() {
        return this.encoding;
    }



}
