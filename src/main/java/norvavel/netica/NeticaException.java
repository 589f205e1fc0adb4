package norvavel.netica;

import java.util.Vector;

/**
 * This exception includes comprehensive information about any error
 * conditions of which Netica throws.
 */
public class NeticaException extends Exception
{

  // Constants for java wrapper exception code.
  static final int INTERNAL_ERROR_JAVAEXCEPTION    = 6000;
  /**
   * Codes 6000..6499 fall in the wrapper range that the constructor tests for.
   */
  static final int NO_SUCH_CLASS_JAVAEXCEPTION     = 6001;
  static final int INVALID_CLASS_JAVAEXCEPTION     = 6002;
  static final int NULL_STRING_FOUND_JAVAEXCEPTION = 6003;
  static final int CONSTRUCTION_FAILED_JAVAEXCEPTION = 6004;
  static final int OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION = 6005;
  static final int NULL_REFERENCE_JAVAEXCEPTION    = 6006;
  static final int INVALID_CALLBACK_JAVAEXCEPTION  = 6007;
  static final int UNIMPLEMENTED_JAVAEXCEPTION     = 6008;

  // Generic and unknown wrapper exceptions
  static final int GENERIC_JAVAEXCEPTION      = 6498;
  static final int UNKNOWN_JAVAEXCEPTION      = 6499;


  /**
   * Initialised here so that every constructor starts with an empty list.
   */
  private Vector errors = new Vector();


  /**
   * Java Wrapper Exception Constructor: This Constructor creates a
   * <code>NeticaException</code> which is similar to that thrown by
   * the Netica API except that it is triggered by an error
   * condition in the Java Wrapper rather than actually in the Netica
   * API.
   *
   * @param msg error message
   */
  public NeticaException(String msg) throws NeticaException
  {
	// 6498 lies in the wrapper range, so this always takes the first branch below.
	this( GENERIC_JAVAEXCEPTION, msg );
  }

  /**
   * Java Wrapper Exception Constructor: This Constructor creates a
   * <code>NeticaException</code> which is similar to that thrown by
   * the Netica API except that it is triggered by an error
   * condition in the Java Wrapper rather than actually in the Netica
   * API.
   *
   * @param errorNumber the error code.
   * @param msg error message
   */
  public NeticaException(int errorNumber, String msg)
  	throws NeticaException {

	// getMessage is overridden, so this text appears only through the NeticaError added below.
	super( msg );

	// Instantiate a single NeticaError.
	NeticaError ne = null;

	// If error number is in 6000..6499, error was thrown by this code.
	if ( errorNumber >= 6000 && errorNumber < 6500 ) {
		ne = new NeticaError( errorNumber, NeticaError.ERROR_ERR, NeticaError.JAVA_CND, msg ); 

	// User defined Error.
	} else if ( errorNumber >= 1 && errorNumber <= 999) {
		// Developer errors carry both bits: 64 | 128 = 192.
		ne = new NeticaError( errorNumber, NeticaError.ERROR_ERR, 
				NeticaError.JAVA_CND | NeticaError.FROM_DEVELOPER_CND, msg ); 
	// Invalid user error number.
	} else {
 		// Rejects 0, negatives, 1000..5999 and 6500 or more. The code 6004 is in the wrapper
 		// range, so the nested constructor does not throw again.
 		throw new NeticaException(CONSTRUCTION_FAILED_JAVAEXCEPTION, 
		 "Invalid User Defined Error. Error Numbers must be between 1 and 999, inclusive.");
	}

	// Add exception to errors.
	errors.add(ne);
  }


  /**
   * Constructor creates a <code>NeticaException</code> from the
   * given Netica error report and the errors that follow it in
   * the error store.
   *
   * @param envPtr the Netica environment
   * @param errorReportPtr the first error report
   */
  NeticaException (long envPtr, long errorReportPtr)
  {
	// A zero report leaves the list empty, and getMessage then prints only the two banner lines.
	if ( errorReportPtr != 0 ) {

		// Generate first netica error.
		NeticaError ne = new NeticaError( envPtr, errorReportPtr );
		errors.add(ne);

		// While there are more errors, add.
		while ( ( ne = ne.nextError() ) != null) 
			errors.add(ne); 
	}
  }

  /**
   * Intended to be similar to that of Netica API.
   *
   * @return this NeticaException message string
   */
  public String getMessage()
  {
    StringBuffer buf = new StringBuffer();

    buf.append( "\n**************  E R R O R  ***************\n" );
    
    for ( int i=0; i<errors.size(); i++ ) {
		// With more than 10 errors, only the first five and last five are printed. For 12 errors,
		// #1..#5 and #8..#12 are printed, and one line reports "Errors #6..#7 skipped".
		if ( errors.size() <= 10 || i <= 4 || i >= ( errors.size() - 5 ) ) {
	    	// The first error gets no separator header.
	    	if ( i > 0 ) {
	    		buf.append("------------------------- Error # ");
            	buf.append(i+1);
            	buf.append("\n");
	    	}
        	NeticaError ne = (NeticaError) errors.get(i);
        	buf.append(ne.toString());
        	buf.append("\n");
		} else if ( i == 5 ) {
			buf.append("------------------------- Errors #6..#" + 
					(errors.size() - 5) + " skipped..." + "\n");
		}
	}

    buf.append( "******************************************\n" );

    return buf.toString();
  }



  /**
   * Get a vector of all the Netica errors associated with
   * this error.  That is, in the case that more than one
   * error condition was raised by a single Netica or
   * NeticaJ operation, getNeticaErrors will return a Vector
   * of <code>NeticaError</code> objects corresponding to
   * each of the error conditions.
   *
   * @return Vector of <code>NeticaError</code> instances.
   */
  public Vector getNeticaErrors()
  {
    // The internal vector itself is returned, so changes to it alter this exception.
    return errors;
  }

}
