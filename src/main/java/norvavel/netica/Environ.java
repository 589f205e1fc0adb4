package norvavel.netica;

import java.util.Enumeration;
import java.util.Vector;

/** This class is required to create any other Netica-J objects.  The Environ
  * object points to a Netica environment structure, which holds various
  * parameters.  Only one Environ can be active at once.
  *
  * <p>This class also controls global parameters in Netica, and lets you
  * set your own classes to be used in place of <code>Net</code> and
  * <code>Node</code>.</p>
**/
public class Environ
{
//============================== PRIVATE DATA FIELDS =========================

	/** This static Environ is the environ that is used if no other parent is 
	  * explicitly set by the user. **/
	private static Environ defaultEnviron = null;

	// Streamers owned by this environment; they are invalidated on finalize().
	Vector streamersOwned = new Vector();


//============================================= PUBLIC CONSTANTS

  /** Argument checking level.
    * @see #setArgumentChecking **/
  public static final int NO_CHECK = 1;

  /** Argument checking level.
    * @see #setArgumentChecking **/
  public static final int QUICK_CHECK = 2;

  /** Argument checking level.
    * @see #setArgumentChecking **/
  public static final int REGULAR_CHECK = 3;

  /** Argument checking level.
    * @see #setArgumentChecking **/
  public static final int COMPLETE_CHECK = 4;

	
  /** Passed instead of a value to query the current setting. **/
  static final int QUERY_ns = -1;

  /** Passed instead of a value to query the current setting. **/
  static final int QUERY_CHECK = -1;

  /** The value Netica uses for infinity. **/
  public static double INFINITY = 0.0;

 /** The value Netica uses for an undefined floating point number. **/
  public static double UNDEF_DBL = 0.0;


 /** Passed instead of a character to query the current setting. **/
  static final char QUERY_CHAR_ns = (char)0xFFFF;

//========================== PRIVATE INSTANCE VARIABLES ========================

  /** Pointer to the C environment structure.  Set at construction time and
    * reset to 0 in finalize(). **/
  long envPtr;

//============================== PRIVATE CONSTANTS============================

  /** The message held while everything is fine. **/
  private static final String NORMAL_MESSAGE = "A-Okay";

  private int result = 0;
  private String mesg = NORMAL_MESSAGE;

  //===========================================================================

  /** This sets up the Environ structure, using the given license string.
  **/
  public Environ(String license)
    throws NeticaException
  {
	  // Only one open environment at a time. A new one is built only when there is no default or
	  // the default has been finalized (envPtr 0).
	  if (defaultEnviron == null || defaultEnviron.envPtr == 0) {
		  // no open environment yet, so create one below
	  } else if(license!=null &&
				license.indexOf("_testFaultRecovery_")==0) {
      // A license starting with "_testFaultRecovery_" creates nothing. It borrows the open
      // environment's pointer, runs recovery cases 0 through 19 and returns without becoming the
      // default.
      envPtr = defaultEnviron.envPtr;
      for (int i=0; i<20; i++) {
        NETICA.TestFaultRecovery_ns(envPtr, i);
        try {
          testForError();
        } catch (NeticaException ne) {
          System.out.println("_testFaultRecovery_: " + ne.getMessage());
        }
      }
      return;
		} else {
			throw new NeticaException("An environment already exists that has not been closed " +
					"with Environ.finalize().  With the current version of Netica, only one " +
					"Environment can be active at once.  Close the existing Environ before " +
					"constructing another.");
		}

    envPtr = NETICA.NewNeticaEnviron_bn(license);
    // Set before init() and the version check, so if either throws, this object stays the default
    // with a nonzero envPtr. Later constructors then throw until it is finalized.
    defaultEnviron = this;
    init();
	  // Make sure we have the 5.04 version of the Netica library
	  if (getVersion() != 504) {
      throw new NeticaException("Incorrect Netica library version.  Your " +
                                "Netica.dll or Netica.so file is incorrect for " +
                                "this version of Netica-J.");
	  }

    // Load the default Net and Node classes, used to validate custom classes.
    try {
      // setNetClass() and setNodeClass() test user classes against these with isAssignableFrom(),
      // so they must be loaded here.
      norvavelNeticaNetClass =
        Thread.currentThread().getContextClassLoader().loadClass(
          "norvavel.netica.Net");
      norvavelNeticaNodeClass =
        Thread.currentThread().getContextClassLoader().loadClass(
          "norvavel.netica.Node");
    } catch (Exception e) {
      throw new NeticaException(e.getMessage());
    }

	  Util.log("NETICA: created Environ.");
  }


