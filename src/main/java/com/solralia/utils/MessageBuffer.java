package com.solralia.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
    Message Buffer objects are to be used as containers for labeled messages
    which are written to a file.

    The object may be set up so that the file is opened in append mode, or so that
    it is overwritten when opened.
    Front or end delimeters may be added to the label and messages as they are added to
    the buffer.  These can be empty strings if no padding is required.

**/

public class MessageBuffer {
    private File file;
    private boolean appended = false;
    private String labelFrontDelim = "";
    private String labelEndDelim = "";
    private String msgFrontDelim = "";
    private String msgEndDelim = "";
    /**
     * Null until open() succeeds and again after close(), so one object can be reopened.
     */
    private transient BufferedWriter buff = null;

    /**
        Basic constructor
    **/
    public MessageBuffer() {

    }

    /**
        Constructor to create a message buffer wiht the passes file
    **/
    public MessageBuffer( File fileIn ) {
        file = fileIn;
    }

    /**
        Constructor to create a message buffer wiht the passes file and append flag
    **/
    public MessageBuffer( File fileIn, boolean appendedIn ) {
    	file = fileIn;
        appended = appendedIn;
    }

    /**
        Set the appended flag
    **/
    public void setAppended( boolean appendedIn ) {
        appended = appendedIn;
    }

    /**
        Check if the appended flag is set
    **/
    public boolean isAppended() {
        return appended;
    }

    /**
        Set the front delimeter for the label
    **/
    public void setLabelFrontDelim( String labelFrontDelimIn ) {
        labelFrontDelim = labelFrontDelimIn;
    }

    /**
        Get the front delimeter for the label
    **/
    public String getLabelFrontDelim() { return labelFrontDelim; }

    /**
        Set the end delimeter for the label
    **/
    public void setLabelEndDelim( String labelEndDelimIn ) {
        labelEndDelim = labelEndDelimIn;
    }

    /**
        Get the end delimeter for the label
    **/
    public String getLabelEndDelim() { return labelEndDelim; }

    /**
        Set the front delimeter for the message
    **/
    public void setMsgFrontDelim( String msgFrontDelimIn ) {
        msgFrontDelim = msgFrontDelimIn;
    }

    /**
        Get the front delimeter for the message
    **/
    public String getMsgFrontDelim() { return msgFrontDelim; }

    /**
        Set the back delimeter for the message
    **/
    public void setMsgEndDelim( String msgEndDelimIn ) {
        msgEndDelim = msgEndDelimIn;
    }

    /**
        Get the back delimeter for the message
    **/
    public String getMsgEndDelim() { return msgEndDelim; }

    /**
        Set the file
    **/
    public void setFile( File fileIn ) {
        file = fileIn;
    }

    /**
    * Get the file
    **/
    public File getFile() {
        return file;
    }

    /**
     * With appended false, an existing file is truncated. Any failure, including a null file,
     * returns false and leaves buff null.
     */
    public boolean open() {
        try {
            // Open the File in the appropriate mode
			FileWriter fileWriter = new FileWriter(file,appended);
            // Open the buffer to the File
			buff = new BufferedWriter(fileWriter);
			return true;
		}
        catch( Throwable t ) {
            buff = null;
            return false;
        }

    }

    /**
        Set the label front end delimeters at one shot
    **/
    public void setLabelDelims( String frontDelim, String endDelim ) {
        setLabelFrontDelim( frontDelim );
        setLabelEndDelim( endDelim );
    }

    /**
        Set the message front end delimeters at one shot
    **/
    public void setMsgDelims( String frontDelim, String endDelim ) {
        setMsgFrontDelim( frontDelim );
        setMsgEndDelim( endDelim );
    }

    /**
        Add a label to the message buffer.
        Succeeds if the box is open
    **/
    public boolean addLabel( String label ) {
        try{
            // Written as front delimiter, text, end delimiter; with "[" and "]\n", the label "x"
            // becomes "[x]\n". A null label is written as "null".
            buff.write(labelFrontDelim + label + labelEndDelim);
            // Every label is flushed straight away, so what has been added is already in the file
            // if close() is never reached.
            buff.flush();
            return true;
        }
        catch( Throwable t ) {
            // With no open buffer the write throws, and this returns false instead.
            return false;
        }
    }

    /**
        Add a message to the box.
        Succeeds if the box is open
    **/
    public boolean addMessage( String msg ) {
        try {
            // Same layout and flushing as addLabel, using the message delimiters.
            buff.write(msgFrontDelim + msg + msgEndDelim);
            buff.flush();
            return true;
        }
        catch( Throwable t ) {
            return false;
        }
    }

    /**
        Flush and close the buffer
    **/
    public void close() throws Exception {

        // Calling this when not open, or a second time, does nothing.
        if (buff != null) {
            buff.flush();
            buff.close();
            buff = null;
        }
    }

}