  /**
   * Leaves envPtr at 0, so every method guarded by testForValidEnvironment() throws on such an
   * object.
   */
  Environ() {
  }

  /** Initializes Netica for this environment.  Called by the constructor. **/
  String init()
    throws NeticaException
  {
    testForValidEnvironment();

    String[] MesgArray = new String[1];

    result = NETICA.InitNetica_bn(envPtr, MesgArray);

    // mesg is copied before the result check, so it holds Netica's text on success and on failure.
    mesg = new String(MesgArray[0]);
    // A negative result means initialization failed; the message is logged, printed to stderr and
    // thrown.
    if (result < 0) {
      Util.log("Environ.init(): " + mesg);
      System.err.println("Environ.init(): " + mesg);
      throw new NeticaException(mesg);
    }

    // These statics are shared by every Environ and stay 0.0 until the first successful init().
    INFINITY = NETICA.GetInfinityDbl_ns();
    UNDEF_DBL = NETICA.GetUndefDbl_ns();

    NETICA.SetLanguage_ns(envPtr, "Java");
	  testForError();

    // Must follow the two lines above, because INFINITY and UNDEF_DBL are among the values
    // checked.
    assertEnumeratedTypesMatch();
    return mesg;
  }

  /** If there is an error, then throw an exception for it and clear the
    * errors.
  **/
  void testForError()
    throws NeticaException
  {
    testForValidEnvironment();

    // A nonzero report pointer means an error is pending. The exception is built from the report
    // before the errors are cleared, then thrown.
    long currentErrorReportPtr = NETICA.GetError_ns(envPtr, NeticaError.ERROR_ERR, 0);
    if (currentErrorReportPtr != 0) {
      NeticaException ne = new NeticaException(envPtr, currentErrorReportPtr);

      NETICA.ClearErrors_ns(envPtr, NeticaError.XXX_ERR);
      throw ne;
    }
  }

  /** this clears the errors up to the provided severity from the 
      error list **/
  void clearErrors(int severity)
  {
    // Does nothing on a closed environment and only prints exceptions, so callers never see a
    // failure here.
    if (envPtr == 0) return;
    try {
      NETICA.ClearErrors_ns(envPtr, severity);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


//============================================= PUBLIC FUNCTIONS =

  /** Passes a concurrency control command and value to Netica.
      @return the result string from Netica
  **/
  public String controlConcurrency(String command, String value)
  throws NeticaException {
    testForValidEnvironment();

    String result = NETICA.ControlConcurrency_ns(envPtr, command, value);
    testForError();
    return result;
  }

  /** Close the Environ object and free up the reference.  Throws a
	* NeticaException if the environment has already been closed.  */
  public synchronized void finalize()
    throws NeticaException
  {
    // A second finalize() throws code 6005 here.
    testForValidEnvironment();
    if(envPtr == 0) return;

	  Enumeration elements = streamersOwned.elements();
    while (elements.hasMoreElements()) {
      Streamer streamer = (Streamer) elements.nextElement();
      // Each owned Streamer has its pointer zeroed before Netica is closed, so none keeps pointing
      // into the closed environment.
      streamer.streamPtr = 0;
    }
    streamersOwned.clear();

    String[] MesgArray = new String[1];

    result = NETICA.CloseNetica_bn(envPtr, MesgArray);

    // After this, guarded methods throw. The constructor may build a new default, since
    // defaultEnviron.envPtr is now 0.
    envPtr = 0;
  }

	/** Returns the current ArgumentChecking level */
	public int getArgumentChecking() throws NeticaException {
		testForValidEnvironment();
		// Passing QUERY_ns (-1) in place of a level returns the current setting without changing
		// it.
		int val = NETICA.ArgumentChecking_ns(QUERY_ns, envPtr);
		testForError();
		return val;
	}

	/** Returns the CaseFileDelimChar character*/
	public char getCaseFileDelimChar() throws NeticaException {
		testForValidEnvironment();
		// QUERY_CHAR_ns in place of a character reads the current delimiter without changing it.
		char val = NETICA.SetCaseFileDelimChar_ns(QUERY_CHAR_ns, envPtr);
		testForError();
		return val;
	}

	public static Environ getDefaultEnviron() {
		return defaultEnviron;
	}

  /** Returns the limit on how much memory Netica should use.
  **/
  public double getMemoryUsageLimit()
    throws NeticaException
  {
    testForValidEnvironment();
    double val = NETICA.LimitMemoryUsage_ns(QUERY_CHECK, envPtr);
    testForError();
    return val;
  }

	/** Returns the current MissingDataChar character */
	public char getMissingDataChar() throws NeticaException {
		testForValidEnvironment();
		char val = NETICA.SetMissingDataChar_ns(QUERY_CHAR_ns, envPtr);
		testForError();
		return val;
	}

	/** Returns the class used for nets in this Environ. */
	public Class getNetClass() {
		// Falls back to norvavel.netica.Net unless setNetClass() has been called.
		return this.netClass!=null?this.netClass:norvavelNeticaNetClass;
	}

	/** Returns the class used for nodes in this Environ. */
	public Class getNodeClass() {
		return this.nodeClass!=null?this.nodeClass:norvavelNeticaNodeClass;
	}
	/**
	 * @return an integer representing the version of Netica
	 */
	public int getVersion() throws NeticaException
	{
		testForValidEnvironment();

    String[] versionString = new String[1];

    int version = NETICA.GetNeticaVersion_bn(envPtr, versionString);

    testForError();

    return version;
	}

	public String getVersionString() throws NeticaException
	{
		testForValidEnvironment();

    String[] versionString = new String[1];
    NETICA.GetNeticaVersion_bn(envPtr, versionString);

    testForError();
    StringBuffer buf = new StringBuffer();
    String v = versionString[0];
    // Rewrites the library string around "5.04" and "Netica". Example: "Version 5.04 of Netica"
    // has versionIndex 8 and neticaIndex 16, giving "Version " + "5.04" + " of " + "Netica-J".
    // "Netica" must appear after "5.04".
    int versionIndex = v.indexOf("5.04");
    int neticaIndex;
    if (versionIndex > 0) {
      buf.append(v.substring(0, versionIndex));
    }
    buf.append("5.04");
    neticaIndex = v.indexOf("Netica");
    buf.append(v.substring(versionIndex+4, neticaIndex));
    buf.append("Netica-J");
    buf.append(v.substring(neticaIndex+6));
    return buf.toString();
	}
  /** Sets the ArgumentChecking level.  The argument is one of: NO_CHECK,
    * QUICK_CHECK, REGULAR_CHECK or COMPLETE_CHECK.
    */
	public void setArgumentChecking(int setting) throws NeticaException {
		testForValidEnvironment();
		NETICA.ArgumentChecking_ns(setting, envPtr);
    testForError();
	}

	/** Sets the CaseFileDelimChar character*/
	public void setCaseFileDelimChar(char newChar) throws NeticaException {
		testForValidEnvironment();
		NETICA.SetCaseFileDelimChar_ns(newChar, envPtr);
    testForError();
	}

	/** See getMemoryUsageLimit() for more information */
	public void setMemoryUsageLimit(double maxMem) throws NeticaException {
		testForValidEnvironment();
		NETICA.LimitMemoryUsage_ns(maxMem, envPtr);
    testForError();
	}

	/** Sets the MissingDataChar character.
	**/
	public void setMissingDataChar(char newChar) throws NeticaException {
		testForValidEnvironment();
		NETICA.SetMissingDataChar_ns(newChar, envPtr);
    testForError();
	}

	/** Sets your own class, which must extend <code>Net</code>, to be used in
	  * place of <code>Net</code> for this <code>Environ</code>.
	  */
	public void setNetClass(Class netClass)
			throws NeticaException {
		testForValidEnvironment();
		if(netClass==null)
			throw new NeticaException(NeticaException.INVALID_CLASS_JAVAEXCEPTION,"Net Class cannot be null");
		// Subclasses of Net pass the check; null and unrelated classes throw code 6002.
		if(!norvavelNeticaNetClass.isAssignableFrom(netClass))
			throw new NeticaException(NeticaException.INVALID_CLASS_JAVAEXCEPTION,netClass.getName()+" is not an extension of norvavel.netica.Net");
		this.netClass = netClass;
	}

  /** Sets your own class, which must extend <code>Node</code>, to be used in
    * place of <code>Node</code> for this <code>Environ</code>.
	  *
    * @see #setNetClass(Class)
	  * @see Net
	  * @see Node
	  */
	public void setNodeClass(Class nodeClass)
			throws NeticaException {
		testForValidEnvironment();
		if(nodeClass==null)
			throw new NeticaException(NeticaException.INVALID_CLASS_JAVAEXCEPTION,"Node Class cannot be null");
		if(!norvavelNeticaNodeClass.isAssignableFrom(nodeClass))
			throw new NeticaException(NeticaException.INVALID_CLASS_JAVAEXCEPTION,nodeClass.getName()+" is not an extension of norvavel.netica.Node");
		this.nodeClass = nodeClass;
	}

	private Class norvavelNeticaNetClass;
	private Class norvavelNeticaNodeClass;
	private Class netClass;
	private Class nodeClass;

    boolean isNetClassOverridden() {
        return this.netClass!=null?true:false;
    }
    boolean isNodeClassOverridden() {
        return this.nodeClass!=null?true:false;
    }
	
	/** see getMemoryUsageLimit() */
	public double getMaxMemoryUsage()
    throws NeticaException
  {
		return getMemoryUsageLimit();
	}
	
	/** see getMemoryUsageLimit() */
	public void setMaxMemoryUsage(double maxMem)
    throws NeticaException
  {
		setMemoryUsageLimit(maxMem);
	}

  /**
   * Shares this object's monitor with finalize(), so the check does not run midway through a
   * close.
   */
  private synchronized void testForValidEnvironment()
    throws NeticaException
  {
    if (envPtr == 0) throw new NeticaException(
      NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION,
      "This environment has been closed down and can no longer be used.");
  }


  /** Verify that Netica.dll and Netica-J are compiled for the same types */
  private void assertEnumeratedTypesMatch()
    throws NeticaException
  {
    // Sends Java-side constants to the native library, which returns 0 when they match its own. A
    // nonzero result names the mismatching block.
    int result = 
        NETICA.enumeratedTypesMatch_javaApi(
          40, INFINITY, UNDEF_DBL,
          -1, QUERY_CHAR_ns, 184, 28, 5585, -180, -37,
          -461, 1655L, 3116,
          2 * Learner.COUNTING_LEARNING + 3 * Learner.EM_LEARNING +
          5 * Learner.GRADIENT_DESCENT_LEARNING);
    if (result != 0) {
      throw new NeticaException(
        "JAVA-to-C Enumerated type mismatch (Code Block " + 
        result + ").  Your Netica.dll or Netica.so file is incorrect " + 
        "for this version of Netica-J.");
    }
  }
	
}
